package com.tibco.ep.dtm.administration.localrealmsecurity;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.kabira.platform.management.TargetError;
import com.kabira.platform.switchadmin.Configuration;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.schema.ConfigRenderer;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.security.RoleToPrivilegeMappings;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.dtm.realm.local.LocalRealm;
import com.tibco.ep.security.dtm.token.NodePublicKeys;
import com.tibco.ep.security.dtm.token.PublicKey;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>AuthenticationDTMCommandTarget</code> contains DTM management commands to set the node administration
 * authentication back to its initial state
 */
@ManagementTarget(
        name = AuthenticationDTMCommandTarget.TARGET_NAME,
        description = "Reset node administration authentication to its initial state.",
        managedEntities = ManagedEntity.SECURITY)
public class AuthenticationDTMCommandTarget extends Target {
    static final String TARGET_NAME = "authentication";

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(AuthenticationDTMCommandTarget.class);

    private static final String DISPLAY_NODE_NAME = "Node Name";
    private static final String DISPLAY_CURRENT_KEY_CREATION_TIME = "Current Public Key Creation Time";
    private static final String DISPLAY_CURRENT_KEY_EXPIRATION_TIME = "Current Public Key Expiration Time";
    private static final String DISPLAY_PREVIOUS_KEY_CREATION_TIME = "Previous Public Key Creation Time";
    private static final String DISPLAY_PREVIOUS_KEY_EXPIRATION_TIME = "Previous Public Key Expiration Time";


    /**
     * Pre-loaded/activated configuration files are located in a directory under the node's installation directory. The
     * directory path has the text format <code>&lt;node-installation-directory&gt;/configuration/&lt;node-name&gt;/node
     * /tibco/dtm/00-security/activated</code>.
     */
    private static final String PRE_LOADED_CONFIG_DIR =
            "%s/configuration/%s/node/tibco/dtm/00-security/activated";

    /**
     * The regular expression text for a pre-loaded/activated configuration file name; the text following
     * <code>.conf</code> is captured as the version suffix.
     */
    private static final String CONF_FILE_PATTERN_TEXT = "02-.+\\.conf(.+)";

    /**
     * The regular expression pattern that matches a pre-loaded configuration file name. The suffix following
     * <code>.conf</code> is matched using capture group 1.
     */
    private static final Pattern CONF_FILE_PATTERN;

    /**
     * The value part of a <code>type</code> key in a pre-loaded configuration file for a role-to-privilege mapping
     * configuration.
     */
    private static final String SECURITY_CONFIG_TYPE = RoleToPrivilegeMappings.class.getPackage().getName();

    /** The configuration class name under the <code>configuration</code> key in a pre-loaded configuration file for a
     * role-to-privilege mapping configuration.
     */
    private static final String ROLE_TO_PRIVILEGE_MAPPING_CLASS_NAME = RoleToPrivilegeMappings.class.getSimpleName();

    static {
        // The pattern is a constant, so a failure here surfaces when the class loads, not when a
        // command runs.
        try {
            CONF_FILE_PATTERN = Pattern.compile(CONF_FILE_PATTERN_TEXT);
        } catch (final PatternSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Does the work to reset node administration authentication to initial state. First, the initial role-to-privilege
     * mapping configurations that were pre-loaded and activated are restored. Then the initial administration user
     * configurations are restored. Finally, the initial administration realm is restored. Any exception is interpreted
     * as failure to reset the node administration authentication.
     *
     * @param password
     *            the default admin password
     */
    @Command(description = "Reset node administration authentication to its initial state.")
    public void reset(
            @Parameter(
                    name = "password",
                    description = "password",
                    required = true,
                    sensitive = true) final String password) throws TargetError {
        // The three steps run in this order and stop at the first exception. Steps that already
        // finished are not rolled back. commandComplete is reached only if all three succeed;
        // otherwise the command fails with the exception text.
        try {
            revertRoleToPrivilegeMappings();
            initAdminUser(password);
            resetAdminRealm();
            commandComplete();
        } catch (final Exception e) {
            commandFailed(MessageFormat.format(LocalRealmSecurityMessageBundle.USER_COMMAND_ERROR,
                    LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    private void revertRoleToPrivilegeMappings() throws Exception {
        final String nodeInstallDir = System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory");
        final String nodeName = System.getProperty("com.kabira.platform.node.name");
        // These asserts run only when assertions are enabled. Without them, a missing property is
        // formatted into the path as "null".
        assert nodeInstallDir != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE,
                "com.tibco.ep.dtm.nodeInstallDirectory");
        assert nodeName != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE ,
                "com.kabira.platform.node.name");
        for (ConfigInfo configInfo : loadConfigInfo(nodeInstallDir, nodeName)) {
            // Only role-to-privilege mappings are reverted. The type must equal the package name
            // of RoleToPrivilegeMappings, and the first key under "configuration" must equal its
            // simple name.
            if (configInfo.getConfigType().equals(SECURITY_CONFIG_TYPE) &&
                    configInfo.getConfigClassName().equals(ROLE_TO_PRIVILEGE_MAPPING_CLASS_NAME)) {
                revertConfigIfNeeded(configInfo);
            }
        }
    }

    /**
     * Loads the information from each pre-loaded configuration file with a file name matching the pre-loaded
     * configuration file name pattern.
     *
     * @param nodeInstallDir
     *            the node's installation directory
     * @param nodeName
     *            the node's name
     *
     * @return the information from all matching pre-loaded configs
     *
     * @throws IOException
     *             if there is an error reading a pre-loaded configuration file
     */
    static List<ConfigInfo> loadConfigInfo(final String nodeInstallDir, final String nodeName)
            throws IOException {
        final Path configRoot = Paths.get(String.format(PRE_LOADED_CONFIG_DIR, nodeInstallDir, nodeName));
        DEBUG_LOGGER.debug("loading initial security configuration information from {}", configRoot);

        final List<ConfigInfo> configList = new ArrayList<>();
        Files.walkFileTree(configRoot, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(final Path filePath, final BasicFileAttributes attrs)
                    throws IOException {
                // walkFileTree also descends into subdirectories, so matching files below the
                // activated directory are picked up too. If the directory is missing, the walk
                // fails with an IOException.
                if (Files.isRegularFile(filePath)) {
                    final String fileName = filePath.getFileName().toString();
                    final Matcher m = CONF_FILE_PATTERN.matcher(fileName);
                    if (m.matches()) {
                        // configID is the file name up to the captured suffix. For example,
                        // "02-map.conf7" gives configID "02-map.conf". A plain "02-map.conf" has
                        // no suffix, so it is never matched.
                        configList.add(new ConfigInfo(filePath, fileName.substring(0, m.start(1))));
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });

        return configList;
    }

    @SuppressWarnings("resource")
    private void revertConfigIfNeeded(final ConfigInfo configInfo) throws Exception {
        DEBUG_LOGGER.debug("checking status of configuration name \"{}\", type \"{}\", version \"{}\"",
                configInfo.getConfigName(), configInfo.getConfigType(), configInfo.getConfigVersion());
        final KeyQuery<Version> keyQuery =
                new KeyManager().createKeyQuery(Version.class, "ByVersionGroupKindId");
        final KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("groupId", configInfo.getConfigName());
        keyFieldValueList.add("groupKindId", configInfo.getConfigType());
        keyFieldValueList.add("versionId", configInfo.getConfigVersion());
        keyQuery.defineQuery(keyFieldValueList);
        // The version is looked up by name, type and version together. A null result means this
        // exact version is not on the node.
        final Version foundConfig = keyQuery.getSingleResult(LockMode.READLOCK);
        if (foundConfig == null) {
            DEBUG_LOGGER.debug("configuration not found, loading and activating");
            // The version is missing, so it is loaded from the file's rendered data under configID
            // and then activated.
            final Configuration config = Configuration.load(configInfo.getConfigID(), configInfo.getConfigData(),
                    null, null, false);
            config.activate();
            DEBUG_LOGGER.debug("load and activate succeeded");
        } else if (!foundConfig.state.equals(Version.State.Active)) {
            DEBUG_LOGGER.debug("configuration found but not active, activating");
            // The version is already loaded but inactive, so the existing version is activated
            // instead of being loaded again.
            new Configuration(configInfo.getConfigType(), configInfo.getConfigName(), configInfo.getConfigVersion())
                    .activate();
            DEBUG_LOGGER.debug("activate succeeded");
        } else {
            DEBUG_LOGGER.debug("configuration found and active, nothing to do");
        }
    }

    private void initAdminUser(final String password) throws Exception {
        final String userName = System.getProperty("user.name");
        DEBUG_LOGGER.debug("checking existence of default admin user \"{}\" in default realm \"{}\"", userName,
                "default-realm");
        final LocalRealm realm = UserDTMCommandTarget.getRealm("default-realm");
        final String[] roles = { "administrator", "switchadmin" };
        // The admin user is the operating-system user running the node, taken from "user.name".
        if (realm.getUserReadOnly(userName) == null) {
            DEBUG_LOGGER.debug("user not found, creating");
            realm.addUser(userName, password, 0L, false, roles);
        } else {
            DEBUG_LOGGER.debug("user exists, updating with new password and default settings");
            // For an existing user, the roles are replaced with exactly the two defaults and the
            // settings are reset before the password is changed.
            realm.updateUser(userName, 0L, false, roles);
            realm.changeUserPassword(userName, password);
        }
    }

    private void resetAdminRealm() throws Exception {
        DEBUG_LOGGER.debug("resetting administration realm to default \"{}\"", "default-realm");
        RealmDTMCommandTarget.setAdminRealm("default-realm");
    }

    @Command(description = "Updates node's public key")
    public void update(){
        // A write lock is taken because resetKeys changes the node's keys. display only needs a
        // read lock.
        com.tibco.ep.security.dtm.token.KeyManager.getKeyManager(LockMode.WRITELOCK).resetKeys();
        commandComplete();
    }

    @Command(description = "Displays the public key information of the current node")
    public void display() {
        setColumns(getDisplayColumnInfo());
        final String nodename = System.getProperty("com.kabira.platform.node.name");
        final Optional<NodePublicKeys> publicKeys = com.tibco.ep.security.dtm.token.KeyManager
                .getKeyManager(LockMode.READLOCK).getNodePublicKeys(nodename);
        // This assert runs only when assertions are enabled. Without it, a node with no keys fails
        // in get() below with NoSuchElementException.
        assert publicKeys.isPresent() : com.tibco.ep.security.dtm.token.KeyManager
                .getKeyManager(LockMode.READLOCK).toString();
        // SimpleDateFormat is not thread-safe, so a new one is made for each call. It formats in
        // the JVM's default time zone.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        final PublicKey currentPublicKey = publicKeys.get().getCurrentPublicKey();
        if (publicKeys.get().getPreviousPublicKey().isPresent()) {
            final PublicKey previousPublicKey = publicKeys.get().getPreviousPublicKey().get();
            addRow(nodename,
                    dateFormat.format(currentPublicKey.getCreationTime()),
                    dateFormat.format(currentPublicKey.getExpirationTime()),
                    dateFormat.format(previousPublicKey.getCreationTime()),
                    dateFormat.format(previousPublicKey.getExpirationTime()));
        } else {
            // With no previous key, empty strings fill the previous-key columns so every row keeps
            // five values.
            addRow(nodename,
                    dateFormat.format(currentPublicKey.getCreationTime()),
                    dateFormat.format(currentPublicKey.getExpirationTime()),
                    "",
                    "");
        }
        commandComplete();
    }

    private List<ColumnInfo> getDisplayColumnInfo() {
        final ColumnInfo.Builder builder = new ColumnInfo.Builder();
        // The column order must match the argument order of addRow in display. The builder is
        // shared, so reset() clears the previous column's settings, such as the unique identifier,
        // before the next column is built.
        return List.of(
                builder.withName(DISPLAY_NODE_NAME)
                        .withType(ColumnType.STRING)
                        .withUniqueIdentifierParameter("nodename")
                        .build(),
                builder.reset().withName(DISPLAY_CURRENT_KEY_CREATION_TIME)
                        .withType(ColumnType.STRING)
                        .build(),
                builder.reset().withName(DISPLAY_CURRENT_KEY_EXPIRATION_TIME)
                        .withType(ColumnType.STRING)
                        .build(),
                builder.reset().withName(DISPLAY_PREVIOUS_KEY_CREATION_TIME)
                        .withType(ColumnType.STRING)
                        .build(),
                builder.reset().withName(DISPLAY_PREVIOUS_KEY_EXPIRATION_TIME)
                        .withType(ColumnType.STRING)
                        .build()
                );
    }

    static private final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";


    /**
     * <code>ConfigInfo</code> contains information about a pre-loaded/activated configuration file for a
     * security-related configuration class.
     */
    static class ConfigInfo {
        private static final String CONFIG_KEY = "configuration";
        private static final String NAME_KEY = "name";
        private static final String TYPE_KEY = "type";
        private static final String VERSION_KEY = "version";

        /** The config file */
        private final Path configFile;
        /** The first part of the configuration file name excluding the version suffix, used to load the config. */
        private final String configID;
        /** The rendered contents of the config file, without the envelope. */
        private final String configData;
        /** The config name from the config file. */
        private final String configName;
        /** The config type from the config file. */
        private final String configType;
        /** The config version from the config file. */
        private final String configVersion;
        /** The config class name from the config file. */
        private final String configClassName;

        /**
         * @param configFile
         *            the configuration file
         * @param configID
         *            the first part of the configuration file name excluding the version suffix, used to load the
         *            config
         *
         * @throws IOException
         *             if there is an error reading the config file
         */
        ConfigInfo(final Path configFile, final String configID) throws IOException {
            assert configFile != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE ,
                    "configFile");
            this.configFile = configFile;
            this.configID = configID;

            // The file is parsed as HOCON CONF syntax, with the file path used as the origin
            // description in error messages.
            final ConfigParseOptions cpo = ConfigUtils.defaultConfigParseOptions(ConfigSyntax.CONF,
                    new ConfigUtils.DisabledIncluder(configFile.toString(), "file"), configFile.toString());
            try (BufferedReader fr = Files.newBufferedReader(this.configFile)) {
                Config config = ConfigUtils.parseReader(fr, cpo);
                configName = config.getString(NAME_KEY);
                configType = config.getString(TYPE_KEY);
                configVersion = config.getString(VERSION_KEY);
                // The class name is the first key of the "configuration" object. An empty object
                // makes next() throw NoSuchElementException, which is not turned into an
                // IOException.
                configClassName = config.getObject(CONFIG_KEY).keySet().iterator().next();
                // The data is rendered without the envelope because it is handed to
                // Configuration.load together with configID.
                configData = new ConfigRenderer().render(config,
                        new ConfigRenderer.RenderOptions().setWithEnvelope(false));
            } catch (final ConfigException e) {
                // A missing name, type, version or configuration key, or a parse error, surfaces
                // as an IOException. That IOException stops the whole config load.
                throw new IOException(e.getMessage(), e);
            }
            DEBUG_LOGGER.trace("loaded configuration from {}, name \"{}\", type \"{}\", version \"{}\"",
                    this.configFile, configName, configType, configVersion);
        }

        Path getConfigFile() {
            return configFile;
        }

        String getConfigID() {
            return configID;
        }

        String getConfigData() {
            return configData;
        }

        String getConfigName() {
            return configName;
        }

        String getConfigType() {
            return configType;
        }

        String getConfigVersion() {
            return configVersion;
        }

        String getConfigClassName() {
            return configClassName;
        }
    }


}
