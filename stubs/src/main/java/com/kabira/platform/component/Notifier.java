// Stand-in for the node runtime's component notifier: the phases the node calls around applying
// its configuration.
package com.kabira.platform.component;

public abstract class Notifier {
    protected void preConfigurationInitialize() throws ComponentException {
    }

    protected void postConfigurationInitialize() throws ComponentException {
    }

    protected void preConfigurationTerminate() {
    }
}
