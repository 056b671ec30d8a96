/*
 * Exposes a connected gateway's services: some forward browse and configuration push/pull requests
 * to the remote side through callService, and others work locally on things, logs and properties.
 * The IndustrialFileRepository property is shared state. SetIndustrialFileRepository writes it,
 * and both configuration transfers read it and check that it names an existing FileRepository
 * thing before any remote call. Industrial things are tied to this gateway by an IndustrialThing
 * property holding its name; GetIndustrialThings finds them, and GetBoundItems and dispose build
 * on that list. deactivate records the enabled flag so that a later refused dispose can restore
 * it.
 */
package com.brilabex.things.connected;

import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.Log;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.queries.InfoTableFunctions;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.LogManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Declares four properties whose names come from the constants below, so annotations and
 * setPropertyVTQ calls always use the same strings. The repository name is persistent, read-only
 * and hidden, with SystemRepository as its default. The two status codes are not persistent and
 * start at -1 until SetPushStatus or SetPullStatus writes a value.
 */
@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(
		    name = IndustrialGateway.INDUSTRIAL_FILE_REPOSITORY, 
		    description = "File Repository for Industrial Configurations", 
		    category = "Configuration",
		    baseType = "THINGNAME", 
		    aspects = {
		        "isPersistent:true",
		        "isReadOnly:true",
		        "isHidden:true",
		        "thingTemplate:FileRepository",
		        "defaultValue:SystemRepository"
		    }),
		@BrilabexPropertyDefinition(
            name = IndustrialGateway.CONFIGURATION_PUSH_STATUS, 
            description = "Status code for PushConfigToEdge", 
            category = "Configuration",
            baseType = "INTEGER", 
            aspects = {
                "isPersistent:false",
                "isReadOnly:true",
                "defaultValue:-1"
        }),
        @BrilabexPropertyDefinition(
            name = IndustrialGateway.PUSH_STATUS_MESSAGE, 
            description = "Status message for PushConfigToEdge", 
            category = "Configuration",
            baseType = "STRING", 
            aspects = {
                "isPersistent:false",
                "isReadOnly:true"
        }),
        @BrilabexPropertyDefinition(
            name = IndustrialGateway.CONFIGURATION_PULL_STATUS, 
            description = "Status code for PullConfigFromEdge", 
            category = "Configuration",
            baseType = "INTEGER", 
            aspects = {
                "isPersistent:false",
                "isReadOnly:true",
                "defaultValue:-1"
        })
})
@BrilabexImplementedShapeDefinitions( shapes = {
        @BrilabexImplementedShapeDefinition (
                name = "Gateway"
        )
})
@BrilabexBaseTemplateDefinition(name = "RemoteThingWithFileTransfer")
public final class IndustrialGateway extends RemoteThingWithFileTransfer {
    
    // These names are shared by the property annotations, getPropertyValue in the push and pull
    // services, and the setPropertyVTQ calls in the private setter services.
    public static final String INDUSTRIAL_FILE_REPOSITORY = "IndustrialFileRepository";
    public static final String CONFIGURATION_PUSH_STATUS = "ConfigurationPushStatus";
    public static final String PUSH_STATUS_MESSAGE = "PushStatusMessage";
    public static final String CONFIGURATION_PULL_STATUS = "ConfigurationPullStatus";
    
	// BulkLog reports rejected or failed entries through this logger and never throws, so one bad
	// entry does not fail the whole asynchronous call.
	static Logger _logger = LogUtilities.getInstance().getApplicationLogger(IndustrialGateway.class);

	// Needed to rename fields
	static InfoTableFunctions itFunctions = new InfoTableFunctions();
	
	/**
     * Used to store the enabled state during the deactivate/activate cycle
     */
    private boolean wasEnabled = false;
    
    /* Constants */
    
    private static final String INDUSTRIAL_THING = "IndustrialThing";
    
	// Finds the things that implement IndustrialThingShape and whose IndustrialThing field equals
	// this gateway's name. It returns only their names, in an "item" column under the
	// GenericStringList shape. A null maxItems becomes 500, the same as the declared default. A
	// fractional limit is truncated by intValue, so 2.9 returns at most 2 rows.
	@BrilabexServiceDefinition(
	        isLocalOnly = true, 
	        name = "GetIndustrialThings",
			description = "Get the Industrial Things associated with this Gateway", 
			category = "Queries"
	)
	@BrilabexServiceResult(
			name = "result",
			description = "The industrial things associated with this gateway",
			baseType = "INFOTABLE",
			aspects = {
				"dataShape:GenericStringList"
			}
	)
	public InfoTable GetIndustrialThings(
	        @BrilabexServiceParameter (
	                name = "maxItems", 
	                description = "Maximum number of items to return",
	                baseType = "NUMBER",
	                aspects = {
	                        "defaultValue:500"
	        }) Double maxItems
    ) throws Exception {
		ThingShape industrialThingShape = ThingShapeManager.getInstance().getEntity("IndustrialThingShape");
		// The EQ filter on the IndustrialThing field against getName() is the only link between a
		// gateway and its industrial things, so renaming the gateway breaks the match.
		RangeFilter nameFilter = new RangeFilter(INDUSTRIAL_THING, RangeFilter.Type.EQ, this.getName(), true);
		// Null arrives when a caller passes it directly, as dispose does, so the 500 default is
		// applied here too.
		if (maxItems == null) {
            maxItems = 500.0;
        }
		// Only the "name" column is requested as named data, which keeps the returned table to a
		// single field before the rename.
		InfoTable things = industrialThingShape.queryImplementingThingsWithNamedData(
		        maxItems.intValue(), 
		        null, 
		        nameFilter, 
		        false,
		        Collections.singletonList("name"), 
		        new ArrayList<String>());
		// GetBoundItems and dispose read the "item" column, so the rename must happen before the
		// table is returned.
		itFunctions.RenameField(things, "name", "item");
		things.setDataShape(DataShapeManager.getInstance().getDataShapeDefinition("GenericStringList").shallowClone()); // GenericStringList just contains a known 'item' field
		return things;
	}

    // Forwards the request unchanged to the remote side's BrowseGroups service and returns its
    // table as is. A null path or filter is left out of the parameters entirely, not sent as an
    // empty string, so the remote side applies its own default.
    @BrilabexServiceDefinition(
            isLocalOnly = true, 
            name = "BrowseGroups",
            description = "Browse Groups", 
            category = "Configuration"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "The groups",
            baseType = "INFOTABLE",
            aspects = {
                "dataShape:IndustrialGroups"
            }
    )
    public InfoTable BrowseGroups(
            @BrilabexServiceParameter (
                    name = "path", 
                    description = "Path to start the search",
                    baseType = "STRING"
            ) String path,
            @BrilabexServiceParameter (
                    name = "filter", 
                    description = "Filter on the group names",
                    baseType = "STRING"
            ) String filter
    ) throws Exception {
        ValueCollection params = new ValueCollection();
        if (path != null) {
            params.put("path", new StringPrimitive(path));
        }
        if (filter != null) {
            params.put("filter", new StringPrimitive(filter));
        }
        return callService("BrowseGroups", params, BaseTypes.INFOTABLE);
    }
    
    // Same forwarding pattern as BrowseGroups, but it calls the remote BrowseItems service. A null
    // argument is omitted from the parameter collection rather than sent as empty.
    @BrilabexServiceDefinition(
            isLocalOnly = true, 
            name = "BrowseItems",
            description = "Browse Items", 
            category = "Configuration"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "The items",
            baseType = "INFOTABLE",
            aspects = {
                "dataShape:IndustrialItems"
            }
    )
    public InfoTable BrowseItems(
            @BrilabexServiceParameter (
                    name = "path", 
                    description = "Path to start the search",
                    baseType = "STRING"
            ) String path,
            @BrilabexServiceParameter (
                    name = "filter", 
                    description = "Filter on the item names",
                    baseType = "STRING"
            ) String filter
    ) throws Exception {
        ValueCollection params = new ValueCollection();
        if (path != null) {
            params.put("path", new StringPrimitive(path));
        }
        if (filter != null) {
            params.put("filter", new StringPrimitive(filter));
        }
        return callService("BrowseItems", params, BaseTypes.INFOTABLE);
    }
    
    // Writes a batch of remote log entries into the ApplicationLog entity row by row. A null table
    // only logs a warning. More than 500 rows rejects the whole batch, so 501 rows write nothing.
    // If ApplicationLog cannot be found, the method returns without writing or reporting anything.
    @BrilabexServiceDefinition(
            isLocalOnly = true, 
            isPrivate = true, 
            name = "BulkLog",
            description = "Bulk logging service", 
            category = "Logging", 
            aspects = { "isAsync:true" }
    )
    public void BulkLog(
            @BrilabexServiceParameter (
                    name = "logs", 
                    description = "List of logs to post", 
                    baseType = "INFOTABLE",
                    aspects = { "dataShape:LogEntry" }
            ) InfoTable logs) {
        if (logs == null) {
            _logger.warn("Null logs for BulkLog");
            return;
        }
        if (logs.getRowCount() > 500) {
            _logger.error("Number of logs exceeds 500");
            return;
        }
        Log applicationLog = LogManager.getInstance().getEntity("ApplicationLog");
        if (applicationLog != null) {
            for (ValueCollection log : logs.getRows()) {
                String level = log.getStringValue("level");
                String content = log.getStringValue("content");
                String origin = log.getStringValue("origin");
                try {
                    // The level check uses the SLF4J Level names TRACE, DEBUG, INFO, WARN and
                    // ERROR after upper-casing, so "warn" passes. The original, un-upper-cased
                    // string is what gets written. A null level throws on toUpperCase, and the
                    // catch below treats that as an illegal level.
                    Level.valueOf(level.toUpperCase());
                } catch (Exception e) {
                    // only log an error if we aren't sure what log level the
                    // log is, there may be data issues with the actual messages,
                    // this way we don't lose the whole list of messages because
                    // of one invalid one
                    _logger.error("Illegal log level: [" + level + "] sent to BulkLog, message: " + content + ", origin: " + origin);
                    // don't write the message
                    continue;
                }
                // A write failure is logged with the entry's details and the loop goes on with the
                // next row.
                try {
                    // we will keep track of issues with the logging subsystem
                    applicationLog.Write(origin, level, content);
                } catch (Exception e) {
                    _logger.error("Error writing to application Log, level: " + level + ", message: " + content + ", origin: " + origin);
                }
            }
        }
    }

	// Builds one row for each remote property binding that has a tagAddress aspect, across all of
	// this gateway's industrial things. It stops once maxItems rows are collected and then sorts
	// them by name. Bindings without aspects or without tagAddress are skipped silently.
	@BrilabexServiceDefinition(
            name = "GetBoundItems",
            description = "Returns a list of all items bound to properties for this Industrial Gateway's Industrial Things",
            category = "Queries"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "The items",
            baseType = "INFOTABLE",
            aspects = {
                "dataShape:IndustrialBoundItems"
            }
    )
    public InfoTable GetBoundItems(
            @BrilabexServiceParameter (
                    name = "maxItems", 
                    description = "Maximum number of items to return",
                    baseType = "INTEGER",
                    aspects = {
                            "defaultValue:500"
            }) Integer maxItems
    ) throws Exception {
	    // A limit below one is refused before any work, so maxItems 0 or -5 produces a
	    // NOT_ACCEPTABLE error instead of an empty table.
	    if (maxItems < 1) {
	        throw new InvalidRequestException("maxItems must be at least 1, but was: " + maxItems, STATUS_NOT_ACCEPTABLE);
	    }
	    InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("IndustrialBoundItems");
	    // Integer.MAX_VALUE lifts the 500 default so that every industrial thing is scanned, and
	    // maxItems limits bound items rather than things.
	    InfoTable thingList = GetIndustrialThings((double) Integer.MAX_VALUE);
	    thingLoop: for (ValueCollection thingName : thingList.getRows()) {
	        // Each thing is looked up by the "item" name that GetIndustrialThings produced.
	        Thing industrialThing = ThingManager.getInstance().getEntityDirect(thingName.getStringValue("item"));
	        RemotePropertyBindingCollection remoteBindings = industrialThing.getEffectiveRemotePropertyBindings();
	        for (RemotePropertyBinding remoteBinding : remoteBindings.values()) {
	            AspectCollection aspects = remoteBinding.getAspects();
	            if (aspects != null && aspects.size() > 0) {
	                if (aspects.hasAspect("tagAddress")) {
	                    ValueCollection boundItem = new ValueCollection();
	                    String tagAddress = aspects.getStringAspect("tagAddress");
	                    String tagName;
	                    String tagSource = "";
	                    // The address is split at its last dot. For example,
	                    // "Channel1.Device1.Tag1" gives name "Tag1" and source "Channel1.Device1".
	                    // An address with no dot becomes the whole name with an empty source.
	                    if (tagAddress.contains(".")) {
	                        tagName = tagAddress.substring(tagAddress.lastIndexOf('.') + 1);
	                        tagSource = tagAddress.substring(0, tagAddress.lastIndexOf('.'));
	                    } else {
	                        tagName = tagAddress;
	                    }
	                    boundItem.put("name", new StringPrimitive(tagName));
	                    // get quality from the property value
	                    boundItem.put(
	                            "quality",
	                            new StringPrimitive(industrialThing.getPropertyQuality(remoteBinding.getName()).toString()));
	                    boundItem.put("source", new StringPrimitive(tagSource));
	                    boundItem.put("industrialDataType",
	                            new StringPrimitive(aspects.getStringAspect("industrialDataType")));
	                    boundItem.put("tagAddress", new StringPrimitive(tagAddress));
	                    boundItem.put("thingName", new StringPrimitive(industrialThing.getName()));
	                    boundItem.put("propertyName", new StringPrimitive(remoteBinding.getName()));
	                    // A missing or non-numeric scanRate aspect makes parseInt throw
	                    // NumberFormatException (Integer.parseInt also throws it for a null
	                    // string). The row is then added without a scanRate column value.
	                    Integer scanRate = null;
	                    try {
	                        scanRate = Integer.parseInt(aspects.getStringAspect("scanRate"));
	                    } catch (NumberFormatException e) {
	                        // Do nothing because scanRate stays null.
	                    }
	                    if (scanRate != null) {
	                        boundItem.put("scanRate", new IntegerPrimitive(scanRate));
	                    }
	                    // baseType comes from the thing's effective property definition for the
	                    // bound property, not from the binding's aspects.
	                    PropertyDefinition property = industrialThing.getEffectivePropertyDefinition(remoteBinding.getName());
	                    boundItem.put("baseType", new StringPrimitive(property.getBaseType().toString()));
	                    result.addRow(boundItem);
	                    // The labelled break leaves both loops at once. With maxItems 3, scanning
	                    // stops right after the third matching binding, even partway through a
	                    // thing. The rows kept are therefore the first found, not the first by
	                    // name.
	                    if (result.RowCount() >= maxItems) {
	                        break thingLoop;
	                    }
	                }
	            }
	        }
	    }
	    // Sorting runs after the cut-off, so it only orders the rows already kept. A table with
	    // zero or one row is returned without sorting.
	    if (result.getRowCount() > 1) {
            // sort the items by name
            SortCollection sorts = new SortCollection();
            sorts.addSort(new GenericSorter("name", true, false));
            result.sortRows(sorts);
        }
		return result;
	}
	
	// Passes this thing to ThingManager.persistTransientThing with no checks of its own.
	@BrilabexServiceDefinition(isLocalOnly = true, name = "SaveTransientThing", description = "Save a transient remote thing", category = "Configuration", isPrivate = true)
	public void SaveTransientThing() throws Exception {
		ThingManager.getInstance().persistTransientThing(this);
	}

    // Decides by extension alone, ignoring case. "Plant.SOPF" and "line.slpf" give true, while
    // "plant.opf", "line.lpf" and "cfg.json" give false. A blank name is rejected instead of
    // returning false. The comparisons expect getFileExtension to include the leading dot.
    @BrilabexServiceResult(
            name = "result", 
            description = "indicates if the project file is encrypted", 
            baseType = "BOOLEAN"
    )   
    @BrilabexServiceDefinition(
            name = "IsProjectEncrypted",
            description = "returns a value indicating if a project file is encrypted.")
    public boolean IsProjectEncrypted(
            @BrilabexServiceParameter (
                    name = "sourceFileName", 
                    baseType = "STRING"
            ) String sourceFileName) throws Exception {
        if (StringUtils.isBlank(sourceFileName)) {
            throw new InvalidRequestException("The sourceFileName cannot be null or empty", STATUS_NOT_ACCEPTABLE);
        }
        String fileExt = PathUtilities.getFileExtension(sourceFileName);
        return fileExt.equalsIgnoreCase(".sopf")
                || fileExt.equalsIgnoreCase(".slpf");
    }
    
	// Checks everything locally before the remote call, in this order: the repository property is
	// set, path and file name are not blank, the repository thing exists and implements
	// FileRepository, the extension is allowed, and the file exists. Only then does it call the
	// remote PushConfigToEdge. The remote side must answer with a first row whose "result" equals
	// the HTTP ACCEPTED code, or the call fails.
	@BrilabexServiceDefinition(
			name = "PushConfigToEdge",
            description = "Send and install a configuration to the edge"
	)
	public void PushConfigToEdge(
	        @BrilabexServiceParameter(
	                name = "sourcePath",
	                description = "",
	                baseType = "STRING") 
	    String sourcePath,
	    @BrilabexServiceParameter(
	            name = "sourceFileName",
	            description = "",
	            baseType = "STRING") 
	    String sourceFileName,
	    @BrilabexServiceParameter(
	            name = "filePassword",
	            description = "Password for encrypted configuration files",
	            baseType = "STRING",
	            aspects = { "defaultValue:" }) 
	    String filePassword) throws Exception {
	    // The property value may be null, which the blank check below treats like an empty name.
	    IPrimitiveType repoProp = getPropertyValue(IndustrialGateway.INDUSTRIAL_FILE_REPOSITORY);
	    String sourceRepository = null;
	    if (repoProp != null) {
	        sourceRepository = repoProp.getStringValue();
	    }
	    if (StringUtils.isBlank(sourceRepository)) {
	        throw new InvalidRequestException("The IndustrialFileRepository property must be set to a FileRepository Thing", STATUS_NOT_ACCEPTABLE);
	    }
	    if (StringUtils.isBlank(sourcePath)) {
	        throw new InvalidRequestException("The sourcePath cannot be null or empty", STATUS_NOT_ACCEPTABLE);
	    }
	    if (StringUtils.isBlank(sourceFileName)) {
	        throw new InvalidRequestException("The sourceFileName cannot be null or empty", STATUS_NOT_ACCEPTABLE);
	    }
        Thing sourceThing = ThingManager.getInstance().getEntity(sourceRepository);
        if (sourceThing == null) {
            throw new InvalidRequestException("The IndustrialFileRepository [" + sourceRepository + "] does not exist", STATUS_NOT_ACCEPTABLE);
        }
        // The template check comes before the cast to FileRepositoryThing, so a thing of another
        // kind gets a clear NOT_ACCEPTABLE error instead of a ClassCastException.
        if (!sourceThing.implementsTemplate("FileRepository")) {
            throw new InvalidRequestException("The IndustrialFileRepository [" + sourceRepository + "] is not a FileRepository Thing", STATUS_NOT_ACCEPTABLE);
        }
        FileRepositoryThing sourceRepoThing = (FileRepositoryThing) sourceThing;
        // The extension is read from the joined path, so it is the file name's extension that
        // counts. For example, "configs" plus "line1.opf" passes and "setup.xml" is rejected.
        String fullPath = PathUtilities.concatPaths(sourcePath, sourceFileName);
        String fileExt = PathUtilities.getFileExtension(fullPath);
        // This list holds the two extensions that IsProjectEncrypted treats as encrypted, plus
        // their plain forms and json.
        if (!fileExt.equalsIgnoreCase(".opf") &&
                !fileExt.equalsIgnoreCase(".sopf") &&
                !fileExt.equalsIgnoreCase(".json") &&
                !fileExt.equalsIgnoreCase(".lpf") &&
                !fileExt.equalsIgnoreCase(".slpf")) {
            throw new InvalidRequestException("The sourceFileName extension must be 'opf', 'sopf', 'lpf', 'slpf', or 'json'", STATUS_NOT_ACCEPTABLE);
        }
        // this will throw an error if the file cannot be found
        sourceRepoThing.GetFileInfo(fullPath);
        // now we can call the service
        ValueCollection params = new ValueCollection();
        // The repository name is sent along with path and file, so the remote side receives the
        // same repository that was just checked here.
        params.put("sourceRepository", new StringPrimitive(sourceRepository));
        params.put("sourcePath", new StringPrimitive(sourcePath));
        params.put("sourceFileName", new StringPrimitive(sourceFileName));
        params.put("filePassword", new StringPrimitive(filePassword));
        InfoTable result = callService("PushConfigToEdge", params, BaseTypes.INFOTABLE);
        if (result.getRowCount() > 0) {
            // A code other than ACCEPTED is turned back into a StatusCode and raised, so the
            // caller sees the remote side's own status instead of a generic error.
            Integer serviceResult = (Integer) result.getRow(0).getValue("result");
            if (serviceResult != StatusCode.STATUS_ACCEPTED.httpCode()) {
                throw new GenericHTTPException("The request to push a configuration was not accepted", StatusCode.fromHttpCode(serviceResult.shortValue()));
            }
        } else {
            // An empty answer counts as a failure, because nothing confirms that the push was
            // accepted.
            throw new InvalidRequestException("The request to push a configuration did not send a status", STATUS_NOT_ACCEPTABLE);
        }
	}
	
	// Mirrors PushConfigToEdge for the opposite direction, with the file name becoming the target
	// the remote side writes into the repository. It checks the extension on targetFileName and
	// validates the joined path with validatePath, but does not check that the file exists,
	// because the file may not exist yet. Path checks run here before the repository lookup,
	// unlike the push order.
	@BrilabexServiceDefinition(
            name = "PullConfigFromEdge",
            description = "Get a configuration from the edge"
    )
    public void PullConfigFromEdge(
            @BrilabexServiceParameter(
                    name = "targetPath",
                    description = "",
                    baseType = "STRING") 
        String targetPath,
        @BrilabexServiceParameter(
                name = "targetFileName",
                description = "",
                baseType = "STRING") 
        String targetFileName,
        @BrilabexServiceParameter(
                name = "targetPassword",
                description = "Password for encrypted configuration files",
                baseType = "STRING",
                aspects = { "defaultValue:" }) 
        String targetPassword) throws Exception {
        IPrimitiveType repoProp = getPropertyValue(IndustrialGateway.INDUSTRIAL_FILE_REPOSITORY);
        String targetRepository = null;
        if (repoProp != null) {
            targetRepository = repoProp.getStringValue();
        }
        if (StringUtils.isBlank(targetRepository)) {
            throw new InvalidRequestException("The IndustrialFileRepository property must be set to a FileRepository Thing", STATUS_NOT_ACCEPTABLE);
        }
        if (StringUtils.isBlank(targetPath)) {
            throw new InvalidRequestException("The targetPath cannot be null or empty", STATUS_NOT_ACCEPTABLE);
        }
        if (StringUtils.isBlank(targetFileName)) {
            throw new InvalidRequestException("The targetFileName cannot be null or empty", STATUS_NOT_ACCEPTABLE);
        }
        String fileExt = PathUtilities.getFileExtension(targetFileName);
        if (!fileExt.equalsIgnoreCase(".opf") &&
                !fileExt.equalsIgnoreCase(".sopf") &&
                !fileExt.equalsIgnoreCase(".json") &&
                !fileExt.equalsIgnoreCase(".lpf") &&
                !fileExt.equalsIgnoreCase(".slpf")) {
            throw new InvalidRequestException("The targetFileName extension must be 'opf', 'sopf', 'lpf', 'slpf', or 'json'", STATUS_NOT_ACCEPTABLE);
        }
        // validatePath runs on the joined target path; it is expected to throw for a path it
        // refuses, and the remote call is never made if it does.
        PathUtilities.validatePath(PathUtilities.concatPaths(targetPath, targetFileName));
        Thing targetThing = ThingManager.getInstance().getEntity(targetRepository);
        if (targetThing == null) {
            throw new InvalidRequestException("The IndustrialFileRepository [" + targetRepository + "] does not exist", STATUS_NOT_ACCEPTABLE);
        }
        if (!targetThing.implementsTemplate("FileRepository")) {
            throw new InvalidRequestException("The IndustrialFileRepository [" + targetRepository + "] is not a FileRepository Thing", STATUS_NOT_ACCEPTABLE);
        }
        // now we can call the service
        ValueCollection params = new ValueCollection();
        params.put("targetRepository", new StringPrimitive(targetRepository));
        params.put("targetPath", new StringPrimitive(targetPath));
        params.put("targetFileName", new StringPrimitive(targetFileName));
        params.put("targetPassword", new StringPrimitive(targetPassword));
        // The result is handled exactly as in the push: the first row's "result" must be ACCEPTED,
        // and an empty table is an error.
        InfoTable result = callService("PullConfigFromEdge", params, BaseTypes.INFOTABLE);
        if (result.getRowCount() > 0) {
            Integer serviceResult = (Integer) result.getRow(0).getValue("result");
            if (serviceResult != StatusCode.STATUS_ACCEPTED.httpCode()) {
                throw new GenericHTTPException("The request to pull a configuration was not accepted", StatusCode.fromHttpCode(serviceResult.shortValue()));
            }
        } else {
            throw new InvalidRequestException("The request to pull a configuration did not send a status", STATUS_NOT_ACCEPTABLE);
        }
    }
	
	// Records the outcome of a push on the thing taken from the current call context
	// (getMeContext), not on this instance directly. The code and message are always written
	// together. A null message is stored as an empty string, so a previous message never remains
	// next to a new code. A null code is rejected before either property changes.
	@BrilabexServiceDefinition(
            name = "SetPushStatus",
            description = "Set the status of a push configuration",
            isPrivate = true
    )
    public void SetPushStatus(
            @BrilabexServiceParameter(
                    name = "statusValue",
                    description = "Status value of a push configuration",
                    baseType = "INTEGER") 
        Integer statusValue,
        @BrilabexServiceParameter(
                name = "statusMessage",
                description = "Status message for a push configuration",
                baseType = "STRING") 
        String statusMessage) throws Exception {
	    if (statusValue != null) {
	        Thing me = (Thing) ThreadLocalContext.getMeContext();
	        me.setPropertyVTQ(CONFIGURATION_PUSH_STATUS, new VTQ(new IntegerPrimitive(statusValue)), true, true, false);
	        if (statusMessage == null) {
	            statusMessage = "";
            }
            me.setPropertyVTQ(PUSH_STATUS_MESSAGE, new VTQ(new StringPrimitive(statusMessage)), true, true, false);
	    } else {
	        throw new InvalidRequestException("The statusValue cannot be null", STATUS_NOT_ACCEPTABLE);
	    }
    }
	
	// Only a code is stored for pulls; no message property exists for the pull direction. A null
	// value is rejected without writing anything.
	@BrilabexServiceDefinition(
            name = "SetPullStatus",
            description = "Set the status of a pull configuration",
            isPrivate = true
    )
    public void SetPullStatus(
            @BrilabexServiceParameter(
                    name = "statusValue",
                    description = "Status value of a pull configuration",
                    baseType = "INTEGER") 
        Integer statusValue) throws Exception {
        if (statusValue != null) {
            Thing me = (Thing) ThreadLocalContext.getMeContext();
            me.setPropertyVTQ(CONFIGURATION_PULL_STATUS, new VTQ(new IntegerPrimitive(statusValue)), true, true, false);
        } else {
            throw new InvalidRequestException("The statusValue cannot be null", STATUS_NOT_ACCEPTABLE);
        }
    }
	
	// Sets the read-only repository property on the context thing. The name is stored without
	// checking that such a thing exists; PushConfigToEdge and PullConfigFromEdge check existence
	// and template each time they use it.
	@BrilabexServiceDefinition(
	        name = "SetIndustrialFileRepository",
	        description = "Set the value of the read-only File Repository property",
	        isPrivate = true
	)
	public void SetIndustrialFileRepository(
	        @BrilabexServiceParameter(
	                name = "fileRepository",
	                description = "Value of the read-only File Repository property",
	                baseType = "THINGNAME",
	                aspects = { "thingTemplate:FileRepository" }) 
	    String fileRepository) throws Exception {
	    if (fileRepository != null) {
	        Thing me = (Thing) ThreadLocalContext.getMeContext();
	        me.setPropertyVTQ(INDUSTRIAL_FILE_REPOSITORY, new VTQ(new StringPrimitive(fileRepository)), true, true, false);
	    } else {
	        throw new InvalidRequestException("The fileRepository cannot be null", STATUS_NOT_ACCEPTABLE);
	    }
	}
	
	// The enabled flag is captured before super.deactivate, so the value saved is the one from
	// before deactivation. dispose relies on this when it restores the thing.
	@Override
	public void deactivate(ContextType contextType) throws Exception {
	    wasEnabled = isEnabled();
	    super.deactivate(contextType);
	}
	
	// Refuses deletion while any industrial thing still names this gateway. In that case it
	// restores the enabled state saved by deactivate, reactivates, and throws NOT_ACCEPTABLE. If
	// deactivate did not run first, wasEnabled keeps its initial false, and the thing comes back
	// disabled.
	@Override
    public void dispose() throws Exception {
	    // A null limit means at most 500 names are fetched. Only whether any row exists matters,
	    // but the error message reports the fetched count, which is capped at 500.
	    InfoTable industrialThings = GetIndustrialThings(null);
	    if (industrialThings.getRowCount() > 0) {
            // The enabled flag is restored before activate, so the thing comes back in the state
            // it had before deactivation.
            this.setEnabled(wasEnabled);
            this.activate();
            throw new InvalidRequestException("Cannot delete an IndustrialGateway Thing with " + industrialThings.getRowCount() + " referencing Industrial Things", STATUS_NOT_ACCEPTABLE);
	    }
	    super.dispose();
	}
	
}
