// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.cdq.util.rowcollector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

/**
 * Stand-in for the host platform's utilities: a buffer of rows, read back in the order they were added.
 */
public class RowCollection {
    private final List<DataMap> rows = new ArrayList<>();

    public RowCollection(DataMapFactory factory) {
    }

    public void add(DataMap row) {
        rows.add(row);
    }

    public void clear() {
        rows.clear();
    }

    public int size() {
        return rows.size();
    }

    public Iterator<DataMap> iterator() {
        return rows.iterator();
    }
}
