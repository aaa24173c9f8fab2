// Stand-in for the node runtime's engine states.
package com.kabira.platform.ktvmadmin.engine;

public enum State {
    Installed, Stopped
}
