// Stand-in for the security library's public keys of a node: the current one and the one
// before it.
package com.tibco.ep.security.dtm.token;

import java.util.Optional;

public final class NodePublicKeys {
    private final PublicKey currentPublicKey;
    private final PublicKey previousPublicKey;

    NodePublicKeys(PublicKey currentPublicKey, PublicKey previousPublicKey) {
        this.currentPublicKey = currentPublicKey;
        this.previousPublicKey = previousPublicKey;
    }

    public PublicKey getCurrentPublicKey() {
        return currentPublicKey;
    }

    public Optional<PublicKey> getPreviousPublicKey() {
        return Optional.ofNullable(previousPublicKey);
    }
}
