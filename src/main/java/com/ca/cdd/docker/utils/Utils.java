/*
 * Parses and validates the task's string inputs into docker-java values: environment lists, port
 * bindings, bind mounts, image names with tags and numeric readiness settings.
 * InvalidInputException mostly marks a missing value and DockerPluginException a malformed one.
 * Also normalises Docker engine error text and extracts a registry prefix from image names.
 */
package com.ca.cdd.docker.utils;

import com.ca.cdd.docker.exceptions.DockerPluginException;
import com.ca.cdd.docker.exceptions.InvalidInputException;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.github.dockerjava.api.exception.DockerException;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.Volume;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import static com.ca.cdd.docker.utils.Constants.HOST;
import static com.ca.cdd.docker.utils.Constants.LATEST;
import static com.ca.cdd.docker.utils.Constants.PORT;
import static com.ca.cdd.docker.utils.Constants.READINESS_FAILURE_THRESHOLD;
import static com.ca.cdd.docker.utils.Constants.READINESS_FAILURE_THRESHOLD_MINIMUM;
import static com.ca.cdd.docker.utils.Constants.READINESS_INITIAL_DELAY_SECONDS;
import static com.ca.cdd.docker.utils.Constants.READINESS_INITIAL_DELAY_SECONDS_MINIMUM;
import static com.ca.cdd.docker.utils.Constants.READINESS_PATH;
import static com.ca.cdd.docker.utils.Constants.READINESS_PERIOD_SECONDS;
import static com.ca.cdd.docker.utils.Constants.READINESS_PERIOD_SECONDS_MINIMUM;
import static com.ca.cdd.docker.utils.Constants.READINESS_PORT;
import static com.ca.cdd.docker.utils.Constants.READINESS_TIMEOUT_SECONDS;
import static com.ca.cdd.docker.utils.Constants.READINESS_TIMEOUT_SECONDS_MINIMUM;
import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.apache.commons.lang.StringUtils.isNotEmpty;

public class Utils {

    public static List<String> parseEnv(String envsStr) {
        if (StringUtils.isEmpty(envsStr)) {
            return Collections.emptyList();
        }
        try {
            // Default CSV parsing lets entries be split by commas or newlines and lets quoted
            // values contain commas; the fields of all records are flattened into one list.
            List<String> envList = CSVFormat.DEFAULT.parse(new StringReader(envsStr))
                    .getRecords()
                    .stream()
                    .map(Iterable::spliterator)
                    .flatMap(rec -> StreamSupport.stream(rec, false))
                    .collect(Collectors.toList());
            if (envList.size()>0) {
                // Each entry must be a non-empty KEY=VALUE pair and is checked before trimming, so
                // "A=1,,B=2" fails on the empty middle field while "A=1, B=2" becomes ["A=1",
                // "B=2"].
                if (envList.stream().anyMatch(envPair -> StringUtils.isEmpty(envPair) || !envPair.contains("="))) {
                    throw new DockerPluginException("Environment mappings is invalid");
                }
                envList = envList.stream().map(String::trim).collect(Collectors.toList());
            }
            return envList;
        } catch (IOException e) {
            throw new DockerPluginException("Failed reading: " + envsStr, e);
        }
    }

    public static Ports parsePorts(String portsStr) {
        Ports bindVMPorts = new Ports();
        if (StringUtils.isEmpty(portsStr)) {
            return bindVMPorts;
        }
        // Each comma-separated pair is host:container, so "8080:80" binds host port 8080 to
        // container TCP port 80; anything other than exactly two parts is rejected.
        String[] portsPairStr = portsStr.split(",");
        for (String portPairStr : portsPairStr) {
            String[] portPairArr = portPairStr.split(":");
            if (portPairArr.length != 2)
                throw new DockerPluginException("Port mappings is invalid");
            bindVMPorts.bind(ExposedPort.tcp(parsePort(portPairArr[1])), Ports.Binding.bindPort(parsePort(portPairArr[0])));
        }
        return bindVMPorts;
    }


    /**
     * A null or non-numeric string both surface as DockerPluginException, since Integer.parseInt
     * throws NumberFormatException for null.
     */
    public static Integer parsePort(String portStr) {
        try {
            return Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            throw new DockerPluginException("Port is not a number");
        }
    }

    /**
     * Hands the given execution context to a running result with a fixed progress of 1.
     */
    public static ExternalTaskResult generalRunningResult(Map<String, String> context) {
        return ExternalTaskResult.createResponseForRunning("Running", "Running", 1f, 1000L, context);
    }

    public static void validateImageName(String imageName) {
        if (isEmpty(imageName)) {
            throw new InvalidInputException("Please provide Image name");
        }
    }

    public static String optimizeImageName(String imageName) {

        String[] arr = null;
        // Only the part from the first slash on is searched for a tag, so a registry port is not
        // taken as one: "host:5000/app" yields "/app", has no colon, and becomes
        // "host:5000/app:latest", while "app:1.0" is returned unchanged.
        if (imageName.contains("/")) {
            arr = imageName.substring(imageName.indexOf("/"), imageName.length()).split(":");
        } else {
            arr = imageName.split(":");
        }
        if (arr.length == 1) {
            return String.join(":", imageName, LATEST);
        }
        return imageName;
    }

    public static void validateContainerName(String containerName) {
        if (isEmpty(containerName)) {
            return;
        }
        // Names are optional. A given name must be at most 30 characters, start with a letter or
        // digit, and continue with letters, digits, underscores, dots or hyphens.
        if (containerName.length() > 30) {
            throw new DockerPluginException("Container name is too long");
        }
        if (!containerName.matches("[a-zA-Z0-9][a-zA-Z0-9_.-]*")) {
            throw new DockerPluginException("Provide a valid container name");
        }
    }

    public static void validateCommand(String command) {
        if (isEmpty(command)) {
            throw new InvalidInputException("Command cannot be empty");
        }
        // Trimming first means only interior spaces are rejected: " ls" passes, while "ls -la"
        // does not.
        if (command.trim().contains(" ")) {
            throw new DockerPluginException("Command cannot contain spaces");
        }

    }

    public static void validateReadiness(Map<String, String> taskProperties) {
        String path = taskProperties.get(READINESS_PATH);
        // Without a readiness path no readiness setting is checked; with one, the port and all
        // four timing values become mandatory. Parsed values are discarded because this method
        // only validates.
        if (isEmpty(path)) {
            return;
        }
        String port = taskProperties.get(READINESS_PORT);
        parsePort(port);
        parseIntWithMinimum(taskProperties, READINESS_INITIAL_DELAY_SECONDS, READINESS_INITIAL_DELAY_SECONDS_MINIMUM);
        parseIntWithMinimum(taskProperties, READINESS_FAILURE_THRESHOLD, READINESS_FAILURE_THRESHOLD_MINIMUM);
        parseIntWithMinimum(taskProperties, READINESS_PERIOD_SECONDS, READINESS_PERIOD_SECONDS_MINIMUM);
        parseIntWithMinimum(taskProperties, READINESS_TIMEOUT_SECONDS, READINESS_TIMEOUT_SECONDS_MINIMUM);

    }

    /**
     * Missing or empty values raise InvalidInputException, non-numeric ones raise
     * DockerPluginException, and values below the minimum raise DockerPluginException naming the
     * bound; a period of "0" with minimum 1 is rejected.
     */
    public static Integer parseIntWithMinimum(Map<String, String> taskProperties, String key, Integer minimum) {
        if (isEmpty(taskProperties.get(key))) {
            throw new InvalidInputException(key + " cannot be empty");
        }
        Integer result;
        try {
            result = Integer.parseInt(taskProperties.get(key));
        } catch (NumberFormatException e) {
            throw new DockerPluginException(key + " is not a number");
        }
        if (result < minimum) {
            throw new DockerPluginException(key + " value was set below the minimum permitted value (" + minimum + ")");
        }
        return result;
    }

    public static String parseDockerExceptionMessage(DockerException e) {
        // When the exception text parses as a JSON object its message field is used, otherwise the
        // raw text; {"message":"no such image"} becomes "[From Docker engine] no such image".
        JSONObject jsonObject = (JSONObject) JSONValue.parse(e.getMessage());
        String message = jsonObject != null ? (String) jsonObject.get("message") : "";
        String prefix = "[From Docker engine]";
        return String.join(" ", prefix, isNotEmpty(message) ? message : e.getMessage());
    }

    public static String getRegistry(String image) {
        // Splits on slashes with surrounding whitespace. The first segment counts as a registry
        // only if more segments follow and it contains a dot or colon, so "myhost:5000/app" gives
        // "myhost:5000" and "library/ubuntu" gives null.
        String[] parts = image.split("\\s*/\\s*");
        String registry = null;
        if (parts.length >= 2 && isRegistry(parts[0])) {
            registry = parts[0];
        }
        return registry;
    }

    private static boolean isRegistry(String part) {
        return part.contains(".") || part.contains(":");
    }

    /**
     * Host and port must both be non-empty and the port must be numeric; no connection is
     * attempted.
     */
    public static void validateEndpoint(Map<String, String> endPointProperties) {
        String port = endPointProperties.get(PORT);
        String host = endPointProperties.get(HOST);
        if (isEmpty(host)) {
            throw new InvalidInputException("Please provide an host");
        }
        if (isEmpty(port)) {
            throw new InvalidInputException("Please provide a port");
        }
        parsePort(port);
    }

    public static List<Bind> parseBindMountInput(String bindMountsStr) {
        if (StringUtils.isEmpty(bindMountsStr)) {
            return Collections.emptyList();
        }
        // Entries are comma-separated hostPath:containerPath pairs; one entry without a colon
        // fails the whole input.
        List<String> bindMountStrList = Arrays.asList(bindMountsStr.split(","));
        if (bindMountStrList.size()>0 && bindMountStrList.stream().anyMatch(bindMountPair->StringUtils.isEmpty(bindMountPair) || !bindMountPair.contains(":"))) {
            throw new DockerPluginException("Invalid bind mounts,might not be in the required format");
        }
        return splitBindArray(bindMountStrList);

    }

    public static List<Bind> splitBindArray(List<String> bindMountStrList) {
        return bindMountStrList.stream().map((bind) -> {
            // Only the first two colon-separated parts are used, as the host path and the
            // container volume.
            String[] s = bind.split(":");
            return new Bind(s[0], new Volume(s[1]));
        }).collect(Collectors.toList());
    }
}
