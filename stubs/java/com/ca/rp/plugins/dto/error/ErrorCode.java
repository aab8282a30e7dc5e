package com.ca.rp.plugins.dto.error;

/**
 * Stand-in for the release-automation server's DTO (no registry serves it): the code of a plug-in
 * error.
 */
public enum ErrorCode {
    UNEXPECTED
}
