package com.ca.cdd.docker;

import com.ca.cdd.docker.controllers.ConnectivityController;
import com.ca.cdd.docker.controllers.TaskController;
import com.ca.cdd.docker.exceptions.InvalidInputExceptionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Application;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.test.JerseyTest;
import org.glassfish.jersey.test.TestProperties;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Serves the plug-in as the servlet container does for ApplicationConfig: its resource and
 * provider classes, with JSON through Jackson. The Docker engine stand-in runs beside it, started
 * as the README starts it, with the images busybox and alpine in its registry and the login ci:secret.
 */
public abstract class PluginTest extends JerseyTest {

    private static Process engine;
    protected static Map<String, String> endpoint;

    @BeforeClass
    public static void startEngine() throws IOException {
        engine = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/docker-engine/DockerEngine.java",
                "0", "--login=ci:secret", "busybox", "alpine").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(engine.getInputStream())).readLine();
        endpoint = Map.of("host", "127.0.0.1", "port", line.substring(line.lastIndexOf(':') + 1));
    }

    @AfterClass
    public static void stopEngine() {
        engine.descendants().forEach(ProcessHandle::destroyForcibly);
        engine.destroyForcibly();
    }

    @Override
    protected Application configure() {
        // Port 0 lets each test class serve the plug-in on its own free port.
        forceSet(TestProperties.CONTAINER_PORT, "0");
        return new ResourceConfig(ConnectivityController.class, TaskController.class, InvalidInputExceptionHandler.class);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> post(String path, Object body) {
        return target(path).request().post(Entity.json(body), Map.class);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> task(String task, String action, Map<String, Object> inputs) {
        return target("tasks/" + task).queryParam("action", action).request().post(Entity.json(inputs), Map.class);
    }

    /** Task inputs as the server sends them on a task's first call, against the engine stand-in. */
    protected static Map<String, Object> inputs(String... taskProperties) {
        Map<String, String> properties = new HashMap<>();
        for (int i = 0; i < taskProperties.length; i += 2) {
            properties.put(taskProperties[i], taskProperties[i + 1]);
        }
        // A mutable copy, because run() and some tests put executionContext into it. The arguments
        // come in key/value pairs; an odd count throws.
        return new HashMap<>(Map.of("executionId", UUID.randomUUID().toString(), "endPointProperties", endpoint,
                "taskProperties", properties));
    }

    /** Polls the task as the server does, until it leaves RUNNING, and returns every answer. */
    protected List<Map<String, Object>> run(String task, Map<String, Object> inputs) throws InterruptedException {
        List<Map<String, Object>> answers = new ArrayList<>();
        do {
            Map<String, Object> answer = task(task, "execute", inputs);
            answers.add(answer);
            // Sends each answer's context back on the next call, as the server does.
            inputs.put("executionContext", answer.get("executionContext"));
            Thread.sleep(((Number) answer.get("delayTillNextPoll")).longValue());
        } while ("RUNNING".equals(answers.get(answers.size() - 1).get("executionStatus")) && answers.size() < 30);
        return answers;
    }

    protected static <T> T last(List<T> list) {
        // Throws on an empty list; run() always returns at least one answer.
        return list.get(list.size() - 1);
    }
}
