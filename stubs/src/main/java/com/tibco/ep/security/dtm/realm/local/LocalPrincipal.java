// Stand-in for the security library's user of a local realm.
package com.tibco.ep.security.dtm.realm.local;

public class LocalPrincipal {
    public final String name;
    /** The password, hashed with a salt; the password itself is never kept. */
    public String hashedPassword;
    public long passwordChangeTimeMsecs;
    /** Zero for a password that never expires. */
    public long passwordExpirationPeriodMsecs;
    public boolean locked;
    public int failedLoginCount;
    /** When the user was locked after failed logins, zero when not. */
    public long autoLockoutStartTimeMsecs;
    public String[] roles;

    LocalPrincipal(String name) {
        this.name = name;
    }
}
