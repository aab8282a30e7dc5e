/*
 * Holds one task call's request as Jackson fills it: JSON fields not declared here are skipped,
 * the three maps start empty, and deploymentBuildNumbers stays null until set.
 */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the release-automation server's DTO (no registry serves it): what the server sends
 * on each call of a task, the execution context being the one the last answer carried.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalTaskInputs {
    private String executionId;
    private Map<String, String> endPointProperties = new HashMap<>();
    private Map<String, String> taskProperties = new HashMap<>();
    private Map<String, String> executionContext = new HashMap<>();
    private List<PluginModelApplicationVersionChange> deploymentBuildNumbers;

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public void setEndPointProperties(Map<String, String> endPointProperties) {
        this.endPointProperties = endPointProperties;
    }

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }

    public void setTaskProperties(Map<String, String> taskProperties) {
        this.taskProperties = taskProperties;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(Map<String, String> executionContext) {
        this.executionContext = executionContext;
    }

    public List<PluginModelApplicationVersionChange> getDeploymentBuildNumbers() {
        return deploymentBuildNumbers;
    }

    public void setDeploymentBuildNumbers(List<PluginModelApplicationVersionChange> deploymentBuildNumbers) {
        this.deploymentBuildNumbers = deploymentBuildNumbers;
    }
}
