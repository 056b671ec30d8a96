package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexServiceResult {
    /**
     * Read from the service method, and becomes the service's result type.
     */
    public String name() default "";
    public String description() default "";
    /**
     * Defaults to NOTHING, unlike the STRING default of fields, parameters and properties.
     */
    public String baseType() default "NOTHING";       // TODO: is this the best way to define that it is a Base Type?
    public String[] aspects() default {};

    public BrilabexDataShapeDefinition localDataShape() default @BrilabexDataShapeDefinition;
}
