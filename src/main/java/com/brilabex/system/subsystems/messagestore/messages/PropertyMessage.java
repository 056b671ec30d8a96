/*
 * A message whose value is a VTQ and whose Type entry is "Property"; it turns that VTQ into an
 * info table for the Value entry and clones the VTQ when copied.
 */
package com.brilabex.system.subsystems.messagestore.messages;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

import java.io.Serializable;

public final class PropertyMessage extends Message implements Cloneable, Serializable {
    private static final long serialVersionUID = -5752902869325559987L;

    public PropertyMessage(String name, VTQ value) {
        super(name, value);
    }

    public ValueCollection toValueCollection(){
        ValueCollection values = super.toValueCollection();
        values.put(Fields.Type, new StringPrimitive("Property"));
        Object value = this.getValue();
        // Any value that is not a VTQ, null included, is rendered as an empty InfoTablePrimitive.
        if (value instanceof VTQ) {
            VTQ vtq = (VTQ) this.getValue();
            try{
                values.put(Message.Fields.Value, new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(vtq)));
            } catch (Exception e){}
        } else {
            values.put(Message.Fields.Value, new InfoTablePrimitive());
        }

        return values;
    }

    @Override
    public PropertyMessage clone() {
        // The value must be a non-null VTQ, which the constructor's parameter type provides; the
        // VTQ is cloned so the copy does not share it.
        VTQ vtq = (VTQ) this.getValue();
        PropertyMessage propertyMessage = new PropertyMessage(this.getName(), vtq.clone());
        // The new PropertyMessage drew a fresh id and time, so both are overwritten with this
        // message's values.
        propertyMessage.setID(super.getID());
        propertyMessage.setTimestamp(super.getTimestamp());
        return propertyMessage;
    }
}
