// Stand-in for the security library's description of a trusted host.
package com.tibco.ep.security.trustedhosts;

public class TrustedHostInformation {
    private final String networkAddress;
    private final String hostName;
    private final String source;

    public TrustedHostInformation(String networkAddress, String hostName, String source) {
        this.networkAddress = networkAddress;
        this.hostName = hostName;
        this.source = source;
    }

    public String getNetworkAddress() {
        return networkAddress;
    }

    public String getHostName() {
        return hostName;
    }

    /** The name of the configuration that made the host trusted. */
    public String getSource() {
        return source;
    }
}
