/*
 * Declares one event; createInternalShape copies its name, category, description, data shape name
 * and three flags into an EventDefinition.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexEventDefinition {
    public String name() default "";
    public String description() default "";
    public String category() default "";
    public String dataShape() default "";
    /**
     * Unlike the other flags, this defaults to true, so events are invocable unless turned off.
     */
    public boolean isInvocable() default true;
    public boolean isPropertyEvent() default false;
    public boolean isLocalOnly() default false;

    public BrilabexDataShapeDefinition localDataShape() default @BrilabexDataShapeDefinition;

    public String[] aspects() default {};
}
