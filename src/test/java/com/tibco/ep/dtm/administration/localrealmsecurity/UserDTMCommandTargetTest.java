/*
 * Drives the user and security command targets on one node started for the whole class. Besides
 * default-realm, the node holds a second local realm whose flags differ from the defaults. All
 * tests share that node and its users, so each test works with user names that no other test adds.
 * Display output is one line per user, with its cells joined by " | ". Each refusal is checked by
 * looking for the bundle message formatted with the given name.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import static com.tibco.ep.dtm.administration.localrealmsecurity.LocalRealmSecurityMessageBundle.*;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.ok;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.refused;
import static com.tibco.ep.security.dtm.DTMMessageBundle.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserDTMCommandTargetTest {
    private static String conf;

    @BeforeAll
    static void start() throws Exception {
        // This realm needs no password, so carol can be added to it with an empty one, while rob
        // and sue are refused in default-realm. Its flags show in the last three cells of carol's
        // row.
        conf = TestNode.configuration("flags", "1", "LocalAuthenticationRealm = { name = \"second\", requirePassword = false, "
                + "requireTrustedHostMembership = true, allowSecureCommunicationClientAuthentication = true }");
        TestNode.start(conf);
    }

    @AfterAll
    static void delete() throws Exception {
        // Files.delete throws if the file is already gone, so a missing file fails the cleanup.
        Files.delete(Paths.get(conf));
    }

    /** A display row of default-realm, not locked, lockout disabled. */
    private static String row(String user, String days, String roles) {
        // All three auto-lockout cells of a default-realm row read as disabled.
        String d = USER_COMMAND_AUTO_LOCKOUT_DISABLED;
        // The fourth cell is the locked flag and the fifth is the lock text. The last three cells
        // are the realm's flags as default-realm shows them.
        return String.join(" | ", "default-realm", user, days, "false", USER_COMMAND_USER_NOT_LOCKED, d, d, d, roles, "false", "true", "false");
    }

    @Test
    void addThenDisplayOneRealmOrAll() {
        // The quotes keep "admin, ops" as one value, because the command line splitter drops them;
        // the display row shows the same text.
        ok("user add username=alice password=secret1 roles=\"admin, ops\"");
        // locked=true shows up in carol's row as "true" together with the locked-by-administrator
        // text.
        ok("user add realm=second username=carol password= passwordexpirationdays=7 locked=true roles=r");
        String d = USER_COMMAND_AUTO_LOCKOUT_DISABLED;
        String carol = String.join(" | ", "second", "carol", "7", "true", USER_COMMAND_USER_LOCKED_BY_ADMIN, d, d, d, "r", "true", "false", "true");
        String all = ok("user display");
        assertTrue(all.contains(row("alice", "0", "admin, ops")) && all.contains(carol), all);
        String second = ok("user display realm=second");
        // A realm filter leaves out default-realm users such as alice.
        assertTrue(second.contains(carol) && !second.contains("alice"), second);
        refused("user display realm=nosuch", USER_NO_SUCH_REALM, "nosuch");
    }

    @Test
    void updateReplacesExpirationLockAndRolesNotPassword() {
        ok("user add username=ursula password=pw1 locked=true roles=a");
        // In the row expected next, ursula is no longer locked even though this update gives no
        // locked value. The roles given as b,c display as "b, c".
        ok("user update username=ursula passwordexpirationdays=5 roles=b,c");
        assertTrue(ok("user display").contains(row("ursula", "5", "b, c")));
        // The password was not part of the update, so the original one still validates.
        ok("password validate username=ursula password=pw1");
    }

    @Test
    void refusalsAndRemove() {
        ok("user add username=rita password=pw roles=a");
        refused("user add username=rita password=pw roles=a", LOCAL_REALM_USER_EXISTS, "rita");
        // Both a bare comma and an empty entry between two roles count as no roles.
        refused("user add username=rob password=pw roles=,", LOCAL_REALM_NO_ROLES, "rob");
        refused("user add username=rob password=pw roles=a,,b", LOCAL_REALM_NO_ROLES, "rob");
        // default-realm requires a password, so an empty one is refused.
        refused("user add username=rob password= roles=a", LOCAL_REALM_EMPTY_PASSWORD, "rob");
        refused("user add realm=nosuch username=rob password=pw roles=a", USER_NO_SUCH_REALM, "nosuch");
        ok("user remove username=rita");
        assertFalse(ok("user display").contains("rita"));
        refused("user remove username=rita", LOCAL_REALM_NO_SUCH_USER, "rita");
        // Updating a removed user fails just as removing it again does.
        refused("user update username=rita roles=a", LOCAL_REALM_NO_SUCH_USER, "rita");
    }

    @Test
    void securityUserCommandsActOnDefaultRealm() {
        // The expected row starts with default-realm, showing that the security target acts on the
        // default realm.
        ok("security add username=sam password=pw1 allowemptypassword=true passwordrequired=false trustedhostuser=true roles=r");
        ok("security update username=sam passwordexpirationdays=3 allowemptypassword=true roles=\"r, q\"");
        assertTrue(ok("user display").contains(row("sam", "3", "r, q")));
        ok("security reset username=sam password=pw2");
        ok("password validate username=sam password=pw2");
        ok("security remove username=sam");
        refused("security remove username=sam", LOCAL_REALM_NO_SUCH_USER, "sam");
        // allowemptypassword=true does not get an empty password accepted in default-realm.
        refused("security add username=sue password= allowemptypassword=true roles=r", LOCAL_REALM_EMPTY_PASSWORD, "sue");
    }
}
