// Stand-in for the node runtime's holder of a value that a call hands back.
package com.kabira.platform;

public class OutParameter<T> {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
