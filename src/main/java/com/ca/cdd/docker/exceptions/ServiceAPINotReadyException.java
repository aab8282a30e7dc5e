/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.ca.cdd.docker.exceptions;

public class ServiceAPINotReadyException extends RuntimeException {
  public ServiceAPINotReadyException(String message) {
    super(message);
  }
}
