/*
 * Runtime type annotation holding one shape name; several are grouped in
 * BrilabexImplementedShapeDefinitions.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexImplementedShapeDefinition {
	public String name() default "";
}
