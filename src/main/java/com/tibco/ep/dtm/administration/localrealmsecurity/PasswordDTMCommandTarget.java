/*
 * Defines the password management target, with a visible command that changes a user's password
 * and a hidden one that checks it. Both commands resolve the realm by name through
 * UserDTMCommandTarget.getRealm, using "default-realm" when none is given. Each command reports
 * its result through commandComplete or commandFailed. Any exception raised along the way becomes
 * a failure message built from USER_COMMAND_ERROR.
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
import com.tibco.ep.security.dtm.DTMMessageBundle;
import com.tibco.ep.security.dtm.realm.local.LocalRealm;

import java.text.MessageFormat;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * Listed under the SECURITY managed entity and registered under TARGET_NAME, which the notifier
 * also uses to unregister it.
 */
@ManagementTarget(name = PasswordDTMCommandTarget.TARGET_NAME, description = "Change user passwords in a local authentication realm.", managedEntities = { ManagedEntity.SECURITY })
public class PasswordDTMCommandTarget extends Target {
    // Target name
    final static String TARGET_NAME = "password";

    /**
     * Command for changing a password from the administration engine.
     * 
     * @param userName
     *            The name of the user.
     * @throws TargetError
     */
    @Command(description = "Change a user password in a local authentication realm.")
    public void change(
            @Parameter(name = "realm", description = "local authentication realm name", required = false, defaultValue = @Default("default-realm")) String realmName,
            @Parameter(name = "username", description = "user name", required = true) String userName,
            @Parameter(name = "password", description = "password", required = true, sensitive = true) String password) throws TargetError {
        // Realm lookup and password change share one try block, so an unknown realm or a rejected
        // password both end in commandFailed.
        try {
            final LocalRealm realm = UserDTMCommandTarget.getRealm(realmName);
            realm.changeUserPassword(userName, password);
            commandComplete();

        } catch (Exception e) {
            // The exception is rendered as a string and placed in the USER_COMMAND_ERROR message,
            // which is the only failure text this command reports.
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
        }

    }

    // Hidden command that validates a user password
    @Command(description = "Validate a user password in a local authentication realm.", visible = false)
    public void validate(
            @Parameter(name = "realm", description = "local authentication realm name", required = false, defaultValue = @Default("default-realm")) String realmName,
            @Parameter(name = "username", description = "user name", required = true) String userName,
            @Parameter(name = "password", description = "password", required = true, sensitive = true) String password) throws TargetError {
        try {
            final LocalRealm realm = UserDTMCommandTarget.getRealm(realmName);
            // A null authentication result means the name and password do not match a user. It is
            // turned into an exception so that the same catch block reports it.
            if (realm.getAuthenticationInfo(new UsernamePasswordToken(userName, password)) == null) {
                throw new Exception(MessageFormat.format(DTMMessageBundle.LOCAL_REALM_NO_SUCH_USER, userName));
            }
            commandComplete();

        } catch (Exception e) {
            // Reaching this line means the credentials failed to validate or the realm lookup
            // failed.
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
        }

    }
}
