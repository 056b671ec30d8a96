/*
 * Runtime type annotation describing one handler by name, description, a class name string and a
 * user-definable flag.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexHandlerDefinition {
    public String name() default "";
    public String description() default "";

    /**
     * Defaults to true unless set otherwise.
     */
    public boolean isUserDefinable() default true;
    public String className() default "";
}
