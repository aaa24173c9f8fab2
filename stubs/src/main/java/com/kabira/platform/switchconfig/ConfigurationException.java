// Stand-in for the node runtime's failure to load, activate or apply a configuration.
package com.kabira.platform.switchconfig;

public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
