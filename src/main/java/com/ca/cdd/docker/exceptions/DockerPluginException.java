/*
 * Unchecked exception with a message and an optional cause, so a lower-level error can be wrapped.
 */
package com.ca.cdd.docker.exceptions;

public class DockerPluginException extends RuntimeException {
  public DockerPluginException(String message) {
    super(message);
  }

  public DockerPluginException(String message, Throwable cause) {
    super(message, cause);
  }
}
