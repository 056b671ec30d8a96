/*
 * Turns a sequence of JSON objects from a subclass's getNextEntry into data model objects, keeping
 * header and entity state in fields. initHeaderEntries must run first: it takes an optional
 * version header, then an optional universal entry, then the first entity entry, in that order.
 * Each read method pulls one entry and returns null at the end of input, at an "end" marker, or at
 * the next entity's header, which becomes the current entity. Data table and stream entries have
 * their "values" object migrated before they are built.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.migration.DataMigrationProcessor;
import com.brilabex.migration.Version;
import com.brilabex.streams.StreamEntry;
import com.brilabex.types.InfoTable;
import com.brilabex.valuestreams.ValueStreamEntry;

import org.json.JSONObject;

/**
 * Provides a base implementation of an data unmarshaller capable of reading one or more entities from an exported JSON file into data model objects.
 * <p>
 * This class is intended as a starting point for implementing an {@link IEntityDataUnmarshaller}.   All of the read methods found in 
 * {@link IEntityDataUnmarshaller } are implemented by this class.
 * </p>
 *
 */
public abstract class DataUnmarshallerBase implements IEntityDataUnmarshaller {
	
	/**
	 * Version header object. It stays null when no header was read, and then every version getter
	 * returns null.
	 */
	protected JSONObject _version;
	/**
	 * Entity header being read now. It is set by initHeaderEntries or by a read that meets the
	 * next entity, and set back to null at the end marker or at the end of input.
	 */
	protected JSONObject _entity;
	protected JSONObject _universal;
	
    /**
     * Returns the next entry
     * 
     */
    abstract public JSONObject getNextEntry() throws Exception;

    /**
     * Returns null after input has ended, because isNotValidEntry clears _entity there.
     */
    @Override
    public String getCurrentEntityName() throws Exception {
    	if (_entity == null) {
    		return null;
    	}
        return _entity.getString("name");
    }
    
    @Override
    public String getCurrentEntityType() throws Exception {
    	if (_entity == null) {
    		return null;
    	}
        return _entity.getString("type");
    }
    
    @Override
    public String getSchemaVersion() throws Exception {
    	if (_version == null) {
    		return null;
    	}
        return _version.getString("schemaVersion");
    }
    
    @Override
    public String getBuildVersion() throws Exception {
    	if (_version == null) {
    		return null;
    	}
        return _version.getString("build");
    }
    
    @Override
    public String getMajorVersion() throws Exception {
    	if (_version == null) {
    		return null;
    	}
        return _version.getString("majorVersion");
    }
    
    @Override
    public String getMinorVersion() throws Exception {
    	if (_version == null) {
    		return null;
    	}
        return _version.getString("minorVersion");
    }

    @Override
    public String getRevisionVersion() throws Exception {
    	if (_version == null) {
    		return null;
    	}
        return _version.getString("revision");
    }
    
    /**
     * The "universal" value comes from the version header. optString is used, so a missing key
     * does not throw, unlike the other getters, which use getString.
     */
    @Override
    public String getUniversal() throws Exception {
    	if (_version == null) {
    		return null;
    	}
        return _version.optString("universal");
    }

    @Override
    public InfoTable readCollaborationEntry() throws Exception {

        JSONObject jsonObject = getNextEntry();
        
        if (isNotValidEntry(jsonObject)) {
           return null;
        }
        
    	// Collaboration entries are parsed in import mode, with no data shape and no migration.
    	return InfoTable.fromJSON(jsonObject,  new SerializationOptions(new SerializationOption[]{SerializationOptions.ModeOption.IMPORT}));
    }
    
    @Override
    public DataTableEntry readDataTableEntry(DataShapeDefinition dsd, SerializationOptions options) throws Exception {
        JSONObject jsonObject = getNextEntry();
        
        if (isNotValidEntry(jsonObject)) {
            return null;
        }
    	
        // Only the nested "values" object is migrated. The migration uses a Version built from
        // this unmarshaller, the data shape and the universal value. The result replaces the
        // original in the entry before fromJSON parses the whole entry with the caller's options.
        if (jsonObject.has("values")) {
        	JSONObject jsonEntry = (JSONObject) jsonObject.get("values");
        	DataMigrationProcessor dataImportMigrator = DataMigrationProcessor.getInstance();

        	JSONObject migratedJSON = dataImportMigrator.migrate(new Version(this), jsonEntry, dsd, getUniversal());
        	jsonObject.put("values", migratedJSON);
        }
        
    	return DataTableEntry.fromJSON(jsonObject, dsd, options);
    }
    
    @Override
    public StreamEntry readStreamEntry(DataShapeDefinition dsd, SerializationOptions options) throws Exception {
        JSONObject jsonObject = getNextEntry();
        
        if (isNotValidEntry(jsonObject)) {
            return null;
        }
    	
        // Same migration step as for data table entries, applied before building a stream entry.
        if (jsonObject.has("values")) {
        	JSONObject jsonEntry = (JSONObject) jsonObject.get("values");
        	DataMigrationProcessor dataImportMigrator = DataMigrationProcessor.getInstance();

        	JSONObject migratedJSON = dataImportMigrator.migrate(new Version(this), jsonEntry, dsd, getUniversal());
        	jsonObject.put("values", migratedJSON);
        }
        
    	return StreamEntry.fromJSON(jsonObject, dsd, options);
    }
    
    @Override
    public ValueStreamEntry readValueStreamEntry() throws Exception {

        JSONObject jsonObject = getNextEntry();
        
        if (isNotValidEntry(jsonObject)) {
            return null;
        }

    	return ValueStreamEntry.fromJSON(jsonObject);
    }
    
    /**
     * An object counts as a header only when all six keys are present. If one is missing, it is
     * left for the universal and entity checks.
     */
    protected boolean isVersionEntry(JSONObject jsonObject) {
    	return    jsonObject.has("schemaVersion") 
    	       && jsonObject.has("build") 
    	       && jsonObject.has("start") 
    	       && jsonObject.has("majorVersion") 
    	       && jsonObject.has("minorVersion") 
    	       && jsonObject.has("revision");
    }
    
    protected boolean isUniversalEntry(JSONObject jsonObject) {
    	return jsonObject.has("universal");
    }
    
    protected boolean isEntityEntry(JSONObject jsonObject) {
    	return jsonObject.has("name") && jsonObject.has("type");
    }
    
    /**
     * Returns true both at the end of input and at an entity boundary, so callers stop reading
     * data for the current entity. For the entries A-header, row1, row2, B-header, the third read
     * returns null and getCurrentEntityName then returns B.
     */
    protected boolean isNotValidEntry(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.has("end")) {           
        	_entity = null;
			return true;
        }
        
        // an entity entry starts the next entity, so it is not a data entry
        if (isEntityEntry(jsonObject)) {
			_entity = jsonObject;
			return true;
		}
        return false;
    }
    
    /**
     * Each step advances only when its entry matched, so an absent header leaves that entry for
     * the next check. A third entry that is not an entity is consumed and dropped.
     */
    protected void initHeaderEntries() throws Exception {
    	JSONObject entry = getNextEntry();
    	
    	if (isVersionEntry(entry)) {
    		_version = entry;
    		entry = getNextEntry();
    	}
    	
    	if (isUniversalEntry(entry)) {
    		_universal = entry;
    		entry = getNextEntry();
    	}
    	
    	if (isEntityEntry(entry)) {
    		_entity = entry;
    	}
    }
    
    /**
     * Reads and discards data entries until a boundary is hit. This leaves _entity on the next
     * entity, or null at the end, ready for the caller's next entity.
     */
    @Override
    public void skipCurrentEntity() throws Exception {
    	JSONObject jsonObject = null;
        // skip until we find the next entity or the "end"
        do {
        	jsonObject = getNextEntry();
        } while (!isNotValidEntry(jsonObject));
    }

}
