/*
 * Binding target that writes incoming values into one named property of a destination thing. Its
 * key is the thing name. write replaces a password value with a StringPrimitive holding the
 * encrypted value, on a clone so the caller's VTQ is left unchanged. It then calls
 * internalSetPropertyVTQ on the held thing. All three fields are set through setters after
 * construction.
 */
package com.brilabex.things.bindings;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class PropertyBindingTarget implements IBindingTarget
{
    private String _thingName;
    private String _propertyName;
    // The thing reference and _thingName are held separately: write uses _thing and key uses
    // _thingName, and nothing here keeps the two in step.
    private Thing _thing;
    
    public PropertyBindingTarget()
    {
    }
    
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public Thing getThing()
    {
        return _thing;
    }
    
    public void setThing(Thing thing) {
        this._thing = thing;
    }    
    
    public void setThingName(String thing) {
        this._thingName = thing;
    }
    
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public String getThingName() {
        return _thingName;
    }    
    
    public void setPropertyName(String property) {
        this._propertyName = property;
    }
    
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public String getPropertyName() {
        return _propertyName;
    }    
    
    /* (non-Javadoc)
     * @see com.brilabex.things.bindings.IBindingTarget#write(com.brilabex.types.primitives.structs.VTQ)
     */
    @Override
    @BrilabexExtensionApiMethod(since = {8,4}, canOverride = false)
    public void write(VTQ value) throws Exception {        
               
        if ( validateBaseTypeIsPasswordPrimitive(value) ) {  
            StringPrimitive newValuePrimitive = new StringPrimitive( (((PasswordPrimitive) value.getValue()).getEncryptedValue()) );            
            // The clone keeps the caller's VTQ unchanged, and only the copy gets the string form
            // of the encrypted value.
            value = value.clone(); 
            value.setValue((IPrimitiveType) newValuePrimitive);
        }       	
        // setThing must have been called before write; a null thing throws NullPointerException
        // here.
        getThing().internalSetPropertyVTQ(this.getPropertyName(), value, true);
    }   
    
    private final boolean validateBaseTypeIsPasswordPrimitive(VTQ vtq) {
                          
        // The method returns false for a null VTQ, a null value, a null base type or any base type
        // other than password, so those values are written unchanged.
        if( vtq == null || 
            vtq.getValue() == null ||
            vtq.getValue().getBaseType() == null  || ! BaseTypes.PASSWORD.equals(vtq.getValue().getBaseType()) ) {
            return false;
        } 
        
       return true;
    }
    
    @Override
    @BrilabexExtensionApiMethod(since = {8,4}, canOverride = false)
    public String key() {
        // The key leaves out the property name, so two targets on different properties of the same
        // thing share one key.
        return this._thingName;
    } 
}
