// Stand-in for the security library's master secret manager: holds the node's master secret,
// once one is installed.
package com.tibco.ep.security.crypto;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.crypto.NodeMasterSecretRetrieverConfigImpl;

import java.util.Arrays;

public final class MasterSecretManager {
    private static final MasterSecretManager INSTANCE = new MasterSecretManager();

    private byte[] masterSecret;

    public static MasterSecretManager getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the secret that the configuration retrieves, none when it has none yet.
     *
     * @throws SecurityRuntimeException when the retrieved secret is not valid
     */
    public synchronized void init(NodeMasterSecretRetrieverConfigImpl config) {
        masterSecret = config.retrieveMasterSecret();
    }

    public synchronized void deinit() {
        if (masterSecret != null) {
            Arrays.fill(masterSecret, (byte) 0);
        }
        masterSecret = null;
    }
}
