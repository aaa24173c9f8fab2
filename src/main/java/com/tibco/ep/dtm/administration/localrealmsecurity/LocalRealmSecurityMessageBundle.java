/*
 * Declares the message texts for the local realm security commands as public static String fields,
 * one per message key, and calls MessageBundle.initializeMessages on this class from its static
 * initializer, so any access to a field first runs that call. Other classes in this package read
 * the fields as message patterns: the notifier uses one as a ComponentException message, and the
 * password commands pass one to MessageFormat.format. The fields are not final and have no
 * initializers, so the static block's call is the only place in this class where their values come
 * from.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Messages bundle for the local realm security enabler
 */
public class LocalRealmSecurityMessageBundle extends MessageBundle {

    /**
     * LocalRealmSecurityNotifier uses this text as the ComponentException message in two cases:
     * when the secret initialization fails before configuration, and when registering the command
     * targets fails after it.
     */
    public static String COMPONENT_NOTIFIER_INIT_ERROR;

    public static String SECURITY_COMMAND_ENABLED;

    /**
     * Column headings for the security command's output, kept in alphabetical order except where
     * related headings sit together.
     */
    public static String SECURITY_COMMAND_HEADING_AUDIT_EVENT;
    public static String SECURITY_COMMAND_HEADING_AUDIT_TYPE;
    public static String SECURITY_COMMAND_HEADING_CONFIGURATION;
    public static String SECURITY_COMMAND_HEADING_DESC;
    public static String SECURITY_COMMAND_HEADING_EMPTY_PASSWORD_ALLOWED;
    public static String SECURITY_COMMAND_HEADING_NETWORK_ADDRESS;
    public static String SECURITY_COMMAND_HEADING_HOST_NAME;
    public static String SECURITY_COMMAND_HEADING_SOURCE;
    public static String SECURITY_COMMAND_HEADING_PASSWORD_EXPIRATION;
    public static String SECURITY_COMMAND_HEADING_PASSWORD_REQUIRED;
    public static String SECURITY_COMMAND_HEADING_PRINCIPAL;
    public static String SECURITY_COMMAND_HEADING_PRIVILEGE;
    public static String SECURITY_COMMAND_HEADING_REALM_NAME;
    public static String SECURITY_COMMAND_HEADING_REALM_PRIORITY;
    public static String SECURITY_COMMAND_HEADING_REALM_STATUS;
    public static String SECURITY_COMMAND_HEADING_RESOURCE_NAME;
    public static String SECURITY_COMMAND_HEADING_ROLE;
    public static String SECURITY_COMMAND_HEADING_ROLES;
    public static String SECURITY_COMMAND_HEADING_TRUSTED_HOST_USER;

    /**
     * Deprecation text for the host display type's name filter.
     */
    public static String SECURITY_COMMAND_HOST_DISPLAYTYPE_NAME_FILTER_DEPRECATED;

    /**
     * Lookup failures, one each for a host, realm, principal and role.
     */
    public static String SECURITY_COMMAND_NO_SUCH_HOST;
    public static String SECURITY_COMMAND_NO_SUCH_REALM;
    public static String SECURITY_COMMAND_NO_SUCH_PRINCIPAL;
    public static String SECURITY_COMMAND_NO_SUCH_ROLE;

    /**
     * Text to show when a listing has no value.
     */
    public static String SECURITY_COMMAND_NONE;

    public static String REALM_COMMAND_REALM_NAME_HEADING;
    public static String REALM_COMMAND_REALM_REFERENCES_HEADING;
    public static String REALM_COMMAND_REALM_TYPE_HEADING;

    public static String RESTORE_REALM_COMMAND_INVALID_BACKUP;

    /**
     * Messages for the secret command: cleanup, an invalid secret, manager initialization, and a
     * secret that is already installed.
     */
    public static String SECRET_COMMAND_CLEANUP_ERROR;
    public static String SECRET_COMMAND_INVALID_SECRET;
    public static String SECRET_COMMAND_MANAGER_INIT_ERROR;
    public static String SECRET_COMMAND_SECRET_ALREADY_INSTALLED;

    /**
     * Rejections for setting a realm administrator: bad password, bad user, or a user without
     * enough privilege.
     */
    public static String SETADMIN_REALM_COMMAND_INVALID_PASSWORD;
    public static String SETADMIN_REALM_COMMAND_INVALID_USER;
    public static String SETADMIN_REALM_COMMAND_UNDERPRIVILEGED_USER;

    /**
     * PasswordDTMCommandTarget formats this text with one argument, the exception rendered as a
     * string, for every failure of its change and validate commands.
     */
    public static String USER_COMMAND_ERROR;
    public static String USER_COMMAND_LOCKED_HEADING;
    public static String USER_COMMAND_PASSWORD_EXP_HEADING;
    public static String USER_COMMAND_REALM_NAME_HEADING;
    public static String USER_COMMAND_ROLES_HEADING;
    public static String USER_COMMAND_USER_NAME_HEADING;

    /**
     * Errors for a realm that is missing or is not of the type a user command expects.
     */
    public static String USER_NO_SUCH_REALM;
    public static String USER_WRONG_REALM_TYPE;

    public static String USER_COMMAND_ALLOW_SECURE_COMMUNICATION_HEADING;
    public static String USER_COMMAND_REQUIRE_PASSWORD_HEADING;
    public static String USER_COMMAND_REQUIRE_TRUSTED_HOST_MEMBERSHIP_HEADING;

    /**
     * Texts for automatic lockout after failed logins: the duration and threshold headings, and
     * the state of a user who is unlocked, locked by an administrator, or locked automatically.
     */
    public static String USER_COMMAND_AUTO_LOCKOUT_DISABLED;
    public static String USER_COMMAND_AUTO_LOCKOUT_WILL_UNLOCK;
    public static String USER_COMMAND_FAILED_LOGIN_LOCKOUT_DURATION_MINUTES;
    public static String USER_COMMAND_FAILED_LOGIN_LOCKOUT_THRESHOLD_HEADING;
    public static String USER_COMMAND_LOCKED_REASON_HEADING;
    public static String USER_COMMAND_LOCKED_REMAINING_DURATION_HEADING;
    public static String USER_COMMAND_USER_AUTO_LOCKED;
    public static String USER_COMMAND_USER_LOCKED_BY_ADMIN;
    public static String USER_COMMAND_USER_NOT_LOCKED;

    static {
        // Initialize message bundle
        MessageBundle.initializeMessages(LocalRealmSecurityMessageBundle.class);
    }

}
