package com.tibco.ep.dtm.administration.localrealmsecurity;

import com.kabira.platform.OutParameter;
import com.kabira.platform.ktvmadmin.node.CoordinatorCommandExecutor;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.kabira.platform.switchadmin.NodeProperties;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationContextFactory;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DTM management commands for the coordinator
 */
@ManagementTarget(name = CoordinatorDTMCommandTarget.TARGET_NAME, description = "Internal coordinator-related commands.", visible = false)
public class CoordinatorDTMCommandTarget extends Target {

    private static final Logger logger = LoggerFactory.getLogger(CoordinatorDTMCommandTarget.class);

    // Target name
    final static String TARGET_NAME = "coordinator";

    final static String PKCS12 = "PKCS12";

    final static String GENERATED_KEYSTORE_NAME = "keystore.p12";
    final static String GENERATED_TRUSTSTORE_NAME = "truststore.p12";

    final static String ERROR_PREFIX = "Cannot update the node to use secure communication profile %s: %s";
    final static String ERROR_DOES_NOT_EXIST = "the profile does not exist";
    final static String ERROR_CANNOT_CONVERT_KEYSTORE = "unable to convert %s to PKCS12: %s";

    /**
     * Update the coordinator security settings from a secure communication profile.
     * 
     * @param profileName - specify profile name else the node's current profile is used.
     * 
     */

    @Command(description = "Updates coordinator settings.", visible = false)
    public void update(@Parameter(name = "profile", description = "Name of a secure communication profile", required = false) String profileName) {

        // An empty profile argument falls back to the profile name stored as a node property by an
        // earlier successful update.
        if (profileName == null || profileName.length() == 0) {
            OutParameter<String> outputProfile = new OutParameter<String>();
            NodeProperties.getValue("NodeSecureCommunicationProfile", outputProfile);
            profileName = outputProfile.getValue();
        }

        // Neither an argument nor a stored profile is present, so the command succeeds without
        // touching the coordinator. reset() leads here.
        if (profileName == null || profileName.length() == 0) {
            // Nothing to do.

            commandComplete();

            return;
        }

        SecureCommunicationServerConfig profile = null;
        SSLContext sslContext = null;
        SSLParameters sslParams = null;
        String keystore = null;
        String truststore = null;

        try {
            profile = SecureCommunicationConfigRegistry.getInstance().getServerConfig(profileName);
            // The registry returns null for an unknown profile name.
            if (profile == null) {
                // Profile does not exist
                commandFailed(String.format(ERROR_PREFIX, profileName, ERROR_DOES_NOT_EXIST));

                return;
            }

            // Process the stores
            sslContext = SecureCommunicationContextFactory.createSSLContext(profile);
            // The cipher suites and protocols written to the properties file come from this
            // context's default parameters, not from the profile directly.
            sslParams = sslContext.getDefaultSSLParameters();

            // Verify the keystore is in PKCS12 format
            keystore = profile.getKeyStore();
            if (keystore != null && keystore.length() > 0) {

                // Stores that are not PKCS12 are converted once per profile name. An existing
                // converted file is reused as is and is never regenerated here.
                if (!PKCS12.equals(profile.getKeyStoreType())) {

                    Path newKeystore = getConvertedKeystorePath(profileName);
                    if (!newKeystore.toFile().exists()) {
                        // Keystore with given profile name has not been saved in PKCS#12 format.

                        // Save keystore in PKCS#12 format

                        // Determine key password in case it's different from keystore password
                        String keyPassword = profile.getKeyPassword();
                        // An empty key password means the key shares the keystore password.
                        if (keyPassword == null || keyPassword.length() == 0) {
                            keyPassword = profile.getKeyStorePassword();
                        }

                        convertStore(profile.getKeyStore(), profile.getKeyStoreType(), profile.getKeyStorePassword(), keyPassword, newKeystore);
                    }

                    // Point the coordinator keystore at the converted file.
                    keystore = newKeystore.toFile().getAbsolutePath();
                }
            }

            // Verify the trust store is in PKCS12 format
            truststore = profile.getTrustStore();
            if (truststore != null && truststore.length() > 0) {

                if (!PKCS12.equals(profile.getTrustStoreType())) {

                    Path newTruststore = getConvertedTruststorePath(profileName);
                    // The truststore is converted with its store password as key password.
                    // convertStore reads that password only for key entries.
                    if (!newTruststore.toFile().exists()) {
                        // Truststore with given profile name has not been saved in PKCS#12 format.

                        // Save truststore in PKCS#12 format
                        convertStore(profile.getTrustStore(), profile.getTrustStoreType(), profile.getTrustStorePassword(), profile.getTrustStorePassword(), newTruststore);
                    }

                    // Point the coordinator truststore at the converted file.
                    truststore = newTruststore.toFile().getAbsolutePath();
                }
            }

        } catch (SecurityRuntimeException | UnsupportedOperationException | ConfigurationException e) {
            // Profile and conversion failures are reported before any temporary file exists, so
            // nothing needs cleaning up.
            commandFailed(String.format(ERROR_PREFIX, profileName, e.getMessage()));

            return;
        }

        // Write the security properties to a temporary file and hand it to the coordinator.
        Path tempDir = Paths.get("system", "administration-file-cache");
        Path propsFile = null;
        try {
            // The directory is relative to the working directory and must already exist, or
            // createTempFile throws IOException.
            propsFile = Files.createTempFile(tempDir, "secprops", null);

            Files.write(propsFile, getProperties(profileName, keystore, truststore, profile, sslParams).getBytes(), StandardOpenOption.TRUNCATE_EXISTING);

            OutParameter<String> output = new OutParameter<>();
            CoordinatorCommandExecutor executor = new CoordinatorCommandExecutor();
            executor.updateSecurity(propsFile.toString(), output);

            // Any non-empty output from the coordinator counts as failure text.
            if (output.getValue().length() > 0) {
                commandFailed(String.format(ERROR_PREFIX, profileName, output.getValue()));

                return;
            }

            // Keep track of the node security profile as a node property
            NodeProperties.setValue("NodeSecureCommunicationProfile", profileName);

            // This is reached only when the coordinator accepted the settings, so a failed update
            // leaves the stored profile name unchanged.
            commandComplete();

        } catch (IOException e) {
            commandFailed(String.format(ERROR_PREFIX, profileName, e.getMessage()));
        } finally {
            // The file holds store passwords in plain text. It is removed on every path, and a
            // failed delete is only logged.
            if (propsFile != null) {
                try {
                    Files.deleteIfExists(propsFile);
                } catch (IOException ignored) {
                    logger.info("Unable to remove temporary file {}", propsFile.toString());
                }
            }
        }
    }

    @Command(description = "Resets node property.", visible = false)
    public void reset() {
        // An empty value is treated by update() the same as no stored profile.
        NodeProperties.setValue("NodeSecureCommunicationProfile", "");

        commandComplete();
    }

    /**
     * Get the coordinator properties for the named security profile
     */
    private String getProperties(String profileName, String keystore, String truststore, SecureCommunicationServerConfig profile, SSLParameters sslParams) {
        // Builds one key=value line per setting, each ending in \n. Null passwords, cipher suites
        // and protocols become empty values.
        StringBuilder sb = new StringBuilder();

        sb.append("name").append("=");
        if (profileName != null) {
            sb.append(profileName);
        }
        sb.append("\n");

        sb.append("keyStore").append("=").append(keystore);
        sb.append("\n");

        sb.append("keyStorePassword").append("=");
        if (profile.getKeyStorePassword() != null) {
            sb.append(profile.getKeyStorePassword());
        }
        sb.append("\n");

        sb.append("trustStore").append("=").append(truststore);
        sb.append("\n");

        sb.append("trustStorePassword").append("=");
        if (profile.getTrustStorePassword() != null) {
            sb.append(profile.getTrustStorePassword());
        }
        sb.append("\n");

        sb.append("requireClientAuthentication").append("=").append(profile.isRequireClientAuthentication());
        sb.append("\n");

        sb.append("includedCipherSuites").append("=");
        if (sslParams.getCipherSuites() != null) {
            sb.append(String.join(",", sslParams.getCipherSuites()));
        }
        sb.append("\n");

        sb.append("includedProtocols").append("=");
        if (sslParams.getProtocols() != null) {
            sb.append(String.join(",", sslParams.getProtocols()));
        }
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Get the pathname where to find specified keystore for given profile as converted to PKCS#12
     * 
     * @return the keystore path in PKCS#12 format
     */
    static Path getConvertedKeystorePath(String profileName) {
        // For profile "p1" this gives
        // system/administration-file-cache/coordinator/p1/keystore.p12, relative to the working
        // directory.
        return Paths.get("system/administration-file-cache", TARGET_NAME, profileName, GENERATED_KEYSTORE_NAME);
    }

    /**
     * Get the pathname where to find specified truststore for given profile as converted to PKCS#12
     * 
     * @return the truststore path in PKCS#12 format
     */
    static Path getConvertedTruststorePath(String profileName) {
        return Paths.get("system/administration-file-cache", TARGET_NAME, profileName, GENERATED_TRUSTSTORE_NAME);
    }

    /**
     * Convert a key store to PKCS12
     * 
     * @param storePath
     *            - current key store path
     * @param storeType
     *            - current key store type
     * @param storePassword
     *            - current key store password
     * @param keyPassword
     *            - current key password
     * @param newStorePath
     *            - location to save the new PKCS12 keystore
     */
    private static void convertStore(String storePath, String storeType, String storePassword, String keyPassword, Path newStorePath) throws ConfigurationException {
        try (FileInputStream fis = new FileInputStream(storePath)) {

            boolean keyEntrySeen = false;

            // Create new pkcs12 keystore
            KeyStore p12 = KeyStore.getInstance(PKCS12);
            // Loading with a null stream creates an empty keystore. This is required before
            // entries can be added.
            p12.load(null, storePassword.toCharArray());

            // Load supplied keystore
            KeyStore ks = KeyStore.getInstance(storeType);
            ks.load(fis, storePassword.toCharArray());

            Enumeration<String> aliasList = ks.aliases();
            while (aliasList.hasMoreElements()) {
                String alias = aliasList.nextElement();

                if (ks.isKeyEntry(alias)) {
                    // Only add the first key.
                    if (keyEntrySeen) {
                        // Only the first key entry in the aliases() enumeration order is copied.
                        // Later key entries are dropped.
                        continue;
                    }
                    keyEntrySeen = true;

                    // Grab the entry with the original key password
                    KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(keyPassword.toCharArray());
                    KeyStore.Entry entry = ks.getEntry(alias, protParam);

                    // Save the entry with the same key password
                    p12.setEntry(alias, entry, protParam);
                } else {
                    // Certificates do not need a password
                    KeyStore.Entry entry = ks.getEntry(alias, null);

                    // Certificate entries carry no key, so they are read and written without
                    // protection.
                    p12.setEntry(alias, entry, null);
                }
            }

            // Make sure the parent directory exists
            Path newStoreDirectory = newStorePath.toAbsolutePath().getParent();
            // The result of mkdirs is ignored. If the directory is still missing, the
            // FileOutputStream below throws and the catch reports it.
            newStoreDirectory.toFile().mkdirs();

            try (OutputStream stream = new FileOutputStream(newStorePath.toFile())) {
                // The new store is saved under the source store password, which is the
                // keyStorePassword written to the properties file.
                p12.store(stream, storePassword.toCharArray());
            }

            // Permissions are applied after the file is written.
            setFilePermissions(newStorePath);

        } catch (IOException | GeneralSecurityException e) {
            // If we had an issue writing the file, we need to make sure it gets removed.
            try {
                // Removing a partial file keeps the exists() check in update from reusing it on
                // the next call.
                Files.deleteIfExists(newStorePath);
            } catch (IOException ignored) {
            }

            // ConfigurationException is caught by update and reported as a command failure.
            throw new ConfigurationException(String.format(ERROR_CANNOT_CONVERT_KEYSTORE, storePath, e.getMessage()));
        }
    }

    /**
     * Set a secret file's permissions so only the owner can access it
     * 
     * @param datafile
     *            - file to set to private permissions
     * @throws IOException
     */
    private static void setFilePermissions(Path datafile) throws IOException {
        // Set permissions depending on platform
        if (Files.getFileAttributeView(datafile, PosixFileAttributeView.class) != null) {
            // Any file system that offers a POSIX view takes this branch. All others use ACLs.
            setFilePermissionsPosix(datafile);
        } else {
            setFilePermissionsAcl(datafile);
        }
    }

    /**
     * Set a secret file's POSIX permissions to only the owner can access it
     * 
     * @param datafile
     *            - file to set to private permissions
     * @throws IOException
     */
    private static void setFilePermissionsPosix(Path datafile) throws IOException {
        // Asserts are checked only when assertions are enabled.
        assert (File.separatorChar == '/') : "attempting to set POSIX file attributes on non-UNIX system";

        // Set up the permissions desired: only the owner can read/write this file
        Set<PosixFilePermission> perms = new HashSet<>();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);

        // Set the permissions
        Files.setPosixFilePermissions(datafile, perms);
    }

    /**
     * Set a secret file's ACLs to only the owner can access it
     * 
     * @param datafile
     *            - file to set to private permissions
     * @throws IOException
     */
    private static void setFilePermissionsAcl(Path datafile) throws IOException {
        assert (File.separatorChar == '\\') : "attempting to set ACL-based file attributes on non-Windows system";

        FileOwnerAttributeView ownerView = Files.getFileAttributeView(datafile, FileOwnerAttributeView.class);
        assert ownerView != null;

        AclFileAttributeView aclView = Files.getFileAttributeView(datafile, AclFileAttributeView.class);
        assert aclView != null;

        Set<AclEntryPermission> permissions = EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.READ_ATTRIBUTES,
                AclEntryPermission.READ_ACL, AclEntryPermission.SYNCHRONIZE, AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_NAMED_ATTRS,
                AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.WRITE_ACL, AclEntryPermission.DELETE);

        AclEntry.Builder builder = AclEntry.newBuilder();
        builder.setPrincipal(ownerView.getOwner());
        builder.setType(AclEntryType.ALLOW);
        builder.setPermissions(permissions);

        AclEntry ownerEntry = builder.build();

        List<AclEntry> ownerOnly = new ArrayList<>();
        ownerOnly.add(ownerEntry);

        // This replaces the whole ACL with a single allow entry for the owner, dropping all other
        // principals and inherited entries.
        aclView.setAcl(ownerOnly);
    }
}
