// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.pb.spectrum.api.persistence.lock.LockFactory;

/**
 * Stand-in for the host platform's named lock service: one {@link ReentrantLock} per name, handed to every caller that
 * asks for that name.
 */
public class NamedLocks implements LockFactory {

    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    @Override
    public Lock createLock(String name) {
        return locks.computeIfAbsent(name, n -> new ReentrantLock());
    }
}
