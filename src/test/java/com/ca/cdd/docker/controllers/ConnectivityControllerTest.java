/*
 * Exercises the plug-in's connectivity endpoints over HTTP: ping, then connect with no host, to a
 * closed port, and to the test engine with and without a registry login. connect wraps the
 * endpoint properties in the request body that the connect call expects.
 */
package com.ca.cdd.docker.controllers;

import com.ca.cdd.docker.PluginTest;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConnectivityControllerTest extends PluginTest {

    private Map<String, Object> connect(Map<String, String> endPointProperties) {
        return post("connectivity-tests/connect", Map.of("endPointProperties", endPointProperties));
    }

    @Test
    public void pingAnswersOk() {
        assertEquals(200, target("connectivity-tests/ping").request().get().getStatus());
    }

    @Test
    public void connectWithoutHostOrToAClosedPortFails() throws Exception {
        Map<String, Object> result = connect(Map.of("port", "2375"));
        assertEquals(false, result.get("success"));
        assertEquals("Please provide an host", result.get("message"));

        // Binding port 0 and closing the socket at once gives a free port that most likely has no
        // listener, so the connect attempt is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        result = connect(Map.of("host", "127.0.0.1", "port", String.valueOf(port)));
        assertEquals(false, result.get("success"));
        assertEquals("Cannot Connect to 'tcp://127.0.0.1:" + port + "'", result.get("message"));
    }

    @Test
    public void connectToTheEngineSucceedsAndTheRegistryLoginDecides() {
        assertEquals(true, connect(endpoint).get("success"));

        Map<String, String> withLogin = new HashMap<>(endpoint);
        withLogin.putAll(Map.of("registry_host", "https://index.docker.io/v1/", "registry_user", "ci", "registry_password", "secret"));
        assertEquals(true, connect(withLogin).get("success"));

        // The test engine was started with the login ci:secret in PluginTest, so a wrong password
        // gets the engine's 401 message behind the plug-in's prefix.
        withLogin.put("registry_password", "wrong");
        Map<String, Object> result = connect(withLogin);
        assertEquals(false, result.get("success"));
        assertEquals("[From Docker engine] unauthorized: incorrect username or password", result.get("message"));
    }
}
