// Stand-in for the node runtime's node properties, kept in memory.
package com.kabira.platform.switchadmin;

import com.kabira.platform.OutParameter;

import java.util.HashMap;
import java.util.Map;

public final class NodeProperties {
    private static final Map<String, String> PROPERTIES = new HashMap<>();

    private NodeProperties() {
    }

    /** Hands back the property's value, or null when it is not set. */
    public static synchronized void getValue(String name, OutParameter<String> value) {
        value.setValue(PROPERTIES.get(name));
    }

    public static synchronized void setValue(String name, String value) {
        PROPERTIES.put(name, value);
    }
}
