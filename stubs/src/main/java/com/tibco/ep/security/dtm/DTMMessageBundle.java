// Stand-in for the security library's message texts of the local realm.
package com.tibco.ep.security.dtm;

public final class DTMMessageBundle {
    public static String LOCAL_REALM_NO_SUCH_USER = "user {0} does not exist";
    public static String LOCAL_REALM_USER_EXISTS = "user {0} already exists";
    public static String LOCAL_REALM_NO_ROLES = "user {0} must have at least one role, and no role may be empty";
    public static String LOCAL_REALM_EMPTY_PASSWORD = "user {0} must have a password";
    public static String LOCAL_REALM_USER_LOCKED = "user {0} is locked";
    public static String LOCAL_REALM_PASSWORD_EXPIRED = "the password of user {0} has expired";
    public static String LOCAL_REALM_INVALID_PASSWORD = "invalid password for user {0}";
    public static String LOCAL_REALM_INVALID_BACKUP = "unable to read backup data from {0}: {1}";

    private DTMMessageBundle() {
    }
}
