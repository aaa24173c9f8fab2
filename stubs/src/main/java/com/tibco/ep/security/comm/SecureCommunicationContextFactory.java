// Stand-in for the security library's SSL context factory: the JDK's key and trust managers over
// a profile's stores.
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.MessageFormat;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class SecureCommunicationContextFactory {
    private SecureCommunicationContextFactory() {
    }

    /**
     * @throws SecurityRuntimeException when a store cannot be read with its password
     */
    public static SSLContext createSSLContext(SecureCommunicationServerConfig config) {
        try {
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;
            if (config.getKeyStore() != null && !config.getKeyStore().isEmpty()) {
                String keyPassword = (config.getKeyPassword() == null || config.getKeyPassword().isEmpty())
                        ? config.getKeyStorePassword() : config.getKeyPassword();
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(load(config.getKeyStore(), config.getKeyStoreType(), config.getKeyStorePassword()), chars(keyPassword));
                keyManagers = keys.getKeyManagers();
            }
            if (config.getTrustStore() != null && !config.getTrustStore().isEmpty()) {
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(load(config.getTrustStore(), config.getTrustStoreType(), config.getTrustStorePassword()));
                trustManagers = trust.getTrustManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            return context;
        } catch (IOException | GeneralSecurityException e) {
            throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.SECURITY_SSL_CONTEXT_ERROR, config.getName(), e.getMessage()), e);
        }
    }

    private static KeyStore load(String path, String type, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, chars(password));
        }
        return store;
    }

    private static char[] chars(String password) {
        return (password == null) ? null : password.toCharArray();
    }
}
