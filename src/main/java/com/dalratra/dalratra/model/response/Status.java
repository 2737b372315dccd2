/*
 * Wraps a single status string that is passed in at construction.
 */
package com.dalratra.dalratra.model.response;

public final class Status {
    private final String status;

    public Status(String status) {
        this.status = status;
    }

    public final String getStatus() {
        return status;
    }
}
