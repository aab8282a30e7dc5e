package com.ca.cdd.docker.controllers;

import com.ca.cdd.docker.services.ConnectivityService;
import com.ca.cdd.docker.services.impl.ConnectivityServiceImpl;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * This class represents the Connectivity controller for the Plugin.
 */

@Path("connectivity-tests")
public class ConnectivityController {

    /**
     * One service instance is shared by every request, so it must hold no per-request state.
     */
    private static final ConnectivityService connectivityService = new ConnectivityServiceImpl();

    /**
     * This method represents the connectivityTest method.
     *
     * @param connectivityInput Connection configuration
     * @return The Test connection result
     */
    @POST
    @Path("connect")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ConnectivityResult connectivityTest(final ConnectivityInput connectivityInput) {
        // The returned result is serialized back as JSON.
        return connectivityService.testConnectivity(connectivityInput);
    }

    /**
     * simple ping endpoint
     *
     * @return OK Response
     */
    @GET
    @Path("/ping")
    public Response ping() {
        // Returns 200 with an empty body and touches no remote endpoint.
        return Response.ok().build();
    }

}
