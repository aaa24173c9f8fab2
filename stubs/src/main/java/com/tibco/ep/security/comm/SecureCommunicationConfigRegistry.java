// Stand-in for the security library's registry of secure communication profiles.
package com.tibco.ep.security.comm;

import java.util.HashMap;
import java.util.Map;

public final class SecureCommunicationConfigRegistry {
    private static final SecureCommunicationConfigRegistry INSTANCE = new SecureCommunicationConfigRegistry();

    private final Map<String, SecureCommunicationServerConfig> serverConfigs = new HashMap<>();

    public static SecureCommunicationConfigRegistry getInstance() {
        return INSTANCE;
    }

    /** Adds the profile, in place of any of the same name. */
    public synchronized void addServerConfig(SecureCommunicationServerConfig config) {
        serverConfigs.put(config.getName(), config);
    }

    /** The profile, or null when none has that name. */
    public synchronized SecureCommunicationServerConfig getServerConfig(String name) {
        return serverConfigs.get(name);
    }
}
