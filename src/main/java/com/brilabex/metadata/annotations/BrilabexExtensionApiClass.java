package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type as part of the public API that extensions may use.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexExtensionApiClass {
    /**
     * Platform version in which the type joined the extension API, as its parts, e.g. {8,4} or {9,3,1}.
     */
    public int[] since() default {};
    /**
     * Whether an extension may create instances of the type.
     */
    public boolean canInstantiate() default false;
    /**
     * Whether an extension may extend the class or implement the interface.
     */
    public boolean canExtendOrImplement() default false;
}
