// Stand-in for the node runtime's directed target: a class that the node creates by name on an
// engine and calls there. The stand-in node's engines all run in this one process, so the call
// runs here whatever engine it names.
package com.tibco.ep.dtm.dispatch;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class DirectedTarget {
    /**
     * @param targetName the fully qualified name of the class, by which callers invoke it
     */
    protected DirectedTarget(String targetName) {
    }

    public abstract DirectedTargetParameter directedMethod(DirectedTargetParameter parameter) throws Exception;

    /**
     * Creates the named class and calls its directed method; a failure of either comes back as a
     * ReflectiveOperationException.
     */
    public static DirectedTargetParameter invoke(String targetName, String engineName, DirectedTargetParameter parameter)
            throws ReflectiveOperationException {
        Constructor<?> constructor = Class.forName(targetName).getDeclaredConstructor();
        constructor.setAccessible(true);
        DirectedTarget target = (DirectedTarget) constructor.newInstance();
        try {
            return target.directedMethod(parameter);
        } catch (Exception e) {
            throw new InvocationTargetException(e, engineName + ": " + e.getMessage());
        }
    }
}
