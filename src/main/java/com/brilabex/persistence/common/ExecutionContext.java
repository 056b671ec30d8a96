/*
 * Carries per-call context for a persistence provider: which entity is being served, the provider
 * name, and, depending on the kind of entity, its custom configuration, data shape, ordered fields
 * and data table indexes. Instances come only from the static factories, each of which fills a
 * different subset and leaves the rest null, so consumers must expect null for anything their
 * factory did not set. A mutable request-data map rides along for callers to stash values between
 * steps.
 */
package com.brilabex.persistence.common;

import com.brilabex.datatables.DataTableIndexDefinitionCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExecutionContext {
	
	private ArrayList<FieldDefinition> _orderedFields;
	private String  _entityName;
	private String _entityId;
	private DataTableIndexDefinitionCollection _customIndexes;
	private DataShapeDefinition _dataShape;
	private InfoTable _customConfig;
	private String _persistenceProviderName;
	private Map<String, Object> _requestData;

	/**
	 * All private constructors chain down to this base one, each setting only its extra fields
	 * after delegating, so no field is assigned twice.
	 */
	private ExecutionContext(String entityId, String entityName, String persistenceProviderName) {
		_entityId = entityId;
		_entityName = entityName;
		_persistenceProviderName = persistenceProviderName;
	}

	/**
	 * Only the data table form sets custom indexes; it reuses the stream constructor for fields,
	 * shape and config.
	 */
	private ExecutionContext(String entityId, String entityName, ArrayList<FieldDefinition> orderedFields, DataShapeDefinition dataShape, DataTableIndexDefinitionCollection customIndexes, InfoTable customConfig, String persistencePproviderName ) {
		this(entityId, entityName, orderedFields, dataShape, customConfig, persistencePproviderName);
		_customIndexes = customIndexes;
	}

	private ExecutionContext(String entityId, String entityName, ArrayList<FieldDefinition> orderedFields, DataShapeDefinition dataShape, InfoTable customConfig, String persistencePproviderName ) {
		this(entityId, entityName, customConfig, persistencePproviderName);
		_orderedFields = orderedFields;
		_dataShape = dataShape;
	}

	private ExecutionContext(String entityId, String entityName, DataShapeDefinition dataShape, InfoTable customConfig, String persistenceProviderName ) {
		this(entityId, entityName, customConfig, persistenceProviderName);
		_dataShape = dataShape;
	}

	private ExecutionContext(String entityId, String entityName, InfoTable customConfig, String persistencePproviderName ) {
		this(entityId, entityName, persistencePproviderName);
		_customConfig = customConfig;
	}

	public static ExecutionContext createExecutionContext(String entityId, String entityName, String persistencePproviderName ) {
		return new ExecutionContext(entityId, entityName, persistencePproviderName);
	}
	
	/**
	 * The value stream and collaboration factories build identical contexts with only ids,
	 * provider name and custom config set.
	 */
	public static ExecutionContext createValueStreamExecutionContext(String entityId, String entityName, InfoTable customConfig, String persistencePproviderName )	{
		return new ExecutionContext(entityId, entityName, customConfig, persistencePproviderName );
	}

	public static ExecutionContext createStreamExecutionContext(String entityId, String entityName, ArrayList<FieldDefinition> orderedFields, DataShapeDefinition dataShape, InfoTable customConfig, String persistencePproviderName ) {
		return new ExecutionContext(entityId, entityName, orderedFields, dataShape, customConfig, persistencePproviderName);
	}

	public static ExecutionContext createDataTableExecutionContext(String entityId, String entityName, ArrayList<FieldDefinition> orderedFields, DataShapeDefinition dataShape, DataTableIndexDefinitionCollection customIndexes, InfoTable customConfig, String persistencePproviderName ) {
		return new ExecutionContext(entityId, entityName,  orderedFields, dataShape, customIndexes, customConfig, persistencePproviderName );
	}

	public static ExecutionContext createColaborationExecutionContext(String entityId, String entityName, InfoTable customConfig, String persistencePproviderName ) {
		return new ExecutionContext(entityId, entityName, customConfig, persistencePproviderName );
	}	

	/**
	 * The audit context gets a data shape but no ordered fields, unlike the stream and data table
	 * contexts.
	 */
	public static ExecutionContext createAuditExecutionContext(String entityId, String entityName, DataShapeDefinition dataShape, InfoTable customConfig, String persistenceProviderName ) {
		return new ExecutionContext(entityId, entityName, dataShape, customConfig, persistenceProviderName );
	}	
	
	public ArrayList<FieldDefinition> getOrderedFields() {
		return _orderedFields;
	}

	public String getEntityName() {
		return _entityName;
	}
	
	public String getEntityId() {
		return _entityId;
	}

	public DataTableIndexDefinitionCollection getCustomIndexes() {
		return _customIndexes;
	}
	
	public DataShapeDefinition getDataShape() {
		return _dataShape;
	}
	
	public InfoTable getCustomConfig() {
		return _customConfig;
	}

	public String getPersistenceProviderName() {
		return _persistenceProviderName;
	}

	/**
	 * Created lazily, so callers always get a non-null map to add to; the same map is returned
	 * until setRequestData or resetRequestData replaces it.
	 */
	public Map<String, Object> getRequestData() {
		if(_requestData == null){
			_requestData = new HashMap<String, Object>();
		}
		return _requestData;
	}	
	
	public void setRequestData(Map<String, Object> requestData){
		_requestData = requestData;
	}
	
	/**
	 * After a reset the next getRequestData call hands out a fresh empty map.
	 */
	public void resetRequestData(){
		_requestData = null;
	}
}
