/*
 * Runs a command in a throwaway container. The base task flow pulls the image, creates and starts
 * the container, checks its status, and finally removes it. Before delegating, it sets
 * container_should_finish and print_logs to "true" in the execution context. This makes
 * RemoveState capture the container's output before removal. When the run ends, as FINISHED or
 * FAILED, that captured output becomes the result's detailed info.
 */
package com.ca.cdd.docker.services.impl;

import com.ca.cdd.docker.emulator.model.states.ContainerStatusState;
import com.ca.cdd.docker.emulator.model.states.DeployState;
import com.ca.cdd.docker.emulator.model.states.DockerPluginState;
import com.ca.cdd.docker.emulator.model.states.PullState;
import com.ca.cdd.docker.emulator.model.states.RemoveState;
import com.ca.cdd.docker.utils.Utils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunCommandTaskServiceImpl extends TaskServiceImpl {
  private static final Logger logger = LoggerFactory.getLogger(RunCommandTaskServiceImpl.class);
  /**
   * RemoveState comes last so the container's output is read and the container cleaned up only
   * after the status state has run.
   */
  private static final ImmutableList<Class<? extends DockerPluginState>> runCommandStateList =
      ImmutableList
          .of(
              PullState.class,
              DeployState.class,
              ContainerStatusState.class,
              RemoveState.class
          );
  private static final String DONE_STATUS = "Run Command in Docker completed";

  @Override
  protected String doneStatus(){
    return DONE_STATUS;
  }
  @Override
  public ExternalTaskResult execute(ExternalTaskInputs taskInputs) {
    // Both flags are written before super.execute so the states see them in this call; print_logs
    // drives log collection in RemoveState.
    taskInputs.getExecutionContext().put("container_should_finish", Boolean.TRUE.toString());
    taskInputs.getExecutionContext().put("print_logs", Boolean.TRUE.toString());
    ExternalTaskResult result = super.execute(taskInputs);
    finalizeIfDone(result, taskInputs);
    return result;
  }

  private void finalizeIfDone(ExternalTaskResult result, ExternalTaskInputs taskInputs) {
    // FAILED is included so that a failing command still returns whatever output was captured.
    if (!Arrays.asList(PollableResult.ExecutionStatus.FINISHED, PollableResult.ExecutionStatus.FAILED).contains(result.getExecutionStatus())) {
      return;
    }
    String logs = taskInputs.getExecutionContext().get("logs");
    // Logs are absent if RemoveState never collected them, for example when the run failed before
    // reaching it, and then no detailed info is set.
    if (StringUtils.isNotEmpty(logs)) {
      JsonNode detailedInfo = new TextNode(logs);
      result.setDetailedInfo(detailedInfo);
    }
  }

  @Override
  ImmutableList<Class<? extends DockerPluginState>> getStateList() {
    return runCommandStateList;
  }

  @Override
  void validateInputParameters(ExternalTaskInputs taskInputs) {
      Utils.validateImageName(taskInputs.getTaskProperties().get("image"));
      Utils.validateCommand(taskInputs.getTaskProperties().get("command"));
  }
}
