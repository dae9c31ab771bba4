// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.util.HashMap;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

/**
 * Stand-in for the host platform's record factory: records are hash maps.
 */
public class Records implements DataMapFactory {

    /** One record. */
    public static class Record extends HashMap<String, Object> implements DataMap {
        private static final long serialVersionUID = 1L;
    }

    @Override
    public DataMap create() {
        return new Record();
    }
}
