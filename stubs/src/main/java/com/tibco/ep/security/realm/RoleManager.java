// Stand-in for the security library's role manager: the privileges of each role.
package com.tibco.ep.security.realm;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RoleManager {
    private Map<String, Set<PrivilegeConfig>> mappings = new TreeMap<>();

    public synchronized Map<String, Set<PrivilegeConfig>> getAllRoleNamesAndPrivileges() {
        return new TreeMap<>(mappings);
    }

    /** The role's privileges, or null for a role that is not mapped. */
    public synchronized Set<PrivilegeConfig> getPrivilegesForRole(String role) {
        return mappings.get(role);
    }

    /** Replaces every mapping. */
    public synchronized void setMappings(Map<String, Set<PrivilegeConfig>> mappings) {
        this.mappings = new TreeMap<>(mappings);
    }
}
