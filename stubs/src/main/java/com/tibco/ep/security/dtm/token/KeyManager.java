// Stand-in for the security library's token key manager: this node's key pair, made with the JDK
// at first use, and the one it replaced.
package com.tibco.ep.security.dtm.token;

import com.kabira.platform.LockMode;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Optional;

public final class KeyManager {
    private static final KeyManager INSTANCE = new KeyManager();
    private static final long KEY_LIFETIME_MSECS = 365L * 24 * 60 * 60 * 1000;

    private PublicKey current;
    private PublicKey previous;

    public static KeyManager getKeyManager(LockMode lockMode) {
        return INSTANCE;
    }

    /** Makes a new key pair; the current one becomes the previous one. */
    public synchronized void resetKeys() {
        previous = currentKey();
        current = newKey();
    }

    /** The keys of the named node: this node's, none for another. */
    public synchronized Optional<NodePublicKeys> getNodePublicKeys(String nodeName) {
        if (!nodeName.equals(System.getProperty("com.kabira.platform.node.name"))) {
            return Optional.empty();
        }
        return Optional.of(new NodePublicKeys(currentKey(), previous));
    }

    private PublicKey currentKey() {
        if (current == null) {
            current = newKey();
        }
        return current;
    }

    private static PublicKey newKey() {
        try {
            Date now = new Date();
            return new PublicKey(KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic(), now,
                    new Date(now.getTime() + KEY_LIFETIME_MSECS));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized String toString() {
        return "current " + current + ", previous " + previous;
    }
}
