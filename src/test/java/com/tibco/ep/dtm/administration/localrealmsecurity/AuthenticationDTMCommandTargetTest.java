/*
 * Exercises the authentication commands on a node started through TestNode: reset, display and
 * update. Reset reads configuration files from an activated directory under the install directory.
 * From them it restores the role mappings, makes the operating-system user an administrator of
 * default-realm and makes default-realm the admin realm again. start() loads configurations b1, b2
 * and c1 before any test so that the reset tests can find loaded versions. Each test calls
 * activated() first, which points the install-directory property at a fresh temporary directory,
 * so one test's activated files are never read by another.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.configuration;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.configurationText;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.fails;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthenticationDTMCommandTargetTest {
    /**
     * Reset makes this operating-system user the administrator, so the tests remove, alter or
     * re-add the user under this name.
     */
    private static final String USER = System.getProperty("user.name");
    /**
     * Tests append the new administrator password to this command prefix.
     */
    private static final String RESET = "authentication reset password=";

    @TempDir
    static Path install;

    @BeforeAll
    static void start() throws Exception {
        // b has two versions and c has one; the reactivation test expects b version 1 to show
        // after a reset that names it.
        String[] files = { configuration("b", "1", mappings("b1")), configuration("b", "2", mappings("b2")),
            configuration("c", "1", mappings("c1")) };
        TestNode.start(files);
        for (String file : files) {
            // The configuration files are only needed for start, so they are deleted once the node
            // has them.
            Files.delete(Path.of(file));
        }
    }

    private static String mappings(String role) {
        // Gives the role privilege p on resource x, which shows() then looks for as the row "role
        // | p | x".
        return "RoleToPrivilegeMappings = { privileges = { " + role + " = [ { privilege = p, resource = x } ] } }";
    }

    /** The activated directory of a new install directory, which later resets read. */
    private static Path activated() throws Exception {
        // A new subdirectory per call keeps two calls in one test apart; the returned activated
        // path itself is not created here, so a reset before write() finds no directory.
        Path dir = Files.createTempDirectory(install, "i");
        System.setProperty("com.tibco.ep.dtm.nodeInstallDirectory", dir.toString());
        return dir.resolve("configuration/" + System.getProperty("com.kabira.platform.node.name")
                + "/node/tibco/dtm/00-security/activated");
    }

    private static Path write(Path activated, String file, String text) throws Exception {
        // Creating the directories first lets the first write into a fresh activated path succeed;
        // existing directories are fine.
        Files.createDirectories(activated);
        return Files.writeString(activated.resolve(file), text);
    }

    private static boolean shows(String role) {
        // The surrounding newlines make the role match a whole row, not part of another role's
        // name.
        return ok("security display type=accesscontrol").contains("\n" + role + " | p | x\n");
    }

    /** The operating-system user is an unlocked administrator in default-realm, with the password. */
    private static void assertAdministrator(String password) {
        // (?s) lets .* cross lines and \Q...\E makes the user name literal; the row must show 0,
        // false, not locked and the roles administrator, switchadmin.
        assertTrue(ok("user display realm=default-realm").matches("(?s).*\ndefault-realm \\| \\Q" + USER
                + "\\E \\| 0 \\| false \\| not locked \\| [^\n]* \\| administrator, switchadmin \\| .*"));
        ok("password validate username=" + USER + " password=" + password);
    }

    @Test
    void resetRestoresTheMappingsTheAdminUserAndTheAdminRealm() throws Exception {
        // Role a1 exists only in this activated file, so seeing it proves reset loaded the file.
        write(activated(), "02-a.conf1", configurationText("a", "1", mappings("a1")));
        // run is used because the user may not exist yet, and the outcome is not checked.
        TestNode.run("user remove username=" + USER);
        // Moving the admin realm away lets the last assertion show that reset moves it back.
        RealmDTMCommandTarget.setAdminRealm("other-realm");
        ok(RESET + "pw1");
        assertTrue(shows("a1"));
        assertAdministrator("pw1");
        assertEquals("default-realm", ok("realm getadmin").split("\n")[1]);
    }

    @Test
    void resetSkipsOtherFilesTypesAndClasses() throws Exception {
        Path activated = activated();
        // Both d files hold invalid text, so reset can only succeed if it skips the .conf
        // extension here and the 01 prefix below.
        write(activated, "02-d.conf", "{");
        write(activated, "01-d.conf1", "{");
        write(activated, "02-e.conf1", configurationText("e", "1", "LocalAuthenticationRealm = {}"));
        write(activated, "02-f.conf1", "name = f, version = \"1\", type = other, configuration { RoleToPrivilegeMappings = {} }");
        ok(RESET + "pw2");
    }

    @Test
    void resetGivesAnExistingUserTheDefaultRolesAndSettingsAndTheNewPassword() throws Exception {
        Files.createDirectories(activated());
        // run, since the user may already exist from another test.
        TestNode.run("user add username=" + USER + " password=old roles=r");
        // Roles, lock and expiration are all set away from the defaults so that
        // assertAdministrator checks that reset overrides each one.
        ok("user update username=" + USER + " roles=r locked=true passwordexpirationdays=3");
        ok(RESET + "pw3");
        assertAdministrator("pw3");
    }

    @Test
    void resetActivatesAnInactiveVersionAgainAndLeavesAnActiveOne() throws Exception {
        write(activated(), "02-b.conf1", configurationText("b", "1", mappings("b1")));
        ok(RESET + "pw4");
        assertTrue(shows("b1"));
        // A second activated directory holds only c1; b1 still showing after this reset means the
        // active c version was left alone.
        write(activated(), "02-c.conf1", configurationText("c", "1", mappings("c1")));
        ok(RESET + "pw4");
        assertTrue(shows("b1"));
    }

    @Test
    void resetFailsOnAMissingDirectoryABadFileOrAMissingKey() throws Exception {
        Path missing = activated();
        // With no activated directory, reset fails and prints just that directory's path.
        assertEquals(missing.toString(), fails(RESET + "p").trim());
        Path bad = write(activated(), "02-g.conf1", "name = {");
        // A file that does not parse is reported with its path followed by a colon.
        assertTrue(fails(RESET + "p").startsWith(bad + ":"));
        write(activated(), "02-h.conf1", "name = h, type = t, configuration { RoleToPrivilegeMappings = {} }");
        assertTrue(fails(RESET + "p").contains("'version'"));
    }

    @Test
    void displayShowsTheNodeKeysAndUpdateKeepsTheOldKeyAsPrevious() throws Exception {
        // The -1 limit keeps trailing empty columns, so before[3] and before[4] exist even while
        // empty.
        String[] before = ok("authentication display").split("\n")[1].split(" \\| ", -1);
        // Before any update, column 0 is the node name and columns 3 and 4, the previous key, are
        // empty.
        assertEquals(List.of(System.getProperty("com.kabira.platform.node.name"), "", ""), List.of(before[0], before[3], before[4]));
        // The fixed-width yyyy-MM-dd HH:mm:ss text compares in time order, so compareTo checks
        // that column 1 is earlier than column 2.
        assertTrue(before[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && before[1].compareTo(before[2]) < 0);
        // Display times have second resolution, so the one-second wait lets the new key's time be
        // strictly later.
        Thread.sleep(1000);
        ok("authentication update");
        String[] after = ok("authentication display").split("\n")[1].split(" \\| ", -1);
        // After the update, the old columns 1 and 2 must have moved to columns 3 and 4 as the
        // previous key.
        assertEquals(List.of(before[0], before[1], before[2]), List.of(after[0], after[3], after[4]));
        assertTrue(after[1].compareTo(before[1]) > 0);
    }
}
