/*
 * Calls the input parsers and validators in Utils directly, with no server involved. assertFails
 * checks both the exception type and the exact message, because these messages end up in task and
 * connect answers, as the controller tests show.
 */
package com.ca.cdd.docker.utils;

import com.ca.cdd.docker.exceptions.DockerPluginException;
import com.ca.cdd.docker.exceptions.InvalidInputException;
import com.github.dockerjava.api.exception.DockerException;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.Volume;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class UtilsTest {

    private static void assertFails(Class<? extends RuntimeException> type, String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(type, call).getMessage());
    }

    @Test
    public void portsEnvsAndBindMountsAreParsedOrRefused() {
        // Each "host:container" pair becomes a TCP binding from the container port to the host
        // port, so 8080:80 maps container port 80 to host port 8080.
        Ports ports = Utils.parsePorts("8080:80,9090:90");
        assertArrayEquals(new Ports.Binding[]{Ports.Binding.bindPort(8080)}, ports.getBindings().get(ExposedPort.tcp(80)));
        assertArrayEquals(new Ports.Binding[]{Ports.Binding.bindPort(9090)}, ports.getBindings().get(ExposedPort.tcp(90)));
        assertFails(DockerPluginException.class, "Port mappings is invalid", () -> Utils.parsePorts("8080"));
        assertFails(DockerPluginException.class, "Port is not a number", () -> Utils.parsePorts("web:80"));

        // Entries are split on commas outside double quotes, so "B=x,y" stays one entry with its
        // quotes dropped, and the space before C=3 is trimmed away; an entry without "=" is
        // refused.
        assertEquals(List.of("A=1", "B=x,y", "C=3"), Utils.parseEnv("A=1,\"B=x,y\", C=3"));
        assertFails(DockerPluginException.class, "Environment mappings is invalid", () -> Utils.parseEnv("A=1,B"));

        // Each "host:container" pair becomes a Bind from the host path to a container volume; a
        // pair with no ":" fails the whole input.
        assertEquals(List.of(new Bind("/a", new Volume("/b")), new Bind("/c", new Volume("/d"))),
                Utils.parseBindMountInput("/a:/b,/c:/d"));
        assertFails(DockerPluginException.class, "Invalid bind mounts,might not be in the required format",
                () -> Utils.parseBindMountInput("/a:/b,/c"));
    }

    @Test
    public void imageNameGetsItsTagAndRegistry() {
        assertFails(InvalidInputException.class, "Please provide Image name", () -> Utils.validateImageName(""));
        // :latest is added only when the part after the last "/" has no tag, so the port 5000 in
        // repo.io:5000/app is not taken for a tag.
        assertEquals("busybox:latest", Utils.optimizeImageName("busybox"));
        assertEquals("busybox:1.36", Utils.optimizeImageName("busybox:1.36"));
        assertEquals("repo.io:5000/app:latest", Utils.optimizeImageName("repo.io:5000/app"));
        // repo.io:5000/app yields its part before the "/", while library/app and a name without
        // any "/" have no registry.
        assertEquals("repo.io:5000", Utils.getRegistry("repo.io:5000/app"));
        assertNull(Utils.getRegistry("library/app"));
        assertNull(Utils.getRegistry("app"));
    }

    @Test
    public void readinessSettingsAreCheckedAgainstTheirMinimumsOnlyWithAPath() {
        // Without readiness_path, no readiness setting is checked, so a timeout of 1, below the
        // minimum of 3, passes.
        Map<String, String> properties = new HashMap<>(Map.of("readiness_timeout_seconds", "1"));
        Utils.validateReadiness(properties);

        properties.putAll(Map.of("readiness_path", "ready", "readiness_port", "80", "readiness_initial_delay_seconds", "1",
                "readiness_failure_threshold", "1", "readiness_period_seconds", "1"));
        assertFails(DockerPluginException.class,
                "readiness_timeout_seconds value was set below the minimum permitted value (3)", () -> Utils.validateReadiness(properties));
        // 3 is the minimum itself and is accepted.
        properties.put("readiness_timeout_seconds", "3");
        Utils.validateReadiness(properties);

        // A value that is not a number and a missing value fail with different exception types.
        properties.put("readiness_period_seconds", "soon");
        assertFails(DockerPluginException.class, "readiness_period_seconds is not a number", () -> Utils.validateReadiness(properties));
        properties.remove("readiness_period_seconds");
        assertFails(InvalidInputException.class, "readiness_period_seconds cannot be empty", () -> Utils.validateReadiness(properties));
    }

    @Test
    public void containerNameCommandAndEndpointAreValidated() {
        Utils.validateContainerName("web_1.a-b");
        // The name has 31 characters and is too long; a leading "-" is refused, while "_", "." and
        // "-" after the first character are accepted.
        assertFails(DockerPluginException.class, "Container name is too long", () -> Utils.validateContainerName("a234567890123456789012345678901"));
        assertFails(DockerPluginException.class, "Provide a valid container name", () -> Utils.validateContainerName("-web"));

        // Surrounding spaces are accepted, but a space inside the command is refused, since
        // arguments have their own property.
        Utils.validateCommand(" echo ");
        assertFails(InvalidInputException.class, "Command cannot be empty", () -> Utils.validateCommand(""));
        assertFails(DockerPluginException.class, "Command cannot contain spaces", () -> Utils.validateCommand("echo hi"));

        // A missing host or port is an input error; a port that is not a number is a
        // DockerPluginException, as it is in parsePorts.
        assertFails(InvalidInputException.class, "Please provide an host", () -> Utils.validateEndpoint(Map.of("port", "2375")));
        assertFails(InvalidInputException.class, "Please provide a port", () -> Utils.validateEndpoint(Map.of("host", "h")));
        assertFails(DockerPluginException.class, "Port is not a number", () -> Utils.validateEndpoint(Map.of("host", "h", "port", "p")));
    }

    @Test
    public void dockerErrorsShowTheEngineMessage() {
        // A JSON body's message is unwrapped, while plain text is shown unchanged; both get the
        // same prefix.
        assertEquals("[From Docker engine] No such image: app", Utils.parseDockerExceptionMessage(
                new DockerException("{\"message\":\"No such image: app\"}", 404)));
        assertEquals("[From Docker engine] page not found", Utils.parseDockerExceptionMessage(new DockerException("page not found", 404)));
    }
}
