package com.ca.rp.plugins.dto.error;

/**
 * Stand-in for the release-automation server's DTO (no registry serves it): the body of a plug-in
 * error answer.
 */
public class PluginErrorDto {
    private final ErrorCode errorCode;
    private final String message;

    public PluginErrorDto(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
