package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexPropertyDefinition {
    /**
     * Used as the property map key, so a repeated name replaces the earlier entry.
     */
    public String name() default "";
    public String description() default "";
    public String category() default "";
    /**
     * Must match a BaseTypes constant name, and the aspects are interpreted against this type.
     */
    public String baseType() default "STRING";       // TODO: is this the best way to define that it is a Base Type?
    public String[] aspects() default {};

    public boolean isLocalOnly() default false;

    public BrilabexDataShapeDefinition localDataShape() default @BrilabexDataShapeDefinition;
}
