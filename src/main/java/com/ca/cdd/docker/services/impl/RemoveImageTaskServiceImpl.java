/*
 * Runs one RemoveImageState through the base task flow and reports "Image removed" when it
 * finishes. It requires a non-empty image task property before anything runs.
 */
package com.ca.cdd.docker.services.impl;

import com.ca.cdd.docker.emulator.model.states.DockerPluginState;
import com.ca.cdd.docker.emulator.model.states.RemoveImageState;
import com.ca.cdd.docker.exceptions.InvalidInputException;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang.StringUtils;

/**
 * A single step that removes the image named in the task properties.
 */
public class RemoveImageTaskServiceImpl extends TaskServiceImpl {
  /**
   * A single-state list, so the task finishes after one step.
   */
  private static final ImmutableList<Class<? extends DockerPluginState>> removeImageStateList = ImmutableList.of(RemoveImageState.class);
  private static final String DONE_STATUS = "Image removed";

  @Override
  protected String doneStatus() {
    return DONE_STATUS;
  }

  @Override
  ImmutableList<Class<? extends DockerPluginState>> getStateList() {
    return removeImageStateList;
  }
  @Override
  void validateInputParameters(ExternalTaskInputs taskInputs) {
      // Both null and empty values fail this check.
      if(StringUtils.isEmpty(taskInputs.getTaskProperties().get("image"))){
        throw new InvalidInputException("Image Not Provided");
      }
  }
}
