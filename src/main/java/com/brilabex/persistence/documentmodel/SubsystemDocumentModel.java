/*
 * Converts a Subsystem entity to and from a keyed property collection. Beyond the shared
 * root-entity properties, the collection holds its class name, enabled and auto-start flags,
 * dependsOn value and friendly name. There are two read paths: buildModel for current data, and
 * buildPrePPBMigratedModel, which uses the pre-migration root reader and then reads migrated
 * configuration data. Both apply each field only when its key is present, while writeEntity writes
 * all five fields on every call. readEntity always takes the current path.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.system.subsystems.Subsystem;

public class SubsystemDocumentModel extends DocumentModel
{
    public SubsystemDocumentModel(String id, Class<? extends RootEntity> entityType) throws Exception 
    {
        super(id, entityType);
    }
    
    public SubsystemDocumentModel(String id, RootEntity entity) 
    {
        super(id, entity);
    }
       
    @Override
    public DocumentModel buildModel(EntityValueCollection propertyMap, boolean resetEntity) throws Exception
    {
        super.buildModel(propertyMap, resetEntity);
        this.setBuildModelInitialized(resetEntity);
        Subsystem subsystem = (Subsystem) this.getEntity();
        // The entity id is taken from the model rather than the map, so it matches the id the
        // model was built for.
        subsystem.setID(_id);
        
        this.readRootEntityProperties(propertyMap, subsystem);
        
        if(propertyMap.containsKey("className"))
        {
            subsystem.setClassName(propertyMap.getStringValue("className"));
        }       
        // A missing flag leaves the entity's existing value; a present value that is not a Boolean
        // fails the cast with ClassCastException.
        if(propertyMap.containsKey("enabled"))
        {
            subsystem.setEnabled((Boolean)propertyMap.getValue("enabled"));
        }      
        if(propertyMap.containsKey("autoStart"))
        {
            subsystem.setAutoStart((Boolean)propertyMap.getValue("autoStart"));
        }
        if(propertyMap.containsKey("dependsOn"))
        {
            subsystem.setDependsOn(propertyMap.getStringValue("dependsOn"));
        }
        if(propertyMap.containsKey("friendlyName"))
        {
            subsystem.setFriendlyName(propertyMap.getStringValue("friendlyName"));
        }
        
        return this;
    }
    
    /**
     * Mirrors buildModel field by field; only the root-entity reader differs, and a final
     * migration step is added. A field added to one read path therefore needs the same handling in
     * the other.
     */
    @Override
    public DocumentModel buildPrePPBMigratedModel(EntityValueCollection pPropertyMap, boolean pResetEntity)
            throws Exception {
        super.buildPrePPBMigratedModel(pPropertyMap, pResetEntity);
        this.setBuildModelInitialized(pResetEntity);
        Subsystem lSubsystem = (Subsystem) this.getEntity();
        lSubsystem.setID(_id);
        
        this.readPrePPBMigratedRootEntityProperties(pPropertyMap, lSubsystem);
        
        if(pPropertyMap.containsKey("className"))
        {
            lSubsystem.setClassName(pPropertyMap.getStringValue("className"));
        }       
        if(pPropertyMap.containsKey("enabled"))
        {
            lSubsystem.setEnabled((Boolean)pPropertyMap.getValue("enabled"));
        }      
        if(pPropertyMap.containsKey("autoStart"))
        {
            lSubsystem.setAutoStart((Boolean)pPropertyMap.getValue("autoStart"));
        }
        if(pPropertyMap.containsKey("dependsOn"))
        {
            lSubsystem.setDependsOn(pPropertyMap.getStringValue("dependsOn"));
        }
        if(pPropertyMap.containsKey("friendlyName"))
        {
            lSubsystem.setFriendlyName(pPropertyMap.getStringValue("friendlyName"));
        }
        
        // Runs after all plain fields are set, passing SERIALIZATION_PSWD_MIGRATE to the migrated
        // configuration reader.
        this.readMigratedConfigurationData(pPropertyMap, lSubsystem, SERIALIZATION_PSWD_MIGRATE);

        return this;
    }
   
    @Override
    public DocumentModel readEntity() throws Exception
    {
        // Uses the current read path; the pre-migration path is never taken from here.
        return this.buildModel(this.getValueCollection(), false);
    }
    
    @Override
    public DocumentModel writeEntity() throws Exception
    {
        this.writeRootEntity();
        Subsystem subsystem = (Subsystem) this.getEntity();
        _propMap.add("className", subsystem.getClassName());
        // Both flags are written as booleans and read back with a Boolean cast in both build
        // methods, so the types must stay aligned.
        _propMap.add("enabled", subsystem.isEnabled());
        _propMap.add("autoStart", subsystem.isAutoStart());
        _propMap.add("dependsOn", subsystem.getDependsOn());
        _propMap.add("friendlyName", subsystem.getFriendlyName());

        return this;
    }

    @Override
    public Subsystem getEntityObject()
    {
        // Overwrites the entity id with the model id on every call.
        this._entity.setID(this.getId());
        return (Subsystem) this._entity;
    }
}
