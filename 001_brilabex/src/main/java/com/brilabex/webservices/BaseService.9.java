package com.brilabex.webservices;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;
import com.brilabex.security.permissions.ISecurable;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.serialization.InfoTableBinaryConverter;
import com.brilabex.webservices.serialization.InfoTableCSVConverter;
import com.brilabex.webservices.serialization.InfoTableCompressedJSONConverter;
import com.brilabex.webservices.serialization.InfoTableHTMLConverter;
import com.brilabex.webservices.serialization.InfoTableJSONConverter;
import com.brilabex.webservices.serialization.InfoTableXMLConverter;
import com.brilabex.webservices.serialization.html.HTMLHyperlinkCollection;
import javax.servlet.http.HttpServlet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;

public abstract class BaseService extends HttpServlet {
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BaseService.class);

    private void processListOutput(HttpExecutionContext context, InfoTable it, String srvcURL, String srvcName, NamedValueCollection nvc) throws Exception {


        SerializationOptions op = new SerializationOptions(new SerializationOption[0]);

        switch (context.getResponseType()) {
            case HTML: {
                StringBuilder displayHeadings = new StringBuilder();
                StringBuilder displayFields = new StringBuilder();

                // Put in the defaults first
                displayHeadings.append("Name;Description");
                displayFields.append("name;description");

                // Now loop through the remaining fields
                for (FieldDefinition fd : it.getDataShape().getFields().values()) {
                    // Name and description are already placed first, so they are skipped here in
                    // any letter case to avoid listing them twice. For example, fields name,
                    // Description and tags give headings "Name;Description;tags".
                    if (fd.getName().equalsIgnoreCase("name")) continue;
                    if (fd.getName().equalsIgnoreCase("description")) continue;

                    displayHeadings.append(";");
                    displayHeadings.append(fd.getName());
                    displayFields.append(";");
                    displayFields.append(fd.getName());
                }

                NamedValueCollection hmProps = new NamedValueCollection();
                hmProps.put("StartBody", new Boolean(true));
                hmProps.put("EndBody", new Boolean(true));
                hmProps.put("Title", srvcName);
                hmProps.put("Heading", srvcName);
                hmProps.put("DisplayHeadings", displayHeadings.toString());
                hmProps.put("DisplayFields", displayFields.toString());
                hmProps.put("ServiceURL", srvcURL);
                hmProps.put("LinkField", "name");
                hmProps.put("Hyperlinks", nvc);
                hmProps.put("Stylesheet", "/Brilabex/css/thingworxapi.css");

                // The page links rows through the "name" field to srvcURL, and nvc supplies the
                // extra hyperlinks.
                new InfoTableHTMLConverter().toWriter(context.getWriter(), it, hmProps, op);
            }
            break;
            case XML:
                new InfoTableXMLConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case JSON:
                new InfoTableJSONConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case CSV:
                new InfoTableCSVConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case COMPRESSEDJSON:
                new InfoTableCompressedJSONConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            // BINARY has no case here, so a list asked for in binary writes nothing.
            default:
                break;
        }
    }

    private void processInfoTableOutput(HttpExecutionContext context, InfoTable table, String serviceURL, HTMLHyperlinkCollection nvc) throws Exception {

        SerializationOptions op = new SerializationOptions(new SerializationOption[0]);

        switch (context.getResponseType()) {
            case HTML: {
                NamedValueCollection hmProps = new NamedValueCollection();
                hmProps.put("StartBody", new Boolean(true));
                hmProps.put("EndBody", new Boolean(true));
                hmProps.put("Title", serviceURL);
                hmProps.put("Heading", serviceURL);
                hmProps.put("Hyperlinks", nvc);
                hmProps.put("Stylesheet", "/Brilabex/css/thingworxapi.css");

                new InfoTableHTMLConverter().toWriter(context.getWriter(), table, hmProps, op);
            }
            break;
            case XML:
                // XML, JSON and CSV get null options here, unlike the other output methods, which
                // pass an empty collection.
                new InfoTableXMLConverter().toWriter(context.getWriter(), table, null, op);
                break;
            case JSON:
                new InfoTableJSONConverter().toWriter(context.getWriter(), table, null, op);
                break;
            case CSV:
                new InfoTableCSVConverter().toWriter(context.getWriter(), table, null, op);
                break;
            case BINARY:
                // Binary output goes to the raw output stream, while every other format goes
                // through the writer.
                new InfoTableBinaryConverter().toStream(context.getOutputStream(), table, null, op);
                break;
            case COMPRESSEDJSON:
                new InfoTableCompressedJSONConverter().toWriter(context.getWriter(), table, null, op);
                break;
            default:
                break;
        }
    }

    private void processInfoTableVerticalOutput(HttpExecutionContext context, InfoTable table, String serviceURL, HTMLHyperlinkCollection nvc, Integer refreshRate) throws Exception {

        SerializationOptions op = new SerializationOptions(new SerializationOption[0]);

        switch (context.getResponseType()) {
            case HTML: {
                NamedValueCollection hmProps = new NamedValueCollection();
                hmProps.put("StartBody", new Boolean(true));
                hmProps.put("EndBody", new Boolean(true));
                hmProps.put("Title", serviceURL);
                // refreshRate goes to the HTML page unchanged; the other formats ignore it.
                hmProps.put("RefreshRate", refreshRate);
                hmProps.put("Heading", serviceURL);
                hmProps.put("ShowVertical", new Boolean(true));
                hmProps.put("Hyperlinks", nvc);
                hmProps.put("Stylesheet", "/Brilabex/css/thingworxapi.css");

                new InfoTableHTMLConverter().toWriter(context.getWriter(), table, hmProps, op);
            }
            break;
            case XML:
                new InfoTableXMLConverter().toWriter(context.getWriter(), table, new NamedValueCollection(), op);
                break;
            case JSON:
                new InfoTableJSONConverter().toWriter(context.getWriter(), table, new NamedValueCollection(), op);
                break;
            case COMPRESSEDJSON:
                new InfoTableCompressedJSONConverter().toWriter(context.getWriter(), table, new NamedValueCollection(), op);
                break;
            case CSV:
                new InfoTableCSVConverter().toWriter(context.getWriter(), table, new NamedValueCollection(), op);
                break;
            case BINARY:
                new InfoTableBinaryConverter().toStream(context.getOutputStream(), table, new NamedValueCollection(), op);
                break;
            default:
                break;
        }
    }

    public void processInfoTableOutputWithColumnsAndLinks(HttpExecutionContext context, InfoTable it, String srvcURL, String srvcName, String displayFields, String displayHeadings,
                                                          String linkField) throws Exception {

        SerializationOptions op = new SerializationOptions(new SerializationOption[0]);

        switch (context.getResponseType()) {
            case HTML: {
                NamedValueCollection hmProps = new NamedValueCollection();
                hmProps.put("StartBody", new Boolean(true));
                hmProps.put("EndBody", new Boolean(true));
                hmProps.put("Title", srvcName);
                hmProps.put("Heading", srvcName);
                hmProps.put("DisplayFields", displayFields);
                hmProps.put("DisplayHeadings", displayHeadings);
                hmProps.put("ServiceURL", srvcURL);
                hmProps.put("LinkField", linkField);
                hmProps.put("Stylesheet", "/Brilabex/css/thingworxapi.css");

                // displayFields and displayHeadings are passed as given, so their semicolon lists
                // must line up in count and order.
                new InfoTableHTMLConverter().toWriter(context.getWriter(), it, hmProps, op);
            }
            break;
            case XML:
                new InfoTableXMLConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case JSON:
                new InfoTableJSONConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case COMPRESSEDJSON:
                new InfoTableCompressedJSONConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case CSV:
                new InfoTableCSVConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case BINARY:
                new InfoTableBinaryConverter().toStream(context.getOutputStream(), it, new NamedValueCollection(), op);
                break;
            default:
                break;
        }
    }

    private void processFunctionDefinitionList(HttpExecutionContext context, RootEntity re) throws Exception {
        BaseManager _manager = getManager();

        // The permission check runs before the format switch. A caller without rights gets the
        // permission error even when they asked for HTML or XML.
        _manager.checkMetadataPermission(re, false);

        switch (context.getResponseType()) {
            // Only the JSON forms are served. HTML and XML are rejected as method not allowed, and
            // any other type writes nothing.
            case HTML:
                throw new InvalidRequestException("HTML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case XML:
                throw new InvalidRequestException("XML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case JSON:
            case COMPRESSEDJSON:
                // The entity must be a ScriptFunctionLibrary here; any other RootEntity fails this
                // cast.
                processJSONOutput(context, ((ScriptFunctionLibrary) re).GetFunctionDefinitionsAsJSON());
                break;
            default:
                break;
        }
    }

    private void processInstanceMetadataList(HttpExecutionContext context, RootEntity re, Boolean detailed) throws Exception {
        BaseManager _manager = getManager();

        _manager.checkMetadataPermission(re, false);

        switch (context.getResponseType()) {
            case HTML:
                throw new InvalidRequestException("HTML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case XML:
                throw new InvalidRequestException("XML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case JSON:
            case COMPRESSEDJSON:
                // detailed is unboxed here, so a null value throws NullPointerException instead of
                // being read as false.
                if (!detailed)
                    processJSONOutput(context, re.GetInstanceMetadataAsJSON());
                else
                    processJSONOutput(context, re.GetInstanceMetadataWithPermissionsAsJSON());
                break;
            default:
                break;
        }
    }

    private void processMetadataList(HttpExecutionContext context, RootEntity re, Boolean detailed) throws Exception {
        BaseManager _manager = getManager();


        // Only check the permission once the entity has a name
        if (StringUtilities.isNonEmpty(re.getName())) {
            _manager.checkMetadataPermission(re, false);
        }

        switch (context.getResponseType()) {
            case HTML:
                throw new InvalidRequestException("HTML Metadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case XML:
                throw new InvalidRequestException("XML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case JSON:
            case COMPRESSEDJSON:
                if (!detailed)
                    processJSONOutput(context, re.GetMetadataAsJSON());
                else
                    processJSONOutput(context, re.GetMetadataWithPermissionsAsJSON());
                break;
            default:
                break;
        }
    }

    private void processDefinitionList(HttpExecutionContext context, RootEntity re) throws Exception {
        BaseManager _manager = getManager();


        // Only check the permission once the entity has a name
        if (StringUtilities.isNonEmpty(re.getName())) {
            _manager.checkMetadataPermission(re, false);
        }

        switch (context.getResponseType()) {
            case HTML:
                throw new InvalidRequestException("HTML Metadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case XML:
                throw new InvalidRequestException("XML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case JSON:
            case COMPRESSEDJSON:
                // DEFINITION_ONLY limits the serialized entity to its definition.
                SerializationOptions serializationOptions = new SerializationOptions(new SerializationOption[]{SerializationOptions.ModeOption.DEFINITION_ONLY});
                // This waits at most 30 of SerializationUtilities.DEFAULT_UNIT for the serialized
                // definition. If it is not ready in time, get throws and nothing is written.
                processJSONOutput(context, (JSONObject) re.toJSON(serializationOptions).get(30L, SerializationUtilities.DEFAULT_UNIT));
                break;
            default:
                break;
        }
    }

    private void processXMLOutput(HttpExecutionContext context, Document doc) throws Exception {
        XMLUtilities.outputXMLDoc(doc, context.getWriter());
    }

    private void processJSONOutput(HttpExecutionContext context, JSONObject serviceData) throws Exception {
        // remove the isExternallyRouted aspect from property definitions if the realtime data subscription feature is not licensed
        if (!LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub")) {
            if (serviceData.has("thingShape") && serviceData.getJSONObject("thingShape").has("propertyDefinitions")) {
                removeExternalRouteAspects(serviceData.getJSONObject("thingShape").getJSONObject("propertyDefinitions"));
            }
            if (serviceData.has("effectiveShape") && serviceData.getJSONObject("effectiveShape").has("propertyDefinitions")) {
                removeExternalRouteAspects(serviceData.getJSONObject("effectiveShape").getJSONObject("propertyDefinitions"));
            }
            if (serviceData.has("propertyDefinitions")) {
                removeExternalRouteAspects(serviceData.getJSONObject("propertyDefinitions"));
            }
        }
        // Flushing pushes the JSON to the client at once, so the output is not left buffered in
        // the writer.
        JSONUtilities.writeJSON(serviceData, context.getWriter());
        context.getWriter().flush();
    }

    private InfoTable listQueryHelper(HttpExecutionContext context, BaseManager _manager) throws Exception {
        RootEntityCollection entities = _manager.getEntityCollection();

        // Get the parameters, if any, to filter the items by.
        int nMaxItems = context.getMaxItems();
        String nameMask = context.getNameMask();
        TagCollection tagsToCompare = context.getSearchTags();
        AspectCollection aspectsToCompare = context.getSearchAspects();

        // Allow user to get a list with effective permissions for the current user
        boolean bWithPermissions = (context.getRequestContext().getParameter("withPermissions") != null);

        InfoTable entries;
        // The permission shape is chosen so that rows can hold the read, update and delete columns
        // added below.
        if (bWithPermissions) {
            entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityListWithPermissions");
        } else {
            entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
        }
        int nItemCount = 0;

        try {
            // If there are any filters, pre-process them here
            AndFilterCollection allFilters = null;
            if (StringUtilities.isNonEmpty(nameMask)) {
                allFilters = new AndFilterCollection();
                allFilters.addFilter(new LikeFilter("name", nameMask, true, true, false));
                // The mask is matched against the "name" field of the result data shape, so both
                // list shapes must define that field.
                allFilters.resolveFields(entries.getDataShape());
            }

            // Invisible entities and those failing the tag or aspect match are dropped before any
            // permission check or name filter runs.
            for (Object value : entities.values()) {
                RootEntity entity = (RootEntity) value;
                if (!entity.isVisible()) continue;

                if (!entity.getTags().matches(tagsToCompare)) continue;
                if (!entity.getAspects().matches(aspectsToCompare)) continue;

                ValueCollection entryValues = entity.toEntityValueCollection();

                if (bWithPermissions) {
                    // Add permissions
                    boolean bRead = false;
                    try {
                        _manager.checkReadPermission(entity, false);
                        bRead = true;
                    } catch (Exception ex) {
                        // Ignore
                    }
                    boolean bUpdate = false;
                    try {
                        _manager.checkUpdatePermission(entity, false);
                        bUpdate = true;
                    } catch (Exception ex) {
                        // Ignore
                    }
                    boolean bDelete = false;
                    try {
                        _manager.checkDeletePermission(entity, false);
                        bDelete = true;
                    } catch (Exception ex) {
                        // Ignore
                    }

                    entryValues.put("read", new BooleanPrimitive(bRead));
                    entryValues.put("update", new BooleanPrimitive(bUpdate));
                    entryValues.put("delete", new BooleanPrimitive(bDelete));
                }

                if (allFilters != null) {
                    if (allFilters.evaluateFilter(entryValues)) {
                        entries.addRow(entryValues);
                        nItemCount += 1;
                        // The limit counts only rows that passed every check, and it is applied
                        // before the sort at the end. The result is therefore the first matching
                        // entities in collection order, not the first by name. Because the test
                        // runs after a row is added, a max of zero or less still returns one row
                        // when any entity matches.
                        if (nItemCount >= nMaxItems) {
                            break;
                        }
                    }
                } else {
                    entries.addRow(entryValues);
                    nItemCount += 1;
                    if (nItemCount >= nMaxItems) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Only the message of the original exception is carried over; its type and stack are
            // not kept.
            throw new Exception("Unable to get list : " + ex.getMessage());
        }

        // Rows are sorted by name only after the limit has cut the list.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true, false));
        entries.sortRows(sorts);


        return entries;
    }

    protected BaseManager getManager() {
        // The manager is picked by this servlet's name, so each subclass serves the collection
        // whose type matches its registered name.
        return BaseManager.getManagerFromCollectionType(getServletName());
    }

    private JSONArray handlePermissionDifferences(IDiffableObject prevPermissions, IDiffableObject newPermissions, ISecurable securable) throws Exception {
        JSONObject entityDiff = prevPermissions.getDifferences(newPermissions).toJSON();
        JSONArray differences = entityDiff.optJSONArray("rows");
        // The project is notified only when there is at least one difference row. If the diff JSON
        // has no "rows" array, null is returned and nothing is notified.
        if (null != differences && differences.length() != 0) {
            try {
                if (securable instanceof RootEntity) {
                    ((RootEntity) securable).notifyProjectChange(false);
                }
            } catch(Exception e) {
                // A failure to notify the project is logged and not rethrown, so the caller still
                // receives the differences.
                _logger.error("Unable to change state and version of project, cause : {}", e.getMessage());
            }
        }
        return differences;
    }

    protected void addEmptyJsonToResponseIfNeeded(HttpExecutionContext context) throws Exception {
        // A null context writes nothing. Only the JSON and compressed JSON types get an empty
        // object; other types write nothing.
        if (context != null) {
            switch (context.getResponseType()) {
                case JSON:
                case COMPRESSEDJSON:
                    processJSONOutput(context, new JSONObject());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A “preview request” is defined as any request that is
     * * GET , matches the function LIST and characteristic “Preview”, and asks for an “HTML” response
     */
    private boolean isPreviewRequest(HttpExecutionContext context) {
        // The characteristic is tested for null before its name is read, so a request without a
        // characteristic is never a preview. Method and function type are enum values, so ==
        // compares them.
        return context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET &&
                context.getRequestContext().getFunctionType() == RESTAPIConstants.FunctionType.LIST &&
                context.getRequestContext().getCharacteristic() != null &&
                context.getRequestContext().getCharacteristicName().equals("Preview") &&
                context.getResponseType() == HttpExecutionContext.ResponseType.HTML;
    }

    /**
     * Remove the isExternallyRouted aspect from every property definition in the list
     */
    private void removeExternalRouteAspects(JSONObject properties) {
        // org.json returns null from names() on an empty object, so the length test keeps forEach
        // from running on null.
        if (properties != null && properties.length() > 0) {
            JSONArray names = properties.names();
            names.forEach(name -> {
                JSONObject property = properties.getJSONObject((String) name);
                // Every property definition must carry an "aspects" object; getJSONObject throws
                // JSONException when one is missing.
                JSONObject aspects = property.getJSONObject("aspects");
                aspects.remove("isExternallyRouted");
            });
        }
    }
}
