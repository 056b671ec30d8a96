package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexSubscription {
    public String name() default "";
    public String description() default "";
    public String source() default "";                 // The source of the event you want to subscribe to
    public String eventName() default "";              // The name of the event you want to subscribe to
    public String sourceProperty() default "";         // The name of the property where the event occurred

    /**
     * Subscriptions are disabled unless this is set to true.
     */
    public boolean enabled() default false;

    public String handler() default "";               // The handler that will fire the method specified
}
