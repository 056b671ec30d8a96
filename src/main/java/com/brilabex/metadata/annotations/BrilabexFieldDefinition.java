package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexFieldDefinition {
    public String name() default "";
    public String description() default "";
    public String category() default "";
    /**
     * Must match a BaseTypes constant name exactly, because the parser uses BaseTypes.valueOf.
     */
    public String baseType() default "STRING";       // TODO: is this the best way to define that it is a Base Type?

    /**
     * Copied as the field ordinal. The default of 0 gives unset fields the same ordinal.
     */
    public int ordinal() default 0;

    public String[] aspects() default {};

}
