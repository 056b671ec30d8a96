package com.brilabex.connectors.http;

import com.brilabex.connectors.ConnectorCache;
import com.brilabex.connectors.EndpointDefinition;
import com.brilabex.connectors.ParameterDefinition;
import com.brilabex.connectors.Schema;
import com.brilabex.connectors.SchemaDefinition;
import com.brilabex.connectors.SchemaDefinitionMap;
import com.brilabex.connectors.http.swagger.SwaggerTwxTypeMap;
import com.brilabex.logging.LogUtilities;
import com.brilabex.types.BaseTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Builds connector endpoint definitions from one or more Swagger specifications. Results are
 * cached through the ConnectorCache selected by cacheKey and refreshInterval.
 */
public class SwaggerEndpointDefinitionHelper {

    private static final String PATHS = "paths";
    private static final String OPERATION_ID = "operationId";
    private static final String DESCRIPTION = "description";
    private static final String TAGS = "tags";
    private static final String RESPONSES = "responses";
    private static final String RESPONSE_CODE_200 = "200";
    private static final String SCHEMA = "schema";
    private static final String TYPE = "type";
    private static final String ARRAY = "array";
    private static final String FIELD_$_REF = "$ref";
    private static final String OBJECT = "object";
    private static final String ITEMS = "items";
    private static final String PROPERTIES = "properties";
    private static final String TWX_BASETYPE = "x-twx-basetype";
    private static final String FORMAT = "format";
    private static final String CONSUMES = "consumes";
    private static final String PRODUCES = "produces";
    private static final String PARAMETERS = "parameters";
    private static final String NAME = "name";
    private static final String REQUIRED = "required";
    private static final String IN = "in";
    private static final String BODY = "body";
    private static final String STRING = "string";
    private static final String COLLECTION_FORMAT = "collectionFormat";
    private static final String CSV = "csv";
    private static final String GET = "GET";
    private static final String POST = "POST";
    private static final String DELETE = "DELETE";
    private static final String PUT = "PUT";
    private static final String PATCH = "PATCH";

    private final static Logger LOG = LogUtilities.getInstance().getApplicationLogger(SwaggerEndpointDefinitionHelper.class);

    private final JSONArray swaggerSpecs;
    private AliasBuilder aliasBuilder = new DefaultAliasBuilder();
    private String cacheKey = null;
    private long refreshInterval = 60;
    private boolean allowEndpointOverride = false;

    /**
     * Constructs a swagger definition helper using the {@link SwaggerEndpointDefinitionHelper.DefaultAliasBuilder}
     */
    public SwaggerEndpointDefinitionHelper(JSONObject swaggerSpec, String cacheKey, long refreshInterval) throws JSONException {

        JSONArray swaggers;
        // A spec carrying an "array" key is treated as a wrapper whose value lists several specs;
        // getJSONArray throws JSONException if that value is not an array. Any other object is
        // wrapped as a one-element list.
        if(!swaggerSpec.has("array")) {
            swaggers = new JSONArray();
            swaggers.put(0, swaggerSpec);
        } else {
            swaggers = swaggerSpec.getJSONArray("array");
        }
        this.swaggerSpecs = swaggers;

        this.cacheKey = cacheKey;
        this.refreshInterval = refreshInterval;
    }

    /**
     * Fetches the EndpointDefinition for the given path and method from the swagger specification JSON object.
     *
     * @param endpointId String identifier of endPoint. - uri and the method separated by a space.
     * @return JSONObject representing the requested {@link com.brilabex.connectors.EndpointDefinition}; null if none is found.
     */
    public JSONObject getEndpointDefinition(String endpointId) {


        EndpointDefinition endpointDefinition = null;

        // get the cache.
        ConnectorCache swaggerConnectorCache = ConnectorCache
                .getConnectorCacheInstance(this.cacheKey, this.refreshInterval);
        ConcurrentHashMap<String, EndpointDefinition> endpointListCache = 
                swaggerConnectorCache.getConnectorEndpointListCache(swaggerConnectorCache);

        //If ID present then check if it has parameters set. If not then execute getEndpointDefintion logic
        if (endpointListCache.containsKey(endpointId) && 
                !endpointListCache.get(endpointId).getParameters().isEmpty()) { 
            endpointDefinition = endpointListCache.get(endpointId);
        } else {
            for (int i = 0; i < this.swaggerSpecs.length(); i++ ) {
                JSONObject swaggerJson = this.swaggerSpecs.optJSONObject(i);
                if (swaggerJson == null) {
                    LOG.debug("Could not generate a swagger spec JSONObject.");
                } else {
                    // generate an endpoint definition for the original ID of the endpoint.
                    EndpointDefinition duplicateEndpointDefinition = getEndpointDefinition(swaggerJson, endpointId);
                    // The first spec that defines the endpoint wins. A later spec replaces it only
                    // when allowEndpointOverride is set, in which case the last defining spec
                    // wins. The id check always matches, because every definition here is built
                    // with endpointId as its id. A later spec lacking the endpoint never clears an
                    // earlier match.
                    endpointDefinition = endpointDefinition == null ||
                            (duplicateEndpointDefinition != null &&
                                    duplicateEndpointDefinition.getId().equals(endpointDefinition.getId()) &&
                                    allowEndpointOverride) ? duplicateEndpointDefinition : endpointDefinition;
                }

            }

            // Maintain the state of 'isNew' and 'review' from the cached endpointdefinition.
            if (endpointDefinition != null) {
                // Copy isNew and reviewed from the cached entry so that rebuilding a definition
                // does not reset flags set through getEndpointList or elsewhere.
                if (endpointListCache.containsKey(endpointId)) {
                    EndpointDefinition endpointDefinitionCache = endpointListCache.get(endpointId);
                    endpointDefinition.setIsNew(endpointDefinitionCache.isNew());
                    endpointDefinition.setReviewed(endpointDefinitionCache.isReviewed());
                } 

                // Write just this one endpoint to the cache since it may have updated.
                endpointListCache.put(endpointId,endpointDefinition);
            }

        }

        // Returns null when no spec has this path and method.
        return endpointDefinition != null ? endpointDefinition.toJSON() : null;
    }

    /**
     * Nested method to generate the EndpointDefinition for the given path and method from the swagger specification JSON object.
     *
     * @param swaggerJson JSONObject representing a swagger specification.
     * @param endpointId String identifier of the endpoint containing the uri and method seperated by a space
     * @return EndpointDefinition representing the requested endpoint definition; null if it could not be found.
     * @throws JSONException
     */
    private EndpointDefinition getEndpointDefinition(JSONObject swaggerJson, String endpointId) {

        // endpointId must be "uri METHOD" separated by a single space, e.g. "/pets/{id} GET". With
        // no space, split[1] throws ArrayIndexOutOfBoundsException. A space inside the uri would
        // split it in the wrong place.
        String[] split = endpointId.split(" ");
        String endpointUri = split[0];
        String httpMethodUpperCaseName = split[1];

        // traverse the json structure until we find the operation for the uri and method.
        JSONObject paths = swaggerJson.optJSONObject(PATHS);
        if (paths == null) {
            return null;
        }
        
        JSONObject path = paths.optJSONObject(endpointUri);
        
        if (path == null) {
            return null;
        }
        
        // Swagger stores operations under lower-case method keys, so "GET" is looked up as "get".
        JSONObject operation = path.optJSONObject(httpMethodUpperCaseName.toLowerCase());

        if (operation == null){
            return null;
        }

        LOG.debug("getEndpointDefinition() found operation for {}", endpointId);

        EndpointDefinition endpointDefinition = new EndpointDefinition();
        endpointDefinition.setId(endpointId);
        endpointDefinition.setAlias(this.aliasBuilder.buildEndpointAlias(endpointUri, httpMethodUpperCaseName, operation));
        endpointDefinition.setIntendedServiceName(this.aliasBuilder.buildEndpointIntendedServiceName(endpointUri, httpMethodUpperCaseName, operation));
        endpointDefinition.setDescription(operation.optString(DESCRIPTION));
        endpointDefinition.setTags(convertStringJsonArrayToList(operation.optJSONArray(TAGS)));

        JSONObject operationResponses = operation.optJSONObject(RESPONSES);
        if (operationResponses != null) {
            JSONObject operationResponse = operationResponses.optJSONObject(RESPONSE_CODE_200);
            if (operationResponse != null) {
                JSONObject schema = operationResponse.optJSONObject(SCHEMA);
                // Only the 200 response is considered, and only when its schema passes
                // isSupportedResponseSchema. Otherwise no response schema is set.
                if (isSupportedResponseSchema(schema)) {
                    // traverse the swagger definition additional definitions using the schema as a starting point.
                    writeDefinitions(swaggerJson, endpointDefinition, schema, new HashSet<String>());

                    endpointDefinition.setResponseSchema(Schema.fromJSON(schema));
                }
            }
        }
        // An operation-level list overrides the spec-level one. A missing or empty operation list
        // falls back to the spec-level list, which may itself be null.
        JSONArray consumes = operation.optJSONArray(CONSUMES);
        if(consumes == null || consumes.length() == 0) {
            consumes = swaggerJson.optJSONArray(CONSUMES);
        }
        endpointDefinition.setConsumes(EndpointDefinition.selectContentType(convertStringJsonArrayToList(consumes)));

        JSONArray produces = operation.optJSONArray(PRODUCES);
        if(produces == null || produces.length() == 0) {
            produces = swaggerJson.optJSONArray(PRODUCES);
        }
        endpointDefinition.setProduces(EndpointDefinition.selectContentType(convertStringJsonArrayToList(produces)));

        JSONArray parameters = operation.optJSONArray(PARAMETERS);
        List<ParameterDefinition> parameterDefinitions = new ArrayList<>();
        if (parameters != null) {
            for (int i = 0; i < parameters.length(); i++) {
                JSONObject parameter = parameters.getJSONObject(i);
                parameterDefinitions.add(getParamDefinitionFromParamJson(parameter));
            }
        }
        endpointDefinition.setParameters(parameterDefinitions);
        return endpointDefinition;
    }

    private ParameterDefinition getParamDefinitionFromParamJson(JSONObject parameter) throws JSONException {
        ParameterDefinition parameterDefinition = new ParameterDefinition();
        parameterDefinition.setName(parameter.optString(NAME));
        parameterDefinition.setDescription(parameter.optString(DESCRIPTION));
        parameterDefinition.setRequired(parameter.optBoolean(REQUIRED, false));
        String paramIn = parameter.optString(IN);
        parameterDefinition.setIn(paramIn);
        // Body parameters are typed from their schema. An array maps to INFOTABLE with object
        // items whatever the item schema says. A named type is mapped through SwaggerTwxTypeMap. A
        // schema without a type, such as a bare $ref, becomes JSON, and a missing schema becomes
        // STRING.
        if (paramIn.equals(BODY)){
            JSONObject schema = parameter.optJSONObject(SCHEMA);
            if (schema != null) {
                String schemaType = schema.optString(TYPE);
                if (schemaType.equals(ARRAY)){
                    parameterDefinition.setTwxBasetype(BaseTypes.INFOTABLE.toString());
                    parameterDefinition.setType(ARRAY);
                    parameterDefinition.setArrayItemType(OBJECT);
                } else if (!schemaType.isEmpty()){
                    String schemaFormat = schema.optString(FORMAT);
                    parameterDefinition.setTwxBasetype(SwaggerTwxTypeMap.getBaseType(schemaType,schemaFormat));
                    parameterDefinition.setType(schemaType);
                    parameterDefinition.setFormat(schemaFormat);
                } else {
                    parameterDefinition.setTwxBasetype(BaseTypes.JSON.toString());
                    parameterDefinition.setType(BaseTypes.JSON.toString());
                }
            } else {
                parameterDefinition.setTwxBasetype(BaseTypes.STRING.toString());
                parameterDefinition.setType(BaseTypes.STRING.toString());
            }
        } else if (!paramIn.isEmpty()){
            String paramType = parameter.optString(TYPE);
            String paramFormat = parameter.optString(FORMAT);
            parameterDefinition.setType(paramType);
            parameterDefinition.setTwxBasetype(SwaggerTwxTypeMap.getBaseType(paramType,paramFormat));
            parameterDefinition.setFormat(paramFormat.isEmpty() ? STRING : paramFormat);
            if (paramType.equals(ARRAY)){
                // Array parameters must have an "items" object; getJSONObject throws JSONException
                // otherwise. A missing collectionFormat defaults to "csv" and a missing item
                // format to "string".
                JSONObject items = parameter.getJSONObject(ITEMS);
                parameterDefinition.setArrayItemType(items.optString(TYPE));
                String collectionFormat = parameter.optString(COLLECTION_FORMAT);
                parameterDefinition.setCollectionFormat(collectionFormat.isEmpty() ? CSV : collectionFormat);
                String itemFormat = items.optString(FORMAT);
                parameterDefinition.setItemFormat(itemFormat.isEmpty() ? STRING : itemFormat);
            }
        }
        return parameterDefinition;
    }

    /**
     * Lists every supported operation across all specs. These are shallow definitions with id,
     * alias, service name and description, but no parameters or schemas, and they are sorted in
     * the returned JSON.
     */
    public JSONObject getEndpointList() throws Exception{

        // get the cache.
        ConnectorCache swaggerConnectorCache = ConnectorCache
                .getConnectorCacheInstance(this.cacheKey, this.refreshInterval);
        ConcurrentHashMap<String, EndpointDefinition> endpointListCache = 
                swaggerConnectorCache.getConnectorEndpointListCache(swaggerConnectorCache);
        ConcurrentHashMap<String, EndpointDefinition> endpointDefinitions = new ConcurrentHashMap<>();
        for (int i = 0; i < this.swaggerSpecs.length(); i++ ) {
            JSONObject swaggerJson = this.swaggerSpecs.optJSONObject(i);
            if (swaggerJson == null) {
                LOG.debug("Could not generate a swagger spec JSONObject.");
            } else {
                JSONObject paths = swaggerJson.optJSONObject(PATHS);
                if (paths != null) {
                    // traverse the json structure to generate an endpoint definition for each operation.
                    Iterator<String> pathIterator = paths.keys();
                    while (pathIterator.hasNext()) {
                        String endpointUri = pathIterator.next();
                        // Keys under a path are read with getJSONObject only after the method
                        // filter, so non-method keys such as a parameters list are skipped.
                        JSONObject path = paths.getJSONObject(endpointUri);
                        Iterator<String> operationIterator = path.keys();
                        while(operationIterator.hasNext()) {
                            String httpMethodLowerCaseName = operationIterator.next();
                            String httpMethodUpperCaseName = httpMethodLowerCaseName.toUpperCase();
                            // Only GET, POST, DELETE, PUT and PATCH become endpoints. Other keys
                            // are logged and skipped.
                            if (!(httpMethodUpperCaseName.equals(GET) ||
                                    httpMethodUpperCaseName.equals(POST) ||
                                    httpMethodUpperCaseName.equals(DELETE) ||
                                    httpMethodUpperCaseName.equals(PUT) ||
                                    httpMethodUpperCaseName.equals(PATCH))) {
                                // filter the method if TWX doesnt support it
                                LOG.info("GetEndpointList() filtering {} method for {}", httpMethodUpperCaseName, endpointUri);
                                continue;
                            }
                            JSONObject operation = path.getJSONObject(httpMethodLowerCaseName);

                            EndpointDefinition endpointDefinition = new EndpointDefinition();
                            String endpointDefinitionId = endpointUri + " " + httpMethodUpperCaseName;
                            endpointDefinition.setId(endpointDefinitionId);
                            endpointDefinition.setAlias(this.aliasBuilder.buildEndpointAlias(endpointUri, httpMethodUpperCaseName, operation));
                            endpointDefinition.setIntendedServiceName(this.aliasBuilder.buildEndpointIntendedServiceName(endpointUri, httpMethodUpperCaseName, operation));
                            endpointDefinition.setDescription(operation.optString(DESCRIPTION));

                            // Check if the cache contains any Endpoint definitions. If cache Empty or Pre-defined check has a new endpoint been added?
                            if ((endpointListCache != null && endpointListCache.size() > 0) && 
                                    !endpointListCache.containsKey(endpointDefinitionId)) {
                                endpointDefinition.setIsNew(true);
                                swaggerConnectorCache.addEndpointDefinitionToCache(endpointDefinition,swaggerConnectorCache);
                            } else {
                                endpointDefinition.setIsNew(false);
                            }

                            // Listing always reports reviewed as false. Only getEndpointDefinition
                            // carries the cached reviewed flag over.
                            endpointDefinition.setReviewed(false);

                            // Same precedence as getEndpointDefinition: the first spec defining an
                            // id wins, and with allowEndpointOverride the last one wins.
                            if (!endpointDefinitions.containsKey(endpointDefinition.getId())
                                    || (endpointDefinitions.containsKey(endpointDefinition.getId())
                                    && allowEndpointOverride)) {
                                endpointDefinitions.put(endpointDefinition.getId(), endpointDefinition);
                            }
                        }
                    }
                    /* If this is the first time then the list will be empty. 
                                 * When this case occurs the cache is mandatory. 
                                 * Hence adding the refreshed list to Cache,
                                 * and updating the cache details.
                     */
                    if (endpointListCache == null || endpointListCache.size() == 0 ) { 
                        swaggerConnectorCache.addEndpointDefinitionsToCache(new ArrayList<>(endpointDefinitions.values()),
                                swaggerConnectorCache) ;  
                    }
                }
            }
        }

        return EndpointDefinition.toSortedJSONArrayObject(new ArrayList<>(endpointDefinitions.values()));
    }

    /**
     * Traverses the JSONArray of strings.
     *
     * @param stringJsonArray JSONArray with string values
     * @return List of Strings
     * @throws JSONException
     */
    private List<String> convertStringJsonArrayToList(JSONArray stringJsonArray) throws JSONException {
        List<String> stringList = new ArrayList<>();
        if (stringJsonArray != null) {
            for (int i = 0; i < stringJsonArray.length(); i++) {
                stringList.add(stringJsonArray.getString(i));
            }
        }
        return stringList;
    }

    /**
     * Quick filter out of schemas that are not yet supported by this mashup.
     *
     * TODO: add support for listing of primitive types
     *
     * @param schema JSONObject which represents the endpoint response
     * @return boolean true if supported; false if not supported
     * @throws JSONException
     */
    private boolean isSupportedResponseSchema(JSONObject schema) {

        // Supported response schemas are a $ref, an object that declares properties, or any array.
        // Primitives and objects without properties return false.
        if (schema == null) {
            return false;
        }

        // A model reference is supported.
        if (schema.has(FIELD_$_REF)) {
            return true;
        }

        // if the schema is an object - does it contain any properties?
        String type = schema.optString(TYPE);
        if (type.equals(OBJECT) && schema.has(PROPERTIES)) {
            return true;
        }

        // Array schemas
        if (type.equals(ARRAY)) {
            return true;
        }

        // Primitives are not yet supported.
        return false;
    }

    /**
     * Recursively traverse down into the swagger specification JSON object to populate the schema map with additional references.
     *
     * @param swaggerJson JSONObject representing the swagger spec
     * @param endpointDefinition
     * @param schema JSONObject representing the JSONSchema
     * @param definitionSet HashSet of references already processed
     * @throws JSONException
     */
    private void writeDefinitions(
            JSONObject swaggerJson,
    EndpointDefinition endpointDefinition,
    JSONObject schema,
    HashSet<String> definitionSet) throws JSONException{

        if (schema == null) {
            return;
        }

        // Only local references of the form "#/section/Name" are handled. For "#/definitions/Pet",
        // split("/") gives ["#", "definitions", "Pet"], so section "definitions" and key "Pet" are
        // looked up in the spec. A reference with fewer segments throws
        // ArrayIndexOutOfBoundsException.
        if (schema.has(FIELD_$_REF)) {
            String[] uriFragmentIdentifier = schema.getString(FIELD_$_REF).split("/");
            String definitionKey = uriFragmentIdentifier[2];
            // guard against infinite recursion
            if (definitionSet.contains(definitionKey)) {
                LOG.trace("writeDefinitions() recursive reference already handled {}", definitionKey);
                return;
            }
            definitionSet.add(definitionKey);

            // return the definition reference
            JSONObject definition = swaggerJson.getJSONObject(uriFragmentIdentifier[1]).getJSONObject(definitionKey);

            LOG.trace("writeDefinitions() {} referencing model {}", definitionKey, definition);

            // explore any references as well.
            JSONObject schemaProperties = definition.optJSONObject(PROPERTIES) != null ? definition.getJSONObject(PROPERTIES) : new JSONObject();
            Iterator<String> iterator = schemaProperties.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                JSONObject property = schemaProperties.getJSONObject(key);
                // Nested references are written before this definition, so the map ends up holding
                // every model reachable from the response schema.
                writeDefinitions(swaggerJson,endpointDefinition,property, definitionSet);
            }

            // write the reference into the schema map
            SchemaDefinitionMap schemaDefinitionMap = endpointDefinition.getSchemaDefinitionMap();
            // The schema map is created lazily on the first reference and shared by all later
            // ones.
            schemaDefinitionMap = schemaDefinitionMap == null ? new SchemaDefinitionMap() : schemaDefinitionMap;
            SchemaDefinition schemaDefinition = SchemaDefinition.fromJSON(definition);
            schemaDefinitionMap.putDefinition(definitionKey,schemaDefinition);
            endpointDefinition.setSchemaDefinitionMap(schemaDefinitionMap);
        } else {
            // Arrays recurse into items and objects into their properties. Anything else,
            // including a schema with no type, gets its basetype written directly into the schema
            // object.
            if (schema.optString(TYPE).equals(ARRAY)) {
                JSONObject items = schema.optJSONObject(ITEMS);
                writeDefinitions(swaggerJson, endpointDefinition, items, definitionSet);
            } else if (schema.optString(TYPE).equals(OBJECT)) {
                JSONObject properties = schema.optJSONObject(PROPERTIES);
                if (properties != null) {
                    Iterator<String> iterator = properties.keys();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        JSONObject property = properties.getJSONObject(key);
                        writeDefinitions(swaggerJson,endpointDefinition,property, definitionSet);
                    }
                }
            } else {
                // this is probably a primitive type so add the basetype accordingly.
                schema.put(TWX_BASETYPE,
                        SwaggerTwxTypeMap.getBaseType(schema.optString("type"),
                                schema.optString("format")));
            }

        }
    }

    /**
     * A null builder is ignored and the current one is kept.
     */
    public void setAliasBuilder(AliasBuilder aliasBuilder) {
        if (aliasBuilder != null) {
            this.aliasBuilder = aliasBuilder;
        }
    }

    /**
     * Decides which definition wins when several specs define the same "uri METHOD" id; see
     * getEndpointDefinition and getEndpointList.
     */
    public void setAllowEndpointOverride(boolean allowEndpointOverride) {
        this.allowEndpointOverride = allowEndpointOverride;
    }

    private interface AliasBuilder {

        /**
         * Builds an alias from the swagger specification operation and other provided parameters for
         * the alias of the {@link com.brilabex.connectors.EndpointDefinition}.
         *
         * @param path String uri being accessed
         * @param method String HTTP method to apply to the uri for the request
         * @param operation JSONObject representing the swagger specification operation
         * @return String - alias to set into the endpoint definition
         */
        public String buildEndpointAlias(String path, String method, JSONObject operation);

        /**
         * Builds an alias from the swagger specification operation and other provided parameters for
         * the intended service name of the {@link com.brilabex.connectors.EndpointDefinition}.
         *
         * @param path String uri being accessed
         * @param method String HTTP method to apply to the uri for the request
         * @param operation JSONObject representing the swagger specification operation
         * @return String - service name to set into the endpoint definition
         */
        public String buildEndpointIntendedServiceName(String path, String method, JSONObject operation);
    }

    public static class DefaultAliasBuilder implements AliasBuilder {

        @Override
        public String buildEndpointAlias(String path, String method, JSONObject operation) {
            // The alias is the operationId, or an empty string when the operation has none.
            return String.format("%s", operation.optString(OPERATION_ID));
        }

        @Override
        public String buildEndpointIntendedServiceName(String path, String method, JSONObject operation) {
            return this.buildEndpointAlias(path, method, operation);
        }
    }

    public static class OperationWithPathAliasBuilder extends DefaultAliasBuilder {
        @Override
        public String buildEndpointAlias(String path, String method, JSONObject operation) {
            // Appends the path and method, e.g. operationId "getPet" on "/pets/{id}" GET gives
            // "getPet (/pets/{id} GET)". This keeps aliases distinct when operationIds repeat.
            return String.format("%s (%s %s)", operation.optString(OPERATION_ID), path, method);
        }

        @Override
        public String buildEndpointIntendedServiceName(String path, String method, JSONObject operation) {
            // Uses the parent's alias, so the service name stays the plain operationId ("getPet")
            // without the path and method.
            return super.buildEndpointAlias(path,method,operation);
        }
    }

}
