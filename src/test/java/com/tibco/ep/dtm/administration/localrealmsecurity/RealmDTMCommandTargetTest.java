/*
 * Exercises the realm commands setadmin, getadmin, display, backup and restore. The node has an
 * extra realm "second" and roles: admin may run anything, U has user.update, L configuration.load
 * and A configuration.activate. The setadmin refusals give a user two of U, L and A at a time to
 * show that the new admin realm's user needs all three. Backups go to a temporary directory and
 * are framed by H and F around a Base64 payload.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import static com.tibco.ep.dtm.administration.localrealmsecurity.LocalRealmSecurityMessageBundle.*;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.fails;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.ok;
import static java.text.MessageFormat.format;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RealmDTMCommandTargetTest {
    /**
     * removeFiles deletes these configurations as name-1.conf.
     */
    private static final String[] FILES = { "realmtest-second", "realmtest-roles" };
    /**
     * A backup of realm second must start with H and end with F.
     */
    private static final String H = "-----BEGIN second BACKUP-----\n", F = "\n-----END second BACKUP-----\n";

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        TestNode.start(TestNode.configuration(FILES[0], "1", "LocalAuthenticationRealm = { name = \"second\" }"),
                TestNode.configuration(FILES[1], "1", "RoleToPrivilegeMappings = { privileges = { " + role("admin", "*") + role("U", "user.update")
                        + role("L", "configuration.load") + role("A", "configuration.activate") + "} }"));
    }

    @AfterAll
    static void removeFiles() throws Exception {
        for (String file : FILES) {
            Files.delete(Paths.get(file + "-1.conf"));
        }
    }

    private static String role(String role, String resource) {
        // The trailing newline separates consecutive role entries in the mappings block.
        return role + " = [ { privilege = \"epadminrun\", resource = \"" + resource + "\" } ]\n";
    }

    private static String row(String realm, String references) {
        // The references column reads "node administration" only for the admin realm.
        return realm + " | local authentication realm | " + references + "\n";
    }

    @Test
    void setadminMovesTheAdminRealmAndBack() {
        ok("user add realm=second username=sa password=p roles=admin");
        // setadmin needs a user of the target realm and that user's password.
        ok("realm setadmin name=second newrealmusername=sa newrealmpassword=p");
        assertEquals(REALM_COMMAND_REALM_NAME_HEADING + "\nsecond\n", ok("realm getadmin"));
        String headings = REALM_COMMAND_REALM_NAME_HEADING + " | " + REALM_COMMAND_REALM_TYPE_HEADING + " | " + REALM_COMMAND_REALM_REFERENCES_HEADING + "\n";
        assertEquals(headings + row("default-realm", "") + row("second", "node administration"), ok("realm display"));
        ok("realm enableadmin");

        ok("user add username=" + System.getProperty("user.name") + " password=p roles=admin");
        // Without a name, setadmin returns the admin realm to default-realm, where the
        // operating-system user must exist with this password.
        ok("realm setadmin newrealmpassword=p");
        assertEquals(headings + row("second", ""), ok("realm display name=second"));
        assertEquals(headings + row("default-realm", "node administration"), ok("realm display name=default-realm"));
        assertEquals(format(USER_NO_SUCH_REALM, "none"), fails("realm display name=none").trim());
    }

    @Test
    void setadminRefusesUnknownRealmUnknownUserWrongPasswordAndUnderprivilegedUser() {
        // Saved so the end can check that no refused setadmin moved the admin realm.
        String getadmin = ok("realm getadmin");
        ok("user add realm=second username=su password=p roles=U");
        assertEquals(format(SecurityMessageBundle.SECURITY_NO_SUCH_REALM, "none"), fails("realm setadmin name=none newrealmusername=su newrealmpassword=p").trim());
        assertEquals(format(SETADMIN_REALM_COMMAND_INVALID_USER, "nobody", "second"), fails("realm setadmin name=second newrealmusername=nobody newrealmpassword=p").trim());
        assertEquals(format(SETADMIN_REALM_COMMAND_INVALID_PASSWORD, "su", "second"), fails("realm setadmin name=second newrealmusername=su newrealmpassword=q").trim());
        // Each pair lacks one of U, L and A, and each must be refused as underprivileged.
        for (String roles : new String[] { "L,A", "U,A", "U,L" }) {
            ok("user update realm=second username=su roles=" + roles);
            assertEquals(format(SETADMIN_REALM_COMMAND_UNDERPRIVILEGED_USER, "su"), fails("realm setadmin name=second newrealmusername=su newrealmpassword=p").trim(), roles);
        }
        assertEquals(getadmin, ok("realm getadmin"));
    }

    @Test
    void restoreBringsBackTheUsersOfTheBackup() {
        String file = dir.resolve("job").toString();
        ok("user add realm=second username=rj password=p passwordexpirationdays=5 roles=admin,U");
        String users = ok("user display realm=second");
        ok("realm backup name=second file=" + file);
        // The password, lock and roles are all changed after the backup, so restore must bring
        // back each one.
        ok("password change realm=second username=rj password=q");
        ok("user update realm=second username=rj locked=true roles=L");
        ok("realm restore name=second file=" + file);
        assertEquals(users, ok("user display realm=second"));
        ok("password validate realm=second username=rj password=p");
    }

    @Test
    void restoreRefusesAnInvalidBackupAndKeepsTheUsers() throws Exception {
        Path file = dir.resolve("refused"), other = dir.resolve("other");
        ok("user add realm=second username=rr password=p roles=L");
        ok("realm backup name=second file=" + file);
        ok("realm backup name=default-realm file=" + other);
        String backup = Files.readString(file);
        assertTrue(backup.startsWith(H) && backup.endsWith(F), backup);
        String payload = backup.substring(H.length(), backup.length() - F.length());
        assertTrue(new String(Base64.getDecoder().decode(payload)).contains("rr\t"));

        String users = ok("user display realm=second");
        // The four refused texts are another realm's backup, a backup without H, one without F,
        // and one with a non-Base64 character added.
        for (String text : new String[] { Files.readString(other), payload + F, H + payload, H + "!" + payload + F }) {
            Files.writeString(file, text);
            assertEquals(RESTORE_REALM_COMMAND_INVALID_BACKUP, fails("realm restore name=second file=" + file).trim(), text);
        }
        // The framing and Base64 are valid but the payload is not a backup, so a different message
        // reports the missing backup header.
        Files.writeString(file, H + Base64.getEncoder().encodeToString("x".getBytes()) + F);
        assertEquals(format(DTMMessageBundle.LOCAL_REALM_INVALID_BACKUP, "console stream", "no backup header"), fails("realm restore name=second file=" + file).trim());
        // None of the refused restores changed the users.
        assertEquals(users, ok("user display realm=second"));
    }
}
