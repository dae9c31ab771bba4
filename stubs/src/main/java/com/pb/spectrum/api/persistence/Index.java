// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host platform's repository API: an index hint.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    String[] fields();
}
