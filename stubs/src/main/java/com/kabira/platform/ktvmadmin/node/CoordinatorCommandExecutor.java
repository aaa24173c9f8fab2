// Stand-in for the node runtime's coordinator: takes the secure communication settings from a
// properties file, checks that the key and trust stores it names open as PKCS12 with the given
// passwords, and keeps them. The output is left empty, or set to what is wrong.
package com.kabira.platform.ktvmadmin.node;

import com.kabira.platform.OutParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

public class CoordinatorCommandExecutor {
    private static Properties settings = new Properties();

    public void updateSecurity(String propertiesFile, OutParameter<String> output) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(propertiesFile)) {
            properties.load(in);
            open(properties.getProperty("keyStore"), properties.getProperty("keyStorePassword"));
            open(properties.getProperty("trustStore"), properties.getProperty("trustStorePassword"));
        } catch (IOException | GeneralSecurityException e) {
            output.setValue(e.getMessage());
            return;
        }
        synchronized (CoordinatorCommandExecutor.class) {
            settings = properties;
        }
        output.setValue("");
    }

    private static void open(String store, String password) throws IOException, GeneralSecurityException {
        if (store == null || store.isEmpty() || store.equals("null")) {
            return;
        }
        try (InputStream in = new FileInputStream(store)) {
            KeyStore.getInstance("PKCS12").load(in, password.toCharArray());
        }
    }
}
