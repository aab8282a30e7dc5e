package com.ca.cdd.docker;

import com.ca.cdd.docker.controllers.ConnectivityController;
import com.ca.cdd.docker.controllers.TaskController;
import com.ca.cdd.docker.exceptions.InvalidInputExceptionHandler;

import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Application;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.test.JerseyTest;
import org.glassfish.jersey.test.TestProperties;

/**
 * Serves the plug-in as the servlet container does for ApplicationConfig: its resource and
 * provider classes, with JSON through Jackson.
 */
public abstract class PluginTest extends JerseyTest {

    @Override
    protected Application configure() {
        forceSet(TestProperties.CONTAINER_PORT, "0");
        return new ResourceConfig(ConnectivityController.class, TaskController.class, InvalidInputExceptionHandler.class);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> post(String path, Object body) {
        return target(path).request().post(Entity.json(body), Map.class);
    }
}
