/*
 * Groups several service mappings on one class, since the single annotation is not repeatable;
 * omitted mappings give an empty array.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexServiceMappings {
    public BrilabexServiceMapping[] mappings() default {};
}

// todo
// Event Mapping
// Property Mapping
// Response Mapping
