// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage;

import java.util.Map;

/**
 * Stand-in for the host platform's dataflow API: what a stage sees of its job run: ports, settings, job values and
 * host interfaces.
 */
public interface StageContext {
    <T> T getInterface(Class<T> type);

    Settings getSettings();

    InputPort getInputPort(int index);

    OutputPort getOutputPort(int index);

    OutputPort getOutputPort(String name);

    boolean isPreview();

    String get(String key);

    Map<String, Object> getOptions();
}
