// Stand-in for the node runtime's management target annotation: names a class's commands.
package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagementTarget {
    String name();

    String description();

    boolean visible() default true;

    ManagedEntity[] managedEntities() default {};
}
