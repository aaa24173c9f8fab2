/*
 * Exercises the security commands: display by type, audit, add and export. The node starts with
 * roles admin and ops, trusted host localhost and realm other-realm, and start() adds users alice
 * and bob to default-realm. Display tests compare the whole output, built by lines() and row()
 * from message-bundle headings. Export output is parsed with Typesafe Config and checked against
 * the hashes stored in the realm. All files are deleted after the tests.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import static com.tibco.ep.dtm.administration.localrealmsecurity.LocalRealmSecurityMessageBundle.*;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.configuration;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.fails;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.ok;
import static java.text.MessageFormat.format;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.security.dtm.realm.local.LocalRealm;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityDTMCommandTargetTest {
    private static final String EXPORT = "securityExport.conf";
    private static final String REFUSED = "securityRefused.conf";
    /**
     * Kept so delete() can remove the configuration files.
     */
    private static String[] files;

    @BeforeAll
    static void start() throws Exception {
        files = new String[] { configuration("securityRoles", "1", "RoleToPrivilegeMappings = { privileges = { "
                + "admin = [ { privilege = \"epadminrun\", resource = \"*\" } ], ops = [ { privilege = \"epadminread\", resource = \"user\" } ] } }"),
            configuration("securityHosts", "1", "TrustedHosts = { hosts = [ \"localhost\" ] }"),
            configuration("securityRealm", "1", "LocalAuthenticationRealm = { name = \"other-realm\" }") };
        TestNode.start(files);
        // alice expires after 30 days with two roles; bob has no expiration, which displays and
        // exports as 0.
        ok("security add username=alice password=a passwordexpirationdays=30 roles=admin,ops");
        ok("security add username=bob password=b roles=ops");
    }

    @AfterAll
    static void delete() {
        for (String file : List.of(files[0], files[1], files[2], EXPORT, REFUSED)) {
            // File.delete returns false rather than throwing for a missing file, so REFUSED, which
            // is never written, causes no error.
            new File(file).delete();
        }
    }

    private static String lines(String... lines) {
        // The trailing newline matches the command output, which ends each row with one.
        return String.join("\n", lines) + "\n";
    }

    private static String row(String... values) {
        return String.join(" | ", values);
    }

    @Test
    void accessControlShowsEachRolesPrivilegesAndDetailedAddsTheAuditColumns() {
        String heading = row(SECURITY_COMMAND_HEADING_ROLE, SECURITY_COMMAND_HEADING_PRIVILEGE, SECURITY_COMMAND_HEADING_RESOURCE_NAME);
        assertEquals(lines(heading, "admin | epadminrun | *", "ops | epadminread | user"), ok("security display type=accesscontrol"));
        // With name and detailed=true, only the named role is shown, with audit type and event
        // columns that both read none.
        assertEquals(lines(row(heading, SECURITY_COMMAND_HEADING_AUDIT_TYPE, SECURITY_COMMAND_HEADING_AUDIT_EVENT),
                row("ops | epadminread | user", SECURITY_COMMAND_NONE, SECURITY_COMMAND_NONE)),
                ok("security display type=accesscontrol name=ops detailed=true"));
    }

    @Test
    void authenticationSourcesShowsEveryRealmOrTheNamedOne() {
        // The description is taken from the registry, so the expectation follows whatever
        // LocalRealm registers.
        String description = ShiroRealmRegistry.getInstance().getRealmDescByImpl(LocalRealm.class);
        String heading = row(SECURITY_COMMAND_HEADING_REALM_NAME, SECURITY_COMMAND_HEADING_DESC, SECURITY_COMMAND_HEADING_REALM_STATUS,
                SECURITY_COMMAND_HEADING_REALM_PRIORITY);
        String realm = row("default-realm", description, SECURITY_COMMAND_ENABLED, "1");
        // Both realms show enabled with priority 1.
        assertEquals(lines(heading, realm, row("other-realm", description, SECURITY_COMMAND_ENABLED, "1")),
                ok("security display type=authenticationsources"));
        assertEquals(lines(heading, realm), ok("security display type=authenticationsources name=default-realm"));
    }

    @Test
    void hostsShowsTheTrustedHostsAndANameOnlyAddsTheDeprecationLine() throws Exception {
        String hosts = ok("security display type=hosts");
        // The address column holds localhost resolved on this machine, and the source column holds
        // the configuration's name.
        assertEquals(lines(row(SECURITY_COMMAND_HEADING_NETWORK_ADDRESS, SECURITY_COMMAND_HEADING_HOST_NAME, SECURITY_COMMAND_HEADING_SOURCE),
                row(InetAddress.getByName("localhost").getHostAddress(), "localhost", "securityHosts")), hosts);
        // A name does not filter hosts; it only puts the deprecation line in front of the same
        // list.
        assertEquals(format(SECURITY_COMMAND_HOST_DISPLAYTYPE_NAME_FILTER_DEPRECATED, "elsewhere") + "\n" + hosts,
                ok("security display type=hosts name=elsewhere"));
    }

    @Test
    void principalsShowsTheUsersWithRolesFlagsAndExpirationDays() {
        String heading = row(SECURITY_COMMAND_HEADING_PRINCIPAL, SECURITY_COMMAND_HEADING_ROLES, SECURITY_COMMAND_HEADING_EMPTY_PASSWORD_ALLOWED,
                SECURITY_COMMAND_HEADING_TRUSTED_HOST_USER, SECURITY_COMMAND_HEADING_PASSWORD_REQUIRED, SECURITY_COMMAND_HEADING_PASSWORD_EXPIRATION);
        String bob = "bob | ops | false | false | false | 0";
        // Columns after the roles are the three flags and the expiration days, in heading order.
        assertEquals(lines(heading, "alice | admin,ops | false | false | false | 30", bob), ok("security display type=principals"));
        assertEquals(lines(row(heading, SECURITY_COMMAND_HEADING_AUDIT_TYPE, SECURITY_COMMAND_HEADING_AUDIT_EVENT),
                row(bob, SECURITY_COMMAND_NONE, SECURITY_COMMAND_NONE)), ok("security display type=principals name=bob detailed=true"));
    }

    @Test
    void auditCompletesShowingNothing() {
        // Both audit forms complete with empty output.
        assertEquals("", ok("security display type=audit"));
        assertEquals("", ok("security audit name=user"));
    }

    private static List<String> export(String users) {
        // users is either empty or ends in a space, so it joins cleanly with file=.
        ok("security export name=users version=2 " + users + "file=" + EXPORT);
        Config config = ConfigFactory.parseFile(new File(EXPORT));
        assertEquals("users 2", config.getString("name") + " " + config.getString("version"));
        // Each principal becomes "name hash days [roles]", the list printed by List.toString, e.g.
        // "alice <hash> 30 [admin, ops]".
        return config.getConfigList("configuration.LocalAdminAuthenticationRealm.principals").stream().map(p -> p.getString("userName") + " "
                + p.getString("hashedPassword") + " " + p.getInt("passwordExpirationPeriodDays") + " " + p.getStringList("roles")).toList();
    }

    private static String principal(String name, String daysAndRoles) {
        LocalRealm realm = ShiroRealmRegistry.getInstance().getRealm("default-realm", LocalRealm.class);
        // The hash is read from the realm, so the export must carry the stored hash rather than a
        // new one.
        return name + " " + realm.getUserReadOnly(name).hashedPassword + " " + daysAndRoles;
    }

    @Test
    void exportWritesEveryUserOrTheListedOnesAsConfiguration() {
        assertEquals(List.of(principal("alice", "30 [admin, ops]"), principal("bob", "0 [ops]")), export(""));
        assertEquals(List.of(principal("bob", "0 [ops]")), export("users=bob "));
    }

    private static void refused(String line, String message) {
        // The output must end with the message formatted for the unknown name x and a newline.
        assertTrue(fails(line).endsWith(format(message, "x") + "\n"), line);
    }

    @Test
    void unknownNamesAreRefused() {
        refused("security display type=accesscontrol name=x", SECURITY_COMMAND_NO_SUCH_ROLE);
        refused("security display type=authenticationsources name=x", SECURITY_COMMAND_NO_SUCH_REALM);
        refused("security display type=principals name=x", SECURITY_COMMAND_NO_SUCH_PRINCIPAL);
        // One unknown name in the list refuses the whole export, and no file is written even for
        // bob.
        refused("security export name=n version=1 users=bob,x file=" + REFUSED, SECURITY_COMMAND_NO_SUCH_PRINCIPAL);
        assertFalse(new File(REFUSED).exists());
    }
}
