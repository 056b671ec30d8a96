package com.brilabex.entities.annotations;

import com.brilabex.types.BaseTypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity field that the document model persists as a model property.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ModelProperty {
    /**
     * Name of the property in the model. Left empty together with a ref, the properties of the
     * referenced class are used instead.
     */
    public String key() default "";
    /**
     * Type the value is stored as.
     */
    public BaseTypes dbtype();
    /**
     * Class whose own model properties stand for this field; Class.class for none.
     */
    public Class<?> ref() default Class.class;
}
