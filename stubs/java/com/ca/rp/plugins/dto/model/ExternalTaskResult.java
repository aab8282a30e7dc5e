/*
 * Builds a task answer only through static factories, since the constructor is private. Finished
 * and failure answers fix progress at 100, no poll delay and a new empty context, while running
 * and stopped answers keep the caller's progress and context. Output parameters collect in one
 * map.
 */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the release-automation server's DTO (no registry serves it): the answer to one call
 * of a task.
 */
public class ExternalTaskResult extends PollableResult {
    private final Map<String, String> outputParameters = new HashMap<>();
    private JsonNode detailedInfo;
    private List<PluginModelApplicationVersionChange> deploymentChange;
    private String deployedBuildNumber;

    private ExternalTaskResult(ExecutionStatus executionStatus, String status, String detailedStatus, float progress,
                               long delayTillNextPoll, Map<String, String> executionContext) {
        super(executionStatus, status, detailedStatus, progress, delayTillNextPoll, executionContext);
    }

    public static ExternalTaskResult createResponseForRunning(String status, String detailedStatus, float progress,
                                                              long delayTillNextPoll, Map<String, String> executionContext) {
        return new ExternalTaskResult(ExecutionStatus.RUNNING, status, detailedStatus, progress, delayTillNextPoll, executionContext);
    }

    public static ExternalTaskResult createResponseForFinished(String status, String detailedStatus) {
        return new ExternalTaskResult(ExecutionStatus.FINISHED, status, detailedStatus, 100f, 0L, new HashMap<>());
    }

    public static ExternalTaskResult createResponseForFailure(String status, String detailedStatus) {
        return new ExternalTaskResult(ExecutionStatus.FAILED, status, detailedStatus, 100f, 0L, new HashMap<>());
    }

    public static ExternalTaskResult createResponseForStopped(float progress, String status, String detailedInfo,
                                                              Map<String, String> executionContext) {
        ExternalTaskResult result = new ExternalTaskResult(ExecutionStatus.STOPPED, status, status, progress, 0L, executionContext);
        result.setDetailedInfo(new TextNode(detailedInfo));
        return result;
    }

    public Map<String, String> getOutputParameters() {
        return outputParameters;
    }

    public void setOutputParameter(String name, String value) {
        outputParameters.put(name, value);
    }

    public JsonNode getDetailedInfo() {
        return detailedInfo;
    }

    public void setDetailedInfo(JsonNode detailedInfo) {
        this.detailedInfo = detailedInfo;
    }

    public List<PluginModelApplicationVersionChange> getDeploymentChange() {
        return deploymentChange;
    }

    public void setDeploymentChange(List<PluginModelApplicationVersionChange> deploymentChange) {
        this.deploymentChange = deploymentChange;
    }

    public String getDeployedBuildNumber() {
        return deployedBuildNumber;
    }

    public void setDeployedBuildNumber(String deployedBuildNumber) {
        this.deployedBuildNumber = deployedBuildNumber;
    }
}
