/*
 * Base for the steps of a Docker task. init copies the endpoint properties, task properties,
 * execution context and execution id from the task inputs and clears isDone. Subclasses then
 * implement exec against those maps. Subclasses that talk to Docker assign the client themselves,
 * and closeClientIfNeeded passes it to DockerClientUtils for closing.
 */
package com.ca.cdd.docker.emulator.model.states;

import com.ca.cdd.docker.utils.DockerClientUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.github.dockerjava.api.DockerClient;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class DockerPluginState {

    DockerClient client;
    Map<String, String> endPointProperties;
    Map<String, String> taskProperties;
    Map<String, String> executionContext;
    String executionId;
    boolean isDone;

    public void init(ExternalTaskInputs externalTaskInputs) {
        this.endPointProperties = externalTaskInputs.getEndPointProperties();
        this.taskProperties = externalTaskInputs.getTaskProperties();
        this.executionContext = externalTaskInputs.getExecutionContext();
        this.executionId = externalTaskInputs.getExecutionId();
        this.isDone = false;
    }

    public abstract ExternalTaskResult exec();

    /**
     * Static, so each subclass hides it with its own message method rather than overriding it.
     */
    static String message() {
        return "Message will be override";
    }

    /**
     * Prefers an explicit container_id task property, and returns null when neither that property
     * nor the execution context has an id.
     */
    String extractContainerId() {
        String containerId = this.taskProperties.get("container_id");
        if (StringUtils.isEmpty(containerId)) { // fall back to the container id stored in the execution context
            containerId = this.executionContext.get("container_id");
        }
        return containerId;
    }

    public boolean isDone() {
        return isDone;
    }

    public void closeClientIfNeeded() {
        DockerClientUtils.closeConnection(this.client);
    }
}
