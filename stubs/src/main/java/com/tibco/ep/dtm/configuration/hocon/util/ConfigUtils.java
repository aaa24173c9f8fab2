// Stand-in for the node runtime's HOCON helpers, handing on to typesafe config.
package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigIncludeContext;
import com.typesafe.config.ConfigIncluder;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;

import java.io.Reader;

public final class ConfigUtils {
    private ConfigUtils() {
    }

    public static ConfigParseOptions defaultConfigParseOptions(ConfigSyntax syntax, ConfigIncluder includer,
            String originDescription) {
        return ConfigParseOptions.defaults().setSyntax(syntax).setIncluder(includer)
                .setOriginDescription(originDescription).setAllowMissing(false);
    }

    /** Parses and resolves the text. */
    public static Config parseReader(Reader reader, ConfigParseOptions options) {
        return ConfigFactory.parseReader(reader, options).resolve();
    }

    /** Refuses every include in the configuration it parses. */
    public static class DisabledIncluder implements ConfigIncluder {
        private final String name;
        private final String kind;

        public DisabledIncluder(String name, String kind) {
            this.name = name;
            this.kind = kind;
        }

        @Override
        public ConfigIncluder withFallback(ConfigIncluder fallback) {
            return this;
        }

        @Override
        public ConfigObject include(ConfigIncludeContext context, String what) {
            throw new ConfigException.Generic(String.format("%s %s: include of %s is not allowed", kind, name, what));
        }
    }
}
