/*
 * A named object that can hold a string persistence id and a separate reference key; it counts as
 * transient until a non-null id is set.
 */
package com.brilabex.persistence.common;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.NamedObject;

@BrilabexExtensionApiClass(since = { 6,6 }, canInstantiate = true)
public class PersistableNamedObject  extends NamedObject implements IPersistableObject<String>
{

    private String _id = null;
    private BaseIdToken<?> _refKey = null;

    public PersistableNamedObject(){ super(); _id = null; }
    public PersistableNamedObject(String name, String description){ super(name, description); _id = null; }

    // isTransient and hasID are exact opposites decided by the id alone; the reference key plays
    // no part, so setID(null) makes the object transient again.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isTransient()
    { return !this.hasID(); }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasID()
    { return _id != null; }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @Override
    public String getID()
    { return this._id; }

    @Override
    public void setID(String id)
    { this._id = id; }
    
    // Keeps track of the reference key
    public BaseIdToken<?> getReferenceKey() {
        return _refKey;
    }
    
    public void setReferenceKey(BaseIdToken<?> key) {
        _refKey = key;
    }
}
