/*
 * Contract for checking that the plugin can reach a Docker endpoint, returning a pass or fail
 * result.
 */
package com.ca.cdd.docker.services;

import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

public interface ConnectivityService {
  ConnectivityResult testConnectivity(ConnectivityInput connectivityInput);
}
