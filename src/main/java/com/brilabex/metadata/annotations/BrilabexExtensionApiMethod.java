package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method or constructor as part of the public API that extensions may call.
 */
@Documented
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexExtensionApiMethod {
    /**
     * Platform version in which the member joined the extension API, as its parts, e.g. {8,4} or {9,3,1}.
     */
    public int[] since() default {};
    /**
     * Platform version from which the member is deprecated; empty while it is not.
     */
    public int[] deprecatedSince() default {};
    /**
     * Whether an extension may override the method.
     */
    public boolean canOverride() default false;
    /**
     * Whether an override must call the overridden method.
     */
    public boolean requiresSuper() default false;
}
