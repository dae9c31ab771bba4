// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the host platform's repository API: a value stored inside its owner row.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Relationship {
    Lifecycle lifecycle() default Lifecycle.EMBEDDED;

    enum Lifecycle {
        EMBEDDED
    }
}
