/*
 * Groups a class's subscriptions; each names a source, event and handler and is disabled unless
 * enabled is set.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexSubscriptions {
    public BrilabexSubscription[] subscriptions() default {};
}
