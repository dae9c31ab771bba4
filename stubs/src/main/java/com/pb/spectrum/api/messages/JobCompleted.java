// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.messages;

/**
 * Stand-in for the host platform's messages: a job run has ended, with its status.
 */
public class JobCompleted {
    private final Object id;
    private final String status;

    public JobCompleted(Object id, String status) {
        this.id = id;
        this.status = status;
    }

    public Object getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
