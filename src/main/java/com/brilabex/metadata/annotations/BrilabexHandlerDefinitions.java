/*
 * Wraps several handler definitions so one class can carry many; an omitted list means an empty
 * array.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexHandlerDefinitions {
    public BrilabexHandlerDefinition[] handlers() default {};
}
