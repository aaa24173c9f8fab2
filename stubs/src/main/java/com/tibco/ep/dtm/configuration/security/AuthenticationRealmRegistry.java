// Stand-in for the node's registry of references to authentication realms, such as the node
// administration's reference to its realm.
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class AuthenticationRealmRegistry {
    private static final AuthenticationRealmRegistry INSTANCE = new AuthenticationRealmRegistry();

    /** The keys that refer to each realm, by realm name. */
    private final Map<String, Set<String>> references = new HashMap<>();

    public static AuthenticationRealmRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @throws SecurityRuntimeException when no realm of that name is registered
     */
    public void checkIsReferenceable(String realmName) {
        if (ShiroRealmRegistry.getInstance().getRealm(realmName) == null) {
            throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.SECURITY_NO_SUCH_REALM, realmName));
        }
    }

    public synchronized void addReferenceFrom(String key, String realmName) {
        references.computeIfAbsent(realmName, name -> new TreeSet<>()).add(key);
    }

    public synchronized void removeReferenceFrom(String key, String realmName) {
        Set<String> keys = references.get(realmName);
        if (keys != null) {
            keys.remove(key);
        }
    }

    /** The keys that refer to the realm, joined by commas, or null when there are none. */
    public synchronized String getReferencesTo(String realmName) {
        Set<String> keys = references.get(realmName);
        return (keys == null || keys.isEmpty()) ? null : String.join(", ", keys);
    }
}
