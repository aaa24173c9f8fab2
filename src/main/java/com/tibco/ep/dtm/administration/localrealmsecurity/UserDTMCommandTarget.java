/*
 * Runs the add, update, remove and display management commands for users of local authentication
 * realms. Each command first resolves its realm through getRealm, which looks the name up in the
 * Shiro realm registry and turns a failed lookup into an Exception. The command then calls the
 * realm and reports success with commandComplete. Any exception from the lookup or the realm call
 * is caught and reported through commandFailed with a formatted message. Display declares a
 * twelve-column table before it adds rows, and private helpers turn lockout state into display
 * text.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.kabira.platform.management.TargetError;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.realm.local.LocalPrincipal;
import com.tibco.ep.security.dtm.realm.local.LocalRealm;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

@ManagementTarget(name = UserDTMCommandTarget.TARGET_NAME,
    description="Manage users in a local authentication realm.",
    managedEntities = ManagedEntity.SECURITY)
public class UserDTMCommandTarget extends Target 
{
    final static String TARGET_NAME = "user";

    @Command(description="Add a new user to a local authentication realm.")
    public void add(
        @Parameter(name="realm",description="local authentication realm name",required=false,defaultValue=@Default("default-realm")) String realmName,
        @Parameter(name="username",description="user name",required=true) String userName,
        @Parameter(name="password",description="password",required=true,sensitive=true) String password,
        @Parameter(name="passwordexpirationdays",description="password expiration period in days, zero for none",required=false,defaultValue=@Default("0")) Integer passwordExpirationPeriodDays,
        @Parameter(name="locked",description="true to lock the account, false to leave unlocked",required=false,defaultValue=@Default("false")) Boolean locked,
        @Parameter(name="roles",description="roles to which this user belongs.  At least one must be specified.",required=true) String rolesListStr
    ) throws TargetError
    {
        try
        {
            LocalRealm realm = getRealm(realmName);
            // Days become milliseconds through a long multiplier, so 30 days gives 2,592,000,000,
            // which would overflow int arithmetic; zero stays zero. The roles string is split on
            // commas with any whitespace around them, so "admin , ops" becomes ["admin", "ops"].
            realm.addUser(
                userName,
                password,
                passwordExpirationPeriodDays * (24 * 60 * 60 * 1000L),
                locked,
                rolesListStr.split("\\s*,\\s*")
            );
            commandComplete();
        }
        catch( Exception e ) 
        { 
            // Exceptions from getRealm (wrong type or unknown realm) and from the realm call both
            // end here, so the caller sees a failed command carrying the throwable text rather
            // than an exception.
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e,true,null))); 
        }
    }

    @Command(description="Update an existing user in a local authentication realm.")
    public void update(
        @Parameter(name="realm",description="local authentication realm name",required=false,defaultValue=@Default("default-realm")) String realmName,
        @Parameter(name="username",description="user name",required=true) String userName,
        @Parameter(name="passwordexpirationdays",description="password expiration period in days, zero for none",required=false,defaultValue=@Default("0")) Integer passwordExpirationPeriodDays,
        @Parameter(name="locked",description="true to lock the account, false to leave unlocked",required=false,defaultValue=@Default("false")) Boolean locked,
        @Parameter(name="roles",description="roles to which this user belongs.  At least one must be specified.",required=true) String rolesListStr
    ) throws TargetError
    {
        try
        {
            LocalRealm realm = getRealm(realmName);
            // Takes the same expiration conversion and role splitting as add, but passes no
            // password, so the user's password is not an input to this command.
            realm.updateUser(
                userName,
                passwordExpirationPeriodDays * (24 * 60 * 60 * 1000L),
                locked,
                rolesListStr.split("\\s*,\\s*")
            );
            commandComplete();
        }
        catch( Exception e ) 
        { 
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e,true,null))); 
        }
    }

    @Command(description="Remove a user from a local authentication realm.")
    public void remove(
        @Parameter(name="realm",description="local authentication realm name",required=false,defaultValue=@Default("default-realm")) String realmName,
        @Parameter(name="username",description="user name",required=true) String userName
    ) throws TargetError
    {
        try
        {
            LocalRealm realm = getRealm(realmName);
            // A realm that cannot be resolved fails before removeUser is reached, and the error
            // goes to the catch below.
            realm.removeUser(userName);
            commandComplete();
        }
        catch (Exception e)
        { 
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e,true,null))); 
        }
    }

    @Command(description="Display users in one or all local authentication realms.")
    public void display(
        @Parameter(name="realm",description="local authentication realm name",required=false) String realmName
    ) throws TargetError
    {
        try
        {            
            Collection<LocalRealm> realms;
            // With no realm given, every LocalRealm in the registry is listed. A named realm goes
            // through getRealm, so a bad name fails the command before any columns are set.
            if (realmName == null)
            {
                realms = ShiroRealmRegistry.getInstance().getRealms(LocalRealm.class);
            }
            else
            {
                LocalRealm realm = getRealm(realmName);
                realms = new ArrayList<LocalRealm>();
                realms.add(realm);
            }
            
            // Names are positional: they must match columnTypes and the value order in each row
            // added below.
            String[] columnNames =
            {
                LocalRealmSecurityMessageBundle.USER_COMMAND_REALM_NAME_HEADING,
                LocalRealmSecurityMessageBundle.USER_COMMAND_USER_NAME_HEADING,
                LocalRealmSecurityMessageBundle.USER_COMMAND_PASSWORD_EXP_HEADING,
                LocalRealmSecurityMessageBundle.USER_COMMAND_LOCKED_HEADING,
                LocalRealmSecurityMessageBundle.USER_COMMAND_LOCKED_REASON_HEADING,
                LocalRealmSecurityMessageBundle.USER_COMMAND_LOCKED_REMAINING_DURATION_HEADING,
                LocalRealmSecurityMessageBundle.USER_COMMAND_FAILED_LOGIN_LOCKOUT_THRESHOLD_HEADING,
                LocalRealmSecurityMessageBundle.USER_COMMAND_FAILED_LOGIN_LOCKOUT_DURATION_MINUTES,
                LocalRealmSecurityMessageBundle.USER_COMMAND_ROLES_HEADING,
                LocalRealmSecurityMessageBundle.USER_COMMAND_ALLOW_SECURE_COMMUNICATION_HEADING,
                LocalRealmSecurityMessageBundle.USER_COMMAND_REQUIRE_PASSWORD_HEADING,
                LocalRealmSecurityMessageBundle.USER_COMMAND_REQUIRE_TRUSTED_HOST_MEMBERSHIP_HEADING,
            };
            // The expiration column is LONG because rows report it in whole days; the other
            // columns are strings or booleans formatted as text.
            ColumnType[] columnTypes =
            {
                ColumnType.STRING,
                ColumnType.STRING,
                ColumnType.LONG,
                ColumnType.BOOLEAN,
                ColumnType.STRING,
                ColumnType.STRING,
                ColumnType.STRING,
                ColumnType.STRING,
                ColumnType.STRING,
                ColumnType.BOOLEAN,
                ColumnType.BOOLEAN,
                ColumnType.BOOLEAN,
            };

            // Columns must be declared before any addRow call, so the table shape exists even when
            // no realm has users.
            setColumns(Arrays.asList(columnNames),Arrays.asList(columnTypes));
           
            for (LocalRealm realm: realms)
            {
                for (LocalPrincipal principal: realm.getUsers())
                {
                    StringBuilder roles = new StringBuilder();
                    if (principal.roles != null)
                    {
                        for (String role : principal.roles)
                        {
                            roles.append(role);
                            roles.append(", ");
                        }
                        // Removes the separator left after the last role, so roles a and b print
                        // as "a, b" rather than "a, b, ".
                        roles.setLength(roles.length() - 2);
                    }
                    // Expiration is shown in days by integer division, which truncates: 36 hours
                    // of milliseconds shows as 1, and a zero period shows 0.
                    addRow(new String []
                    {
                        realm.getName(),
                        principal.name,
                        Long.toString(principal.passwordExpirationPeriodMsecs / (24 * 60 * 60 * 1000)),
                        Boolean.toString(principal.locked),
                        getLockReason(principal),
                        getLockRemainingDuration(realm,principal),
                        getFailedLoginLockoutThreshold(realm),
                        getFailedLoginLockoutDurationMinutes(realm),
                        roles.toString(),
                        Boolean.toString(realm.isAllowSecureCommunicationClientAuthentication()),
                        Boolean.toString(realm.isRequirePassword()),
                        Boolean.toString(realm.isRequireTrustedHostMembership()),
                    });
                }
            }
            commandComplete();
        }
        catch (Exception e)
        { 
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e,true,null))); 
        }
    }
    /**
     * Chooses one of three texts. An unlocked user gets the not-locked text. A locked user with
     * failed logins gets the auto-lock text with that count. A locked user with a zero count is
     * reported as locked by an administrator.
     */
    private String getLockReason(LocalPrincipal principal) 
    {
        if (!principal.locked)
        {
            return LocalRealmSecurityMessageBundle.USER_COMMAND_USER_NOT_LOCKED;
        }
        if (principal.failedLoginCount > 0)
        {
            return MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_USER_AUTO_LOCKED, principal.failedLoginCount);
        }
        return LocalRealmSecurityMessageBundle.USER_COMMAND_USER_LOCKED_BY_ADMIN;
    }
    private String getLockRemainingDuration(LocalRealm realm,LocalPrincipal principal) 
    {
        // The disabled text is returned when the user is unlocked, the realm's lockout duration is
        // zero, or no auto-lockout start time is recorded. Any of these means there is no timed
        // unlock to count down.
        if (!principal.locked || (realm.getFailedLoginLockoutDurationMinutes() == 0) || (principal.autoLockoutStartTimeMsecs == 0))
        {
            return LocalRealmSecurityMessageBundle.USER_COMMAND_AUTO_LOCKOUT_DISABLED;
        }
        // Unlock time is the start time plus the duration in milliseconds, less now. For example,
        // a 5-minute lockout that started 150 seconds ago leaves 150,000 ms.
        long remainingMsecs = principal.autoLockoutStartTimeMsecs + (realm.getFailedLoginLockoutDurationMinutes() * 60000) - System.currentTimeMillis();
        // A lockout whose period has already elapsed is reported as about to unlock rather than as
        // zero or negative minutes.
        if (remainingMsecs <= 0)
        {
            return LocalRealmSecurityMessageBundle.USER_COMMAND_AUTO_LOCKOUT_WILL_UNLOCK;
        }
        // round to nearest minute
        return Long.toString((remainingMsecs + 30000) / 60000);
    }
    /**
     * A threshold of zero is shown with the disabled text instead of the number 0.
     */
    private String getFailedLoginLockoutThreshold(LocalRealm realm)
    {
        int threshold = realm.getFailedLoginLockoutThreshold();
        if (threshold == 0)
        {
            return LocalRealmSecurityMessageBundle.USER_COMMAND_AUTO_LOCKOUT_DISABLED;
        }
        return Integer.toString(threshold);
    }
    /**
     * As with the threshold, a zero duration is shown as the disabled text.
     */
    private String getFailedLoginLockoutDurationMinutes(LocalRealm realm)
    {
        int duration = realm.getFailedLoginLockoutDurationMinutes();
        if (duration == 0)
        {
            return LocalRealmSecurityMessageBundle.USER_COMMAND_AUTO_LOCKOUT_DISABLED;
        }
        return Integer.toString(duration);
    }
    /**
     * A SecurityRuntimeException from the registry is reported with the wrong-realm-type message,
     * and a null result with the no-such-realm message. Both carry the realm name, and callers can
     * rely on a non-null LocalRealm being returned.
     */
    static LocalRealm getRealm(String realmName) throws Exception 
    {
        LocalRealm realm;
        try
        {
            realm = ShiroRealmRegistry.getInstance().getRealm(realmName,LocalRealm.class);
        }
        catch (SecurityRuntimeException e)
        {
            throw new Exception(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_WRONG_REALM_TYPE,realmName));
        }
        if (realm == null)
        {
            throw new Exception(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_NO_SUCH_REALM,realmName));
        }
        return realm;
    }
}
