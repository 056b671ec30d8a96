/*
 * Holds table definitions like BrilabexConfigurationTableDefinitions but under its own annotation
 * type, so reflection can tell the two sets apart on a class.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexSharedConfigurationTableDefinitions {
    /**
     * Container for tables, declared like BrilabexConfigurationTableDefinitions.
     */
    public BrilabexConfigurationTableDefinition[] tables() default {};
}
