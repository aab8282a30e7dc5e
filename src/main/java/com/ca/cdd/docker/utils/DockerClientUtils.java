/*
 * Creates a docker-java client for the endpoint's TCP address and checks it at once with an info
 * request. Unreachable-host errors are turned into plugin errors with readable messages. Registry
 * credentials are added when host and user are given. closeConnection releases a client while
 * tolerating null and close errors.
 */
package com.ca.cdd.docker.utils;

import com.ca.cdd.docker.exceptions.DockerPluginException;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;

import javax.ws.rs.ProcessingException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.cdd.docker.utils.Constants.HOST;
import static com.ca.cdd.docker.utils.Constants.PORT;
import static com.ca.cdd.docker.utils.Constants.REGISTRY_HOST;
import static com.ca.cdd.docker.utils.Constants.REGISTRY_PASSWORD;
import static com.ca.cdd.docker.utils.Constants.REGISTRY_USER;

public class DockerClientUtils {

    private static final Logger logger = LoggerFactory.getLogger(DockerClientUtils.class);

    public static DockerClient buildClient(Map<String, String> endPointProperties) {

        String host = endPointProperties.get(HOST);
        String port = endPointProperties.get(PORT);
        String registryHost = endPointProperties.get(REGISTRY_HOST);
        String registryUser = endPointProperties.get(REGISTRY_USER);
        String registryPassword = endPointProperties.get(REGISTRY_PASSWORD);

        String fullHost = "tcp://" + host + ":" + port;

        DefaultDockerClientConfig.Builder dockerClientConfigBuilder = new DefaultDockerClientConfig
                .Builder()
                .withDockerHost(fullHost)
                .withDockerConfig(null);


        // Registry credentials apply only when both host and user are non-blank; a null password
        // is passed through unchanged.
        if (StringUtils.isNotBlank(registryHost) && StringUtils.isNotBlank(registryUser)) {
            addRegistryAuth(registryHost, registryUser, registryPassword, dockerClientConfigBuilder);
        }
        DefaultDockerClientConfig defaultDockerClientConfig = dockerClientConfigBuilder.build();
        DockerClient client = DockerClientBuilder.getInstance(defaultDockerClientConfig).build();
        try {
            // The info call forces a round trip to the daemon, so a wrong host or port fails here
            // rather than in a later state.
            client.infoCmd().exec();
        } catch (ProcessingException e) {
            // Closed before any rethrow so that a client which cannot connect is not handed back
            // or left open.
            closeConnection(client);
            // The cause decides the message: an unresolvable name is reported as an unknown host,
            // and a refused TCP connection as a failure to connect to the full address.
            if (e.getCause() instanceof UnknownHostException) {
                logger.error("The host '" + host + "' is unknown", e);
                throw new DockerPluginException("The host '" + host + "' is unknown");
            }
            if (e.getCause() instanceof HttpHostConnectException) {
                logger.error("Cannot Connect to '" + fullHost + "'", e);
                throw new DockerPluginException("Cannot Connect to '" + fullHost + "'");
            }
            // Any other processing failure is logged and rethrown unchanged, so callers see the
            // original exception type.
            logger.error("Cannot Connect to '" + fullHost + "'", e);
            throw e;

        }
        return client;
    }

    /**
     * Accepts a null client and logs, rather than throws, an IOException from close, so it can be
     * used in cleanup paths.
     */
    public static void closeConnection(DockerClient client) {
        try {
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            logger.error("Cant close connection to docker client");
        }
    }

    private static void addRegistryAuth(String registryHost, String registryUser, String registryPassword, DefaultDockerClientConfig.Builder dockerClientConfigBuilder) {
        dockerClientConfigBuilder
                .withRegistryUrl(registryHost)
                .withRegistryUsername(registryUser)
                .withRegistryPassword(registryPassword);
    }
}
