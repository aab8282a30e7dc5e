/*
 * Creates and starts a container from the task properties and records its id in the execution
 * context, so a later pass with that id reuses it instead of creating another. init builds the
 * client. exec parses the command, environment, ports and bind mounts through Utils and passes
 * them to startContainerIfNotRun. It then marks the state done. Options left blank are not set on
 * the create command, so Docker's own defaults apply to them.
 */
package com.ca.cdd.docker.emulator.model.states;

import com.ca.cdd.docker.utils.DockerClientUtils;
import com.ca.cdd.docker.utils.Utils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Ports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployState extends DockerPluginState {
    private static final Logger logger = LoggerFactory.getLogger(DockerPluginState.class);

    @Override
    public void init(ExternalTaskInputs externalTaskInputs) {
        super.init(externalTaskInputs);
        this.client = DockerClientUtils.buildClient(this.endPointProperties);
    }

    @Override
    public ExternalTaskResult exec() {
        String image = Utils.optimizeImageName(this.taskProperties.get("image"));
        String containerName = this.taskProperties.get("container_name");
        String portsStr = this.taskProperties.get("ports");
        String envsStr = this.taskProperties.get("envs");
        String command = this.taskProperties.get("command");
        // Missing arguments become an empty string so that the join below does not insert the text
        // null into the shell command.
        String arguments = Optional.ofNullable(this.taskProperties.get("arguments")).orElse("");
        String buildNumber = this.taskProperties.get("build_number");
        String containerId = this.executionContext.get("container_id");
        String volumes = this.taskProperties.get("volumes");

        // With a command, the container runs it through a shell: command echo with arguments hi
        // gives sh, -c, "echo hi", and trim drops the trailing space when arguments is empty.
        // Without a command the list stays empty, no Cmd is set, and the image's default command
        // runs.
        List<String> commandArr = StringUtils.isNotBlank(command) ? Arrays.asList("sh", "-c", String.join(" ", command, arguments).trim()) : new ArrayList<>();
        List<String> envParamsOutput = Utils.parseEnv(envsStr);
        List<Bind> bindMountList = Utils.parseBindMountInput(volumes);
        Ports ports = Utils.parsePorts(portsStr);

        // The returned id is not needed here because the method has already written it into the
        // execution context.
        startContainerIfNotRun(this.executionContext, image, containerId, envParamsOutput, ports, commandArr, containerName, buildNumber, bindMountList);

        // Done is set unconditionally, because a failure while creating or starting the container
        // surfaces as an exception rather than as a failure result.
        this.isDone = true;

        return Utils.generalRunningResult(this.executionContext);
    }

    /**
     * Returns the existing id untouched when the execution context already holds one, which keeps
     * repeated calls from creating a second container.
     */
    private String startContainerIfNotRun(Map<String, String> executionContext, String image, String containerId, List<String> envParamsOutput, Ports ports, List<String> commandArr,
                                          String containerName, String buildNumber, List<Bind> bindMountList) {
        if (StringUtils.isNotBlank(containerId)) {
            // Already has running container, do nothing
            return containerId;
        }
        CreateContainerCmd createContainerCmd = this.client.createContainerCmd(image);
        if (CollectionUtils.isNotEmpty(commandArr)) {
            createContainerCmd = createContainerCmd.withCmd(commandArr);
        }
        if (ports != null) {
            // Every container port that has a binding is both exposed and published, so the
            // exposed ports always match the mapping parsed from the ports property.
            List<ExposedPort> exposedPorts = new ArrayList<>(ports.getBindings().keySet());
            createContainerCmd = createContainerCmd.withExposedPorts(exposedPorts).withPortBindings(ports);
        }
        if (CollectionUtils.isNotEmpty(envParamsOutput)) {
            createContainerCmd = createContainerCmd.withEnv(envParamsOutput);
        }
        if (StringUtils.isNotBlank(containerName)){
            createContainerCmd.withName(containerName);
        }

        // Tags the container with a cdd-build-number label holding the build number, and only when
        // a build number was given.
        if (StringUtils.isNotBlank(buildNumber)) {
            Map<String, String> map = new HashMap<>();
            map.put("cdd-build-number", buildNumber);
            createContainerCmd.withLabels(map);
        }
        if (CollectionUtils.isNotEmpty(bindMountList)) {
            createContainerCmd = createContainerCmd.withBinds(bindMountList);
        }

        CreateContainerResponse createContainerResponse = createContainerCmd.exec();
        containerId = createContainerResponse.getId();
        // The id is stored before the start call, so it is already in the execution context if
        // starting the container throws.
        executionContext.put("container_id", containerId);
        this.client.startContainerCmd(containerId).exec();
        logger.info("Container '{}' created Successfully", containerId);
        return containerId;
    }

    public static String message() {
        return "Running container";
    }
}
