// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import com.g1.dcg.stage.License;

/**
 * Stand-in for the host platform's licence service: it always refuses. No key, setting, date or
 * start passes it.
 */
public class RefusingLicense implements License {

    @Override
    public void check(String product) {
        throw new IllegalStateException("No licence for " + product);
    }

    @Override
    public void increment(String product) {
        throw new IllegalStateException("No licence for " + product);
    }
}
