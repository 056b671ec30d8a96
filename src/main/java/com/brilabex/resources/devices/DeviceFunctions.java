/*
 * Exposes device and binding queries as services. Each one builds an InfoTable from a named data
 * shape and fills it from ThingManager; the binding services also read names from the endpoint
 * binding registry of the WebSocket communications subsystem. A bound name that starts with '*' is
 * treated as an identifier, and the star is stripped before the name is returned. A bound name
 * counts as unbound when no thing with that exact name, star included, exists. Thing rows come
 * from EntityUtilities.summarizeThing, and the shown code drops any null summary.
 */
package com.brilabex.resources.devices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.server.endpoints.EndpointBindingRegistry;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.subsystems.websockets.WSCommunicationsSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.projections.GenericQuery;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.stream.StreamSupport;

import org.json.JSONObject;

@BrilabexExtensionApiClass(
    since = { 6, 6 },
    canInstantiate = true
)
public class DeviceFunctions extends Resource {

  	@BrilabexExtensionApiMethod(
  	  	        since = { 6, 6}
  	)
  	@BrilabexServiceDefinition(
  			name="SearchDevices", 
  			description = "Retrieve a list of Devices that match the options specified.", 
  			category="Queries"
  	)
  	@BrilabexServiceResult(
  			name = "result",
  			description = "Matching Devices",
  			baseType = "INFOTABLE",
  			aspects = { "dataShape:DeviceStatus" }
  	)
  	public InfoTable SearchDevices(
        @BrilabexServiceParameter(
            name="query",
            description = "Query definition",
            baseType = "QUERY"
        ) JSONObject query,
  	    @BrilabexServiceParameter(
  	            name="nameMask",
  	            description = "Name pattern",
  	            baseType = "STRING"
  	    ) String nameMask,
  	    @BrilabexServiceParameter(
  	            name="thingShape",
  	            description = "Filter only for devices that implement this shape",
  	            baseType = "THINGSHAPENAME",
  	            aspects = { }
  	    ) String thingShape,
  	    @BrilabexServiceParameter(
  	            name="thingTemplate",
  	            description = "Filter only for devices that are derived from this template",
  	            baseType = "THINGTEMPLATENAME",
  	            aspects = { }
  	    ) String thingTemplate,
  	    @BrilabexServiceParameter(
  	  			name="maxItems",
  	  			description = "Maximum number of items to return",
  	  			baseType = "NUMBER",
  	  			aspects={"defaultValue:500"}
  	  	) Double maxItems) throws Exception {
  	  
  	  // Created from the DeviceStatus shape so that thing summaries can be added as rows. The
  	  // generic query at the end also runs on this table.
  	  InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("DeviceStatus");
  	  
  	  // Candidates are the things that implement the Connectable shape. If that shape is not
  	  // found, the loop gets a table with no rows and the result is empty.
  	  ThingShape shape = ThingShapeManager.getInstance().getEntityDirect("Connectable");
  	  InfoTable implementedTable;
  	  ThingManager manager = ThingManager.getInstance();
      if (shape != null) {
          // The cap passed here is the total number of things, so this query does not trim the
          // candidates. maxItems takes effect only after filtering and querying.
          double items = manager.getEntityCollection().size();
    	  implementedTable = shape.QueryImplementingThings(items, null, nameMask, null);                  
      } else {
    	  // Copies the structure of the still-empty result, which leaves the loop below no rows to
    	  // visit.
    	  implementedTable = resultTable.cloneStructure();
      }
  	  
  	  for (int rowIndex = 0; rowIndex < implementedTable.RowCount(); rowIndex++) {
  		  ValueCollection row = implementedTable.getRow(rowIndex);
  		  String thingName = row.getStringValue("name");
  		  Thing thing = manager.getEntityDirect(thingName);
  		  // When thingShape or thingTemplate is not a non-empty string, that filter is skipped.
  		  // When both are given, a thing must satisfy both to be summarized.
  		  if (!StringUtilities.isNonEmpty(thingShape) || thing.implementsShape(thingShape)) {
              if (!StringUtilities.isNonEmpty(thingTemplate) || thing.IsDerivedFromTemplate(thingTemplate)) {
                  ValueCollection values = EntityUtilities.summarizeThing(thing);
                  if (values != null) {
                      resultTable.addRow(values);
                  }
              }  	  
  		  }
  	  }
    	
  	  // The caller's query runs on the filtered rows first, and topNToNewTable then keeps the
  	  // leading rows. maxItems is rounded to the nearest whole number, so 2.5 keeps 3 rows and 2.4
  	  // keeps 2.
  	  InfoTable result = GenericQuery.query(resultTable, query);
      return result.topNToNewTable((int) Math.round(maxItems));
  	}
  	
  	@BrilabexExtensionApiMethod(
        since = { 6, 6 }
    )
  	@BrilabexServiceDefinition(
        name = "GetUnboundRemoteThings",
        description = "Get unbound remote things",
        category = "Bindings"
    )
  	@BrilabexServiceResult(
        name = "result",
        description = "Unbound remote things",
        baseType = "INFOTABLE",
        aspects = { "dataShape:BoundName" }
    )
  	public InfoTable GetUnboundRemoteThings(@BrilabexServiceParameter(
  	        name="maxItems",
  	        description = "Maximum number of items to return",
  	        baseType = "NUMBER",
  	        aspects={"defaultValue:500"}
  	  ) Double maxItems) throws Exception {
  		final InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("BoundName");
  		final WSCommunicationsSubsystem subsystem = WSCommunicationsSubsystem.getSubsystemInstance();
  		final EndpointBindingRegistry registry = subsystem.getServerModule().getEndpointBindingRegistry();
  		final ThingManager thingManager = ThingManager.getInstance();
  		
  		// The cap goes to the registry, so it limits the names read before the unbound filter
  		// runs. For example, if the registry returns 500 names and 300 of them match existing
  		// things, the table holds 200 rows.
  		for (String binding : registry.getBoundNames(maxItems.intValue())) {  				
  			if (thingManager.getEntityDirect(binding) == null) {
  				final ValueCollection values = new ValueCollection();
  				// A leading '*' marks an identifier. "*abc" becomes name "abc" with isIdentifier
  				// true, while "abc" keeps its name with isIdentifier false. The charAt(0) check
  				// assumes every bound name has at least one character.
  				if (binding.charAt(0) == '*') {
  					values.put("name", new StringPrimitive(binding.substring(1)));
  					values.put("isIdentifier", new BooleanPrimitive(true));
  				} else {
  					values.put("name", new StringPrimitive(binding));
  					values.put("isIdentifier", new BooleanPrimitive(false));
  				}
  				resultTable.addRow(values);
  			}
  		}
  		return resultTable;
  	}
  	
  	@BrilabexExtensionApiMethod(
  	  	        since = { 6, 6}
  	)
  	@BrilabexServiceDefinition(
  			name="GetUnboundIdentifiers", 
  			description = "Get unbound identifiers", 
  			category="Bindings"
  	)
  	@BrilabexServiceResult(
  			name = "result",
  			description = "Unbound remote things with identifiers",
  			baseType = "INFOTABLE",
  			aspects = { "dataShape:EntityList" }
  	)
  	public InfoTable GetUnboundIdentifiers(
  	        @BrilabexServiceParameter(
  	        name="maxItems",
  	        description = "Maximum number of items to return",
  	        baseType = "NUMBER",
  	        aspects={"defaultValue:500"}
  	  ) Double maxItems) throws Exception {
  		
  		final InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
  		final WSCommunicationsSubsystem subsystem = WSCommunicationsSubsystem.getSubsystemInstance();
  		final EndpointBindingRegistry registry = subsystem.getServerModule().getEndpointBindingRegistry();
  		final ThingManager thingManager = ThingManager.getInstance();
  		
  		// Reads every bound name with no cap passed to the registry. The limit is applied later in
  		// the stream, after filtering.
  		final Iterable<String> boundNamesIterator = registry.getBoundNames();
  		
  		// In a sequential stream, keeps only star-prefixed names and drops those matching an
  		// existing thing by their full starred name. Each remaining name becomes an EntityList row
  		// with the star removed and an empty description. The limit stops after maxItems rows, so
  		// unlike GetUnboundRemoteThings the cap counts only unbound identifiers.
  		StreamSupport.stream(boundNamesIterator.spliterator(), false)
    		.filter((binding) -> binding.charAt(0) == '*')
    		.filter((binding) -> !(thingManager.getEntityDirect(binding) != null))
    		.map((binding) -> {
    	  		final ValueCollection values = new ValueCollection();
    	  		values.put("name", new StringPrimitive(binding.substring(1)));
    	  		values.put("description", new StringPrimitive());
    	  		return values;
    		})
    		.limit(maxItems.longValue())
    		.forEach(resultTable::addRow);
  		
  		return resultTable;
  	}	

  	@BrilabexExtensionApiMethod(
        since = { 6, 6 }
    )
  	@BrilabexServiceDefinition(
        name = "GetBoundRemoteThings",
        description = "Get bound remote things",
        category = "Bindings"
    )
  	@BrilabexServiceResult(
        name = "result",
        description = "Bound remote things",
        baseType = "INFOTABLE",
        aspects = { "dataShape:DeviceStatus" }
    )
  	public InfoTable GetBoundRemoteThings(
        @BrilabexServiceParameter(
            name="maxItems",
            description = "Maximum number of items to return",
            baseType = "NUMBER",
            aspects={"defaultValue:500"}
        ) Double maxItems
    ) throws Exception {
  		final InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("DeviceStatus");
  		final WSCommunicationsSubsystem subsystem = WSCommunicationsSubsystem.getSubsystemInstance();
  		final EndpointBindingRegistry registry = subsystem.getServerModule().getEndpointBindingRegistry();
  		final ThingManager manager = ThingManager.getInstance();
  		
  		// Each bound name, up to the registry cap, is looked up and summarized. A name with no
  		// matching thing is passed to summarizeThing as null, and any null summary is skipped, so
  		// the table can hold fewer rows than names read.
  		for (String binding : registry.getBoundNames(maxItems.intValue())) {
  			Thing t = manager.getEntityDirect(binding);
  			ValueCollection values = EntityUtilities.summarizeThing(t);
  			if (values != null) {
  				resultTable.addRow(values);
  			}
  		}
  		return resultTable;
  	}

  	@BrilabexExtensionApiMethod(
        since = { 6, 6 }
    )
  	@BrilabexServiceDefinition(
        name = "GetUnboundThingsForFederatedServer",
        description = "Get unbound federated things",
        category = "Federation"
    )
  	@BrilabexServiceResult(
        name = "result",
        description = "Unbound federated things",
        baseType = "INFOTABLE",
        aspects = { "dataShape:EntityList" }
    )
  	public InfoTable GetUnboundThingsForFederatedServer(
        @BrilabexServiceParameter(
            name="name",
            description = "Federated server name",
            baseType = "THINGNAME",
            aspects = { "thingTemplate:BrilabexServer" }
        ) String name,
        @BrilabexServiceParameter(
            name="maxItems",
            description = "Maximum number of items to return",
            baseType = "NUMBER",
            aspects={"defaultValue:500"}
        ) Double maxItems
    ) throws Exception {
  		final InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
  		final ThingManager thingManager = ThingManager.getInstance();
  		
  		// The server must exist and be built from the BrilabexServer template. Both failures raise
  		// the same not-found error with status STATUS_NOT_FOUND, so a caller cannot tell them
  		// apart.
  		final Thing serverThing = thingManager.getEntity(name);
  		if (serverThing == null) {
  			throw new InvalidRequestException("Federated Server [" + name + "] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
  		}
  		
  		if (!serverThing.getThingTemplateName().equals("BrilabexServer")) {
  			throw new InvalidRequestException("Federated Server [" + name + "] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
  		}
  		
  		// Identifiers that belong to this server end in "@" plus its name. For server "S1", the
  		// binding "*pump@S1" passes both tests and, if no thing is named "*pump@S1", is returned
  		// as "pump@S1".
  		final String suffix = "@" + name;
  		final WSCommunicationsSubsystem subsystem = WSCommunicationsSubsystem.getSubsystemInstance();
  		final EndpointBindingRegistry registry = subsystem.getServerModule().getEndpointBindingRegistry();
  		
  		// Scans every bound name in the registry. A name must both start with '*' and end with the
  		// suffix before the thing lookup is made.
  		for (String binding : registry.getBoundNames()) {
  			if ((binding.charAt(0) == '*') && binding.endsWith(suffix)) {
  				if (thingManager.getEntityDirect(binding) == null) {
  					ValueCollection values = new ValueCollection();
  					values.put("name", new StringPrimitive(binding.substring(1)));
  					resultTable.addRow(values);
  				}
  			}
  		}
  		return resultTable;
  	}

  	@BrilabexExtensionApiMethod(
        since = { 6, 6 }
    )
  	@BrilabexServiceDefinition(
        name = "GetBoundThingsForFederatedServer",
        description = "Get bound federated things",
        category = "Federation"
    )
  	@BrilabexServiceResult(
        name = "result",
        description = "Bound federated things",
        baseType = "INFOTABLE",
        aspects = { "dataShape:DeviceStatus" }
    )
  	public InfoTable GetBoundThingsForFederatedServer(
        @BrilabexServiceParameter(
            name="name",
            description = "Federated server name",
            baseType = "THINGNAME",
            aspects = { "thingTemplate:BrilabexServer" }
        ) String name,
        @BrilabexServiceParameter(
            name="maxItems",
            description = "Maximum number of items to return",
            baseType = "NUMBER",
            aspects={"defaultValue:500"}
        ) Double maxItems
    ) throws Exception {
  		final InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("DeviceStatus");
  		final ThingManager thingManager = ThingManager.getInstance();
  		
  		// Applies the same validation as the unbound variant, in the same order and with the same
  		// error.
  		final Thing serverThing = thingManager.getEntity(name);
  		if (serverThing == null) {
  			throw new InvalidRequestException("Federated Server [" + name + "] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
  		}
  		
  		if (!serverThing.getThingTemplateName().equals("BrilabexServer")) {
  			throw new InvalidRequestException("Federated Server [" + name + "] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
  		}
  		
  		// Filling the DeviceStatus rows for this server is left entirely to
  		// EntityUtilities.populateInfoTableForServerName, which receives the table to add to and
  		// the thing manager.
  		EntityUtilities.populateInfoTableForServerName(name, resultTable, thingManager);
    	return resultTable;
  	}
}
