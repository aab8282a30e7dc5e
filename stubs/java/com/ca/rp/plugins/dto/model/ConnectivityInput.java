package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the release-automation server's DTO (no registry serves it): the endpoint
 * properties that the server sends to a connectivity test.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectivityInput {
    private Map<String, String> endPointProperties = new HashMap<>();

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public void setEndPointProperties(Map<String, String> endPointProperties) {
        this.endPointProperties = endPointProperties;
    }
}
