// Stand-in for the security library's node master secret source: the file ms.bin in the node's
// working directory.
package com.tibco.ep.security.dtm.crypto;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.FileMasterSecretRetriever;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

public class NodeMasterSecretRetrieverConfigImpl {
    private final Path masterSecretFile = Paths.get("ms.bin");

    /**
     * @return the secret in the file, or null when there is no file yet
     * @throws SecurityRuntimeException when the file cannot be read or holds no valid secret
     */
    public byte[] retrieveMasterSecret() {
        if (!Files.exists(masterSecretFile)) {
            return null;
        }
        try {
            byte[] secret = Files.readAllBytes(masterSecretFile);
            if (FileMasterSecretRetriever.isValidMasterSecret(secret)) {
                return secret;
            }
        } catch (IOException e) {
            throw new SecurityRuntimeException(e.getMessage(), e);
        }
        throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.SECURITY_INVALID_MASTER_SECRET,
                masterSecretFile.toAbsolutePath()));
    }
}
