// Stand-in for the node runtime's command parameter annotation.
package com.kabira.platform.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
    String name();

    String description();

    boolean required();

    /** The value used when the parameter is not given; an empty value means none. */
    Default defaultValue() default @Default("");

    boolean sensitive() default false;
}
