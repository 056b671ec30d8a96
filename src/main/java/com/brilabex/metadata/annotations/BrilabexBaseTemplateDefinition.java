/*
 * Type-level annotation, kept at runtime so reflection can read it, that carries a single name
 * string.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexBaseTemplateDefinition {
    public String name() default "";
}
