// Stand-in for the node runtime's HOCON renderer, handing on to typesafe config.
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigRenderOptions;

public class ConfigRenderer {
    /** Renders the configuration as HOCON, within the root's braces only when the envelope is asked for. */
    public String render(Config config, RenderOptions options) {
        String text = config.root().render(ConfigRenderOptions.defaults().setOriginComments(false).setJson(false));
        return options.withEnvelope ? "{\n" + text + "}\n" : text;
    }

    public static class RenderOptions {
        private boolean withEnvelope = true;

        public RenderOptions setWithEnvelope(boolean withEnvelope) {
            this.withEnvelope = withEnvelope;
            return this;
        }
    }
}
