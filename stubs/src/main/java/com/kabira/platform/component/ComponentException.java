// Stand-in for the node runtime's failure of a component notifier phase.
package com.kabira.platform.component;

public class ComponentException extends Exception {
    private static final long serialVersionUID = 1L;

    public ComponentException(String message, Throwable cause) {
        super(message, cause);
    }
}
