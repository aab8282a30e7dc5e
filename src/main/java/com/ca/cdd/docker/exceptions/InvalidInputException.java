/*
 * Unchecked exception carrying a message; InvalidInputExceptionHandler maps it to HTTP 400.
 */
package com.ca.cdd.docker.exceptions;

public class InvalidInputException extends RuntimeException {
  public InvalidInputException(String message) {
    super(message);
  }
}
