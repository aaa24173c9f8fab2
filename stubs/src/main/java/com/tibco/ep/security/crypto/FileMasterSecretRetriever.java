// Stand-in for the security library's master secret file reader: what a valid secret is.
package com.tibco.ep.security.crypto;

public final class FileMasterSecretRetriever {
    /** The length in bytes of a master secret. */
    static final int MASTER_SECRET_LENGTH = 32;

    private FileMasterSecretRetriever() {
    }

    public static boolean isValidMasterSecret(byte[] secret) {
        return secret != null && secret.length == MASTER_SECRET_LENGTH;
    }
}
