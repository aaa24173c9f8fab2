// Stand-in for the node runtime's groups of management targets.
package com.kabira.platform.management;

public enum ManagedEntity {
    SECURITY
}
