/*
 * Exercises secret install, which writes the master secret to ms.bin, loads it into
 * MasterSecretManager and refuses a second secret. It also checks that a node start fails on an
 * invalid secret file, and that authorizenodecommand completes. ms.bin is removed before start and
 * after each test, so each test begins without a secret.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.fails;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.ok;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.kabira.platform.component.ComponentException;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.MessageFormat;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecretDTMCommandTargetTest {
    /**
     * Relative, so the secret file lies in the working directory.
     */
    private static final Path SECRET = Paths.get("ms.bin");

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(SECRET);
        TestNode.start();
    }

    @AfterEach
    void removeSecret() throws Exception {
        Files.deleteIfExists(SECRET);
    }

    private static String install(byte[] secret) {
        return "secret install data=" + Base64.getEncoder().encodeToString(secret);
    }

    @Test
    void installWritesTheSecretOwnerOnlyLoadsItAndRefusesASecondOne() throws Exception {
        // A 32-byte secret is accepted here, while install(new byte[31]) below is refused.
        byte[] secret = "0123456789abcdef0123456789abcdef".getBytes();
        ok(install(secret));
        assertArrayEquals(secret, Files.readAllBytes(SECRET));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(SECRET)));
        // The private field masterSecret is read by reflection to confirm the loaded value.
        Field held = MasterSecretManager.class.getDeclaredField("masterSecret");
        held.setAccessible(true);
        assertArrayEquals(secret, (byte[]) held.get(MasterSecretManager.getInstance()));

        // A second install is refused and the file keeps the first secret.
        assertEquals(LocalRealmSecurityMessageBundle.SECRET_COMMAND_SECRET_ALREADY_INSTALLED, fails(install(new byte[32])).trim());
        assertArrayEquals(secret, Files.readAllBytes(SECRET));
    }

    @Test
    void installRefusesEmptyNonBase64AndInvalidSecretsLeavingNoFile() {
        // Empty data, a non-Base64 character and 31 bytes are each refused, and none of them
        // writes the file.
        for (String line : new String[] { "secret install data=", "secret install data=*", install(new byte[31]) }) {
            assertEquals(LocalRealmSecurityMessageBundle.SECRET_COMMAND_INVALID_SECRET, fails(line).trim(), line);
            assertFalse(Files.exists(SECRET), line);
        }
    }

    @Test
    void startRefusesAnInvalidSecretFile() throws Exception {
        Files.write(SECRET, new byte[5]);
        // Start wraps the secret error in a ComponentException, whose cause names the file's
        // absolute path.
        ComponentException e = assertThrows(ComponentException.class, TestNode::start);
        assertEquals(LocalRealmSecurityMessageBundle.COMPONENT_NOTIFIER_INIT_ERROR, e.getMessage());
        assertEquals(MessageFormat.format(SecurityMessageBundle.SECURITY_INVALID_MASTER_SECRET, SECRET.toAbsolutePath()),
                e.getCause().getMessage());
    }

    @Test
    void authorizeNodeCommandCompletesEachCommand() {
        for (String command : new String[] { "start", "stop", "restore", "upgrade" }) {
            ok("authorizenodecommand " + command);
        }
    }
}
