// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's dataflow API: the errors found in a stage's settings.
 */
public class ValidationResults {
    private final List<String> errors = new ArrayList<>();

    public void addError(String message) {
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
