/*
 * Maps each relationship type to the entity collection imported for it, and carries the
 * serialization options of the import. As a ConcurrentHashMap it accepts neither null keys nor
 * null values.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.relationships.RelationshipTypes;

import java.util.concurrent.ConcurrentHashMap;

@BrilabexExtensionApiClass(
		since = { 6,6 },	
		canInstantiate = true
)

@SuppressWarnings("serial")
public class ImportedEntityCollection extends ConcurrentHashMap<RelationshipTypes.BrilabexRelationshipTypes, RootEntityCollection> {
    
    // Stays null until setSerializationOptions is called; ImportProcessor reads it and needs it
    // set.
    private SerializationOptions serializationOptions = null;
    
    public ImportedEntityCollection(){
        super();
    }
    
    public void setSerializationOptions(SerializationOptions options) {
        serializationOptions = options;
    }
    
    public SerializationOptions getSerializationOptions() {
        return serializationOptions;
    }

}
