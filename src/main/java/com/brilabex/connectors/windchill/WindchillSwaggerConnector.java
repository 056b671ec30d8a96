/*
 * Extends the Swagger connector so that, for a fixed list of Windchill endpoint ids, the endpoint
 * definition JSON from the parent class is rewritten and then cached per connector. For listed
 * ids, GetEndpointDefinition reuses a cached copy when one with an entity_link definition exists.
 * Otherwise it calls addAttributesToEndpointJson, which copies the entity schema into entity_link
 * and repoints link references to it, renames itemList's item property to items, and moves each
 * inline attributes object into its own named definition. The attribute properties either come
 * from fixed per-endpoint lists or are built from three table views fetched over HTTP through the
 * integration subsystem. The rewritten JSON is stored in a ConnectorCache keyed by connector name
 * and then endpoint id.
 */
package com.brilabex.connectors.windchill;

import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.connectors.ConnectorCache;
import com.brilabex.connectors.EndpointDefinition;
import com.brilabex.connectors.http.swagger.SwaggerConnector;
import com.brilabex.connectors.http.swagger.SwaggerTwxTypeMap;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

@BrilabexBaseTemplateDefinition(name = "SwaggerConnector")
public class WindchillSwaggerConnector extends SwaggerConnector {
	
	/**
	 * Keys read from each attribute entry returned by a table view: id names the property,
	 * dataType gives its Java class name and label becomes its description.
	 */
	protected static final String ID = "id";
    protected static final String DATA_TYPE = "dataType";
    protected static final String LABEL = "label";
    /**
     * Table views queried, in this order, by the default branch of getAttributesDefinition; their
     * attributes are merged into one property map.
     */
    protected static final String PART_TABLEVIEW="nav.list.part";
    protected static final String CAD_TABLEVIEW="nav.list.cad";
    protected static final String ALL_TABLEVIEW="nav.list.all";
	
	
	private static final long serialVersionUID = -2449548556929315072L;

	private static final Logger LOG = LogUtilities.getInstance()
			.getApplicationLogger(WindchillSwaggerConnector.class);
	
	/**
	 * The {tableViewId} placeholder is filled by plain String.replace, so the id is inserted into
	 * the path without encoding.
	 */
	private static final String WINDCHILL_ATTRIBUTES_RELATIVE_PATH = "/servlet/rest/tableview/{tableViewId}/attributes";
	private static final String WINDCHILL_ATTRIBUTES_ENDPOINT_URI = "direct:getTableViewAvailableAttributes/windchill";
	private static final String ATTRIBUTES = "attributes";
	private static final String TWX_BASETYPE = "x-twx-basetype";
	private static final String PROPERTIES ="properties";
	private static final String FORMAT = "format";
	private static final String ENTITY = "entity";
    private static final String ITEM = "item";
    private static final String ITEM_LIST = "itemList";
    private static final String ENTITY_LINK ="entity_link";
    private static final String LINK ="link";
    private static final String LINKS ="links";
    private static final String ITEMS ="items";


	/**
	 * Builds an Invoke request for the integration subsystem: a params table with this connector's
	 * name and the filled-in relative URI, a JSON result type, headers with authorization, and the
	 * connection parameters. A GenericHTTPException is logged and rethrown. Any other exception is
	 * logged and swallowed, so the method then returns null.
	 */
	private InfoTable getAttributesForWindchillTableViews(String tableViewId )throws JSONException, GenericHTTPException {
		InfoTable resultInfoTable = null;
		try {
			ValueCollection vc = new ValueCollection();
			vc.SetStringValue("connector", this.getName());
			vc.SetStringValue("uri", WINDCHILL_ATTRIBUTES_RELATIVE_PATH.replace("{tableViewId}", tableViewId));
			
			ValueCollection params = new ValueCollection();
			params.put("endpointUri", new StringPrimitive(WINDCHILL_ATTRIBUTES_ENDPOINT_URI));
			params.put("paramsTable", new InfoTablePrimitive(vc.toInfoTable()));
			params.put("resultType", new StringPrimitive(BaseTypes.JSON.toString()));
			// Only the first row of the configured header table is used, and authorization is
			// added to it before it is converted, so the request carries it.
			ValueCollection headerParams = this.GetHeaderParameters().getFirstRow();
			this.addAuthorizationToHeader(headerParams);
			params.put ("headerParams", new InfoTablePrimitive (headerParams.toInfoTable()));
			params.put ("connectionParams", new InfoTablePrimitive (this.GetConnectionParameters()));
			resultInfoTable = this.getIntegrationSubsystem().processServiceRequestDirect("Invoke", params);
		
		} catch (GenericHTTPException e) {
			LOG.error("Failed to get attributes for Windchill table view: " + tableViewId, e);
			throw e;
		} catch (Exception e) {
				LOG.error("Unknown error. Failed to get attributes for Windchill table view: " + tableViewId, e);
		}
		
		return resultInfoTable;
		}
	
	@Override
	public JSONObject GetEndpointDefinition(@BrilabexServiceParameter(name = "endpointId", baseType = "STRING") String endpointId) throws Exception {

		// If the parent returns null, the id is not on the list, or neither branch below runs, the
		// parent's JSON is returned unchanged.
		JSONObject endpointJson = super.GetEndpointDefinition(endpointId);
		List<String> endpointWhiteList = Arrays.asList("/security/csrf GET",
				"/files/zipFile/drawings POST",
				"/structure/drawings GET",
				"/structure/drawings/{oid} GET",
				"/objects GET",
				"/objects/lifecyclestates GET",
				"/objects/types/{typeId}/attributes GET",
				"/objects/{objectId} GET",
				"/search/saved-searches GET",
				"/search/saved-searches/{oid} GET",
				"/search/saved-searches/{oid}/results POST",
				"/structure/objects GET",
				"/structure/objects/{objectId} GET",
				"/structure/objects/{objectId}/ancestorSummaries GET",
				"/structure/objects/{objectId}/ancestors GET",
				"/structure/objects/{objectId}/descendantSummaries GET",
				"/structure/objects/{objectId}/descendants GET",
				"/structure/objects/{objectId}/designfiles GET",
				"/tableview/{tableViewId}/attributes GET",
				"/visualization/objects/{oid} GET");
		// The list check trims the id, while the cache lookup and store below use it exactly as
		// passed in.
		if(endpointJson != null && endpointWhiteList.contains(endpointId.trim())){
			// The setting is cast to Long, so it must be stored as a long value.
			long refreshInterval = (Long) this.getConfigurationSetting("GenericConnectorConnectionSettings",
					"RefreshIntervalInMinutes");
			
			// The cache instance is keyed by connector name, so connectors with different names
			// keep separate endpoint caches.
			String cacheKey = this.getName();
			
			ConnectorCache swaggerConnectorCache = ConnectorCache.getConnectorCacheInstance(cacheKey, refreshInterval);
			ConcurrentHashMap<String, EndpointDefinition> endpointListCache = swaggerConnectorCache.getConnectorEndpointListCache(swaggerConnectorCache);
			// A cached entry is reused only when it exists and its entity_link definition yields
			// non-null JSON. Otherwise the parent's JSON is rewritten and stored, replacing any
			// earlier entry for this id.
			if (endpointListCache.containsKey(endpointId) && endpointListCache.get(endpointId).getSchemaDefinitionMap().getDefinition(ENTITY_LINK).toJSON()!=null) {
				endpointJson = endpointListCache.get(endpointId).toJSON();
			} else {

				// Mutates endpointJson in place, so the caller receives the same rewritten object
				// that is cached.
				addAttributesToEndpointJson(endpointJson);
				endpointListCache.put(endpointId, EndpointDefinition.fromJSON(endpointJson));
			}
		}
		return endpointJson;
	}

	private void addAttributesToEndpointJson(JSONObject endpointJson)
			throws JSONException, GenericHTTPException {
		// Returns without changes when there are no definitions, or when neither an entity nor an
		// item definition exists.
		JSONObject definitions = endpointJson.optJSONObject("definitions");
		if (definitions == null) {
			return;
		}
		JSONObject entity = definitions.optJSONObject(ENTITY);
           JSONObject item = definitions.optJSONObject(ITEM);
           if (entity == null && item == null) {
      	     return;
             }
            JSONObject entityLink = definitions.optJSONObject(ENTITY_LINK);
                     if (entity != null) {
                   // entity_link is cloned before the attributes rewrite below, so the clone still
                   // holds its own inline attributes object, which later gets a separate
                   // entity_link_attributes definition.
                   entityLink = cloneAndUpdateEntityLinkReference(definitions, entity, entityLink);
			}
                     // Runs whether or not entity exists, but changes nothing unless an itemList
                     // definition with properties is present.
                     fixItemListDefinition(definitions);
	
		
		// The attribute set is chosen by the id field inside the endpoint JSON; org.json's get
		// throws JSONException if that field is absent.
		JSONObject attributesDefinition = getAttributesDefinition(endpointJson.get(ID).toString());
		// item takes precedence: when both item and entity exist, only item gets an attributes
		// definition, even though entity_link was still cloned from entity.
		if (item != null) {
            addAttributes(ITEM, item, definitions, attributesDefinition);
         } else {
                 addAttributes(ENTITY, entity, definitions, attributesDefinition);
                 if(entityLink!= null) {
                 addAttributes(ENTITY_LINK, entityLink, definitions, attributesDefinition);}

			
		}
	}

        /**
         * Renames itemList.properties.item to items. If properties exists but has no item key,
         * JSONObject.get throws JSONException.
         */
        private void fixItemListDefinition(JSONObject definitions) throws JSONException {
               JSONObject itemList = definitions.optJSONObject(ITEM_LIST);
             if (itemList != null) {
                JSONObject properties = itemList.optJSONObject(PROPERTIES);
                 if (properties != null) {
                       properties.put(ITEMS, properties.get(ITEM));
                              properties.remove(ITEM);
                }
             }
           }
	private JSONObject getAttributesDefinition(String endpointId) throws JSONException, GenericHTTPException{
		
		JSONObject attributesDefinition = new JSONObject();
		
		// Only the listed ids get fixed schemas; every other id, such as "/objects GET", falls to
		// the default branch and triggers three remote table-view requests.
		switch (endpointId) {

		case "/objects/types/{typeId}/attributes GET":
		case "/tableview/{tableViewId}/attributes GET":
			JSONObject dataType = getAttributeDefinition(BaseTypes.STRING.toString(), BaseTypes.STRING.toString(), "dataType");
			JSONObject label = getAttributeDefinition(BaseTypes.STRING.toString(), BaseTypes.STRING.toString(), "label");
			attributesDefinition.put("dataType", dataType);
			attributesDefinition.put("label", label);
			break;
		case "/search/saved-searches GET":
		case "/search/saved-searches/{oid} GET":
		case "/search/saved-searches/{oid}/results POST":
			JSONObject savedSearchName = getAttributeDefinition(BaseTypes.STRING.toString(), BaseTypes.STRING.toString(), "name");
			JSONObject creator = getAttributeDefinition(BaseTypes.STRING.toString(), BaseTypes.STRING.toString(), "creator");
			JSONObject scope = getAttributeDefinition(BaseTypes.STRING.toString(), BaseTypes.STRING.toString(), "scope");
			attributesDefinition.put("name", savedSearchName);
			attributesDefinition.put("creator", creator);
			attributesDefinition.put("scope", scope);
			break;
		case "/security/csrf GET":
			JSONObject nonce = getAttributeDefinition(BaseTypes.STRING.toString(), BaseTypes.STRING.toString(), "nonce");
			JSONObject nonceKey = getAttributeDefinition(BaseTypes.STRING.toString(), BaseTypes.STRING.toString(), "nonce_key");
			attributesDefinition.put("nonce", nonce);
			attributesDefinition.put("nonce_key", nonceKey);
			break;
		case "/objects/lifecyclestates GET":
			JSONObject name = getAttributeDefinition(BaseTypes.STRING.toString(), BaseTypes.STRING.toString(), "Name");
			attributesDefinition.put("Name", name);
			break;
		case "/visualization/objects/{oid} GET":
			// representations is the only property here typed as JSON; every other fixed attribute
			// is a string.
			JSONObject representations = getAttributeDefinition(BaseTypes.JSON.toString(), BaseTypes.JSON.toString(), "representations");
			JSONObject structure = getAttributeDefinition(BaseTypes.STRING.toString(), BaseTypes.STRING.toString(), "structure");
			attributesDefinition.put("representations", representations);
			attributesDefinition.put("structure", structure);
			break;
		default:
			List<String> tableViewIds = Arrays.asList(PART_TABLEVIEW, CAD_TABLEVIEW, ALL_TABLEVIEW);
			attributesDefinition = getAttributeProperties(tableViewIds);
			break;
			
		}
		return attributesDefinition;
		
	}
	
	/**
	 * Builds one property schema whose type is the lower-cased first argument, with the base type
	 * stored as given and the third argument as description.
	 */
	private JSONObject getAttributeDefinition(String type, String twxBaseType, String description) throws JSONException{
		JSONObject attributesJSON = new JSONObject();
		attributesJSON.put("type", type.toLowerCase());
		attributesJSON.put(TWX_BASETYPE, twxBaseType);
		attributesJSON.put("description", description);
		return attributesJSON;
	}
	
	
    /**
     * An existing entity_link definition is returned untouched, and no references are adjusted.
     * Otherwise entity is deep-copied through a string round trip, added as entity_link, and every
     * other definition's link and links properties are pointed at it.
     */
    private JSONObject cloneAndUpdateEntityLinkReference(JSONObject definitions, JSONObject entity, JSONObject entityLink) throws JSONException {
    	if(entityLink!=null) { return entityLink;}
        entityLink = new JSONObject(entity.toString());

        definitions.put(ENTITY_LINK, entityLink);
       
            // entity_link was added before iterating, so it must be skipped here along with
            // entity; neither has its own link references rewritten.
            Iterator<String> keys = definitions.keys();

            while (keys.hasNext()) {
                   String key = keys.next(); 
                // adjust reference of link(s) in other definitions.
                if (!key.equals(ENTITY) && !key.equals(ENTITY_LINK)) {
                           JSONObject definitionChild = (JSONObject) definitions.opt(key);

                          if (definitionChild != null && (definitionChild instanceof JSONObject)) {
                                JSONObject properties =  (JSONObject) definitionChild.opt(PROPERTIES);               
                            if (properties != null && (properties instanceof JSONObject)) {
                                      if (properties.optJSONObject(LINK) != null) {
                                           JSONObject linkProperty = properties.optJSONObject(LINK);
                                            // The inline schema is dropped, but the link
                                            // property's other keys stay beside the new $ref.
                                            linkProperty.remove(PROPERTIES);
                                            linkProperty.put("$ref", "#/definitions/" + ENTITY_LINK);
                                            properties.put(LINK, linkProperty);
                                    }
                                      if (properties.optJSONObject(LINKS) != null) {
                                        JSONObject linksProperty = properties.optJSONObject(LINKS);
                                        // For links, only the items schema receives the $ref; its
                                        // other keys are kept.
                                        JSONObject ref = linksProperty.optJSONObject(ITEMS);
                                          ref.put("$ref", "#/definitions/" + ENTITY_LINK);
                                          properties.put(LINKS, linksProperty);
                                    }
                                   }
                           }
                      }
            }
            return entityLink;
    }

	/**
	 * Example with entityReferenceName "item": properties.attributes becomes
	 * {"$ref":"#/definitions/item_attributes"}, and the original attributes object, with its
	 * properties set to attributesDefinition, is stored as definitions.item_attributes. When
	 * entity and entity_link are both processed, their attribute definitions share the same
	 * attributesDefinition instance.
	 */
	private void addAttributes(String entityReferenceName, JSONObject entity, JSONObject definitions, JSONObject attributesDefinition)  throws JSONException, GenericHTTPException {
		JSONObject properties = entity.optJSONObject(PROPERTIES);
		if (properties != null) {
			JSONObject attributes = properties.optJSONObject(ATTRIBUTES);
			if(attributes != null){
				String attrDefName = entityReferenceName + "_attributes";
				String attrDefRefString = "#/definitions/" + attrDefName;

				JSONObject propRef = new JSONObject();
				propRef.put("$ref", attrDefRefString);

				properties.put(ATTRIBUTES, propRef);
				attributes.put(PROPERTIES, attributesDefinition);

				definitions.put(attrDefName, attributes);
				
			}
		} else {
			// A missing attributes property is skipped silently; only missing properties is
			// logged.
			LOG.error("Failed to add attributes. No properties found for: " + entity.toString());
		}
	}
	
	/**
	 * Fetches each table view's result.array, collects the arrays, then merges them into one map
	 * from truncated attribute id to property schema.
	 */
	private JSONObject getAttributeProperties(List<String> tableViewIds)  throws JSONException, GenericHTTPException {
		JSONObject result = new JSONObject();
		JSONArray masterAttributesArray = JSONUtilities.createJSONArray();
		for(String tableViewId: tableViewIds) {
			
			InfoTable attributesInfoTable = getAttributesForWindchillTableViews(tableViewId);
			// Each response's first row must hold a JSONPrimitive under result, whose value
			// carries the attribute list under array.
			JSONPrimitive resultAsJson = (JSONPrimitive) attributesInfoTable.getFirstRow().getPrimitive("result");
			JSONArray attributesJsonArray = resultAsJson.getValue().optJSONArray("array");
			masterAttributesArray.put(attributesJsonArray);
		}
				// The duplicate list is reset for each table view, so within one view the first
				// entry for an id wins. Across views, a later view overwrites an earlier one, so
				// with part, cad and all queried in that order, the all view's schema wins for a
				// shared id.
				for (int i = 0; i < masterAttributesArray.length(); i++) {
					JSONArray attributesJSONArray = masterAttributesArray.getJSONArray(i);
					 
		            ArrayList<String> tempAttributeIds =new ArrayList<String>();
					for (int j = 0; j < attributesJSONArray.length(); j++) {
						// An entry without an attributes object still maps its id to an empty
						// schema {}.
						JSONObject attributesJSON = new JSONObject();
						JSONObject attributes = attributesJSONArray.getJSONObject(j);
						JSONObject attribute = attributes.optJSONObject(ATTRIBUTES);
						if (attribute != null) {
							String dataType = attribute.optString(DATA_TYPE);
							String simpleName ="string";
							try {
								// dataType must be a fully qualified class name resolvable here.
								// For example, java.lang.Double gives the simple name Double and
								// type "double"; an empty or unknown name leaves the type as
								// "string".
								Class<?> clazz = Class.forName(dataType);
								simpleName = clazz.getSimpleName();
							} catch (ClassNotFoundException e) {
								// Unknown class names are logged and typed as string.
								LOG.error("Can't parse the given className " + dataType + " to a class. Defaulting the type to string", e);
							}
							String type=simpleName;
							attributesJSON.put("type", type.toLowerCase());
							String format = attribute.optString(FORMAT);
							// format is copied only when non-empty, and it is passed to the
							// base-type lookup either way.
							if (StringUtilities.isNonEmpty(format)) {
								attributesJSON.put(FORMAT, format);
							}
							// The BrilaBex base type is derived from the lower-cased simple name
							// plus the optional format.
							attributesJSON.put(TWX_BASETYPE, SwaggerTwxTypeMap.getBaseType(type, format));
							attributesJSON.put("description",attribute.optString(LABEL));
						}
						
			            final String curAttribute =truncateId(attributes.optString(ID));
			            if(!tempAttributeIds.contains(curAttribute)) {
			            	result.put(curAttribute, attributesJSON);		
			            	// Track ids already added so duplicates within a table view don't overwrite them
		            	        tempAttributeIds.add(curAttribute);
			        }}	
				}
		return result;
	}
	/**
	 * Keeps everything after the first pipe; for example, "a|b|c" becomes "b|c". Ids without a
	 * pipe, and null, are returned unchanged.
	 */
	private String truncateId(String id) {
		if((id !=null) && id.contains("|"))
		id= id.substring(id.indexOf("|")+1);
		
		return id;
	}
	
}
