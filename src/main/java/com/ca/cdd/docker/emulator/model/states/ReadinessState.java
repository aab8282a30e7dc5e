/*
 * Polls an HTTP endpoint on the Docker host until it answers with a 2xx status or a failure
 * threshold runs out, keeping the attempt count in the execution context as readiness_iteration.
 * With no readiness path, the check is skipped and the state is done at once. The first call only
 * schedules the initial delay and sets the count to 1. Later calls ping the URL; a not-ready
 * answer either schedules another try after the period or fails the task. Connection errors and
 * timeouts count as not ready, while any other error fails the task immediately.
 */
package com.ca.cdd.docker.emulator.model.states;

import com.ca.cdd.docker.exceptions.ServiceAPINotReadyException;
import com.ca.cdd.docker.utils.Constants;
import com.ca.cdd.docker.utils.HttpUtils;
import com.ca.cdd.docker.utils.Utils;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadinessState extends DockerPluginState {

    private static final Logger logger = LoggerFactory.getLogger(ReadinessState.class);

    @Override
    public ExternalTaskResult exec() {
        String path = this.taskProperties.get("readiness_path");
        // Defaults to http when no readiness schema is configured.
        String schema = this.taskProperties.get("readiness_schema") != null ? this.taskProperties.get("readiness_schema") : "http";
        String port = this.taskProperties.get("readiness_port");
        String host = this.endPointProperties.get("host");
        ExternalTaskResult externalTaskResult = Utils.generalRunningResult(this.executionContext);

        if (StringUtils.isEmpty(path)) {
            // finish readiness
            logger.warn("Skipping Readiness Check");
            this.isDone = true;

        } else {
            // A missing count is read as 0, which marks the first call.
            Integer readinessIteration = Integer.parseInt(Optional.ofNullable(this.executionContext.get("readiness_iteration")).orElse("0"));
            // Read through Utils.parseIntWithMinimum with its minimum from Constants, in the same
            // way as the delay, period and timeout below.
            Integer readinessFailureThreshold = Utils.parseIntWithMinimum(
                this.taskProperties, "readiness_failure_threshold", Constants.READINESS_FAILURE_THRESHOLD_MINIMUM);
            
            // The first call sends no request; it only waits out the initial delay.
            if (readinessIteration <= 0) {
                return prepareResultForInitialDelay(externalTaskResult);
            }
            try {
                // Any exception here other than ServiceAPINotReadyException, including one raised
                // while building the URL, reaches the generic catch and fails the task without a
                // retry.
                String serviceUrl = UrlUtils.buildUri(schema, host, Utils.parsePort(port), path, Collections.emptyMap()).toString();
                logger.debug("Checking Readiness of path '{}'. iteration number {}", serviceUrl, readinessIteration);
                pingReadiness(serviceUrl);
            } catch (ServiceAPINotReadyException e) {
                readinessIteration++;
                // For example, with threshold 3: failures at iterations 1 and 2 move to 2 and 3 and
                // retry, and a failure at iteration 3 fails the task.
                if (readinessIteration <= readinessFailureThreshold) {
                    return prepareForNextIteration(externalTaskResult,readinessIteration);
                } else {
                    logger.error("Readiness check failed:", e);
                    return ExternalTaskResult.createResponseForFailure("Failed", e.getMessage());
                }
            } catch (Exception e) {
                logger.error("Error occured while checking readiness:", e);
                return ExternalTaskResult.createResponseForFailure("Failed", e.getMessage());
            }
            // Reached only after a successful ping, so the running result is returned with the
            // state done.
            this.isDone = true;
        }
        return externalTaskResult;
    }

    private ExternalTaskResult prepareForNextIteration(ExternalTaskResult externalTaskResult, Integer readinessIteration){
        // Seconds become milliseconds for the poll delay: a resolved period of 5 seconds gives
        // 5000.
        Integer readinessPeriodMillis = Utils.parseIntWithMinimum(this.taskProperties, "readiness_period_seconds", Constants.READINESS_PERIOD_SECONDS_MINIMUM) * 1000;
        // The incremented count is saved so the next poll continues from it.
        this.executionContext.put("readiness_iteration", readinessIteration.toString());
        externalTaskResult.setDelayTillNextPoll(readinessPeriodMillis);
        return externalTaskResult;
    }

    private ExternalTaskResult prepareResultForInitialDelay(ExternalTaskResult externalTaskResult){
        Integer delay = Utils.parseIntWithMinimum(this.taskProperties, "readiness_initial_delay_seconds", Constants.READINESS_INITIAL_DELAY_SECONDS_MINIMUM) * 1000;
        logger.debug("First iteration. starting in {} milliseconds",delay);
        // Storing 1 makes the next call perform the first real ping.
        this.executionContext.put("readiness_iteration", "1");
        externalTaskResult.setDelayTillNextPoll(delay);
        return externalTaskResult;
    }


    private void pingReadiness(String serviceUrl) throws GeneralSecurityException, IOException {
        CloseableHttpClient client = null;
        try {
            HttpGet httpGet = new HttpGet(serviceUrl);
            int timeout = Utils.parseIntWithMinimum(this.taskProperties, "readiness_timeout_seconds", Constants.READINESS_TIMEOUT_SECONDS_MINIMUM) * 1000;
            client = HttpUtils.buildHttpClient(timeout);

            HttpResponse response = client.execute(httpGet);
            int code = response.getStatusLine().getStatusCode();

            // anything outside the 2xx range means the service is not ready
            if (code < 200 || code >= 300) {
                throw new ServiceAPINotReadyException("Service API '" + serviceUrl + "' is not ready yet.");
            }
        } catch (InterruptedIOException | ConnectException e) {
            throw new ServiceAPINotReadyException("Service API '" + serviceUrl + "' is not ready yet.");
        } finally {
            // The client is closed on every path, and an error while closing is only logged so
            // that it cannot replace the ping's outcome.
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.warn("Error closing client ", e);
                }
            }
        }
    }

    public static String message() {
        return "Validating container readiness";
    }
}
