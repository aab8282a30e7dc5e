/*
 * Drives a Docker task as a resumable state machine. Each call to execute builds one state object
 * and runs it once. The state is named by the "state" entry of the execution context, or is the
 * first class in the subclass's state list when that entry is absent. The result's context records
 * which state the next call should run. A state that is not done runs again on the next call, a
 * done state advances to the next class, and after the last class a finished result is returned. A
 * failure result triggers container removal, and the state's client is closed before returning.
 */
package com.ca.cdd.docker.services.impl;

import com.ca.cdd.docker.emulator.model.states.DockerPluginState;
import com.ca.cdd.docker.emulator.model.states.RemoveState;
import com.ca.cdd.docker.exceptions.DockerPluginException;
import com.ca.cdd.docker.services.TaskService;
import com.ca.cdd.docker.utils.MessageList;
import com.ca.cdd.docker.utils.Utils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PollableResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.github.dockerjava.api.exception.DockerException;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.docker.utils.Utils.validateEndpoint;

public abstract class TaskServiceImpl implements TaskService {
    private static final Logger logger = LoggerFactory.getLogger(TaskServiceImpl.class);

    /**
     * Supplies the detailed status text of the finished result built once the last state in the
     * list is done.
     */
    protected abstract String doneStatus();

    @Override
    public ExternalTaskResult execute(ExternalTaskInputs taskInputs) {
        DockerPluginState dockerPluginState = null;
        ExternalTaskResult result = null;
        try {
            // Input validation runs only on the first call, when no state has been saved yet;
            // later polls skip it.
            if (!taskInputs.getExecutionContext().containsKey("state")) {
                validateEndpoint(taskInputs.getEndPointProperties());
                validateInputParameters(taskInputs);
            }
            dockerPluginState = getDockerPluginState(taskInputs);
            result = dockerPluginState.exec();

        } catch (DockerException e) {
            String message = Utils.parseDockerExceptionMessage(e);
            logger.error(message);
            result = buildResponse("Failed", message, true);

        } catch (DockerPluginException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            logger.error("Error occured ", e);
            result = buildResponse("Failed", e.getMessage(), true);

        } finally {
            // Covers a state that returned null, so the checks below never see a null result.
            if (result == null) {
                result = buildResponse("Failed","Failed", true);
            }
            if (PollableResult.ExecutionStatus.FAILED.equals(result.getExecutionStatus())) {
                // Removal errors are logged and swallowed so that the failure result, not the
                // cleanup error, reaches the caller.
                try {
                    removeContainerInCaseOfFailure(taskInputs);
                } catch (RuntimeException e) {
                    logger.error("Failed to remove container", e);
                }
            }
            // Null when validation or state construction failed, in which case there is no state
            // client to close.
            if (dockerPluginState != null) {
                dockerPluginState.closeClientIfNeeded();
            }
        }
        return optimizeContinuationResult(dockerPluginState, result);
    }

    @Override
    public ExternalTaskResult stop(ExternalTaskInputs taskInputs) {
        logger.info("Stopping task");
        removeContainerInCaseOfFailure(taskInputs);
        return ExternalTaskResult.createResponseForStopped(55f, "Task stopped", "some html with links etc...", null);
    }

    /**
     * Ordered sequence of state classes; its order defines both the transitions in getNextState
     * and the progress value in calculateProgress.
     */
    abstract ImmutableList<Class<? extends DockerPluginState>> getStateList();

    /**
     * Called only on the first execute call, after the endpoint has been validated.
     */
    abstract void validateInputParameters(ExternalTaskInputs taskInputs);

    private void removeContainerInCaseOfFailure(ExternalTaskInputs taskInputs) {
        RemoveState removeState = new RemoveState();
        // Tolerating a missing container lets this run after failures that happened before any
        // container was created.
        removeState.setIgnoreNonExistedContainer(true);
        try {
            removeState.init(taskInputs);
            removeState.exec();
        } finally {
            removeState.closeClientIfNeeded();
        }
    }

    private ExternalTaskResult optimizeContinuationResult(DockerPluginState dockerPluginState, ExternalTaskResult result) {
        if (PollableResult.ExecutionStatus.FAILED.equals(result.getExecutionStatus())) {
            return result;
        }
        Class<? extends DockerPluginState> nextState = getNextState(dockerPluginState, dockerPluginState.isDone());
        // Null means the last state in the list has just completed, so a finished result replaces
        // the state's own result.
        if (nextState == null) {
            return buildResponse("Done", doneStatus(), false);
        }
        String message = MessageList.get(nextState);
        JsonNode detailedInfo = new TextNode(message);
        result.setDetailedInfo(detailedInfo);
        result.setStatus(message);
        result.setProgress(calculateProgress(nextState));
        // Saving the class name here is what lets the next execute call resume at this state
        // through getDockerPluginState.
        result.getExecutionContext().put("state", nextState.getName());
        return result;
    }

    private Class<? extends DockerPluginState> getNextState(DockerPluginState dockerPluginState, boolean goNextState) {
        // A state that is not done yet is repeated, keeping the same class name in the context.
        if (!goNextState) {
            return dockerPluginState.getClass();
        }
        ImmutableList<Class<? extends DockerPluginState>> stateList = getStateList();
        int index = stateList.indexOf(dockerPluginState.getClass());
        return index + 1 < stateList.size() ? stateList.get(index + 1) : null;
    }

    @SuppressWarnings("unchecked")
    private DockerPluginState getDockerPluginState(ExternalTaskInputs taskInputs) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Map<String, String> executionContext = taskInputs.getExecutionContext();
        ImmutableList<Class<? extends DockerPluginState>> stateList = getStateList();
        // Only class names present in the state list are matched; an unknown name raises
        // ClassNotFoundException, which execute turns into a failure result.
        String state = Optional.ofNullable(executionContext.get("state")).orElse(stateList.get(0).getName());
        Class<? extends DockerPluginState> aClass = stateList.stream()
                .filter(stateClass -> stateClass.getName().equals(state))
                .findFirst()
                .orElseThrow(() -> new ClassNotFoundException(state));
        // Requires each state class to have an accessible no-argument constructor; init receives
        // the task inputs before execute calls exec.
        DockerPluginState dockerPluginState = aClass.newInstance();
        dockerPluginState.init(taskInputs);
        return dockerPluginState;
    }

    private ExternalTaskResult buildResponse(String finiteStatus, String finiteDetailedStatus, boolean shallFailed) {
        if (shallFailed) {
            return ExternalTaskResult.createResponseForFailure(finiteStatus, finiteDetailedStatus);
        }
        return ExternalTaskResult.createResponseForFinished(finiteStatus, finiteDetailedStatus);
    }

    protected float calculateProgress(Class<? extends DockerPluginState> dockerPluginState) {
        ImmutableList<Class<? extends DockerPluginState>> stateList = getStateList();
        int index = stateList.indexOf(dockerPluginState);
        // Dividing by size plus one keeps progress below 100 until the finished result: with three
        // states, the second (index 1) gives 200 / 4 = 50.0 and the third gives 75.0.
        return (float) ((index + 1) * 100) / (stateList.size() + 1);

    }
}
