// Stand-in for the node runtime's transaction lock modes.
package com.kabira.platform;

public enum LockMode {
    READLOCK, WRITELOCK
}
