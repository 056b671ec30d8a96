/*
 * Groups several table definitions on one class, since the single annotation is not repeatable;
 * omitting tables gives an empty array.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexConfigurationTableDefinitions {
    public BrilabexConfigurationTableDefinition[] tables() default {};
}
