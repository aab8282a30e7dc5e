/*
 * Polls a container once per call to decide whether a deploy task can move on, using the container
 * id an earlier step stored in the execution context. init must run before exec, because it builds
 * the Docker client from the endpoint properties. Each exec inspects the container and fails when
 * the response or state is missing or the exit code is non-zero. Otherwise it sets isDone
 * according to whether the container is meant to keep running or to finish.
 */
package com.ca.cdd.docker.emulator.model.states;

import com.ca.cdd.docker.utils.DockerClientUtils;
import com.ca.cdd.docker.utils.Utils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.github.dockerjava.api.command.InspectContainerResponse;

import java.util.Optional;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerStatusState extends DockerPluginState {
    private static final Logger logger = LoggerFactory.getLogger(ContainerStatusState.class);

    @Override
    public void init(ExternalTaskInputs externalTaskInputs) {
        super.init(externalTaskInputs);
        this.client = DockerClientUtils.buildClient(this.endPointProperties);
    }

    @Override
    public ExternalTaskResult exec() {
        String containerId = this.executionContext.get("container_id");
        // Boolean.parseBoolean gives false for a missing value or any text other than true, so by
        // default the container is expected to keep running.
        Boolean containerShouldFinish = Boolean.parseBoolean(this.executionContext.get("container_should_finish"));
        InspectContainerResponse containerInfo = this.client.inspectContainerCmd(containerId).exec();
        if (containerInfo == null) {
            return getResponseForFailure();
        }
        InspectContainerResponse.ContainerState containerState = containerInfo.getState();
        if (containerState == null) {
            return getResponseForFailure();
        }
        // A missing exit code counts as 0, so a container that has not exited yet passes this
        // check.
        int exitCode = Optional.ofNullable(containerState.getExitCode()).orElse(0);
        if (exitCode != 0) {
            return getResponseForFailure();
        }
        if (!containerShouldFinish) {
            // the container should keep running, so we are done once it is running; one that has
            // already exited fails the task
            if ("exited".equals(containerState.getStatus())) {
                return getResponseForFailure();
            }
            this.isDone = BooleanUtils.isTrue(containerState.getRunning());
        } else {
            // the container is expected to finish, so we are done once it is no longer running
            this.isDone = BooleanUtils.isNotTrue(containerState.getRunning());
        }

        // Returned whether or not isDone was set, so every poll reports the same container id as
        // an output parameter.
        ExternalTaskResult externalTaskResult = Utils.generalRunningResult(this.executionContext);
        externalTaskResult.setOutputParameter("container_id", containerId);
        return externalTaskResult;
    }

    private ExternalTaskResult getResponseForFailure() {
        return ExternalTaskResult.createResponseForFailure("Failed", "Running container failed");
    }

    public static String message() {
        return "Checking container status";
    }
}
