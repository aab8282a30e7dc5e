/*
 * Pull progress values that PullState stores per execution id.
 */
package com.ca.cdd.docker.emulator.model.states;

public enum PullStatus {
    PULLING,FAILED,DONE
}
