/*
 * Lists a class's properties; createInternalShape builds a PropertyDefinition from each, with a
 * subclass entry hiding a same-named superclass one.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexPropertyDefinitions {
    public BrilabexPropertyDefinition[] properties() default {};
}
