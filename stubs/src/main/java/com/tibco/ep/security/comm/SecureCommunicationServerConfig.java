// Stand-in for the security library's secure communication server profile: its key and trust
// stores.
package com.tibco.ep.security.comm;

public class SecureCommunicationServerConfig {
    private final String name;
    private final String keyStore;
    private final String keyStoreType;
    private final String keyStorePassword;
    private final String keyPassword;
    private final String trustStore;
    private final String trustStoreType;
    private final String trustStorePassword;
    private final boolean requireClientAuthentication;

    public SecureCommunicationServerConfig(String name, String keyStore, String keyStoreType, String keyStorePassword,
            String keyPassword, String trustStore, String trustStoreType, String trustStorePassword,
            boolean requireClientAuthentication) {
        this.name = name;
        this.keyStore = keyStore;
        this.keyStoreType = keyStoreType;
        this.keyStorePassword = keyStorePassword;
        this.keyPassword = keyPassword;
        this.trustStore = trustStore;
        this.trustStoreType = trustStoreType;
        this.trustStorePassword = trustStorePassword;
        this.requireClientAuthentication = requireClientAuthentication;
    }

    public String getName() {
        return name;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    /** The key's password, when it is not the key store's. */
    public String getKeyPassword() {
        return keyPassword;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public boolean isRequireClientAuthentication() {
        return requireClientAuthentication;
    }
}
