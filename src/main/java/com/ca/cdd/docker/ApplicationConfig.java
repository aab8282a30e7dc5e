/*
 * Registers the JAX-RS application so its resources are served under /api.
 */
package com.ca.cdd.docker;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/api")
public class ApplicationConfig extends Application {
}
