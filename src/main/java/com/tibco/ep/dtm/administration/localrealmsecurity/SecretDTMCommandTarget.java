/*
 * Handles the hidden "secret" command target. Its install command accepts a Base64 master secret,
 * validates it, and writes it to the file named by MASTER_SECRET, resolved against the process
 * working directory. It limits that file to its owner and then asks the administration engine, and
 * every engine that is neither Installed nor Stopped, to reinitialize its master secret manager
 * through SecretDirectedTarget. If anything fails after the file is created, cleanFile removes the
 * file, so the install can be retried. An existing file makes install fail without touching it.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.ktvmadmin.engine.State;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.crypto.FileMasterSecretRetriever;

import java.io.File;
import java.io.IOException;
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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DTM command target providing master secret management.
 */
@ManagementTarget(name = SecretDTMCommandTarget.TARGET_NAME, visible = false, description = "Internal commands to manage internal node files")
public class SecretDTMCommandTarget extends  Target {

    /** Symbolic name of the {@code SecretDTMCommandTarget}: */
    final static String TARGET_NAME = "secret";

    /** Master secret file name. */
    final static String MASTER_SECRET = "ms.bin";

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(SecretDTMCommandTarget.class);

    /*
     * Commands
     */
    @Command(description = "Internal command to install a master secret file in the node install directory", visible = false)
    public void install(@Parameter(name = "data", description = "Base 64 encoded data", required = true) String data
    ) {
        // we'll be providing this expected file in the install directory
        Path datafile = Paths.get(MASTER_SECRET);
        try {
            // Refuses to overwrite, so a secret that is already installed stays as it is.
            if (Files.exists(datafile)) {
                throw new Exception(LocalRealmSecurityMessageBundle.SECRET_COMMAND_SECRET_ALREADY_INSTALLED);
            }

            // handle bad arguments
            byte[] decodedBytes = null;
            // Null or empty input, text that is not valid Base64, and bytes that
            // FileMasterSecretRetriever rejects all produce the same invalid-secret message.
            if (data == null || data.length() == 0) {
                throw new Exception(LocalRealmSecurityMessageBundle.SECRET_COMMAND_INVALID_SECRET);
            } else {
                try {
                    decodedBytes = Base64.getDecoder().decode(data);
                } catch (IllegalArgumentException ex) {
                    throw new Exception(LocalRealmSecurityMessageBundle.SECRET_COMMAND_INVALID_SECRET);
                }

                // check for valid byte data
                if (!FileMasterSecretRetriever.isValidMasterSecret(decodedBytes)) {
                    throw new Exception(LocalRealmSecurityMessageBundle.SECRET_COMMAND_INVALID_SECRET);
                }
            }

            // write the file
            Files.createFile(datafile);
            // From here on, any exception removes the new file and is rethrown to the outer catch,
            // which reports it.
            try {
                // Permissions are applied while the new file is still empty, before the data is
                // written.
                setFilePermissions(datafile);
                // Because only TRUNCATE_EXISTING is given, this write does not create the file and
                // depends on the createFile call above.
                Files.write(datafile, decodedBytes, StandardOpenOption.TRUNCATE_EXISTING);

                // initialize master secret
                StringBuilder notInitialized = new StringBuilder();
                // A ReflectiveOperationException from one engine is recorded and the loop moves
                // on; any other exception leaves the loop at once and goes to cleanup.
                for (String engineName: getEngineNames()) {
                    try {
                        DirectedTarget.invoke(SecretDirectedTarget.TARGET_NAME, engineName, null);
                    } catch (ReflectiveOperationException e) {
                        // note for debugging
                        LoggingHelpers.debug(DEBUG_LOGGER, new Exception(MessageFormat.format("unable to initialize master secret on engine {0}", engineName), e));

                        // try the next one, ultimately it's best effort :(
                        notInitialized.append(engineName).append(" [").append(e.toString()).append("], ");
                    }
                }
                if (notInitialized.length() > 0) {
                    // Removes the trailing separator, so "e1 [x], e2 [y], " becomes "e1 [x], e2
                    // [y]".
                    notInitialized.setLength(notInitialized.length() - ", ".length());
                    throw new Exception(MessageFormat.format(LocalRealmSecurityMessageBundle.SECRET_COMMAND_MANAGER_INIT_ERROR, notInitialized));
                }
            } catch (Exception e) {
                // The file is removed even if some engines were already initialized with it.
                cleanFile(datafile);
                throw e;
            }

            commandComplete();
        } catch (Exception e) {
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR, LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    /**
     * Restores owner read and write first, because the file may already have owner-only
     * permissions; a failed delete is only logged as a warning, never thrown.
     */
    static void cleanFile(Path file) {
        if (Files.exists(file)) {
            File f = file.toFile();
            // make the file accessible to its owner so it can be deleted
            f.setWritable(true, true);
            f.setReadable(true, true);
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            // note it but it's best effort
            LoggingHelpers.warn(DEBUG_LOGGER, new Exception(MessageFormat.format(LocalRealmSecurityMessageBundle.SECRET_COMMAND_CLEANUP_ERROR, file), e));
        }
    }

    /*
     * private methods
     */
    private Set<String> getEngineNames() {
        // A set, so each engine name appears once even if it occurs in more than one record.
        Set<String> engines = new HashSet<>();
        for (EngineRecord er : ManagedObject.extent(EngineRecord.class)) {
            // Every state other than Installed or Stopped counts as an engine to notify.
            if ((er.state != State.Installed) && (er.state != State.Stopped)) {
                engines.add(er.name);
            }
        }
        // note that admin engine is not in extent
        engines.add("System::administration");
        return engines;
    }

    private void setFilePermissions(Path datafile) throws IOException {
        // use POSIX permissions where supported, otherwise ACLs
        if (Files.getFileAttributeView(datafile, PosixFileAttributeView.class) != null) {
            setFilePermissionsPosix(datafile);
        } else {
            setFilePermissionsAcl(datafile);
        }
    }

    private void setFilePermissionsPosix(Path datafile) throws IOException {
        // This assertion is checked only when assertions are enabled.
        assert File.separatorChar == '/' : "attempting to set POSIX file attributes on non-UNIX system";
        Set<PosixFilePermission> perms = new HashSet<>();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        // Replaces all permission bits, leaving only owner read and write.
        Files.setPosixFilePermissions(datafile, perms);
    }

    private void setFilePermissionsAcl(Path datafile) throws IOException {
        assert File.separatorChar == '\\' : "attempting to set ACL-based file attributes on non-Windows system";

        // Supplies the owner principal that becomes the only entry in the new ACL.
        FileOwnerAttributeView ownerView = Files.getFileAttributeView(datafile, FileOwnerAttributeView.class);
        assert (null != ownerView);

        AclFileAttributeView aclView = Files.getFileAttributeView(datafile, AclFileAttributeView.class);
        assert (null != aclView);

        // grant access to the file owner only
        Set<AclEntryPermission> permissions = EnumSet.of(
                AclEntryPermission.READ_DATA,
                AclEntryPermission.READ_NAMED_ATTRS,
                AclEntryPermission.READ_ATTRIBUTES,
                AclEntryPermission.READ_ACL,
                AclEntryPermission.SYNCHRONIZE,
                AclEntryPermission.WRITE_DATA,
                AclEntryPermission.WRITE_NAMED_ATTRS,
                AclEntryPermission.WRITE_ATTRIBUTES,
                AclEntryPermission.WRITE_ACL,
                AclEntryPermission.DELETE);

        AclEntry.Builder builder = AclEntry.newBuilder();
        builder.setPrincipal(ownerView.getOwner());
        builder.setType(AclEntryType.ALLOW);
        builder.setPermissions(permissions);
        AclEntry ownerEntry = builder.build();

        List<AclEntry> ownerOnly = new ArrayList<>();
        ownerOnly.add(ownerEntry);

        // Sets a whole new ACL, dropping any inherited or other entries, so only the owner keeps
        // access.
        aclView.setAcl(ownerOnly);
    }
}
