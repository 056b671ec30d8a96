/*
 * A message whose value is a ValueCollection of service parameters and whose Type entry is
 * "Service"; toValueCollection turns the parameters into a one-row info table whose fields mirror
 * the parameter names and base types.
 */
package com.brilabex.system.subsystems.messagestore.messages;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.Serializable;

public final class ServiceMessage extends Message implements Cloneable, Serializable {
    private static final long serialVersionUID = -958240506595799142L;

    public ServiceMessage(String name, ValueCollection params){
        super(name, params);
    }

    public ValueCollection toValueCollection(){
        ValueCollection values = super.toValueCollection();
        values.put(Message.Fields.Type, new StringPrimitive("Service"));
        InfoTable it = new InfoTable();
        Object value = this.getValue();

        // A value that is not a ValueCollection leaves the info table with no fields and no rows.
        if (value instanceof ValueCollection) {
            ValueCollection parameters = (ValueCollection)this.getValue();
            for(String name : parameters.keySet()){
                // Each parameter becomes a field with an empty description and its primitive's
                // base type, so the row added below fits the table's shape.
                it.addField(new FieldDefinition(name, "", parameters.getPrimitive(name).getBaseType()));
            }
            it.addRow(parameters);
        }
        values.put(Message.Fields.Value, new InfoTablePrimitive(it));
        return values;
    }

    @Override
    public ServiceMessage clone() {
        ValueCollection values = (ValueCollection) this.getValue();
        ServiceMessage message = new ServiceMessage(this.getName(), values.clone());
        // The constructor assigned a new id and time; restoring the originals keeps the clone
        // under the same store key.
        message.setID(super.getID());
        message.setTimestamp(super.getTimestamp());
        return message;
    }
}
