/*
 * Marks a public method as a service; createInternalShape builds a ServiceDefinition from it, its
 * BrilabexServiceParameter arguments and any BrilabexServiceResult.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexServiceDefinition {
    /**
     * Used as the service key; duplicates keep whichever method getMethods returns first.
     */
    public String name() default "";
    public String description() default "";
    public String category() default "";
    public boolean isPrivate() default false;
    public boolean isLocalOnly() default false;
    public boolean isDefinitionOnly() default false;
    public boolean isAllowOverride() default false;
    public boolean isOpen() default false;
    public String[] aspects() default {};
}
