/*
 * Tests a Docker endpoint. It validates the endpoint properties and builds a client. If the client
 * has registry auth settings, it also authenticates against the registry. Any failure becomes a
 * FALSE result with a message instead of an exception. A DockerException first has its message
 * parsed into readable text.
 */
package com.ca.cdd.docker.services.impl;

import com.ca.cdd.docker.controllers.ConnectivityController;
import com.ca.cdd.docker.services.ConnectivityService;
import com.ca.cdd.docker.utils.DockerClientUtils;
import com.ca.cdd.docker.utils.Utils;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.exception.DockerException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectivityServiceImpl implements ConnectivityService {
  private final static Logger logger = LoggerFactory.getLogger(ConnectivityController.class);

  @Override
  public ConnectivityResult testConnectivity(ConnectivityInput connectivityInput) {
    logger.info("start connectivity test");
    Map<String, String> endPointProperties =  connectivityInput.getEndPointProperties();
    boolean useAuth = true;
    DockerClient client = null;
    try {
      Utils.validateEndpoint(endPointProperties);
      // Only reached when validation passes, so client can still be null in the finally block.
      client = DockerClientUtils.buildClient(endPointProperties);
      try {
        // authConfig throws when no registry credentials are configured, and any exception here is
        // treated as "run without auth", not as a failure.
        client.authConfig();
      } catch (Exception ex) {
        logger.warn("Working without docker registry parameters");
        useAuth = false;
      }
      if (useAuth) {
       // This is the call that actually contacts the registry; a bad login surfaces here as a
       // DockerException.
       client.authCmd().exec();
      }
      return new ConnectivityResult(Boolean.TRUE, "Success");
    } catch (DockerException ex) {
      String message = Utils.parseDockerExceptionMessage(ex);
      logger.error("Connectivity test failed due to ='{}'", message, ex);
      return new ConnectivityResult(Boolean.FALSE, message);
    } catch (Exception ex) {
      logger.error("Connectivity test failed due to ='{}'", ex.getMessage(), ex);
      return new ConnectivityResult(Boolean.FALSE, ex.getMessage());
    }
    finally {
      // Runs on every path, including when validation threw before a client was built.
      DockerClientUtils.closeConnection(client);
    }
  }
}
