/*
 * Runtime type annotation naming a mapping plus three service names for query, delete and list;
 * each string defaults to empty.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexServiceMapping {
    public String name() default "";
    public String description() default "";

    public String queryService() default "";
    public String deleteService() default "";
    public String listService() default "";
}
