/*
 * Tests ReadinessState directly against a local /health endpoint whose answer code and request
 * count the tests control. poll builds a fresh state on each call over the same context map, so
 * the readiness_iteration that one exec writes is read by the next, just as an executionContext
 * carries it between polls.
 */
package com.ca.cdd.docker.emulator.model.states;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult.ExecutionStatus;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReadinessStateTest {

    private HttpServer server;
    private final AtomicInteger answerCode = new AtomicInteger(200);
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Plays the executionContext across polls; JUnit creates a new test instance per test method,
     * so each test starts with an empty map.
     */
    private final Map<String, String> context = new HashMap<>();

    @Before
    public void startEndpoint() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/health", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(answerCode.get(), -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopEndpoint() {
        server.stop(0);
    }

    private ReadinessState poll() {
        Map<String, String> taskProperties = new HashMap<>(Map.of(
                "readiness_path", "health", "readiness_port", String.valueOf(server.getAddress().getPort()),
                "readiness_initial_delay_seconds", "2", "readiness_period_seconds", "1",
                "readiness_failure_threshold", "3", "readiness_timeout_seconds", "3"));
        ExternalTaskInputs inputs = new ExternalTaskInputs();
        inputs.setEndPointProperties(Map.of("host", "127.0.0.1", "port", "2375"));
        inputs.setTaskProperties(taskProperties);
        inputs.setExecutionContext(context);
        ReadinessState state = new ReadinessState();
        state.init(inputs);
        return state;
    }

    @Test
    public void firstPollOnlySchedulesTheInitialDelayThenA2xxAnswerEndsTheStep() {
        // With no readiness_iteration in the context, the first exec sends no request and only
        // asks for the next poll after the initial delay: 2 seconds, or 2000 ms.
        ReadinessState state = poll();
        ExternalTaskResult result = state.exec();
        assertEquals(ExecutionStatus.RUNNING, result.getExecutionStatus());
        assertEquals(2000L, result.getDelayTillNextPoll());
        assertEquals(0, requests.get());
        assertFalse(state.isDone());

        // The second poll sees the context left by the first and makes one request; a 200 marks
        // the step done while the answer itself stays RUNNING.
        state = poll();
        assertEquals(ExecutionStatus.RUNNING, state.exec().getExecutionStatus());
        assertEquals(1, requests.get());
        assertTrue(state.isDone());
    }

    @Test
    public void non2xxAnswersAndRefusedConnectionsRetryUntilTheFailureThresholdThenFail() {
        answerCode.set(503);
        // Starting at iteration 1 skips the initial delay; each failed check adds one to the
        // iteration and waits readiness_period_seconds, here 1000 ms.
        context.put("readiness_iteration", "1");
        ReadinessState state = poll();
        ExternalTaskResult result = state.exec();
        assertEquals(ExecutionStatus.RUNNING, result.getExecutionStatus());
        assertEquals(1000L, result.getDelayTillNextPoll());
        assertEquals("2", context.get("readiness_iteration"));
        assertFalse(state.isDone());

        result = poll().exec();
        assertEquals(ExecutionStatus.RUNNING, result.getExecutionStatus());
        assertEquals("3", context.get("readiness_iteration"));

        // At iteration 3, which equals readiness_failure_threshold, a third 503 fails the task;
        // that makes exactly three requests in all.
        result = poll().exec();
        assertEquals(ExecutionStatus.FAILED, result.getExecutionStatus());
        assertTrue(result.getDetailedStatus().endsWith("/health' is not ready yet."));
        assertEquals(3, requests.get());

        // With the server stopped, the connection is refused; this counts as one more failed check
        // and advances the iteration from 1 to 2 instead of raising an error.
        server.stop(0);
        context.put("readiness_iteration", "1");
        result = poll().exec();
        assertEquals(ExecutionStatus.RUNNING, result.getExecutionStatus());
        assertEquals("2", context.get("readiness_iteration"));
    }
}
