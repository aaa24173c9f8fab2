// Stand-in for the security library's node administration authenticator: the name of the realm
// that authenticates node administration, and whether that authentication is on.
package com.tibco.ep.security.dtm.admin;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.text.MessageFormat;

public final class DTMAdminAuthenticator {
    private static final DTMAdminAuthenticator INSTANCE = new DTMAdminAuthenticator();

    private String realmName;
    private boolean enabled;

    public static DTMAdminAuthenticator getOrCreate() {
        return INSTANCE;
    }

    /** @return the previous realm's name */
    public synchronized String setRealmName(String realmName) {
        String previous = this.realmName;
        this.realmName = realmName;
        return previous;
    }

    public synchronized String getRealmName() {
        return realmName;
    }

    /**
     * Turns on node administration authentication.
     *
     * @throws SecurityRuntimeException when the administration realm is not registered
     */
    public synchronized void enable() {
        if (realmName == null || ShiroRealmRegistry.getInstance().getRealm(realmName) == null) {
            throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.SECURITY_ADMIN_REALM_NOT_REGISTERED, realmName));
        }
        enabled = true;
    }
}
