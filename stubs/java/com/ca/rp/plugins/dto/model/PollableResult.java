/*
 * Carries an answer's polling state; only code in this package can construct it, and afterwards
 * only status, progress and poll delay can change.
 */
package com.ca.rp.plugins.dto.model;

import java.util.Map;

/**
 * Stand-in for the release-automation server's DTO (no registry serves it): the part of an answer
 * that tells the server whether and when to poll again.
 */
public class PollableResult {

    public enum ExecutionStatus {
        RUNNING, FINISHED, FAILED, STOPPED
    }

    private final ExecutionStatus executionStatus;
    private String status;
    private final String detailedStatus;
    private float progress;
    private long delayTillNextPoll;
    private final Map<String, String> executionContext;

    PollableResult(ExecutionStatus executionStatus, String status, String detailedStatus, float progress,
                   long delayTillNextPoll, Map<String, String> executionContext) {
        this.executionStatus = executionStatus;
        this.status = status;
        this.detailedStatus = detailedStatus;
        this.progress = progress;
        this.delayTillNextPoll = delayTillNextPoll;
        this.executionContext = executionContext;
    }

    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDetailedStatus() {
        return detailedStatus;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public long getDelayTillNextPoll() {
        return delayTillNextPoll;
    }

    public void setDelayTillNextPoll(long delayTillNextPoll) {
        this.delayTillNextPoll = delayTillNextPoll;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }
}
