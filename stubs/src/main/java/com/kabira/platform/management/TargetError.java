// Stand-in for the node runtime's error that a command throws to its caller.
package com.kabira.platform.management;

public class TargetError extends Exception {
    private static final long serialVersionUID = 1L;

    public TargetError(String message) {
        super(message);
    }
}
