// Stand-in for the security library's trusted hosts manager.
package com.tibco.ep.security.trustedhosts;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TrustedHostsManager {
    private Set<TrustedHostInformation> hosts = new LinkedHashSet<>();

    public synchronized Set<TrustedHostInformation> getHosts() {
        return new LinkedHashSet<>(hosts);
    }

    /**
     * Replaces the trusted hosts, each resolved on this machine for its network address.
     *
     * @param source the name of the configuration that names the hosts
     */
    public synchronized void setHosts(String source, List<String> hostNames) throws UnknownHostException {
        Set<TrustedHostInformation> resolved = new LinkedHashSet<>();
        for (String hostName : hostNames) {
            resolved.add(new TrustedHostInformation(InetAddress.getByName(hostName).getHostAddress(), hostName, source));
        }
        hosts = resolved;
    }
}
