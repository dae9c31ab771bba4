// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.audit.log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's audit log: one event with its extra data.
 */
public class LogEvent {
    private final String objectId;
    private final String objectType;
    private final String event;
    private final Map<String, String> data = new LinkedHashMap<>();

    public LogEvent(String objectId, String objectType, String event) {
        this.objectId = objectId;
        this.objectType = objectType;
        this.event = event;
    }

    public LogEvent additionalData(String key, String value) {
        data.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return objectType + " " + event + (objectId == null ? "" : " " + objectId) + " " + data;
    }
}
