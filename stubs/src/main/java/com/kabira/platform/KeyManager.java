// Stand-in for the node runtime's key manager: makes queries over an extent by key field values.
package com.kabira.platform;

public class KeyManager {
    public <T extends ManagedObject> KeyQuery<T> createKeyQuery(Class<T> type, String keyName) {
        return new KeyQuery<>(type);
    }
}
