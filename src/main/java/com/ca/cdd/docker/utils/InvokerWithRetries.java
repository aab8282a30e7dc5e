package com.ca.cdd.docker.utils;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retries a call with a fixed pause between attempts.
 */
public class InvokerWithRetries {
    private static Logger logger = LoggerFactory.getLogger(InvokerWithRetries.class);

    /**
     * Invoke the {@code callable} until it succeeds or a predefined number of retries is exhausted.
     * The invocation will be attempted the number of retries plus the first.
     * The thread will sleep for {@code millisBetweenRetries} milliseconds between invocations.
     *
     * WARNING: an interruption during the sleep between invocations stops the retrying regardless of what the
     * exception handling policy is!
     */
    static public <T> T invokeWithRetries(Callable<T> callable, int numberRetries, long millisBetweenRetries, String description, ExceptionHandlingStrategy exceptionHandlingStrategy) throws Exception {
        int currentTry = 0;
        Exception lastException = null;
        while (true) {
            // No pause before the first attempt or when the pause is 0; an interrupted sleep
            // throws InterruptedException out of the loop.
            if (millisBetweenRetries > 0 && currentTry > 0) { // if this is the first try currentTry == 0
                Thread.sleep(millisBetweenRetries);
            }
            try {
                return callable.call(); // return will make us leave the loop with the valid return code
            } catch (Exception e) {
                // A null strategy retries every exception.
                if (exceptionHandlingStrategy != null && !exceptionHandlingStrategy.shallContinueTrying(e)) {
                    logger.error("Caught an exception during invocation of '{}' - no retry for it - throw it.", description, e);
                    throw e;
                }
                logger.debug("Invocation: try='{}' of '{}'. '{}'", currentTry, numberRetries, e.getMessage());
                lastException = e;
                // With numberRetries = 2 the call runs up to 3 times; a negative value still
                // allows one attempt.
                if (currentTry++ < numberRetries) {
                    continue; // still got retries left
                }
            }
            logger.warn("Failed to invoke '{}' - throw the exception.", description);
            throw lastException;
        }
    }

    public interface ExceptionHandlingStrategy {
        /**
         *
         * @param exception the exception caught during the invocation.
         * @return true to retry the invocation again.
         *         false to stop retrying and rethrow the exception.
         */
        boolean shallContinueTrying(Exception exception);
    }
}
