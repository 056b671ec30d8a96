/*
 * Names a data shape and its fields; getInternalDataShape finds one by name and converts each
 * field to a FieldDefinition.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexDataShapeDefinition {
    public String name() default "";
    public BrilabexFieldDefinition[] fields() default {};
}
