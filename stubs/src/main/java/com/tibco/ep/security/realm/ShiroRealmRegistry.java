// Stand-in for the security library's registry of the node's authentication realms, with the
// role manager and trusted hosts they share.
package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.realm.local.LocalRealm;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.shiro.realm.AuthorizingRealm;

public final class ShiroRealmRegistry {
    private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();
    private static final Map<Class<?>, String> DESCRIPTIONS = Map.of(LocalRealm.class, "local authentication realm");

    private final Map<String, AuthorizingRealm> realms = new TreeMap<>();
    private final RoleManager roleManager = new RoleManager();
    private final TrustedHostsManager trustedHostsManager = new TrustedHostsManager();

    public static ShiroRealmRegistry getInstance() {
        return INSTANCE;
    }

    /** Registers the realm under its name, in place of any realm of that name. */
    public synchronized void registerRealm(AuthorizingRealm realm) {
        realms.put(realm.getName(), realm);
    }

    /** The realm, or null when none has that name. */
    public synchronized AuthorizingRealm getRealm(String name) {
        return realms.get(name);
    }

    /**
     * The realm, or null when none has that name.
     *
     * @throws SecurityRuntimeException when the realm is of another type
     */
    public synchronized <T extends AuthorizingRealm> T getRealm(String name, Class<T> type) {
        AuthorizingRealm realm = realms.get(name);
        if (realm != null && !type.isInstance(realm)) {
            throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.SECURITY_WRONG_REALM_TYPE, name, type.getSimpleName()));
        }
        return type.cast(realm);
    }

    /** Every realm, in name order. */
    public synchronized Collection<AuthorizingRealm> getRealms() {
        return new ArrayList<>(realms.values());
    }

    /** Every realm of the type, in name order. */
    public synchronized <T extends AuthorizingRealm> Collection<T> getRealms(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (AuthorizingRealm realm : realms.values()) {
            if (type.isInstance(realm)) {
                found.add(type.cast(realm));
            }
        }
        return found;
    }

    public String getRealmDescByImpl(Class<?> realmClass) {
        return DESCRIPTIONS.getOrDefault(realmClass, realmClass.getSimpleName());
    }

    public RoleManager getRoleManager() {
        return roleManager;
    }

    public TrustedHostsManager getTrustedHostsManager() {
        return trustedHostsManager;
    }
}
