/*
 * Stand-in for the Docker engine, which cannot run on these machines. It needs nothing but the JDK:
 *
 *     java stubs/docker-engine/DockerEngine.java PORT [--login=USER:PASSWORD] IMAGE...
 *
 * It listens on loopback only and keeps its images and containers in memory. The images named at
 * start are its registry: a pull stores one locally. A container with a Cmd runs that command as a
 * local process; one without stays running until it is removed. An image that a container uses
 * loses its tag on a forced removal but stays, dangling. It answers only the Engine API
 * calls that the plug-in makes, with the engine's status codes and a JSON "message" on errors.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class DockerEngine {

    static class Image {
        final String id = "sha256:" + newId();
        final Set<String> tags = new LinkedHashSet<>();
    }

    static class Container {
        final String id = newId();
        String name;
        Image image;
        Map<String, Object> config;
        Process process;
        boolean running;
        int exitCode;
        final List<byte[]> frames = new ArrayList<>();
    }

    /** Thrown to answer an error with the engine's status code and message. */
    static class EngineError extends RuntimeException {
        final int code;

        EngineError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Set<String> registry = new LinkedHashSet<>();
    final List<Image> images = new ArrayList<>();
    final Map<String, Container> containers = new LinkedHashMap<>();
    String login;

    public static void main(String[] args) throws IOException {
        DockerEngine engine = new DockerEngine();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--login=")) {
                engine.login = args[i].substring("--login=".length());
            } else {
                engine.registry.add(reference(args[i]));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", engine::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Docker engine stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static String newId() {
        return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
    }

    /** Adds the default tag to an image name that has none. */
    static String reference(String name) {
        return name.indexOf(':', name.lastIndexOf('/') + 1) < 0 ? name + ":latest" : name;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer;
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query(exchange), body);
            }
            if (answer instanceof byte[]) {
                send(exchange, 200, "application/vnd.docker.raw-stream", (byte[]) answer);
            } else if (answer == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                int code = "POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/containers/create") ? 201 : 200;
                String text = answer instanceof String ? (String) answer : json(answer);
                send(exchange, code, "application/json", text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (EngineError e) {
            send(exchange, e.code, "application/json", json(Map.of("message", e.getMessage())).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "application/json", json(Map.of("message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    Object route(String method, String path, Map<String, String> query, String body) {
        if (path.equals("/info")) {
            // Only the container and image counts are given; the real engine's /info answers with
            // many more fields.
            return Map.of("Containers", containers.size(), "Images", images.size());
        }
        if (path.equals("/auth")) {
            Map<?, ?> auth = (Map<?, ?>) parse(body);
            // Checks against the single login given at start, whatever registry address the
            // request names, whereas the real engine checks the login with that registry; with no
            // --login every login is refused.
            if (login == null || !login.equals(auth.get("username") + ":" + auth.get("password"))) {
                throw new EngineError(401, "unauthorized: incorrect username or password");
            }
            return Map.of("Status", "Login Succeeded");
        }
        if (path.equals("/images/create")) {
            String tag = query.get("tag");
            // Any registry credentials sent with the pull are ignored; only the start-up image
            // list decides.
            return pull(tag == null || tag.isEmpty() ? reference(query.get("fromImage")) : query.get("fromImage") + ":" + tag);
        }
        if (path.equals("/images/json")) {
            return listImages(query.get("filter"), query.containsKey("filters") ? cast(parse(query.get("filters"))) : Map.of());
        }
        if (path.startsWith("/images/") && "DELETE".equals(method)) {
            return removeImage(path.substring("/images/".length()), "true".equals(query.get("force")));
        }
        if (path.startsWith("/images/") && path.endsWith("/json")) {
            Image image = image(path.substring("/images/".length(), path.length() - "/json".length()));
            // Gives only Id and RepoTags, far fewer fields than the real engine's image inspect.
            return Map.of("Id", image.id, "RepoTags", image.tags);
        }
        if (path.equals("/containers/create")) {
            return Map.of("Id", create(query.get("name"), body).id, "Warnings", List.of());
        }
        if (path.startsWith("/containers/")) {
            String[] parts = path.substring("/containers/".length()).split("/");
            Container container = container(parts[0]);
            String action = parts.length > 1 ? parts[1] : "";
            switch (method + " " + action) {
                case "POST start":
                    // Starting again runs the command a second time; the real engine answers 304
                    // for a container that is already running.
                    start(container);
                    return null;
                case "GET json":
                    return inspect(container);
                case "GET logs":
                    // The real engine's follow, tail and timestamps parameters are ignored, and
                    // output is always framed, even where the real engine would send a raw stream
                    // for a container with a TTY.
                    return logs(container, "true".equals(query.get("stdout")), "true".equals(query.get("stderr")));
                case "DELETE ":
                    // Removes the container even while it runs and ignores force; the real engine
                    // refuses a running container with 409 unless force=true.
                    remove(container);
                    return null;
                default:
            }
        }
        throw new EngineError(404, "page not found");
    }

    /** Answers a pull as the engine streams it: one JSON object after another. */
    String pull(String reference) {
        if (!registry.contains(reference)) {
            String repository = reference.substring(0, reference.lastIndexOf(':'));
            throw new EngineError(404, "pull access denied for " + repository + ", repository does not exist or may require 'docker login'");
        }
        if (images.stream().noneMatch(image -> image.tags.contains(reference))) {
            Image image = new Image();
            image.tags.add(reference);
            images.add(image);
        }
        return json(Map.of("status", "Pulling from " + reference)) + "\r\n"
                + json(Map.of("status", "Status: Downloaded newer image for " + reference)) + "\r\n";
    }

    Image image(String name) {
        return images.stream()
                .filter(image -> image.id.equals(name) || image.tags.contains(reference(name)))
                .findFirst()
                .orElseThrow(() -> new EngineError(404, "No such image: " + name));
    }

    /** Lists the images with the given reference, or with the dangling filter those without a tag. */
    List<Map<String, Object>> listImages(String reference, Map<String, List<String>> filters) {
        // Only the dangling=true filter is honoured; other filters that the real engine supports,
        // such as label, are ignored.
        boolean dangling = filters.getOrDefault("dangling", List.of()).contains("true");
        return images.stream()
                .filter(image -> reference == null || image.tags.contains(reference(reference)))
                .filter(image -> !dangling || image.tags.isEmpty())
                .map(image -> Map.<String, Object>of("Id", image.id, "RepoTags", image.tags))
                .collect(Collectors.toList());
    }

    /** Untags the image; it is deleted once it has no tag left and no container uses it. */
    List<Map<String, String>> removeImage(String name, boolean force) {
        Image image = image(name);
        Container user = containers.values().stream().filter(container -> container.image == image).findFirst().orElse(null);
        if (user != null && !force) {
            throw new EngineError(409, "conflict: unable to remove repository reference \"" + name + "\" (must force) - container "
                    + user.id.substring(0, 12) + " is using its referenced image " + image.id.substring(7, 19));
        }
        List<Map<String, String>> answer = new ArrayList<>();
        for (String tag : image.id.equals(name) ? List.copyOf(image.tags) : List.of(reference(name))) {
            image.tags.remove(tag);
            answer.add(Map.of("Untagged", tag));
        }
        if (image.tags.isEmpty() && user == null) {
            images.remove(image);
            answer.add(Map.of("Deleted", image.id));
        }
        return answer;
    }

    Container container(String idOrName) {
        return containers.values().stream()
                .filter(container -> container.id.equals(idOrName) || idOrName.equals(container.name))
                .findFirst()
                .orElseThrow(() -> new EngineError(404, "No such container: " + idOrName));
    }

    Container create(String name, String body) {
        Map<String, Object> config = cast(parse(body));
        Image image = image((String) config.get("Image"));
        if (name != null && containers.values().stream().anyMatch(other -> name.equals(other.name))) {
            throw new EngineError(409, "Conflict. The container name \"/" + name + "\" is already in use by container \""
                    + container(name).id + "\". You have to remove (or rename) that container to be able to reuse that name.");
        }
        Container container = new Container();
        container.name = name;
        container.image = image;
        container.config = config;
        containers.put(container.id, container);
        return container;
    }

    void start(Container container) {
        List<String> cmd = cast(container.config.get("Cmd"));
        container.running = true;
        // The real engine would run the image's default command here.
        if (cmd == null || cmd.isEmpty()) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder(cmd);
        List<String> env = cast(container.config.get("Env"));
        if (env != null) {
            // ProcessBuilder starts from this JVM's environment, so the command also sees the
            // host's variables, not just Env.
            env.forEach(pair -> builder.environment().put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1)));
        }
        try {
            container.process = builder.start();
        } catch (IOException e) {
            container.running = false;
            throw new EngineError(400, "failed to create task for container: exec: " + e.getMessage());
        }
        Thread stdout = copy(container, container.process.getInputStream(), 1);
        Thread stderr = copy(container, container.process.getErrorStream(), 2);
        new Thread(() -> {
            try {
                int exitCode = container.process.waitFor();
                stdout.join();
                stderr.join();
                synchronized (this) {
                    container.exitCode = exitCode;
                    container.running = false;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    /** Reads one output stream of a command into the container's log as multiplexed frames. */
    Thread copy(Container container, InputStream stream, int streamType) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int read; (read = stream.read(buffer)) > 0; ) {
                    ByteBuffer frame = ByteBuffer.allocate(8 + read).put((byte) streamType).put(new byte[3]).putInt(read).put(buffer, 0, read);
                    synchronized (container.frames) {
                        container.frames.add(frame.array());
                    }
                }
            } catch (IOException e) {
                // the process was killed by a forced removal
            }
        });
        thread.start();
        return thread;
    }

    Map<String, Object> inspect(Container container) {
        Map<String, Object> config = new HashMap<>(container.config);
        Object hostConfig = config.remove("HostConfig");
        // Config is the create request echoed back without the defaults the real engine fills in,
        // and State has only these three fields.
        Map<String, Object> state = Map.of("Status", container.running ? "running" : "exited",
                "Running", container.running, "ExitCode", container.exitCode);
        Map<String, Object> answer = new HashMap<>(Map.of("Id", container.id, "Image", container.image.id,
                "Config", config, "State", state));
        answer.put("HostConfig", hostConfig);
        // A container created without a name gets null here, whereas the real engine generates a
        // name for every container.
        answer.put("Name", container.name == null ? null : "/" + container.name);
        return answer;
    }

    byte[] logs(Container container, boolean stdout, boolean stderr) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        synchronized (container.frames) {
            container.frames.stream()
                    .filter(frame -> frame[0] == 1 ? stdout : stderr)
                    .forEach(answer::writeBytes);
        }
        return answer.toByteArray();
    }

    void remove(Container container) {
        if (container.process != null) {
            container.process.descendants().forEach(ProcessHandle::destroyForcibly);
            container.process.destroyForcibly();
        }
        containers.remove(container.id);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object value) {
        return (T) value;
    }

    /** Writes maps, collections, strings, numbers, booleans and null as JSON. */
    static String json(Object value) {
        if (value instanceof Map) {
            List<String> members = new ArrayList<>();
            ((Map<?, ?>) value).forEach((key, member) -> members.add(json(String.valueOf(key)) + ":" + json(member)));
            return "{" + String.join(",", members) + "}";
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> items.add(json(item)));
            return "[" + String.join(",", items) + "]";
        }
        if (value instanceof String) {
            StringBuilder quoted = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return quoted.append('"').toString();
        }
        return String.valueOf(value);
    }

    static Object parse(String text) {
        return new JsonReader(text).value();
    }

    /** Reads the JSON that the plug-in sends into maps, lists, strings, numbers, booleans and null. */
    static class JsonReader {
        final String text;
        int at;

        JsonReader(String text) {
            this.text = text;
        }

        char next() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (next() != '}') {
                    String key = string();
                    next();
                    at++;
                    map.put(key, value());
                    if (next() == ',') {
                        at++;
                    }
                }
                at++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') {
                        at++;
                    }
                }
                at++;
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (Object literal : new Object[]{true, false, null}) {
                if (text.startsWith(String.valueOf(literal), at)) {
                    at += String.valueOf(literal).length();
                    return literal;
                }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            return Double.parseDouble(text.substring(start, at));
        }

        String string() {
            StringBuilder string = new StringBuilder();
            at++;
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else {
                        c = "bfnrt".indexOf(c) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(c)) : c;
                    }
                }
                string.append(c);
            }
            return string.toString();
        }
    }
}
