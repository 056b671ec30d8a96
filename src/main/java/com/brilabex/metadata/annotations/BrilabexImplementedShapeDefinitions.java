/*
 * Lets one class list many implemented shape names, as the single annotation is not repeatable;
 * the default is empty.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexImplementedShapeDefinitions {
	public BrilabexImplementedShapeDefinition[] shapes() default {};
}
