/*
 * Holds a class's data shapes; getInternalDataShape scans it on the class and each superclass,
 * keeping the first name match.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexDataShapeDefinitions {
    public BrilabexDataShapeDefinition[] dataShapes() default {};
}
