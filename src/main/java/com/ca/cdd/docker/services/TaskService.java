/*
 * Contract for running a plugin task from its inputs and for stopping a run, each returning a task
 * result.
 */
package com.ca.cdd.docker.services;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

public interface TaskService {
  ExternalTaskResult stop(ExternalTaskInputs taskInputs);

  ExternalTaskResult execute(ExternalTaskInputs taskInputs);
}
