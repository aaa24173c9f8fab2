/*
 * Exercises the coordinator commands. Update converts a named secure-communication profile's JKS
 * key and trust stores into owner-only PKCS12 files under a per-profile cache directory, and
 * remembers the profile so a later update without one repeats it; reset forgets it. start() makes
 * a key pair with keytool, a trust store holding its certificate, and three profiles in a
 * configuration. removeConverted empties the cache after all tests, and tests also call it so that
 * the files they check come from their own updates.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import static com.tibco.ep.dtm.administration.localrealmsecurity.CoordinatorDTMCommandTarget.ERROR_PREFIX;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.fails;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.security.SecurityMessageBundle;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.text.MessageFormat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoordinatorDTMCommandTargetTest {
    /**
     * Relative, so the cache lies under the node's working directory, with one subdirectory per
     * profile.
     */
    private static final Path CACHE = Path.of("system/administration-file-cache/coordinator");
    /**
     * One password serves all source stores, and converted() opens the PKCS12 output with it too.
     */
    private static final char[] PASSWORD = "secret".toCharArray();

    @TempDir
    static Path stores;

    /**
     * Profile cp1 has JKS key and trust stores; cp2 has them too, with a wrong key store password;
     * cp3 uses the key store as its trust store.
     */
    @BeforeAll
    static void start() throws Exception {
        Path keys = stores.resolve("keys.jks");
        Path trust = stores.resolve("trust.jks");
        // Runs keytool from the running JDK to make an EC key pair under alias k; an exit status
        // of 0 is required and its output is discarded.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-alias", "k", "-dname", "CN=node", "-storetype", "JKS", "-keystore", keys.toString(), "-storepass", "secret",
                "-keypass", "secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        KeyStore trusted = KeyStore.getInstance("JKS");
        // load(null, null) creates an empty store, which must happen before an entry can be set.
        trusted.load(null, null);
        // The trust store holds only k's certificate, as alias t, so cp1's converted trust store
        // has a certificate entry t while cp3's, built from the key store, has key entry k.
        trusted.setCertificateEntry("t", KeyStore.getInstance(keys.toFile(), PASSWORD).getCertificate("k"));
        try (OutputStream out = Files.newOutputStream(trust)) {
            trusted.store(out, PASSWORD);
        }
        String profiles = "";
        // Each row gives the profile name, its key store password and the base name of its trust
        // store file; "wrong" makes cp2's key store unreadable.
        for (String[] profile : new String[][] { { "cp1", "secret", "trust" }, { "cp2", "wrong", "trust" }, { "cp3", "secret", "keys" } }) {
            profiles += "{ name = " + profile[0] + ", keyStore = \"" + keys + "\", keyStoreType = JKS, keyStorePassword = " + profile[1]
                    + ", trustStore = \"" + stores.resolve(profile[2] + ".jks") + "\", trustStoreType = JKS, trustStorePassword = secret }\n";
        }
        String file = TestNode.configuration("coordinator", "1", "SecureCommunicationServerProfiles = { profiles = [ " + profiles + "] }");
        TestNode.start(file);
        Files.delete(Path.of(file));
    }

    @AfterAll
    static void removeConverted() throws Exception {
        for (String profile : new String[] { "cp1", "cp2", "cp3" }) {
            // The empty name resolves to the profile directory itself; it comes last because a
            // directory can only be deleted once it is empty.
            for (String file : new String[] { "keystore.p12", "truststore.p12", "" }) {
                Files.deleteIfExists(CACHE.resolve(profile).resolve(file));
            }
        }
    }

    private static KeyStore converted(String profile, String name) throws Exception {
        Path file = CACHE.resolve(profile).resolve(name);
        // Both converted files must be readable and writable by the owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        KeyStore store = KeyStore.getInstance(file.toFile(), PASSWORD);
        assertEquals("PKCS12", store.getType());
        return store;
    }

    @Test
    void updateConvertsTheStoresOwnerOnlyAndKeepsTheProfileForALaterUpdate() throws Exception {
        removeConverted();
        ok("coordinator update profile=cp1");
        assertTrue(converted("cp1", "keystore.p12").isKeyEntry("k"));
        assertTrue(converted("cp1", "truststore.p12").isCertificateEntry("t"));
        removeConverted();
        // Without a profile the update repeats cp1, as its key store file reappears after the
        // cache was cleared.
        ok("coordinator update");
        converted("cp1", "keystore.p12");
        ok("coordinator update profile=cp3");
        assertTrue(converted("cp3", "truststore.p12").isKeyEntry("k"));
    }

    @Test
    void resetForgetsTheProfileSoAnUpdateWithoutOneDoesNothing() throws Exception {
        ok("coordinator update profile=cp1");
        ok("coordinator reset");
        removeConverted();
        ok("coordinator update");
        // After reset, an update without a profile creates nothing for cp1.
        assertFalse(Files.exists(CACHE.resolve("cp1")));
    }

    @Test
    void updateRefusesAnUnknownProfileAndAWrongStorePasswordAndKeepsNeither() {
        assertEquals(String.format(ERROR_PREFIX, "none", CoordinatorDTMCommandTarget.ERROR_DOES_NOT_EXIST),
                fails("coordinator update profile=none").trim());
        // Only the start is compared, with the second message argument empty, so any detail that
        // follows in the output is not checked.
        assertTrue(fails("coordinator update profile=cp2").startsWith(String.format(ERROR_PREFIX, "cp2",
                MessageFormat.format(SecurityMessageBundle.SECURITY_SSL_CONTEXT_ERROR, "cp2", ""))));
        // A failed conversion leaves no cp2 directory behind.
        assertFalse(Files.exists(CACHE.resolve("cp2")));
        // An update without a profile must still complete after both refusals.
        ok("coordinator update");
    }
}
