// Stand-in for the node runtime's configuration administration: loads a HOCON configuration as
// an inactive version, and activates a loaded version, applying the security configuration
// classes that this component's jobs rest on (RoleToPrivilegeMappings, LocalAuthenticationRealm,
// TrustedHosts, SecureCommunicationServerProfiles). Other classes are kept but not applied.
package com.kabira.platform.switchadmin;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.dtm.realm.local.LocalRealm;
import com.tibco.ep.security.realm.PrivilegeConfig;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Configuration {
    private final String type;
    private final String name;
    private final String version;

    public Configuration(String type, String name, String version) {
        this.type = type;
        this.name = name;
        this.version = version;
    }

    /**
     * Parses the data and stores it as an inactive version. The substitution arguments and the
     * flag of the node's load are not used by this stand-in.
     */
    public static Configuration load(String configID, String data, String substitutions, String substitutionFile,
            boolean dryRun) throws ConfigurationException {
        try {
            Config config = ConfigFactory.parseString(data);
            Configuration configuration = new Configuration(config.getString("type"), config.getString("name"),
                    config.getString("version"));
            if (configuration.find() != null) {
                throw new ConfigurationException(String.format("%s: configuration %s version %s of type %s is already loaded",
                        configID, configuration.name, configuration.version, configuration.type));
            }
            new Version(configuration.name, configuration.type, configuration.version, data);
            return configuration;
        } catch (ConfigException e) {
            throw new ConfigurationException(configID + ": " + e.getMessage());
        }
    }

    /** Makes this version active, any other version of the same name and type inactive, and applies it. */
    public void activate() throws ConfigurationException {
        Version active = find();
        if (active == null) {
            throw new ConfigurationException(String.format("configuration %s version %s of type %s is not loaded", name, version, type));
        }
        for (Version other : ManagedObject.extent(Version.class)) {
            if (other.groupId.equals(name) && other.groupKindId.equals(type)) {
                other.state = Version.State.Inactive;
            }
        }
        active.state = Version.State.Active;
        try {
            Config config = ConfigFactory.parseString(active.data).resolve();
            ConfigObject classes = config.getObject("configuration");
            for (String className : classes.keySet()) {
                apply(className, ((ConfigObject) classes.get(className)).toConfig());
            }
        } catch (ConfigException | ClassCastException e) {
            throw new ConfigurationException(name + ": " + e.getMessage());
        }
    }

    private void apply(String className, Config config) throws ConfigurationException {
        ShiroRealmRegistry registry = ShiroRealmRegistry.getInstance();
        switch (className) {
            case "RoleToPrivilegeMappings":
                Map<String, Set<PrivilegeConfig>> mappings = new TreeMap<>();
                for (Map.Entry<String, ConfigValue> role : config.getObject("privileges").entrySet()) {
                    Set<PrivilegeConfig> privileges = new LinkedHashSet<>();
                    for (ConfigValue privilege : (ConfigList) role.getValue()) {
                        Config p = ((ConfigObject) privilege).toConfig();
                        privileges.add(new PrivilegeConfig(p.getString("privilege"), p.hasPath("resource") ? p.getString("resource") : ""));
                    }
                    mappings.put(role.getKey(), privileges);
                }
                registry.getRoleManager().setMappings(mappings);
                break;
            case "LocalAuthenticationRealm":
                LocalRealm realm = registry.getRealm(config.getString("name"), LocalRealm.class);
                if (realm == null) {
                    realm = new LocalRealm(config.getString("name"));
                    registry.registerRealm(realm);
                }
                realm.configure(config.hasPath("failedLoginLockoutThreshold") ? config.getInt("failedLoginLockoutThreshold") : 0,
                        config.hasPath("failedLoginLockoutDurationMinutes") ? config.getInt("failedLoginLockoutDurationMinutes") : 0,
                        !config.hasPath("requirePassword") || config.getBoolean("requirePassword"),
                        config.hasPath("requireTrustedHostMembership") && config.getBoolean("requireTrustedHostMembership"),
                        config.hasPath("allowSecureCommunicationClientAuthentication")
                                && config.getBoolean("allowSecureCommunicationClientAuthentication"));
                break;
            case "TrustedHosts":
                try {
                    registry.getTrustedHostsManager().setHosts(name, config.getStringList("hosts"));
                } catch (UnknownHostException e) {
                    throw new ConfigurationException(name + ": unknown host " + e.getMessage());
                }
                break;
            case "SecureCommunicationServerProfiles":
                for (Config p : config.getConfigList("profiles")) {
                    SecureCommunicationConfigRegistry.getInstance().addServerConfig(new SecureCommunicationServerConfig(
                            p.getString("name"), text(p, "keyStore", null), text(p, "keyStoreType", "PKCS12"), text(p, "keyStorePassword", null),
                            text(p, "keyPassword", null), text(p, "trustStore", null), text(p, "trustStoreType", "PKCS12"), text(p, "trustStorePassword", null),
                            p.hasPath("requireClientAuthentication") && p.getBoolean("requireClientAuthentication")));
                }
                break;
            default:
                break;
        }
    }

    private static String text(Config config, String path, String defaultValue) {
        return config.hasPath(path) ? config.getString(path) : defaultValue;
    }

    private Version find() {
        for (Version loaded : ManagedObject.extent(Version.class)) {
            if (loaded.groupId.equals(name) && loaded.groupKindId.equals(type) && loaded.versionId.equals(version)) {
                return loaded;
            }
        }
        return null;
    }
}
