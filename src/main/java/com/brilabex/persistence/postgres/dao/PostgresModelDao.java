/*
 * Stores and reads entities through JDBC in per-type "<type>_model" tables in Postgres. It keeps
 * three side tables in step: aspect_model holds every "aspect"-prefixed key as a key/value row,
 * model_index holds one summary row per entity, and tag_index rows are removed on delete. The
 * statements built here run on the connection of the current model-provider transaction, so commit
 * and rollback belong to the caller. Entities are addressed by an id from which EntityIdHelper
 * derives name and type: add generates that id, and the other methods split it back apart.
 * Subclasses supply doGet and doGetPropertyValue.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.persistence.documentmodel.DocumentModelMetadataContainer;
import com.brilabex.persistence.documentmodel.DocumentModelMetadataFactory;
import com.brilabex.persistence.postgres.PostgresDataExceptionTranslator;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.primitives.IPrimitiveType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;

public abstract class PostgresModelDao {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(PostgresModelDao.class);
	protected static PostgresDataExceptionTranslator EXCEPTION_TRANSLATOR = PostgresDataExceptionTranslator.getInstance();

  private static final int DEFAULT_FETCH_SIZE = 1000;
	/**
	 * -1 marks the fetch size as not yet loaded; getFetchSize fills it lazily from configuration,
	 * and setFetchSize overrides it.
	 */
	private static int _fetchSize = -1;
	/**
	 * Matches tag_index rows by the full entity id, not by name and type as the other side tables
	 * do.
	 */
	public static final String DELETE_TAG_INDEX = "DELETE FROM tag_index i WHERE i.entity_identifier = ?";
  
	/**
	 * The connection belongs to the transaction state, so callers close their statements but never
	 * the connection itself.
	 */
	protected Connection getConnection() throws Exception {
		ITransactionState state = TransactionFactory.getModelProviderTransaction();
		return (Connection) state.getTransactionObject();
	}
	
	protected DocumentModelMetadataContainer getMetadataContainer() {
		return DocumentModelMetadataFactory.getInstance().getContainer();
	}
    
	  /**
	   * Returns a lazy iterator that yields one entry per entity, keyed by the generated id. The
	   * statement and result set stay open until the iterator has read the last row or hits an
	   * error, and then they are closed.
	   */
	  public Iterator<Map.Entry<String, ValueCollection>> getAllEntities(	      
	      BrilabexRelationshipTypes type) throws Exception {
	    
	    // get all the properties for the entity type
	    List<String> properties = new ArrayList<String>(getMetadataContainer().getPropertySetForEntity(type));

	    StringBuilder queryBuilder = new StringBuilder("select ");

	    // Column names are double-quoted so mixed-case property names match their columns; for
	    // properties [name, description] this yields select "name" ,"description".
	    queryBuilder.append(properties.stream().
	        map((columnName) -> ("\"" + columnName + "\"")).
	        collect(Collectors.joining(" ,")));
	    
	    // add aspects from aspect table, doing left outer join with aspect table
      queryBuilder.append(",aspect_model.key, aspect_model.value ");
      // The left join keeps entities without aspects as a single row with null key and value,
      // while an entity with three aspects produces three rows that repeat its model columns.
      queryBuilder.append(" from ").append(type).append("_model").append(" left join aspect_model on " ).
         append(type).append("_model.type=aspect_model.entity_type").append(" and ").
         append(type).append("_model.name = aspect_model.entity_name ");

      // order by name is required so that, for an entity, all of the rows are contiguous.  
      queryBuilder.append("order by ").append(type).append("_model.name");

	    PreparedStatement preparedStatement = null;
	    ResultSet resultSet = null;
  
	    try {	    	
	    	preparedStatement = getConnection().prepareStatement((queryBuilder.toString()));
	    	// The fetch size tells the driver how many rows to pull per round trip instead of one
	    	// fixed batch.
	    	preparedStatement.setFetchSize(getFetchSize());
              
	    	resultSet = preparedStatement.executeQuery();       
	    }
	    catch(Exception exp) {
	    	// Only the statement exists to close here; the translator turns the failure into the
	    	// exception the caller sees.
	    	if(preparedStatement != null)
	    		preparedStatement.close();
	    	// throw the error back
	    	EXCEPTION_TRANSLATOR.rethrowTranslated(exp);
	    }
      
      // The iterator holds a one-row lookahead: while _hasNext is true, the cursor sits on a row
      // not yet folded into any returned entry.
      Iterator<Map.Entry<String, ValueCollection>> iterator = new Iterator<Map.Entry<String, ValueCollection>>() {
        private Statement _st;
        private ResultSet _rs;
        private boolean _hasNext;
        
        // Positions the cursor on the first row so hasNext is correct before the first next call;
        // an empty result closes the resources at once.
        public Iterator<Map.Entry<String, ValueCollection>> init(Statement st, ResultSet rs) {
          _st = st;
          _rs = rs;
          
          try {
            _hasNext = _rs.next();
            
            if(!_hasNext)
              close();
          }
          catch(SQLException exp) {
            close();
            throw new RuntimeException(exp.getMessage(), exp);
          }
          
          return this;
        }
        
        @Override
        public Map.Entry<String, ValueCollection> next() {
          Map.Entry<String, ValueCollection> entry = null;
          boolean entityDone = false;
          
          // we are done when we find a new entity row from the rs and generate result
          while(_hasNext && !entityDone) {
            try {
              // generate the identifier for the entity
              String id = new StringBuffer(_rs.getString("name")).append("#").append(type).toString();
              
              // get the value collection
              ValueCollection vc = null;
              
              // The model columns are copied only from the first row of an entity, since later
              // rows repeat them and differ only in the aspect columns.
              if(entry == null) {
                vc = new ValueCollection();
                BaseTypes propType = null;
                
                // add all the entity specific columns
                for(String property : properties) {
                  propType = getMetadataContainer().getDatabaseTypeByPropertyName(type, property);
                  
                  // NUMBER columns go through getDouble, which turns SQL NULL into 0.0 rather than
                  // null.
                  if(propType.equals(BaseTypes.NUMBER)) {
                    vc.SetValue(property, _rs.getDouble(property), propType);
                  }
                  else {
                    vc.SetValue(property, _rs.getObject(property), propType);                    
                  }
                }
                entry = new AbstractMap.SimpleEntry<String, ValueCollection>(id, vc);
              }
              else if (entry.getKey().equals(id)){
                vc = entry.getValue();
              }
              else {
                // we hit a new entity row, exit the loop!
                entityDone = true;
              }
              
              if(vc != null) {
              // if vc is not null, then we have to add one (or more) aspects
                String aspectKey =  _rs.getString("key");
                BaseTypes aspectType = null;
                
                // A blank key, such as the null key from the left join, or a key not starting with
                // "aspect" adds nothing; the type is looked up from the second part of the
                // qualified key.
                if(StringUtils.isNotBlank(aspectKey) && aspectKey.startsWith("aspect")) {
                  String aspect = Aspects.splitQualifiedName(aspectKey)[1];
                  aspectType = Aspects.getAspectType(aspect);

                  if(aspectType.equals(BaseTypes.NUMBER)) {
                    vc.SetValue(aspectKey, _rs.getDouble("value"), aspectType);
                  }
                  else {
                    vc.SetValue(aspectKey, _rs.getObject("value"), aspectType);
                  }
                }
              }

              // if we are not done with this entity, then move to the next row!
              if(!entityDone) {
                _hasNext = _rs.next();
                
                if(!_hasNext)
                  close();
              }
            }
            catch(Exception exp) {
              // exception thrown inside iterator - close resources
              close();
              // Iterator.next cannot throw checked exceptions, so SQL errors are wrapped after the
              // resources are released.
              throw new RuntimeException(exp.getMessage(), exp);
            }
          }
          
          // if we hit here, and entry is null, that means hasNext() returned false on the first call to next() - this now means that there are no records.
          if(entry == null)
            throw new NoSuchElementException();
          
          return entry;
        }
        
        // Errors while closing are logged at debug level and not raised, so a close during error
        // handling cannot hide the original exception.
        private void close() {
          try{
            _rs.close();
            _st.close();
          }
          catch(Exception exp) {
            _logger.debug("Error closing resources {}", exp.getMessage());
          }
        }
        
        @Override
        public boolean hasNext() {
          return _hasNext;
        }
      }.init(preparedStatement, resultSet);
      
      return iterator;
    }

	/**
	 * Builds a quoted column list and hands it to doGet, which completes and binds the statement
	 * for the id. Columns are read by position, so column i+1 maps to properties.get(i). Only the
	 * first row is used, and if no row is found the collection comes back empty.
	 */
	public ValueCollection get(String id, List<String> properties)
			throws Exception {
		ValueCollection vc = new ValueCollection();
		String getValues = "select ";
		
		for(int i=0;i<properties.size();i++) {
			getValues += "\""+properties.get(i)+"\"";
			if(i<properties.size()-1)
				getValues+=",";
		} 
		try(PreparedStatement ps = doGet(id, getValues)) {
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData rsm = rs.getMetaData();
			
			if(rs.next()) {
				for(int i=0;i<properties.size();i++) {
					int columnType = rsm.getColumnType(i+1);
					// NUMERIC columns are read as double, and the declared type of each property
					// comes from the metadata for the type parsed out of the id.
					if(columnType ==  java.sql.Types.NUMERIC) {
					    vc.SetValue(properties.get(i), rs.getDouble(i+1), getMetadataContainer().getDatabaseTypeByPropertyName(EntityIdHelper.getTypeFromId(id), properties.get(i)));
					}
					else {
						vc.SetValue(properties.get(i),rs.getObject(i+1), getMetadataContainer().getDatabaseTypeByPropertyName(EntityIdHelper.getTypeFromId(id), properties.get(i)));	
					}
					
				}
			}
		    
			rs.close();

		}		
		
		return vc;
	}
	
	/**
	 * Receives the select clause built by get and returns a statement that get executes and then
	 * closes.
	 */
	abstract PreparedStatement doGet(String id, String ps) throws Exception;

	
	/**
	 * Non-aspect keys become columns of the model row, and aspect keys go through the upsert
	 * procedure. The order is: model row, aspects, model_index row, then the entity_id update. It
	 * returns the id generated from name and type.
	 */
	public String add(BrilabexRelationshipTypes type,
			ValueCollection properties) throws Exception {
		Set<String> aspects = new HashSet<String>();
		String insert = "insert into " + type.toString() + "_model (";
		String values = "";
		
		Set<String> keySet = properties.keySet();
		String id = "";
		
		// Both loops walk the same unmodified key set, so the placeholder order built here matches
		// the binding order below; keys name, description and aspect.x yield
		// ("name","description") VALUES (?,?).
		for(String key : keySet) {
			if(!key.startsWith("aspect")) {
				insert+="\""+key+"\",";
				values+="?,";
			}
			else {
				aspects.add(key);
			}
		}
		
		// Drops the trailing comma. With no non-aspect key there is no comma, lastIndexOf returns
		// -1 and substring throws, so at least one column key is required.
		insert = insert.substring(0,insert.lastIndexOf(","));
		values = values.substring(0,values.lastIndexOf(","));
		insert = insert +") VALUES ("+values+")";
		try(PreparedStatement ps = getConnection().prepareStatement(insert)) {
			int count = 1;
			for(String key : keySet) {
				if(!key.startsWith("aspect")) {
					IPrimitiveType primitive = properties.get(key);
					setValue(ps, count++, primitive);
				}
			}
			
			ps.executeUpdate();
			// "name" keys the aspect rows, the model_index row and the entity_id lookup, so it
			// must be present.
			String name = properties.getStringValue("name");
			
			// JDBC escape syntax for a stored-procedure call; it is run once per aspect key with
			// name, type code, key and the value as a string.
			String upsert_aspect = "{call upsert_aspect_model(?,?,?,?)}";
			
			for(String key : aspects) {
				try(PreparedStatement upsert_aspects = getConnection().prepareCall(upsert_aspect)) {
					upsert_aspects.setString(1, name);
					upsert_aspects.setInt(2, type.code());
					upsert_aspects.setString(3, key);
					upsert_aspects.setString(4, properties.getStringValue(key));
					upsert_aspects.execute();
				}

			}
			
			String insert_model_index = "INSERT into model_index(entity_name,entity_type,last_modified_time,description,identifier,entity_id, tags, project_name) VALUES(?,?,?,?,?,?,?,?)";
			
			id = EntityIdHelper.generateId(name, type);
			
			try(PreparedStatement model_index_insert = getConnection().prepareStatement(insert_model_index)) {
				model_index_insert.setString(1, properties.getStringValue("name"));
				// The type column takes the collection's "type" value as an Integer, and
				// lastModifiedDate must be a DateTime; a missing or differently typed value fails
				// with an exception.
				model_index_insert.setInt(2, (Integer) properties.getValue("type"));
				model_index_insert.setTimestamp(3, new Timestamp(((DateTime)properties.getValue("lastModifiedDate")).getMillis()));
				model_index_insert.setString(4, properties.getStringValue("description"));
				model_index_insert.setString(5, properties.getStringValue("identifier"));
				model_index_insert.setString(6, id);
				model_index_insert.setString(7, properties.getStringValue("tags"));
				model_index_insert.setString(8, properties.getStringValue("projectName"));
				model_index_insert.execute();
			}
			// The model row keeps the model_index id as its entity_id, the id the project migrators
			// match on and the entity's reference key.
			try(PreparedStatement entity_id_update = getConnection().prepareStatement("UPDATE " + type.toString() + "_model SET entity_id = (SELECT id FROM model_index WHERE entity_name = ? AND entity_type = ?) WHERE name = ?")) {
				entity_id_update.setString(1, name);
				entity_id_update.setInt(2, type.code());
				entity_id_update.setString(3, name);
				entity_id_update.execute();
			}
		}
		
		return id;
	}
	
	/**
	 * Removes the model row, the model_index row, the tag_index rows and the aspect rows. Each
	 * delete simply affects zero rows when nothing matches, so deleting an unknown id raises no
	 * error.
	 */
	public void delete(String id) throws Exception {
		String name = EntityIdHelper.getNameFromId(id);
		BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
		
		String deleteStatement = "DELETE from " + type.toString() + "_model where name=?" ;
		try(PreparedStatement ps = getConnection().prepareStatement(deleteStatement)) {
			ps.setString(1, name);
			ps.executeUpdate();
		}
		
		String deleteModelIndexStatement = "DELETE from model_index where entity_name=? AND entity_type=?" ;
		try(PreparedStatement modelPs = getConnection().prepareStatement(deleteModelIndexStatement)) {
			modelPs.setString(1, name);
			modelPs.setInt(2, type.code());
			modelPs.execute();
		}
		
		removeFromModelTagIndex(id);
		removeFromAspectTable(id);
	}
	
	
	/**
	 * Aspect rows are matched by entity name and type code taken from the id.
	 */
	private void removeFromAspectTable(String id) throws Exception {
		String name = EntityIdHelper.getNameFromId(id);
		BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
		
		String removeFromAspectTable = "DELETE from aspect_model where entity_name=? AND entity_type=?";
		try(PreparedStatement ps = getConnection().prepareStatement(removeFromAspectTable)) {
			ps.setString(1, name);
			ps.setInt(2, type.code());
			ps.execute();
		}
	}
	
	private void removeFromModelTagIndex(String id) throws Exception {
		if(id == null) {
			return;
		}
		
		try (PreparedStatement ps = getConnection().prepareStatement(DELETE_TAG_INDEX)) {
			ps.setString(1, id);
			ps.execute();
		}
	}
	
	/**
	 * Updates only the columns named in the collection and upserts its aspect keys, then refreshes
	 * model_index. If no model_index row exists it throws, but the model and aspect writes already
	 * made stay in the transaction until the caller rolls back.
	 */
	public void put(String id, ValueCollection vc) throws Exception {
		BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);		
		String updateStatement = "update " + type.toString() + "_model set ";
		
		Set<String> keySet = vc.keySet();
		Set<String> aspects = new HashSet<String>();
		
		for(String key : keySet) {
			if(!key.startsWith("aspect")) {
				updateStatement += "\""+key+"\" = ?,";
			}
			else {
				aspects.add(key);
			}
		}
		// The same rule as in add applies: with no non-aspect key the substring call throws. The
		// name placeholder follows the column placeholders, so keys description and aspect.y bind
		// the name at index 2.
		updateStatement = updateStatement.substring(0,updateStatement.lastIndexOf(","));
		updateStatement += " WHERE name = ?";
		
		
		try(PreparedStatement ps = getConnection().prepareStatement(updateStatement)) {
			int count = 1;
			for(String key : keySet) {
				if(!key.startsWith("aspect")) {
					IPrimitiveType primitive = vc.get(key);
					setValue(ps, count++, primitive);
				}
			}
			
			ps.setString(count, EntityIdHelper.getNameFromId(id));
			ps.execute();
		}
		
		String upsert_aspect = "{call upsert_aspect_model(?,?,?,?)}";
		
		for(String key : aspects) {
			try(PreparedStatement upsert_aspects = getConnection().prepareCall(upsert_aspect)) {
				upsert_aspects.setString(1, EntityIdHelper.getNameFromId(id));
				upsert_aspects.setInt(2, type.code());
				upsert_aspects.setString(3, key);
				upsert_aspects.setString(4, vc.getStringValue(key));
				upsert_aspects.execute();
			}
		}	
		String updateModelIndex = "update model_index SET last_modified_time = ?, description = ?, identifier = ?, tags = ?, project_name = ? where entity_name= ? AND entity_type = ?";
		
		try(PreparedStatement ps = getConnection().prepareStatement(updateModelIndex)) {
			
			// lastModifiedDate is required here and must be a DateTime.
			ps.setTimestamp(1, new Timestamp(((DateTime)vc.getValue("lastModifiedDate")).getMillis()));
			ps.setString(2, vc.getStringValue("description"));
			ps.setString(3, vc.getStringValue("identifier"));
			ps.setString(4, vc.getStringValue("tags"));
			ps.setString(5, vc.getStringValue("projectName"));
			ps.setString(6, EntityIdHelper.getNameFromId(id));
			ps.setInt(7, EntityIdHelper.getTypeFromId(id).code());
			ps.execute();
			
			// After an UPDATE, getUpdateCount gives the number of rows matched, so 0 means that no
			// index row exists for this name and type.
			if( ps.getUpdateCount() < 1){
				String errorStr = "Model index was not updated because row was not found for entity " + EntityIdHelper.getNameFromId(id);
				throw new Exception(errorStr);
			}
			
		}
	}
	
	
	/**
	 * Clears one model column by setting it to NULL. setNull needs a SQL type, taken from the
	 * property's declared base type: BLOB becomes BINARY, DATETIME becomes TIMESTAMP, and all
	 * others use VARCHAR.
	 */
	public void removeProperty(String id, String propertyName)
			throws Exception {
		BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
		String name = EntityIdHelper.getNameFromId(id);
		BaseTypes bt = getMetadataContainer().getDatabaseTypeByPropertyName(type, propertyName);
		String update = "update " + type.toString() + "_model SET \"" + propertyName + "\" = ? WHERE name = ?";

		int sqlType = java.sql.Types.VARCHAR;
		switch (bt) {
			case BLOB:
				sqlType = java.sql.Types.BINARY;
				break;
			case DATETIME:
				sqlType = java.sql.Types.TIMESTAMP;
				break;
			default:
				break;
		}
		
		try(PreparedStatement ps = getConnection().prepareStatement(update)) {
			ps.setNull(1, sqlType);
			ps.setString(2, name);
			ps.execute();
		}
	}

	/**
	 * Writes one model column, converting the value through setValue just as add and put do.
	 */
	public void setProperty(String id, String propertyName,
			IPrimitiveType value) throws Exception {
		BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
		String name = EntityIdHelper.getNameFromId(id);
		String table = type + "_model";
		String update = "update " + table + " SET \""+ propertyName + "\" = ? WHERE name = ?";
		
		try(PreparedStatement ps = getConnection().prepareStatement(update)) {
			setValue(ps, 1, value);
			ps.setString(2, name);
			ps.execute();
		}
	}
	
	/**
	 * Writes one model_index column chosen by the caller, matching the row by entity name and type
	 * code.
	 */
	public void setModelIndexProperty(String id, String propertyName,
			IPrimitiveType value) throws Exception {
		BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
		String name = EntityIdHelper.getNameFromId(id);
		String update = "update model_index SET "+ "\""+ propertyName + "\"" + " = ? WHERE entity_name = ? and entity_type = ?";
		
		try(PreparedStatement ps = getConnection().prepareStatement(update)) {
			setValue(ps, 1, value);
			ps.setString(2, name);
			ps.setInt(3, type.code());
			ps.execute();
		}
	}
	
   /**
    * Maps a base type to a JDBC binding. Blobs are bound as bytes, Joda DateTimes as Timestamps
    * from their millis, JSON and INFOTABLE as their string form, and TAGS in serialized form. Any
    * other type is bound as its raw value.
    */
   void setValue(PreparedStatement ps, int index, IPrimitiveType value)
      throws Exception {
    switch (value.getBaseType()) {
    case BLOB:
      ps.setBytes(index, (byte[]) value.getValue());
      break;
    case DATETIME:
      ps.setTimestamp(index, new Timestamp(((DateTime) value.getValue()).getMillis()));
      break;
    case JSON:
    case INFOTABLE:
      ps.setObject(index, value.getStringValue());
      break;
    case TAGS:
      ps.setObject(index, value.getSerializedValue());
      break;
    default:
      ps.setObject(index, value.getValue());
      break;
    }
  }
	
	/**
	 * Reads only the aspect keys stored in aspect_model for the entity; the list is empty when it
	 * has none.
	 */
	public List<String> getPropertyKeys(String id) throws Exception {
		 List<String> properties = new ArrayList<String>();
		 BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
		 String name = EntityIdHelper.getNameFromId(id);
		 
		 String selectAspects = "SELECT key from aspect_model where entity_name = ? and entity_type = ?";
		 try(PreparedStatement ps = getConnection().prepareStatement(selectAspects)) {
			 ps.setString(1, name);
			 ps.setInt(2, type.code());
			 
			 try(ResultSet rs = ps.executeQuery()) {
				 while(rs.next())
					 properties.add(rs.getString(1));
			 }
		}
		 
		 return properties;
	}

	/**
	 * Reads from the model column if the metadata lists the property for the type. Otherwise it
	 * reads the aspect row, and if no aspect row exists it falls back to doGetPropertyValue. Any
	 * exception is caught, and null is returned just as for a missing row.
	 */
	public Object getPropertyValue(String id, String propertyName,
			BaseTypes baseType) {
		BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
		String name = EntityIdHelper.getNameFromId(id);
		Set<String> properties = getMetadataContainer().getPropertySetForEntity(type);
		Object value = null;
		
		try {
		if(properties != null && properties.contains(propertyName)) {
			String query = "select \""+ propertyName + "\"" +" from "+ type.toString() +"_model where name = ?";
			Connection c = getConnection();
			try(PreparedStatement ps = c.prepareStatement(query)) {
				ps.setString(1, name);
				
				try(ResultSet rs = ps.executeQuery()) {
					if(rs.next())
						 value = getValueFromResultSet(rs, baseType);
				}	
			}	
		}
		else {
			String selectAspects = "SELECT value from aspect_model where entity_name=? and entity_type=? and key=?";
			try(PreparedStatement ps = getConnection().prepareStatement(selectAspects)) {
				ps.setString(1, name);
	  		    ps.setInt(2, type.code());
	  		    ps.setString(3, propertyName);
	  		    
      		    try(ResultSet rs = ps.executeQuery()) {
      		    	if(rs.next())
      		    		value = getValueFromResultSet(rs, baseType);
      			    else
      				    value = doGetPropertyValue(id, propertyName, baseType);
      		    }
			}
		}
		} catch(Exception e) {
		}
		return value;
	}
	
	protected abstract Object doGetPropertyValue(String id, String propertyName,BaseTypes baseType);

	/**
	 * Reads only column 1. NUMERIC goes through getDouble, and either way the value is converted
	 * to the requested base type.
	 */
	protected Object getValueFromResultSet(ResultSet rs, BaseTypes baseType) throws Exception {
		ResultSetMetaData rsm = rs.getMetaData();
		Object value = null;
		int columnType = rsm.getColumnType(1);
		if(columnType ==  java.sql.Types.NUMERIC) {
		    value =  BaseTypes.ConvertToObject(rs.getDouble(1), baseType);
		}
		else {
			value = BaseTypes.ConvertToObject(rs.getObject(1), baseType);	
		}
		return value;
	}
	
    /**
     * Passing -1 makes the next getFetchSize call reload the value from configuration.
     */
    public static void setFetchSize(int fetchSize) {
      _fetchSize = fetchSize;
    }

	/**
	 * Double-checked lazy load from the ConnectionInformation/fetchSize setting, defaulting to
	 * 1000; a configuration error is logged and also falls back to 1000.
	 */
	public static int getFetchSize() {
	    if(_fetchSize == -1) {
	      synchronized(PostgresModelDao.class) {
	        if(_fetchSize == -1) {
	          try {
	            _fetchSize = (Integer)PlatformSettings.getInstance().getModelProviderConfigData().getValueWithDefault("ConnectionInformation", "fetchSize", DEFAULT_FETCH_SIZE);
	          }
	          catch(Exception exp) {
	            _logger.error("Exception getting fetch size from model configuration {} {}", exp.getMessage(), exp);
	            _fetchSize = DEFAULT_FETCH_SIZE;
	          }
	
	          _logger.info("Fetch Size Set - [{}]", _fetchSize);
	        }
	      }
	    }
	    
	    return _fetchSize;
	}
}
