/*
 * Builds a docker-java client that talks to the endpoint's host and port over TCP, adding registry
 * credentials from the same property map when they are present.
 */
package com.ca.cdd.docker.utils;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ClientBuilder {

    public static DockerClient buildClient(Map<String, String> endPointProperties) {
        String host = endPointProperties.get("host");
        String port = endPointProperties.get("port");
        String registryHost = endPointProperties.get("registry_host");
        String registryUser = endPointProperties.get("registry_user");
        String registryPassword = endPointProperties.get("registry_password");

        DefaultDockerClientConfig.Builder dockerClientConfigBuilder = DefaultDockerClientConfig.createDefaultConfigBuilder()
                .withDockerHost("tcp://" + host + ":" + port);


        // Credentials are set only when both registry host and user are non-blank; the password is
        // passed through as given, possibly null.
        if (StringUtils.isNotBlank(registryHost) && StringUtils.isNotBlank(registryUser)) {
            addRegistryAuth(registryHost, registryUser, registryPassword, dockerClientConfigBuilder);
        }
        DefaultDockerClientConfig defaultDockerClientConfig = dockerClientConfigBuilder.build();
        return DockerClientBuilder.getInstance(defaultDockerClientConfig).build();

    }

    private static void addRegistryAuth(String registryHost, String registryUser, String registryPassword, DefaultDockerClientConfig.Builder dockerClientConfigBuilder) {
        dockerClientConfigBuilder
                .withRegistryUrl(registryHost)
                .withRegistryUsername(registryUser)
                .withRegistryPassword(registryPassword);
    }
}
