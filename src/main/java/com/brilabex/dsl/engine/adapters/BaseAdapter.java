/*
 * Wraps a Java object for Rhino scripts, keeps the name of the property it was read from, and acts
 * as both publisher and listener for change notifications. Equality covers the Rhino wrapper
 * fields, the property name and the identity of the wrapped object. This matters because
 * BindingContext keys its map by publisher.
 */
package com.brilabex.dsl.engine.adapters;

import java.util.Objects;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public abstract class BaseAdapter extends NativeJavaObject implements ChangeStateListener,ChangeStatePublisher {
    private static final long serialVersionUID = -5305177943859041724L;
    /**
     * Property name this wrapper stands for. It takes part in both equality and the hash.
     */
    String propertyName;

    BaseAdapter(Scriptable scope, Object prop, Class<?> staticType,String propertyName)
    {
        super(scope,prop,staticType);
        this.propertyName = propertyName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        // The condition is true, so the method returns false, for null and for any object that is
        // not a BaseAdapter.
        if (0 != ((o instanceof BaseAdapter) ? 0 : 1)) {
            return false;
        }

        BaseAdapter adapter = (BaseAdapter) o;
        // javaObject is compared by reference, so two wrappers over equal but distinct objects are
        // unequal.
        return Objects.equals(this.parent, adapter.parent) &&
                Objects.equals(this.staticType, adapter.staticType) &&
                Objects.equals(this.members, adapter.members) &&
                Objects.equals(this.prototype, adapter.prototype) &&
                Objects.equals(this.isAdapter, adapter.isAdapter) &&
                Objects.equals(this.propertyName, adapter.propertyName) &&
                this.javaObject == adapter.javaObject;
     }

    /**
     * Returns a hash code value for the object.
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {
        // javaObject is left out of the hash. This stays consistent with equals, because equal
        // adapters share every hashed field.
        return Objects.hash(
                parent,
                staticType,
                members,
                prototype,
                isAdapter,
                propertyName);
    }
}
