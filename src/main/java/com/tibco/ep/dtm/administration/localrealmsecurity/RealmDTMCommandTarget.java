/*
 * Provides the node's "realm" management commands. They switch and report the realm used for node
 * administration, enable administration authentication, back up and restore a local realm's users,
 * and list realms with the references that point to them. Each command reports its result through
 * the Target base class: rows go out through setColumns/addRow and the command ends with
 * commandComplete, or a caught exception ends it with commandFailed and the formatted exception
 * text. setadmin checks the proposed user against the new realm before setAdminRealm moves the
 * "node administration" reference in AuthenticationRealmRegistry. backup and restore share one
 * text format: Base64 realm data framed by BEGIN and END lines that carry the realm name.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.OutputData;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.kabira.platform.management.TargetError;
import com.tibco.ep.dtm.configuration.security.AuthenticationRealmRegistry;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;
import com.tibco.ep.security.dtm.realm.local.LocalRealm;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;

/**
 * DTM command target providing realm management.
 */
@ManagementTarget(name = RealmDTMCommandTarget.TARGET_NAME, description = "Authentication realm management commands.", managedEntities = ManagedEntity.SECURITY)
public class RealmDTMCommandTarget extends Target {

    /**
     * Symbolic name of the {@code RealmDTMCommandTarget}:
     */
    final static String TARGET_NAME = "realm";

    /**
     * The reference key for admin realm.
     */
    private final static String REALM_REFERENCE_KEY = "node administration";

    /**
     * Default value of the {@code setadmin} newrealmusername parameter.
     */
    private final static String DEFAULT_NEW_REALM_USER = "current operating system user";

    /**
     * Stream description passed to realm backup and restore.
     */
    private static final String BYTE_ARRAY_STREAM_DESC = "console stream";

    /**
     * Constants for backup file processing.
     */
    private static final String BACKUP_FILE_HEADER_PATTERN = "-----BEGIN %s BACKUP-----\\s+(\\[.+\\]\\s+)?";
    /**
     * Filled with the realm name, for example "-----BEGIN default-realm BACKUP-----" plus a line
     * separator; the matching pattern above also accepts an optional bracketed line after it,
     * which backup itself never writes.
     */
    private static final String BACKUP_FILE_HEADER = "-----BEGIN %s BACKUP-----%n";
    /**
     * The footer pattern needs at least one whitespace character before the END line, and the
     * leading %n in BACKUP_FILE_FOOTER supplies it.
     */
    private static final String BACKUP_FILE_FOOTER_PATTERN = "\\s+(\\[.+\\]\\s+)?-----END %s BACKUP-----";
    private static final String BACKUP_FILE_FOOTER = "%n-----END %s BACKUP-----%n";


    /*
     * Commands
     */
    @Command(description = "Set the authentication realm used for node administration.")
    public void setadmin(
            @Parameter(name = "name", description = "authentication realm name", required = false, defaultValue = @Default("default-realm")) String realmName,
            @Parameter(name = "newrealmusername", description = "this user must exist in the new realm and have administration privileges", required = false, defaultValue = @Default(DEFAULT_NEW_REALM_USER)) String newRealmUserName,
            @Parameter(name = "newrealmpassword", description = "password for the above admin user in the new realm", required = false, sensitive = true) String newRealmPassword)
            throws TargetError {
        // Every check below throws on failure, and the catch turns any exception into
        // commandFailed, so the admin realm changes only if all checks pass.
        try {
            // determine whether to use current operating system user for new realm username
            if (newRealmUserName == null || newRealmUserName.equals(DEFAULT_NEW_REALM_USER)) {
                // The placeholder text doubles as the default value, so either an absent parameter
                // or that literal text selects the JVM's user.name, the account running the node.
                newRealmUserName = System.getProperty("user.name");
            }

            // check param values and realm state
            AuthenticationRealmRegistry.getInstance().checkIsReferenceable(realmName);

            // for new admin realm, check user existence and password
            AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm(realmName);
            // A null password stays null rather than becoming an empty char array; the host is
            // fixed to the loopback address.
            UsernamePasswordToken token = new UsernamePasswordToken(
                    newRealmUserName,
                    (newRealmPassword == null) ? null : newRealmPassword.toCharArray(),
                    "127.0.0.1");
            // Two outcomes are told apart here: a null authentication info means the user is
            // unknown in that realm, while any AuthenticationException is reported as a wrong
            // password.
            try {
                if (realm.getAuthenticationInfo(token) == null) {
                    throw new SecurityRuntimeException(MessageFormat.format(LocalRealmSecurityMessageBundle.SETADMIN_REALM_COMMAND_INVALID_USER, newRealmUserName, realmName));
                }
            } catch (AuthenticationException e) {
                throw new SecurityRuntimeException(MessageFormat.format(LocalRealmSecurityMessageBundle.SETADMIN_REALM_COMMAND_INVALID_PASSWORD, newRealmUserName, realmName));
            }

            // for new admin realm, check for required admin privileges
            PrincipalCollection pc = new SimplePrincipalCollection(newRealmUserName, realm.getName());
            // All three permissions are required and are checked in this order; the first one
            // missing stops the command with the same under-privileged message. The principals are
            // built from the user name and realm name, not from the authentication result.
            if (!realm.isPermitted(pc, "epadminrun:user.update")) {
                throw new SecurityRuntimeException(MessageFormat.format(LocalRealmSecurityMessageBundle.SETADMIN_REALM_COMMAND_UNDERPRIVILEGED_USER, newRealmUserName));
            }
            if (!realm.isPermitted(pc, "epadminrun:configuration.load")) {
                throw new SecurityRuntimeException(MessageFormat.format(LocalRealmSecurityMessageBundle.SETADMIN_REALM_COMMAND_UNDERPRIVILEGED_USER, newRealmUserName));
            }
            if (!realm.isPermitted(pc, "epadminrun:configuration.activate")) {
                throw new SecurityRuntimeException(MessageFormat.format(LocalRealmSecurityMessageBundle.SETADMIN_REALM_COMMAND_UNDERPRIVILEGED_USER, newRealmUserName));
            }
            
            // arrived-at and done!
            setAdminRealm(realmName);
            // This is reached only after the user has authenticated and holds every required
            // permission, so a rejected candidate leaves the current admin realm and its
            // references untouched.
            commandComplete();
        } catch (Exception e) {
            // The same failure wrapping is used by every command in this class except getadmin.
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    /**
     * Set the node administration realm.
     *
     * @param realmName the new realm for node administration
     * @throws Exception an unexpected error occurred
     */
    static void setAdminRealm(String realmName) throws Exception {
        // move the node administration reference from the previous realm to the new one
        String previousRealmName = DTMAdminAuthenticator.getOrCreate().setRealmName(realmName);
        // setRealmName returns the realm it replaced, and that return value is what lets the old
        // realm's reference be dropped before the new realm gets one.
        AuthenticationRealmRegistry.getInstance().removeReferenceFrom(REALM_REFERENCE_KEY, previousRealmName);
        AuthenticationRealmRegistry.getInstance().addReferenceFrom(REALM_REFERENCE_KEY, realmName);
    }

    /**
     * Has no try/catch, so an exception from the authenticator leaves this method instead of being
     * reported through commandFailed.
     */
    @Command(description = "Return authentication realm being used for node administration.")
    public void getadmin() throws TargetError {
        // get admin realm name and report
        String realmName = DTMAdminAuthenticator.getOrCreate().getRealmName();
        // Produces one string column and one row holding the current admin realm name.
        setColumns(Arrays.asList(LocalRealmSecurityMessageBundle.REALM_COMMAND_REALM_NAME_HEADING), Arrays.asList(ColumnType.STRING));
        addRow(new String[]{realmName});
        commandComplete();
    }

    /**
     * A hidden command that only turns on authentication in the admin authenticator singleton.
     */
    @Command(description = "Enable node administration authentication.", visible = false)
    public void enableadmin() throws TargetError {
        try {
            DTMAdminAuthenticator.getOrCreate().enable();
            commandComplete();
        } catch (Exception e) {
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    @Command(description = "Back up the users in a local authentication realm, writing the backup data to a specified local file.")
    public void backup(@Parameter(name = "name", description = "local authentication realm name", required = false, defaultValue = @Default("default-realm")) String realmName,
            @Parameter(name = "file", description = "Client-side output file", required = true) OutputData outputData)
            throws TargetError {
        // UserDTMCommandTarget.getRealm resolves the name to a LocalRealm, so only local realms
        // can be backed up.
        try {
            // get realm instance
            LocalRealm realm = UserDTMCommandTarget.getRealm(realmName);

            // create backup data and write it Base64 encoded between header and footer lines
            byte[] backupData;
            // The realm writes into memory first, so a failing realm backup throws before any byte
            // reaches the client file.
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                realm.backup(os, BYTE_ARRAY_STREAM_DESC);
                backupData = os.toByteArray();
            }
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(BACKUP_FILE_HEADER, realm.getName()));
            // The basic encoder emits one unbroken line with no wrapping, which is what the strict
            // decoder in restore requires.
            sb.append(new String(Base64.getEncoder().encode(backupData), StandardCharsets.UTF_8));
            sb.append(String.format(BACKUP_FILE_FOOTER, realm.getName()));
            // getBytes() uses the platform charset; the header, footer and Base64 text are ASCII,
            // so the bytes come out the same either way.
            outputData.outputStream().write(sb.toString().getBytes());

            commandComplete();
        } catch (Exception e) {
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    @Command(description = "Restore the users in a local authentication realm from a local backup file.")
    public void restore(@Parameter(name = "name", description = "local authentication realm name", required = false, defaultValue = @Default("default-realm")) String realmName,
                        @Parameter(name = "file", description = "backup file name", required = true) InputStream backupInputStream)
            throws TargetError {
        // Restores only into the named local realm, and the realm name in the file's header and
        // footer must match it.
        try {
            // get realm instance
            LocalRealm realm = UserDTMCommandTarget.getRealm(realmName);

            String toDecode;
            // Closing the reader at the end of this block also closes the supplied backup stream.
            try (InputStreamReader isr = new InputStreamReader(backupInputStream, StandardCharsets.UTF_8)) {
                char[] buf = new char[4096];
                StringBuilder sb = new StringBuilder();
                int n;
                // Reads the whole file in chunks of up to 4096 chars, and the loop stops when read
                // returns -1 at end of input.
                while ((n = isr.read(buf, 0, buf.length)) > 0) {
                    sb.append(buf, 0, n);
                }
                toDecode = sb.toString();
            } catch (IOException e) {
                // A read failure is reported as an invalid backup, the same message used for bad
                // framing or bad Base64.
                throw new SecurityRuntimeException(LocalRealmSecurityMessageBundle.RESTORE_REALM_COMMAND_INVALID_BACKUP);
            }

            // The realm name is inserted into both patterns, so a backup of realm "a" does not
            // match when restoring realm "b".
            Matcher header = Pattern.compile(String.format(BACKUP_FILE_HEADER_PATTERN, realm.getName())).matcher(toDecode);
            Matcher footer = Pattern.compile(String.format(BACKUP_FILE_FOOTER_PATTERN, realm.getName())).matcher(toDecode);
            byte[] decoded;
            // The header's trailing \s+ and the footer's leading \s+ absorb the line breaks around
            // the payload. For an empty payload, "BEGIN…-----\n\n-----END…", the header swallows
            // both newlines and the footer match starts at the first one, so header.end() is not
            // less than footer.start() and the file is rejected.
            if (!header.find() || !footer.find() || !(header.end() < footer.start())) {
                throw new SecurityRuntimeException(LocalRealmSecurityMessageBundle.RESTORE_REALM_COMMAND_INVALID_BACKUP);
            } else {
                try {
                    // The basic decoder accepts no whitespace, so a payload that has been
                    // rewrapped into several lines fails here and becomes an invalid-backup error.
                    decoded = Base64.getDecoder().decode(toDecode.substring(header.end(), footer.start()));
                } catch (IllegalArgumentException e) {
                    // not base 64 encoded
                    throw new SecurityRuntimeException(LocalRealmSecurityMessageBundle.RESTORE_REALM_COMMAND_INVALID_BACKUP);
                }
            }

            // restore indicated realm from the decoded data
            try (ByteArrayInputStream bis = new ByteArrayInputStream(decoded)) {
                // The realm reads the same raw bytes that backup produced through realm.backup,
                // with the same stream description.
                realm.restore(bis, BYTE_ARRAY_STREAM_DESC);
            }

            commandComplete();
        } catch (Exception e) {
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    /**
     * With no name every registered realm is listed; with a name, only that realm is shown, or the
     * command fails if the name is unknown.
     */
    @Command(description = "Display an authentication realm.")
    public void display(
            @Parameter(name = "name", description = "authentication realm name", required = false) String realmName)
            throws TargetError {
        try {
            Collection<AuthorizingRealm> realms;

            if (realmName == null) {
                realms = ShiroRealmRegistry.getInstance().getRealms();
            } else {
                // ensure the realm exists
                AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm(realmName);
                // A null from the registry is the only signal of an unknown name, so it is turned
                // into the no-such-realm error here.
                if (realm == null) {
                    throw new SecurityRuntimeException(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_NO_SUCH_REALM, realmName));
                }
                realms = new ArrayList<>();
                realms.add(realm);
            }

            setColumns();
            for (AuthorizingRealm realm : realms) {
                String referencedBy = AuthenticationRealmRegistry.getInstance().getReferencesTo(realm.getName());
                // Columns are the realm name, a description found by the realm's implementation
                // class, and the reference text, shown as an empty string when nothing refers to
                // the realm.
                addRow(new String[]{realm.getName(), ShiroRealmRegistry.getInstance().getRealmDescByImpl(realm.getClass()), (referencedBy == null) ? "" : referencedBy});
            }

            commandComplete();
        } catch (Exception e) {
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    /*
     * Private methods
     */
    private void setColumns() {
        // One builder is reused for all three columns, and reset() between them keeps the "name"
        // identifier parameter on the first column only.
        ColumnInfo.Builder b = new ColumnInfo.Builder();

        setColumns(List.of(b.withName(LocalRealmSecurityMessageBundle.REALM_COMMAND_REALM_NAME_HEADING).withType(ColumnType.STRING).withUniqueIdentifierParameter("name").build(),
                b.reset().withName(LocalRealmSecurityMessageBundle.REALM_COMMAND_REALM_TYPE_HEADING).withType(ColumnType.STRING).build(),
                b.reset().withName(LocalRealmSecurityMessageBundle.REALM_COMMAND_REALM_REFERENCES_HEADING).withType(ColumnType.STRING).build()));
    }
}
