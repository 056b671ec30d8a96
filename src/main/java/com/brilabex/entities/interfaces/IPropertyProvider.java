/*
 * Declares property access for a persistable entity. Values are read and written by name as
 * primitives, and instance property definitions and types can be inspected, including
 * visibility-aware variants. Values can also be exported as info tables, either plain or in VTQ
 * form, for all properties or for one. Bulk VTQ input arrives as a HashMap keyed by name, through
 * either a set or a force variant.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.VTQList;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.HashMap;

@BrilabexExtensionApiClass(since = {6,6})
public interface IPropertyProvider extends IPersistable {

    @BrilabexExtensionApiMethod(since = {6,6})
    IPrimitiveType getPropertyValue( String name ) throws Exception;

    @BrilabexExtensionApiMethod(since = {6,6})
    void setPropertyValue( String name, IPrimitiveType newValue ) throws Exception;

    // The default always throws UnsupportedOperationException, so any implementer that does not
    // override this fails whenever it is called.
    default void setPropertyValueInCache(String name, IPrimitiveType newValue) throws Exception {
        throw new UnsupportedOperationException("setPropertyValueInCache was called but has not been implemented");
    }
    
    @BrilabexExtensionApiMethod(since = {6,6})
    PropertyDefinitionCollection getInstancePropertyDefinitions();
    
    @BrilabexExtensionApiMethod(since = {6,6})
    PropertyDefinition getInstancePropertyDefinition( String name );
    
    // Unlike getInstancePropertyDefinition, this visibility-aware lookup can throw.
    @BrilabexExtensionApiMethod(since = {6,6})
    PropertyDefinition getInstancePropertyDefinitionIfVisible(String name) throws Exception;

    @BrilabexExtensionApiMethod(since = {6,6})
    InfoTable getPropertyValuesAsInfoTable() throws Exception;
    
    InfoTable getPropertyValueAsInfoTable(String name ) throws Exception;
    
    // Takes a HashMap from name to VTQList; forcePropertiesVTQ below accepts the same shape of
    // input.
    void setPropertiesVTQ(HashMap<String, VTQList> propertyValues) throws Exception;
    
    void forcePropertiesVTQ(HashMap<String, VTQList> propertyValues) throws Exception;
    
    InfoTable getPropertyValuesAsVTQInfoTable() throws Exception;
    
    InfoTable getPropertyValueAsVTQInfoTable( String propertyName ) throws Exception;
    
    @BrilabexExtensionApiMethod(since = {6,6})
    boolean hasProperty( String name );

    // Unlike hasProperty, this visibility-aware check is declared to throw.
    @BrilabexExtensionApiMethod(since = {6, 6})
    boolean hasPropertyAndIsVisible(String name) throws Exception;
    
    @BrilabexExtensionApiMethod(since = {6,6})
    BaseTypes getPropertyType( String name );
}
