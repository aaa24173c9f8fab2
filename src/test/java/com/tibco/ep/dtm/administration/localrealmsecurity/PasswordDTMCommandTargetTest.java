/*
 * Exercises password change and validate, lockout and expiration. The node gets an extra realm
 * "second" with a lockout threshold of 2 failures and a duration of 10 minutes. shift() edits a
 * realm backup to move stored times into the past, so expiry and unlock can be tested without
 * waiting.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import static com.tibco.ep.dtm.administration.localrealmsecurity.LocalRealmSecurityMessageBundle.*;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.fails;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.ok;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.refused;
import static com.tibco.ep.security.dtm.DTMMessageBundle.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.text.MessageFormat.format;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PasswordDTMCommandTargetTest {
    /**
     * Each shift() call overwrites this one backup file in the working directory.
     */
    private static final Path BACKUP = Paths.get("password-test.bak");
    private static String conf;

    @BeforeAll
    static void start() throws Exception {
        conf = TestNode.configuration("lockout", "1",
                "LocalAuthenticationRealm = { name = \"second\", failedLoginLockoutThreshold = 2, failedLoginLockoutDurationMinutes = 10 }");
        TestNode.start(conf);
    }

    @AfterAll
    static void delete() throws Exception {
        Files.delete(Paths.get(conf));
        Files.deleteIfExists(BACKUP);
    }

    /** Moves a time field of the user back through realm backup and restore; returns the backup's text. */
    private static String shift(String realm, String user, int field, long msecs) throws Exception {
        ok("realm backup name=" + realm + " file=" + BACKUP);
        // The second line of the backup file holds the Base64 payload.
        String[] file = Files.readString(BACKUP).split("\n");
        // The decoded payload has one user per line, tab separated, with the user name first.
        String text = new String(Base64.getDecoder().decode(file[1]), UTF_8);
        StringBuilder edited = new StringBuilder();
        for (String line : text.split("\n")) {
            String[] v = line.split("\t");
            if (v[0].equals(user)) {
                // For example, field 6 less 11 * 60000 = 660000 ms puts that time eleven minutes
                // back, past the ten-minute lockout.
                v[field] = Long.toString(Long.parseLong(v[field]) - msecs);
            }
            edited.append(String.join("\t", v)).append('\n');
        }
        file[1] = Base64.getEncoder().encodeToString(edited.toString().getBytes(UTF_8));
        Files.writeString(BACKUP, String.join("\n", file));
        ok("realm restore name=" + realm + " file=" + BACKUP);
        // The text from before the edit is returned, so callers can inspect the stored values.
        return text;
    }

    @Test
    void changeReplacesThePassword() {
        ok("user add username=paul password=old1 roles=a");
        ok("password change username=paul password=new1");
        ok("password validate username=paul password=new1");
        refused("password validate username=paul password=old1", LOCAL_REALM_INVALID_PASSWORD, "paul");
    }

    @Test
    void lockoutAtThresholdEndsByUnlockOrAfterDuration() throws Exception {
        String bad = "password validate realm=second username=lee password=bad";
        String good = "password validate realm=second username=lee password=pw";
        ok("user add realm=second username=lee password=pw roles=a");
        refused(bad, LOCAL_REALM_INVALID_PASSWORD, "lee");
        // The second failure reaches the threshold of 2, so even the right password is then
        // refused as locked.
        refused(bad, LOCAL_REALM_INVALID_PASSWORD, "lee");
        refused(good, LOCAL_REALM_USER_LOCKED, "lee");
        assertTrue(ok("user display realm=second").contains(String.join(" | ", "second", "lee", "0", "true",
                format(USER_COMMAND_USER_AUTO_LOCKED, 2), "10", "2", "10", "a", "false", "true", "false")));
        // The next bad attempt is refused for the password, not the lock, so this update has ended
        // the lockout.
        ok("user update realm=second username=lee roles=a");
        refused(bad, LOCAL_REALM_INVALID_PASSWORD, "lee");
        ok(good);
        // fails is used because only the refusal matters; these two failures lock the user again.
        fails(bad);
        fails(bad);
        // The lock time is moved eleven minutes back, beyond the ten-minute duration, so the
        // lockout reads as expired.
        shift("second", "lee", 6, 11 * 60000);
        assertTrue(ok("user display").contains(USER_COMMAND_AUTO_LOCKOUT_WILL_UNLOCK));
        ok(good);
    }

    @Test
    void passwordHashedWithSaltAndExpires() throws Exception {
        ok("user add username=eve password=secret9 passwordexpirationdays=1 roles=a");
        ok("user add username=eva password=secret9 roles=a");
        ok("password validate username=eve password=secret9");
        // Field 2 of eve moves back two days (172800000 ms), beyond the one-day expiration.
        String text = shift("default-realm", "eve", 2, 2 * 86400000L);
        assertFalse(text.contains("secret9"), text);
        // Field 1 differs for two users with the same password, which shows the stored hash is
        // salted.
        assertNotEquals(text.replaceAll("(?s).*\neva\t([^\t]*).*", "$1"), text.replaceAll("(?s).*\neve\t([^\t]*).*", "$1"));
        refused("password validate username=eve password=secret9", LOCAL_REALM_PASSWORD_EXPIRED, "eve");
    }

    @Test
    void validateRefusals() {
        ok("user add username=lou password=pw locked=true roles=a");
        refused("password validate username=lou password=pw", LOCAL_REALM_USER_LOCKED, "lou");
        refused("password validate username=nobody password=pw", LOCAL_REALM_NO_SUCH_USER, "nobody");
        refused("password change username=nobody password=pw", LOCAL_REALM_NO_SUCH_USER, "nobody");
        refused("password validate realm=nosuch username=lou password=pw", USER_NO_SUCH_REALM, "nosuch");
    }
}
