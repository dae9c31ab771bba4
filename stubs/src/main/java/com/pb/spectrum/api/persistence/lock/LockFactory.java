// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.locks.Lock;

/**
 * Stand-in for the host platform's repository API: named locks shared by every caller.
 */
public interface LockFactory {
    Lock createLock(String name);
}
