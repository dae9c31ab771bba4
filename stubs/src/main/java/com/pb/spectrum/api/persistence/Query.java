// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence;

/**
 * Stand-in for the host platform's repository API: a statement ready to run.
 */
public interface Query<T> extends AutoCloseable {
    ResultSet<T> execute();

    @Override
    void close();
}
