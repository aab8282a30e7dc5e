/*
 * Removes one Docker container as a step of a task run. init builds the Docker client from the
 * endpoint properties. exec then gets the container id and confirms the container exists with an
 * inspect call. It then force-removes the container and marks the state done. When the execution
 * context has print_logs set to "true", the container's full stdout and stderr are saved under
 * "logs" before removal. The ignore flag turns a missing or empty id into a quiet success instead
 * of a failure result.
 */
package com.ca.cdd.docker.emulator.model.states;

import com.ca.cdd.docker.utils.DockerClientUtils;
import com.ca.cdd.docker.utils.Utils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.core.command.LogContainerResultCallback;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveState extends DockerPluginState {

  private final static Logger logger = LoggerFactory.getLogger(RemoveState.class);

  // when set, a missing container is skipped instead of being reported as a failure
  private boolean ignoreNonExistedContainer = false;

  @Override
  public void init(ExternalTaskInputs externalTaskInputs) {
    // The parent handles the task inputs first, and only then is the client built from
    // endPointProperties.
    super.init(externalTaskInputs);
    client = DockerClientUtils.buildClient(endPointProperties);
  }

  @Override
  public ExternalTaskResult exec() {
    String containerId = extractContainerId();
    // The same running result is returned on both skip paths and on success; only failures get a
    // different result.
    ExternalTaskResult externalTaskResult = Utils.generalRunningResult(executionContext);
    // The skip needs both conditions; an empty id with the flag off still goes on to the inspect
    // call.
    if (StringUtils.isEmpty(containerId) && ignoreNonExistedContainer) {
      logger.info("Container '{}' not exists, Skipping on remove step", containerId);
      return externalTaskResult;
    }
    logger.info("Removing Container '{}'", containerId);
    try {
      // The inspect is only an existence check, and its result is discarded; a NotFoundException
      // becomes either a skip or a failure result.
      client.inspectContainerCmd(containerId).exec();
    } catch (NotFoundException e) {
      if (ignoreNonExistedContainer) {
        logger.info("Container '{}' not found", containerId);
        return externalTaskResult;
      }
      return ExternalTaskResult
          .createResponseForFailure("Failed to remove container", "Container '" + containerId + "' Not Exists.");
    }
    // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so logs
    // are only collected on request.
    if (Boolean.parseBoolean(executionContext.get("print_logs"))) {
      // Logs must be read before removal, because Docker discards a container's logs when it is
      // removed.
      collectLogs(containerId);
    }
    // withForce(true) lets a running container be removed without stopping it first.
    client.removeContainerCmd(containerId).withForce(true).exec();

    logger.info("Container '{}' removed Successfully", containerId);
    // isDone is set only on this path, not on either skip return.
    isDone = true;
    return externalTaskResult;
  }

  private void collectLogs(String containerId) {
    StringBuilder stringBuilder = new StringBuilder();
    // Each frame's payload is decoded as UTF-8 and appended in arrival order, so stdout and stderr
    // lines are interleaved.
    LogContainerResultCallback logContainerResultCallback = new LogContainerResultCallback() {
      @Override
      public void onNext(Frame item) {
        try {
          stringBuilder.append(new String(item.getPayload(),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
          logger.error("Strange but UTF-8 is unrecognized by the system", e);
        }
      }
    };
    try {
      // The output is wrapped in a pre block so line breaks survive when the text is shown as
      // HTML.
      stringBuilder.append("<pre>");
      client
          .logContainerCmd(containerId)
          .withTailAll()
          .withStdErr(true)
          .withStdOut(true)
          .exec(logContainerResultCallback)
          .awaitCompletion();
      stringBuilder.append("</pre>");
      // Nothing is stored under "logs" if the wait is interrupted.
      executionContext.put("logs", stringBuilder.toString());
    } catch (InterruptedException e) {
      logger.warn("Failed to retrieve logs");
    }
  }

  public void setIgnoreNonExistedContainer(boolean ignoreNonExistedContainer) {
    this.ignoreNonExistedContainer = ignoreNonExistedContainer;
  }

  public static String message() {
    return "Removing container";
  }

}
