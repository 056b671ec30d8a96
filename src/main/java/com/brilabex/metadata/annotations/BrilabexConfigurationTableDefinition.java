/*
 * Runtime type annotation describing one table: text attributes, two flags, an ordinal and a
 * nested data shape.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexConfigurationTableDefinition {
    public String name() default "";
    public String description() default "";
    public String category() default "";
    public boolean isMultiRow() default false;
    public boolean isHidden() default false;
    public int ordinal() default 0;

    /**
     * Has no default, so each use must supply a data shape.
     */
    public BrilabexDataShapeDefinition dataShape();
}
