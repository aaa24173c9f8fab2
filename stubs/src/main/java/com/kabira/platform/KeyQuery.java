// Stand-in for the node runtime's key query: finds the object of an extent whose public fields
// hold the defined values.
package com.kabira.platform;

import java.util.Map;
import java.util.Objects;

public class KeyQuery<T extends ManagedObject> {
    private final Class<T> type;
    private KeyFieldValueList fields = new KeyFieldValueList();

    KeyQuery(Class<T> type) {
        this.type = type;
    }

    public void defineQuery(KeyFieldValueList fields) {
        this.fields = fields;
    }

    /** The first object that matches every field, or null when none does. */
    public T getSingleResult(LockMode lockMode) throws ReflectiveOperationException {
        for (T object : ManagedObject.extent(type)) {
            boolean matches = true;
            for (Map.Entry<String, Object> field : fields.values.entrySet()) {
                matches &= Objects.equals(type.getField(field.getKey()).get(object), field.getValue());
            }
            if (matches) {
                return object;
            }
        }
        return null;
    }
}
