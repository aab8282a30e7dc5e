package com.ca.cdd.docker.controllers;

import com.ca.cdd.docker.services.impl.DeployTaskServiceImpl;
import com.ca.cdd.docker.services.impl.RemoveContainerTaskServiceImpl;
import com.ca.cdd.docker.services.impl.RemoveImageTaskServiceImpl;
import com.ca.cdd.docker.services.impl.RunCommandTaskServiceImpl;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * This class represents the Tasks controller for the Plugin.
 */

@Path("tasks")
public class TaskController {

    /**
     * Each task service is a single shared instance used by all requests, so implementations must
     * keep per-task data in the task inputs rather than in fields.
     */
    private static final DeployTaskServiceImpl deployTaskService = new DeployTaskServiceImpl();
    private static final RemoveContainerTaskServiceImpl removeContainerTaskService = new RemoveContainerTaskServiceImpl();
    private static final RunCommandTaskServiceImpl runCommandTaskService = new RunCommandTaskServiceImpl();
    private static final RemoveImageTaskServiceImpl removeImageTaskService = new RemoveImageTaskServiceImpl();

    /**
     * This method represents the deploy method.
     *
     * @param action Action to perform
     * @param taskInputs All task inputs
     * @return The deploy status
     */
    @POST
    @Path("/deploy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalTaskResult deploy(@QueryParam("action") final String action, final ExternalTaskInputs taskInputs) {
        // Only the exact lowercase values "execute" and "stop" are accepted; the comparison is
        // null-safe, so a missing action falls through to the exception.
        if ("execute".equals(action)) {
            return deployTaskService.execute(taskInputs);
        } else if ("stop".equals(action)) {
            return deployTaskService.stop(taskInputs);
        }
        // A missing or unknown action, including null, ends the request with this exception
        // instead of a task result.
        throw new UnsupportedOperationException("Invalid action " + action);
    }

    /**
     * This method represents the remove method.
     *
     * @param action     Action to perform
     * @param taskInputs All task inputs
     * @return The remove status
     */
    @POST
    @Path("/remove")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalTaskResult remove(@QueryParam("action") final String action, final ExternalTaskInputs taskInputs) {
        // Same action dispatch as deploy, routed to container removal.
        if ("execute".equals(action)) {
            return removeContainerTaskService.execute(taskInputs);
        } else if ("stop".equals(action)) {
            return removeContainerTaskService.stop(taskInputs);
        }
        throw new UnsupportedOperationException("Invalid action " + action);
    }

    /**
     * This method represents the remove image method.
     *
     * @param action     Action to perform
     * @param taskInputs All task inputs
     * @return The remove image status
     */
    @POST
    @Path("/remove-image")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalTaskResult removeImage(@QueryParam("action") final String action, final ExternalTaskInputs taskInputs) {
        // Same action dispatch as deploy, routed to image removal.
        if ("execute".equals(action)) {
            return removeImageTaskService.execute(taskInputs);
        } else if ("stop".equals(action)) {
            return removeImageTaskService.stop(taskInputs);
        }
        throw new UnsupportedOperationException("Invalid action " + action);
    }

    /**
     * This method represents the run command method.
     *
     * @param action     Action to perform
     * @param taskInputs All task inputs
     * @return The run command status
     */
    @POST
    @Path("/run-command")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalTaskResult runCommand(@QueryParam("action") final String action, final ExternalTaskInputs taskInputs) {
        // Same action dispatch as deploy, routed to command execution.
        if ("execute".equals(action)) {
            return runCommandTaskService.execute(taskInputs);
        } else if ("stop".equals(action)) {
            return runCommandTaskService.stop(taskInputs);
        }
        throw new UnsupportedOperationException("Invalid action " + action);
    }
}
