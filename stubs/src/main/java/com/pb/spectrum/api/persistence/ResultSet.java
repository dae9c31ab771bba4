// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence;

import java.util.List;

/**
 * Stand-in for the host platform's repository API: the rows a query returned.
 */
public interface ResultSet<T> extends Iterable<T> {
    List<T> asList();
}
