// Stand-in for the node's security configuration class that maps roles to privileges. Its
// package is the security configuration type and its simple name the class key of such a
// configuration; Configuration.activate applies it to the role manager.
package com.tibco.ep.dtm.configuration.security;

public final class RoleToPrivilegeMappings {
    private RoleToPrivilegeMappings() {
    }
}
