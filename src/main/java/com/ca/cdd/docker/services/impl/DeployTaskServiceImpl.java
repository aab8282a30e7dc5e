/*
 * Deploys a container that is meant to keep running. The base task flow runs four states in order:
 * pull the image, create and start the container, check its status, then check readiness. Before
 * delegating, it sets container_should_finish to "false" in the execution context. After each
 * call, it attaches deployment version data to the result. Once the run is FINISHED, it also
 * exposes the container id as an output parameter.
 */
package com.ca.cdd.docker.services.impl;

import com.ca.cdd.docker.emulator.model.states.ContainerStatusState;
import com.ca.cdd.docker.emulator.model.states.DeployState;
import com.ca.cdd.docker.emulator.model.states.DockerPluginState;
import com.ca.cdd.docker.emulator.model.states.PullState;
import com.ca.cdd.docker.emulator.model.states.ReadinessState;
import com.ca.cdd.docker.utils.Utils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PluginModelApplicationVersionChange;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployTaskServiceImpl extends TaskServiceImpl {

  private final static Logger logger = LoggerFactory.getLogger(DeployTaskServiceImpl.class);
  /**
   * Order matters: each state relies on the one before it, for example the status check needs the
   * container created by DeployState.
   */
  private static final ImmutableList<Class<? extends DockerPluginState>> deployStateList =
      ImmutableList
          .of(
              PullState.class,
              DeployState.class,
              ContainerStatusState.class,
              ReadinessState.class
          );
  private static final String DONE_STATUS = "Run Container completed";

  @Override
  protected String doneStatus(){
    return DONE_STATUS;
  }

  @Override
  public ExternalTaskResult execute(ExternalTaskInputs taskInputs) {
    // Set before super.execute so the states read it during this call; "false" marks the container
    // as long-running.
    taskInputs.getExecutionContext().put("container_should_finish", Boolean.FALSE.toString());
    ExternalTaskResult result = super.execute(taskInputs);
    // Applied on every call, not only when the run finishes.
    result = setDeploymentChange(result, taskInputs);
    finalizeIfDone(result, taskInputs);
    return result;
  }

  @Override
  void validateInputParameters(ExternalTaskInputs taskInputs) {
    // The parse results for ports and envs are discarded; the calls are made here only as input
    // checks.
    Utils.validateImageName(taskInputs.getTaskProperties().get("image"));
    Utils.validateContainerName(taskInputs.getTaskProperties().get("container_name"));
    Utils.validateReadiness(taskInputs.getTaskProperties());
    Utils.parsePorts(taskInputs.getTaskProperties().get("ports"));
    Utils.parseEnv(taskInputs.getTaskProperties().get("envs"));
  }

  @Override
  ImmutableList<Class<? extends DockerPluginState>> getStateList() {
    return deployStateList;
  }

  /**
   * Only a FINISHED run gets the output; for example, a RUNNING or FAILED result is left
   * unchanged.
   */
  private void finalizeIfDone(ExternalTaskResult result, ExternalTaskInputs taskInputs) {
    if (!PollableResult.ExecutionStatus.FINISHED.equals(result.getExecutionStatus())) {
      return;
    }
    // Relies on an earlier state having stored container_id in the execution context.
    String containerId = taskInputs.getExecutionContext().get("container_id");
    result.setOutputParameter("container_id", containerId);
  }

  /**
   * The deployment change list wins over build_number. For example, an empty list with
   * build_number "42" sets deployed build number "42", and if both are absent nothing is set.
   */
  private ExternalTaskResult setDeploymentChange(ExternalTaskResult result, ExternalTaskInputs taskInputs) {
    String buildNumber = taskInputs.getTaskProperties().get("build_number");
    List<PluginModelApplicationVersionChange> deploymentBuildNumbers = taskInputs.getDeploymentBuildNumbers();
    if (CollectionUtils.isNotEmpty(deploymentBuildNumbers)) {
      logger.debug("Setting deployment change [ " + deploymentBuildNumbers + "].");
      result.setDeploymentChange(deploymentBuildNumbers);
    } else if (StringUtils.isNotEmpty(buildNumber)) {
      logger.debug("Setting deployment build number [ " + buildNumber + "].");
      result.setDeployedBuildNumber(buildNumber);
    }
    return result;
  }

}
