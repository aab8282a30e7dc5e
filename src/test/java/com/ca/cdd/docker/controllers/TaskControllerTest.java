/*
 * Runs each task through the plug-in's HTTP API against the test engine, then checks both the task
 * answers and the engine's own record of the result. run, from PluginTest, keeps polling a task
 * until it leaves RUNNING, passing each answer's executionContext into the next call. progression
 * reduces those answers to their status steps, and inspect asks the engine directly about a
 * container, so the tests see what the plug-in actually created or removed. All tests in the class
 * share one engine process, so images pulled by one test stay available to the next.
 */
package com.ca.cdd.docker.controllers;

import com.ca.cdd.docker.PluginTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TaskControllerTest extends PluginTest {

    /**
     * Goes around the plug-in and calls the engine's container inspect path with JerseyTest's
     * client; a container that has been removed answers 404.
     */
    private Response inspect(Object containerId) {
        return client().target("http://127.0.0.1:" + endpoint.get("port")).path("containers/" + containerId + "/json")
                .request().get();
    }

    /** Each RUNNING answer's status and progress, without the repeats of a state polled again. */
    private static List<String> progression(List<Map<String, Object>> answers) {
        // Only RUNNING answers are kept, so the final FINISHED or FAILED answer never shows up
        // here; progress is read through Number because a JSON number may be parsed as Integer or
        // Double.
        return answers.stream()
                .filter(answer -> "RUNNING".equals(answer.get("executionStatus")))
                .map(answer -> answer.get("status") + " " + ((Number) answer.get("progress")).intValue())
                .distinct()
                .collect(Collectors.toList());
    }

    @Test
    public void runContainerStartsItWithItsSettingsAndWaitsForReadiness() throws Exception {
        // A local HTTP server on a free port plays the container's readiness URL; /ready answers
        // 200 with no body, so the first readiness check succeeds.
        HttpServer readiness = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        readiness.createContext("/ready", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        readiness.start();
        try {
            // Every readiness setting is at or above its minimum (the timeout minimum is 3, per
            // UtilsTest); build_number 42 is expected back both as deployedBuildNumber and as the
            // cdd-build-number label.
            List<Map<String, Object>> answers = run("deploy", inputs("image", "busybox", "container_name", "web",
                    "ports", "8081:80", "envs", "MODE=test", "volumes", "/tmp:/data", "build_number", "42",
                    "readiness_path", "ready", "readiness_port", String.valueOf(readiness.getAddress().getPort()),
                    "readiness_initial_delay_seconds", "1", "readiness_failure_threshold", "1",
                    "readiness_period_seconds", "1", "readiness_timeout_seconds", "3"));
            Map<String, Object> result = last(answers);
            assertEquals("FINISHED", result.get("executionStatus"));
            assertEquals("Run Container completed", result.get("detailedStatus"));
            assertEquals("42", result.get("deployedBuildNumber"));
            // Progress rises by 20 per step, in the order pull, run, status check, readiness
            // validation.
            assertEquals(List.of("Pulling image 20", "Running container 40", "Checking container status 60",
                    "Validating container readiness 80"), progression(answers));

            Map<?, ?> container = inspect(((Map<?, ?>) result.get("outputParameters")).get("container_id")).readEntity(Map.class);
            assertEquals("/web", container.get("Name"));
            assertEquals(true, ((Map<?, ?>) container.get("State")).get("Running"));
            Map<?, ?> config = (Map<?, ?>) container.get("Config");
            assertEquals(List.of("MODE=test"), config.get("Env"));
            assertEquals(Map.of("cdd-build-number", "42"), config.get("Labels"));
            assertEquals(Map.of("80/tcp", Map.of()), config.get("ExposedPorts"));
            Map<?, ?> hostConfig = (Map<?, ?>) container.get("HostConfig");
            // The engine stores the create request's HostConfig unchanged, so these values show
            // how the plug-in turned "8081:80" and "/tmp:/data" into bindings, including the ":rw"
            // suffix.
            assertEquals(Map.of("80/tcp", List.of(Map.of("HostIp", "", "HostPort", "8081"))), hostConfig.get("PortBindings"));
            assertEquals(List.of("/tmp:/data:rw"), hostConfig.get("Binds"));
        } finally {
            readiness.stop(0);
        }

        // Deploy expects its container to stay running; "true" exits at once in the engine, and
        // the test expects the task to fail at the run step.
        Map<String, Object> result = last(run("deploy", inputs("image", "busybox", "command", "true")));
        assertEquals("FAILED", result.get("executionStatus"));
        assertEquals("Running container failed", result.get("detailedStatus"));
    }

    @Test
    public void runCommandReportsItsOutputAndFailsOnANonZeroExit() throws Exception {
        // The expected "hello world" shows that $NAME has been replaced by the envs value by the
        // time echo runs; the output comes back in detailedInfo wrapped in pre tags.
        List<Map<String, Object>> answers = run("run-command", inputs("image", "busybox", "command", "echo",
                "arguments", "hello $NAME", "envs", "NAME=world"));
        Map<String, Object> result = last(answers);
        assertEquals("FINISHED", result.get("executionStatus"));
        assertEquals("Run Command in Docker completed", result.get("detailedStatus"));
        assertEquals("<pre>hello world\n</pre>", result.get("detailedInfo"));
        // Unlike deploy, run-command's last step removes the container rather than validating
        // readiness.
        assertEquals(List.of("Pulling image 20", "Running container 40", "Checking container status 60",
                "Removing container 80"), progression(answers));

        // The single-quoted script must reach sh as one argument after -c; exit code 3 fails the
        // task, and the stderr output still appears in detailedInfo.
        result = last(run("run-command", inputs("image", "busybox", "command", "sh", "arguments", "-c 'echo broken >&2; exit 3'")));
        assertEquals("FAILED", result.get("executionStatus"));
        assertEquals("Running container failed", result.get("detailedStatus"));
        assertEquals("<pre>broken\n</pre>", result.get("detailedInfo"));
    }

    @Test
    public void stopRemovesTheContainerOfARunningTask() throws Exception {
        Map<String, Object> inputs = inputs("image", "busybox", "command", "sleep", "arguments", "30");
        Map<String, Object> answer;
        // Polls by hand instead of through run, which would keep polling for as long as the task
        // stays RUNNING; the loop stops at the status-check step, while sleep 30 is still running.
        do {
            answer = task("run-command", "execute", inputs);
            inputs.put("executionContext", answer.get("executionContext"));
            Thread.sleep(200);
        } while (!"Checking container status".equals(answer.get("status")));
        // The container id is taken from executionContext, which is where the plug-in keeps it
        // between polls.
        Object containerId = ((Map<?, ?>) answer.get("executionContext")).get("container_id");
        assertEquals(true, ((Map<?, ?>) inspect(containerId).readEntity(Map.class).get("State")).get("Running"));

        // stop receives the same inputs, context included, so it can find the container;
        // afterwards the engine no longer knows the container and answers 404.
        answer = task("run-command", "stop", inputs);
        assertEquals("STOPPED", answer.get("executionStatus"));
        assertEquals(404, inspect(containerId).getStatus());
    }

    @Test
    public void badInputIsRefusedAndAnUnknownImageOrStateFailsTheTask() throws Exception {
        // A deploy without an image is refused before any task work: the 400 with errorCode
        // UNEXPECTED comes through InvalidInputExceptionHandler, which PluginTest registers.
        Response response = target("tasks/deploy").queryParam("action", "execute").request()
                .post(Entity.json(inputs("container_name", "nameless")));
        assertEquals(400, response.getStatus());
        assertEquals(Map.of("errorCode", "UNEXPECTED", "message", "Please provide Image name"), response.readEntity(Map.class));

        // nosuch is not in the engine's registry, so the pull fails; the expected detailedStatus
        // names the reference with :latest added.
        Map<String, Object> result = last(run("deploy", inputs("image", "nosuch")));
        assertEquals("FAILED", result.get("executionStatus"));
        assertEquals("Failed to pull image nosuch:latest", result.get("detailedStatus"));

        Map<String, Object> inputs = inputs("image", "busybox");
        // A context state naming a class that does not exist fails the task on the first call,
        // with that class name as detailedStatus.
        inputs.put("executionContext", Map.of("state", "com.example.UnknownState"));
        result = task("deploy", "execute", inputs);
        assertEquals("FAILED", result.get("executionStatus"));
        assertEquals("com.example.UnknownState", result.get("detailedStatus"));
    }

    /**
     * Deploys busybox with no command and no readiness check; in the engine, a container without a
     * command keeps running until it is removed, so the deploy finishes.
     */
    private Object deployedContainer() throws InterruptedException {
        Map<String, Object> result = last(run("deploy", inputs("image", "busybox")));
        return ((Map<?, ?>) result.get("outputParameters")).get("container_id");
    }

    @Test
    public void removeContainerRemovesAnExistingOneOnly() throws Exception {
        Object containerId = deployedContainer();
        Map<String, Object> result = last(run("remove", inputs("container_id", (String) containerId)));
        assertEquals("FINISHED", result.get("executionStatus"));
        assertEquals("Container removed", result.get("detailedStatus"));
        assertEquals(404, inspect(containerId).getStatus());

        // Removing the same id a second time fails as a task, not with a 400, because an id is
        // still given.
        result = last(run("remove", inputs("container_id", (String) containerId)));
        assertEquals("FAILED", result.get("executionStatus"));
        assertEquals("Container '" + containerId + "' Not Exists.", result.get("detailedStatus"));

        // Called with no task properties at all: a missing container_id is refused with a 400
        // before the task starts.
        Response response = target("tasks/remove").queryParam("action", "execute").request().post(Entity.json(inputs()));
        assertEquals(400, response.getStatus());
        assertEquals("Container Id Not Provided", response.readEntity(Map.class).get("message"));
    }

    @Test
    public void removeImageRemovesAnUnusedOneAndKeepsOneInUse() throws Exception {
        // Running a command on alpine pulls the image into the engine; run-command then removes
        // its container, which leaves alpine unused.
        run("run-command", inputs("image", "alpine", "command", "true"));
        Map<String, Object> result = last(run("remove-image", inputs("image", "alpine:latest")));
        assertEquals("FINISHED", result.get("executionStatus"));
        assertEquals("Image removed", result.get("detailedStatus"));

        result = last(run("remove-image", inputs("image", "alpine:latest")));
        assertEquals("FAILED", result.get("executionStatus"));
        assertEquals("Image 'alpine:latest' Not Exists.", result.get("detailedStatus"));

        // The deploy leaves a running busybox container behind, so an unforced removal gets the
        // engine's 409 conflict.
        deployedContainer();
        result = last(run("remove-image", inputs("image", "busybox:latest")));
        assertEquals("FAILED", result.get("executionStatus"));
        assertTrue((String) result.get("detailedStatus"), ((String) result.get("detailedStatus"))
                .startsWith("[From Docker engine] conflict: unable to remove repository reference \"busybox:latest\" (must force)"));

        // In the engine, a forced removal only untags an image that is in use; the test expects
        // the task to fail with a message about that use.
        result = last(run("remove-image", inputs("image", "busybox:latest", "removeImageForcefully", "true")));
        assertEquals("FAILED", result.get("executionStatus"));
        assertTrue((String) result.get("detailedStatus"), ((String) result.get("detailedStatus"))
                .endsWith("may be in use by one or more containers"));

        Response response = target("tasks/remove-image").queryParam("action", "execute").request().post(Entity.json(inputs()));
        assertEquals(400, response.getStatus());
        assertEquals("Image Not Provided", response.readEntity(Map.class).get("message"));
    }
}
