package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexServiceParameter {
    /**
     * Only parameters carrying this annotation become service inputs, and they are numbered in
     * order of appearance.
     */
    public String name() default "";
    public String description() default "";
    /**
     * Must match a BaseTypes constant name, because the parser uses BaseTypes.valueOf.
     */
    public String baseType() default "STRING";       // TODO: is this the best way to define that it is a Base Type?
    public String[] aspects() default {};

    public BrilabexDataShapeDefinition localDataShape() default @BrilabexDataShapeDefinition;
}
