/*
 * JAX-RS exception mapper, registered through @Provider, that handles an InvalidInputException
 * escaping a resource. It logs the exception with its stack trace and answers 400 Bad Request. The
 * body is a PluginErrorDto holding the UNEXPECTED code and the exception's message.
 */
package com.ca.cdd.docker.exceptions;

import com.ca.rp.plugins.dto.error.ErrorCode;
import com.ca.rp.plugins.dto.error.PluginErrorDto;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class InvalidInputExceptionHandler implements ExceptionMapper<InvalidInputException> {

  private static final Logger log = LoggerFactory.getLogger(InvalidInputExceptionHandler.class);

  @Override
  public Response toResponse(InvalidInputException exception) {
    log.error("InvalidInputExceptionHandler caught an exception: [{}]", exception.getMessage(), exception);
    PluginErrorDto errorDto = new PluginErrorDto(ErrorCode.UNEXPECTED, exception.getMessage());
    return Response.status(Response.Status.BAD_REQUEST).entity(errorDto).build();
  }
}
