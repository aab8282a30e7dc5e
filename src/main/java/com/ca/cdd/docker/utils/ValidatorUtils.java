/*
 * Checks that a parameter map is present and that each named key has a non-empty value.
 */
package com.ca.cdd.docker.utils;

import com.ca.cdd.docker.exceptions.InvalidInputException;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatorUtils {
    private static final Logger logger = LoggerFactory.getLogger(ValidatorUtils.class);
    public static void validateMandatoryParameters(Map<String, String> endpointParameters, String ... keys) {
        // A null or empty map fails before any key is checked.
        if (MapUtils.isEmpty(endpointParameters)) {
            logger.error("endpoint properties map is empty");
            throw new InvalidInputException("endpoint parameters are missing");
        }
        // Stops at the first missing or empty key, whose name appears in the exception message.
        for (String key : keys) {
            String value = endpointParameters.get(key);
            if(StringUtils.isEmpty(value)) {
                logger.error("'{}' value is empty", key);
                throw new InvalidInputException(key + " is empty");
            }
        }
    }
}
