/*
 * Holds the string keys used to read task, endpoint and execution-context properties, plus the
 * lower bounds applied to readiness probe settings.
 */
package com.ca.cdd.docker.utils;

public class Constants {
    public final static String CONTAINER_ID_KEY = "container_id";
    public final static String HTTP = "http";

    public final static String CONTAINER_SHOULD_FINISH = "container_should_finish";
    public final static String IMAGE = "image";
    public final static String CONTAINER_NAME_KEY = "container_name";
    public final static String PORTS_KEY = "ports";
    public final static String ENV_KEY = "envs";
    public final static String COMMAND_KEY = "command";
    public static final String ARGUMENTS_KEY = "arguments";

    public final static String BUILD_NUMBER_KEY = "build_number";
    public final static String LOGS = "logs";
    public final static String PRINT_LOGS = "print_logs";

    /**
     * Endpoint keys read by DockerClientUtils.buildClient and checked by Utils.validateEndpoint;
     * ClientBuilder reads the same literal strings.
     */
    public final static String HOST = "host";
    public final static String PORT = "port";
    /**
     * Tag appended by Utils.optimizeImageName to image names that carry none.
     */
    public static final String LATEST = "latest";
    public static final String REGISTRY_HOST = "registry_host";
    public static final String REGISTRY_USER = "registry_user";
    public static final String REGISTRY_PASSWORD = "registry_password";

    /**
     * Readiness settings are validated only when the readiness path key holds a non-empty value.
     */
    public static final String READINESS_PATH = "readiness_path";
    public static final String READINESS_SCHEMA = "readiness_schema";
    public static final String READINESS_PORT = "readiness_port";
    public static final String READINESS_ITERATION = "readiness_iteration";
    public static final String READINESS_FAILURE_THRESHOLD = "readiness_failure_threshold";
    public static final String READINESS_INITIAL_DELAY_SECONDS = "readiness_initial_delay_seconds";
    public static final String READINESS_PERIOD_SECONDS = "readiness_period_seconds";
    public static final String READINESS_TIMEOUT_SECONDS = "readiness_timeout_seconds";

    /**
     * Minimums enforced through Utils.validateReadiness, which rejects a smaller value; a
     * readiness timeout of 2 fails while 3 passes.
     */
    public static final Integer READINESS_FAILURE_THRESHOLD_MINIMUM = 1;
    public static final Integer READINESS_INITIAL_DELAY_SECONDS_MINIMUM = 1;
    public static final Integer READINESS_PERIOD_SECONDS_MINIMUM = 1;
    public static final Integer READINESS_TIMEOUT_SECONDS_MINIMUM = 3;



    public static final String VOLUMES = "volumes";
    public static final String REMOVE_IMAGE_FORCEFULY = "removeImageForcefully";
}
