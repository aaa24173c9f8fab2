// Stand-in for the security library's node public key with its lifetime.
package com.tibco.ep.security.dtm.token;

import java.util.Date;

public final class PublicKey {
    private final java.security.PublicKey key;
    private final Date creationTime;
    private final Date expirationTime;

    PublicKey(java.security.PublicKey key, Date creationTime, Date expirationTime) {
        this.key = key;
        this.creationTime = creationTime;
        this.expirationTime = expirationTime;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public Date getExpirationTime() {
        return expirationTime;
    }

    @Override
    public String toString() {
        return key.getAlgorithm() + " key created " + creationTime + ", expiring " + expirationTime;
    }
}
