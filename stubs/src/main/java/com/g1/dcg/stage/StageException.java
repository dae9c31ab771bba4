// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage;

/**
 * Stand-in for the host platform's dataflow API: a stage failure.
 */
public class StageException extends Exception {
    private static final long serialVersionUID = 1L;

    public StageException(String message) {
        super(message);
    }

    public StageException(Throwable cause) {
        super(cause);
    }

    public StageException(String message, Throwable cause) {
        super(message, cause);
    }
}
