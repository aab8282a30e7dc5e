/*
 * Runs one RemoveState through the base task flow and reports "Container removed" when it
 * finishes. It checks up front that the container_id task property is non-empty.
 */
package com.ca.cdd.docker.services.impl;

import com.ca.cdd.docker.emulator.model.states.DockerPluginState;
import com.ca.cdd.docker.emulator.model.states.RemoveState;
import com.ca.cdd.docker.exceptions.InvalidInputException;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single step that removes the container whose id is given in the task properties.
 */
public class RemoveContainerTaskServiceImpl extends TaskServiceImpl {
  private static final Logger logger = LoggerFactory.getLogger(RemoveContainerTaskServiceImpl.class);

  /**
   * One state only, so the task is done after a single removal step.
   */
  private static final ImmutableList<Class<? extends DockerPluginState>> removeStateList = ImmutableList.of(RemoveState.class);
  private static final String DONE_STATUS = "Container removed";


  @Override
  protected String doneStatus() {
    return DONE_STATUS;
  }

  @Override
  ImmutableList<Class<? extends DockerPluginState>> getStateList() {
    return removeStateList;
  }
  @Override
  void validateInputParameters(ExternalTaskInputs taskInputs) {
      // Checked in taskProperties, where RemoveState reads the id.
      if(StringUtils.isEmpty(taskInputs.getTaskProperties().get("container_id"))){
        // Rejected before any state runs, so no Docker client is built for an empty id.
        throw new InvalidInputException("Container Id Not Provided");
      }
  }
}
