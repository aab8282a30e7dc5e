/*
 * Maps each known state class to the status text returned by its static message method, for use as
 * progress messages.
 */
package com.ca.cdd.docker.utils;

import com.ca.cdd.docker.emulator.model.states.ContainerStatusState;
import com.ca.cdd.docker.emulator.model.states.DeployState;
import com.ca.cdd.docker.emulator.model.states.DockerPluginState;
import com.ca.cdd.docker.emulator.model.states.PullState;
import com.ca.cdd.docker.emulator.model.states.ReadinessState;
import com.ca.cdd.docker.emulator.model.states.RemoveState;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

public class MessageList {
    /**
     * Built once at class load; Guava's builder rejects duplicate keys, so each state class may
     * appear only once.
     */
    private static Map<Class<? extends DockerPluginState>,String> messagesMap = new ImmutableMap.Builder<Class<? extends DockerPluginState>,String>()
            .put(ContainerStatusState.class, ContainerStatusState.message())
            .put(DeployState.class, DeployState.message())
            .put(PullState.class, PullState.message())
            .put(ReadinessState.class, ReadinessState.message())
            .put(RemoveState.class, RemoveState.message())
            .build();

    public static String get(Class<? extends DockerPluginState> clazz) {
        String message = messagesMap.get(clazz);
        // Any class missing from the map gets the generic text "Running...".
        return Optional.ofNullable(message).orElse("Running...");
    }

    /**
     * Looks up the exact runtime class, so a subclass of a registered state falls back to the
     * default text.
     */
    public static String get(DockerPluginState state) {
        return get(state.getClass());
    }

}
