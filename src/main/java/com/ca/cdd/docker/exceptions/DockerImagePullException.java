/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.ca.cdd.docker.exceptions;

public class DockerImagePullException extends RuntimeException {
  public DockerImagePullException(String message) {
    super(message);
  }
}
