/*
 * Pulls the task's image asynchronously and tracks its progress across polls in a static map keyed
 * by execution id, which is handed to CddPullImageResultCallback. The first exec for an execution
 * starts the pull. Later calls read the stored PullStatus, report failure or set isDone, and
 * remove the entry once the status is FAILED or DONE. The pull uses a client built for that pull,
 * not the inherited client field.
 */
package com.ca.cdd.docker.emulator.model.states;

import com.ca.cdd.docker.objects.CddPullImageResultCallback;
import com.ca.cdd.docker.utils.DockerClientUtils;
import com.ca.cdd.docker.utils.Utils;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.PullImageCmd;
import com.github.dockerjava.api.model.AuthConfig;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullState extends DockerPluginState {

    private static final Logger logger = LoggerFactory.getLogger(PullState.class);

    /**
     * Static so the status outlives the state object between polls, and concurrent because the
     * callback that holds it runs asynchronously.
     */
    private static final ConcurrentHashMap<String, PullStatus> imagesPullStatuses = new ConcurrentHashMap<>();

    @Override
    public ExternalTaskResult exec() {
        String image = Utils.optimizeImageName(this.taskProperties.get("image"));
        // No entry means no pull status has been recorded for this execution, so a pull is started
        // and a running result is returned.
        if (!imagesPullStatuses.containsKey(executionId)) {
            pull(image);
        } else {
            switch (imagesPullStatuses.get(this.executionId)) {
                case FAILED:
                    imagesPullStatuses.remove(executionId);
                    return ExternalTaskResult.createResponseForFailure("Failed", "Failed to pull image " + image);
                case DONE:
                    // Falls through to the PULLING break, so a finished pull returns the running
                    // result with isDone set.
                    imagesPullStatuses.remove(executionId);
                    this.isDone = true;
                case PULLING:
                    break;
                default:
                    break;
            }
        }
        return Utils.generalRunningResult(this.executionContext);
    }

    private void pull(String image) {
        String registry = Utils.getRegistry(image);
        // A separate client is built and handed to the callback, because the pull continues after
        // this exec call returns.
        DockerClient asyncClient = DockerClientUtils.buildClient(this.endPointProperties);

        PullImageCmd pullImageCmd = asyncClient.pullImageCmd(image);
        CddPullImageResultCallback resultCallback = new CddPullImageResultCallback(asyncClient, imagesPullStatuses, this.executionId, image);

        addAuthIfNeeded(pullImageCmd, registry, asyncClient);

        pullImageCmd.exec(resultCallback);
    }

    private void addAuthIfNeeded(PullImageCmd pullImageCmd, String registry, DockerClient client) {
        AuthConfig authConfig;
        try {
            authConfig = client.authConfig();
        } catch (Exception e) {
            logger.debug("There is no auth to be added to docker pull request");
            return;
        }
        boolean addAuth = false;
        // For an image with no registry, auth is added only when the configured address is
        // contained in the Docker Hub index URL and a username is set; for any other registry the
        // address must match exactly.
        if (StringUtils.isEmpty(registry)) { // Docker Index
            if ("https://index.docker.io/v1/".contains(authConfig.getRegistryAddress()) && StringUtils.isNotEmpty(authConfig.getUsername())) {
                addAuth = true;
            }
        } else {
            addAuth = registry.equals(authConfig.getRegistryAddress());
        }

        if (addAuth) {
            pullImageCmd.withAuthConfig(authConfig);
        }
    }

    public static String message() {
        return "Pulling image";
    }
}
