// Stand-in for the node runtime's shared-memory managed object: here each object created joins
// its class's extent, kept in memory.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ManagedObject {
    private static final Map<Class<?>, List<ManagedObject>> EXTENTS = new HashMap<>();

    protected ManagedObject() {
        synchronized (EXTENTS) {
            EXTENTS.computeIfAbsent(getClass(), c -> new ArrayList<>()).add(this);
        }
    }

    /** Every object of the class created so far. */
    public static <T extends ManagedObject> Iterable<T> extent(Class<T> type) {
        List<T> objects = new ArrayList<>();
        synchronized (EXTENTS) {
            for (ManagedObject object : EXTENTS.getOrDefault(type, List.of())) {
                objects.add(type.cast(object));
            }
        }
        return objects;
    }
}
