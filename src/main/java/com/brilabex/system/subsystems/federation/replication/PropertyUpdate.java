/*
 * Carries one buffered property change as a thing name, a property name and its VTQ value.
 * PropertyUpdateManager builds one per buffered value when draining and sorts them by the VTQ's
 * time.
 */
package com.brilabex.system.subsystems.federation.replication;

import com.brilabex.types.primitives.structs.VTQ;

public final
class PropertyUpdate
{
    /**
     * Each argument goes through its setter, and none is checked for null.
     */
    public PropertyUpdate(String thing, String property, VTQ value)
    {
        this.setThingName(thing);
        this.setPropertyName(property);
        this.setVtq(value);
    }

    private String thingName;
    public String getThingName() { return this.thingName; }
    public void setThingName(String thingName) { this.thingName = thingName; }

    private String propertyName;
    public String getPropertyName() { return this.propertyName; }
    public void setPropertyName(String propertyName) { this.propertyName = propertyName; }

    private VTQ vtq;
    public VTQ getVtq() { return vtq; }
    public void setVtq(VTQ vtq) { this.vtq = vtq; }
}
