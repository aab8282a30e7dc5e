package com.ca.rp.plugins.dto.model;

/**
 * Stand-in for the release-automation server's DTO (no registry serves it): the answer of a
 * connectivity test.
 */
public class ConnectivityResult {
    private final Boolean success;
    private final String message;

    public ConnectivityResult(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
