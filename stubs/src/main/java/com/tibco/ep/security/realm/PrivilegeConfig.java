// Stand-in for the security library's privilege on a resource that a role grants.
package com.tibco.ep.security.realm;

public class PrivilegeConfig {
    private final String privilege;
    private final String resource;

    public PrivilegeConfig(String privilege, String resource) {
        this.privilege = privilege;
        this.resource = resource;
    }

    public String getPrivilege() {
        return privilege;
    }

    /** The resource, empty for the privilege on every resource. */
    public String getResource() {
        return resource;
    }
}
