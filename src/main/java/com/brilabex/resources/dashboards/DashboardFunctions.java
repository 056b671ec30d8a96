/*
 * Exposes dashboard operations as platform services: creating and deleting dashboards, reading and
 * editing their groups and items, listing and searching dashboards and gadget mashups, and sharing
 * dashboards with organizational units. Most services take a dashboard ID, resolve it through
 * lookupDashboard, which throws a not-found request error for an unknown ID, and then delegate to
 * a method on the Dashboard entity. Results come back as InfoTables, some built from named data
 * shapes and some assembled column by column. The calling thread's security context decides
 * ownership, editability and whether sharing changes are allowed. GetDashboardByTitle builds on
 * GetDashboardsForCurrentUser and GetDashboard, and the item parameter services read and rewrite
 * the parameters table stored in an item's first row.
 */
package com.brilabex.resources.dashboards;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.IPrimitiveTypeUtils;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DashboardManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.ux.dashboards.Dashboard;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Instances hold no fields; every service works on state kept by the dashboard and mashup managers
 * and on the calling thread's security context.
 */
@BrilabexExtensionApiClass(since={6,6}, canInstantiate=true)
public class DashboardFunctions extends Resource {

	// Creates a dashboard whose entity name is a freshly generated GUID and whose description
	// holds the title, then saves it through the general import pipeline instead of a direct
	// manager call. The returned GUID is the value the other services here take as dashboardID.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="CreateDashboard", 
		description="Create a new dashboard", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="id", 
		description="Dashboard id", 
		baseType="STRING"
	)
	
	public String CreateDashboard(
			@BrilabexServiceParameter(
					name="title", 
					description="Dashboard title", 
					baseType="STRING"
			) String title, 
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Dashboard tags", 
					baseType = "TAGS", 
					aspects = {"tagType:ModelTags"}
			) TagCollection tags			
	) throws Exception {
				
		// Create Dashboard entity
		Dashboard dashboard = new Dashboard();		
		// The GUID becomes the dashboard's ID while the title is stored separately, so two
		// dashboards may share a title but are still told apart by ID.
		dashboard.setName(UniqueID.generateGUID());
		
		// Add tags
		if(tags != null) {
			// Tags are applied only when given; a null collection leaves the tags as the
			// constructor set them.
			dashboard.setTags(tags);
		}
		
		// Set title
		if(title == null) {
			// A null title is replaced so the description set next is never null.
			title = "";
		}
		dashboard.setDescription(title);

		
		// Call import
		ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
		// One empty RootEntityCollection is registered per manager, keyed by that manager's
		// collection type, so the import map has an entry for each type the entity manager lists,
		// in its order.
		Iterator<? extends BaseManager> currentManagerItr = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
		while(currentManagerItr.hasNext()) {
			
			BaseManager currentManager = null;
			currentManager = currentManagerItr.next();
	
			RootEntityCollection entityCollection = new RootEntityCollection(currentManager.getCollectionType());
			importedEntityCollections.put(currentManager.getCollectionType(), entityCollection);
			
		}

		// Add dashboard to collection
		RootEntityCollection updatedEntityCollection = importedEntityCollections.get(BrilabexRelationshipTypes.Dashboards);
		// This get relies on the loop above having registered a collection under the Dashboards
		// type; the new dashboard is then the only entity anywhere in the import map.
		updatedEntityCollection.put(dashboard.getName(), dashboard);
		
		// Process import
		SerializationOptions importOptions = new SerializationOptions("Dashboard created Programmatically", new SerializationOption[]{SerializationOptions.ImportOption.ACTIVATE_NEW_ENTITIES, SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS, SerializationOptions.ImportOption.OVERWRITE_PROPERTY_VALUES, SerializationOptions.ModeOption.IMPORT, SerializationOptions.ModeOption.PROGRAMMATIC});
		// The options activate the new entity, include subsystems, overwrite existing property
		// values and mark the run as a programmatic import, with the description string labelling
		// the change. If processing throws, the exception propagates and no ID is returned.
		new ImportProcessor().processImport(importedEntityCollections, importOptions);	

		// Return the dashboard name
		return dashboard.getName();
	}		
	
	// Removes a dashboard by ID after first confirming it exists, so an unknown ID fails with
	// lookupDashboard's not-found error before deleteEntity is ever called.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="DeleteDashboard", 
		description="Delete an dashboard", 
		category = "Dashboards"
	)
	
	public void DeleteDashboard(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="DASHBOARDNAME"
			) String dashboardID
	) throws Exception {
		
		// Confirm that the dashboard exists
		lookupDashboard(dashboardID);
		
		// Delete the entity
		DashboardManager.getInstance().deleteEntity(dashboardID,  "Deleting Dashboard Programatically", true);
		
	}		
	
	// Shared guard for the services below: it fetches the entity from the dashboard manager and
	// turns a null result into an InvalidRequestException carrying the not-found status. It is
	// public but, unlike the other public methods here, carries no service annotations.
	public Dashboard lookupDashboard(String id) throws InvalidRequestException {

		// Get the dashboard and confirm that it exists
		Dashboard existingDashboard = DashboardManager.getInstance().getEntity(id);
		// A null result covers any unknown ID; the message embeds the ID exactly as given, for
		// example Dashboard [abc] does not exist.
		if(existingDashboard == null) {
			throw new InvalidRequestException("Dashboard [" + id + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// Return
		return existingDashboard;
		
	}	
	
	// Returns the dashboard's content table with two values added for the caller, isOwner and
	// isEditable. Both are written into the first row of the table that getDashboard returns, so
	// that table must hold at least one row.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="GetDashboard", 
		description="Load a dashboard", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="Dashboard definition", 
		baseType="INFOTABLE",
		aspects={"dataShape:Dashboard"}
	)
	
	public InfoTable GetDashboard(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard id", 
					baseType="STRING"
			) String dashboardID
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Get the dashboard contents
		InfoTable it = dashboard.getDashboard();
		
		// Add ownership and editable columns
		ValueCollection dashboardValues = it.getFirstRow();		
		// Ownership and edit rights are judged for the calling thread's security context, so the
		// same dashboard can report different flags to different users.
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		dashboardValues.put("isOwner", new BooleanPrimitive(dashboard.isOwner(securityContext)));
		
		boolean isEditable = false;
		// Owners and administrative accounts count as editable without a permission check; only
		// other users go through the design-time Update authorization.
		if(dashboard.isOwner(securityContext) || securityContext.isAdministrativeAccount()) {
			isEditable = true;
		} else {
			// checkDesignTimeAuthorization signals refusal by throwing, so reaching the next line
			// means Update is allowed; any exception, not only a permission failure, is read as
			// not editable.
			try {
				// Check update permission on this dashboard
				dashboard.checkDesignTimeAuthorization(PermissionTypes.Update, securityContext);
				isEditable = true;
			} catch(Exception ePermission) {
				  isEditable = false;
			}
		}
		
		dashboardValues.put("isEditable", new BooleanPrimitive(isEditable));
		
		// Return
		return it;
	}	
	
	// Finds a dashboard by title among those listed for the current user and flagged as owned by
	// them, then loads it through GetDashboard. Dashboards owned by others never match even when
	// visible, and a null or empty title fails before any listing is done.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="GetDashboardByTitle", 
		description="Load a dashboard by title", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="Dashboard definition", 
		baseType="INFOTABLE", 
		aspects={"dataShape:Dashboard"}
	)
	
	public InfoTable GetDashboardByTitle(
			@BrilabexServiceParameter(
					name="title", 
					description="Dashboard title", 
					baseType="STRING"
			) String title
	) throws Exception {
		
		// Validate the request
		if(StringUtilities.isNullOrEmpty(title)) {
			throw new InvalidRequestException("No Title Was Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);			
		}
		
		// Get the list of dashboards
		ValueCollection dashboardSearchValues = new ValueCollection();
		// The row sought must carry both values: isOwner true restricts the search to the caller's
		// own dashboards, and title must be the given string.
		dashboardSearchValues.put("isOwner", new BooleanPrimitive(true));
		dashboardSearchValues.put("title", new StringPrimitive(title));
		// Searching this listing means only visible dashboards are considered, each with isOwner
		// already computed for the caller.
		InfoTable dashboards = this.GetDashboardsForCurrentUser();
		ValueCollection matchingDashboard = dashboards.find(dashboardSearchValues);
		if(matchingDashboard == null) {
			throw new InvalidRequestException("No Matching Dashboard Was Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
			
		// Load the dashboard
		return GetDashboard(matchingDashboard.getStringValue("id"));
	}		

	// Returns a one-row table holding the group of the given dashboard whose title matches. The
	// dashboard lookup runs before the title check, so an unknown dashboard is reported as not
	// found even when the title is also missing.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="GetDashboardGroupByTitle", 
		description="Load a dashboard group by title", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="Dashboard group", 
		baseType="INFOTABLE", 
		aspects={"dataShape:DashboardGroup"}
	)
	
	public InfoTable GetDashboardGroupByTitle(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard id", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="title", 
					description="Dashboard title", 
					baseType="STRING"
			) String title
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);

		// Validate the request
		if(StringUtilities.isNullOrEmpty(title)) {
			throw new InvalidRequestException("No Title Was Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);			
		}
		
		// Get the list of dashboard groups
		InfoTable dashboardGroups = dashboard.getDashboardGroupList();
		// Only the title is matched here; unlike GetDashboardByTitle there is no ownership filter.
		ValueCollection dashboardSearchValues = new ValueCollection();
		dashboardSearchValues.put("title", new StringPrimitive(title));
		ValueCollection matchingDashboardGroup = dashboardGroups.find(dashboardSearchValues);
		if(matchingDashboardGroup == null) {
			throw new InvalidRequestException("No Matching Dashboard Group Was Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
			
		// Construct the dashboard group infotable
		InfoTable itGroup = dashboardGroups.cloneStructure();
		itGroup.addRow(matchingDashboardGroup);
		
		// Return the infotable for the found dashboard group
		return itGroup;
	}	
	
	// Adds a group to an existing dashboard and returns the group ID produced by
	// addDashboardGroup; title and sequence are passed through without any checks here, null
	// included.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="AddDashboardGroup", 
		description="Add a dashboard group", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="id", 
		description="Dashboard group id", 
		baseType="STRING"
	)
	
	public String AddDashboardGroup(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="title", 
					description="Dashboard group title", 
					baseType="STRING"
			) String title,
			@BrilabexServiceParameter(
					name="sequence", 
					description="Dashboard group sequence", 
					baseType="INTEGER"
			) Integer sequence
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Add the group
		return dashboard.addDashboardGroup(title, sequence);
	}	

	// Returns one group's definition; how an unknown groupID is reported is left to
	// getDashboardGroup.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="GetDashboardGroup", 
		description="Load a dashboard group", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="Dashboard group definition", 
		baseType="INFOTABLE", 
		aspects={"dataShape:DashboardGroup"}
	)
	
	public InfoTable GetDashboardGroup(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Get the group
		return dashboard.getDashboardGroup(groupID);
	}	

	// Changes the dashboard's title through renameDashboard after the existence check.
	// CreateDashboard stores the title as the entity description, and the listing services read it
	// back from getDescription.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="RenameDashboard", 
		description="Rename a dashboard", 
		category = "Dashboards"
	)
	
	public void RenameDashboard(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="title", 
					description="Dashboard title", 
					baseType="STRING"
			) String title
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Rename
		dashboard.renameDashboard(title);
	}		

	// Renames a group after the existence check; locating the group by groupID is left to
	// renameDashboardGroup.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="RenameDashboardGroup", 
		description="Rename a dashboard group", 
		category = "Dashboards"
	)
	
	public void RenameDashboardGroup(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID,
			@BrilabexServiceParameter(
					name="title", 
					description="Dashboard group title", 
					baseType="STRING"
			) String title
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Rename group
		dashboard.renameDashboardGroup(groupID, title);
	}		
	
	// Renames one item located by both its group ID and its item ID, after the dashboard existence
	// check.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="RenameDashboardItem", 
		description="Rename a dashboard item", 
		category = "Dashboards"
	)
	
	public void RenameDashboardItem(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID,
			@BrilabexServiceParameter(
					name="itemID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String itemID,
			@BrilabexServiceParameter(
					name="title", 
					description="Dashboard group title", 
					baseType="STRING"
			) String title
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Rename item
		dashboard.renameDashboardItem(groupID, itemID, title);
	}		
	
	// Hands the given parameters table to the dashboard as the item's whole configuration,
	// replacing what was there. EditDashboardItemParameters, by contrast, first merges name, type
	// and value rows into the current configuration.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="EditDashboardItemConfig", 
		description="Replace all existing config parameters for a dashboard item with new parameters", 
		category = "Dashboards"
	)
	
	public void EditDashboardItemConfig(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID,
			@BrilabexServiceParameter(
					name="itemID", 
					description="Dashboard item ID", 
					baseType="STRING"
			) String itemID,
			@BrilabexServiceParameter(
					name="parameters", 
					description="Dashboard parameters",
					baseType="INFOTABLE",
					aspects={"dataShape:DashboardItemParameter"}
			) InfoTable parameters
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Edit 
		dashboard.editDashboardItemConfig(groupID, itemID, parameters);
	}		
	
	// Merges parameter rows into an item's existing configuration and writes the result back. The
	// configuration is the InfoTable held in the parameters column of the item's first row, and
	// its values live in that table's first row, one column per parameter; the merged table is
	// then passed to editDashboardItemConfig in full.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="EditDashboardItemParameters", 
		description="Updates or adds provided config parameters for a dashboard item", 
		category = "Dashboards"
	)
	
	public void EditDashboardItemParameters(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID,
			@BrilabexServiceParameter(
					name="itemID", 
					description="Dashboard item ID", 
					baseType="STRING"
			) String itemID,
			@BrilabexServiceParameter(
					name="parameters", 
					description="Dashboard parameters",
					baseType="INFOTABLE"
			) InfoTable parameters
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Grab the existing config
		InfoTable params = (InfoTable) dashboard.getDashboardItem(groupID, itemID).getRow(0).getValue("parameters");		
		
		// Iterate the provided parameters
		for (ValueCollection parameter : parameters.getRows())
		{
			// Each input row supplies name, value and type as strings; type names the base type
			// that value is parsed into before it is stored.
			String name = parameter.getStringValue("name");
			String value = parameter.getStringValue("value");
			// Rows are applied in order, so if a name appears twice the later row wins. For
			// example, existing columns a holding 1 and b holding 2, with one input row naming a
			// with value 5, leave a at 5 and b still at 2.
			String type = parameter.getStringValue("type");
			
			//Create an IPrimitiveType
			IPrimitiveType prim = IPrimitiveTypeUtils.createIPrimitiveTypeFromString(type, value);
			
			//Update existing config
			params.getRows().get(0).setValue(name,  prim);
		}
		
		//Make change
		dashboard.editDashboardItemConfig(groupID, itemID, params);
		
	}		
	
	// Returns the dashboard's group list after the existence check.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="GetDashboardGroupList", 
		description="Load a list of dashboard groups", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="Dashboard group list", 
		baseType="INFOTABLE", 
		aspects={"dataShape:DashboardGroup"}
	)
	
	public InfoTable GetDashboardGroupList(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Get the group list
		return dashboard.getDashboardGroupList();
	}		
	
	// Removes one group from the dashboard after the existence check; what becomes of its items is
	// decided by removeDashboardGroup.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="RemoveDashboardGroup", 
		description="Remove a dashboard group", 
		category = "Dashboards"
	)
	
	public void RemoveDashboardGroup(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Remove the group
		dashboard.removeDashboardGroup(groupID);
	}		
	
	// Repositions a group by passing the requested sequence to moveDashboardGroup; how other
	// groups shift around it is decided there.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="MoveDashboardGroup", 
		description="Move a dashboard group", 
		category = "Dashboards"
	)
	
	public void MoveDashboardGroup(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID,
			@BrilabexServiceParameter(
					name="sequence", 
					description="Dashboard item sequence", 
					baseType="INTEGER"
			) Integer sequence
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Move the group
		dashboard.moveDashboardGroup(groupID, sequence);
	}		
	
	// Adds an item showing the named mashup to the given group, passes the parameters table and
	// sequence through, and returns the new item's ID.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="AddDashboardItem", 
		description="Add a dashboard item", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="id", 
		description="Dashboard item id", 
		baseType="STRING"
	)
	
	public String AddDashboardItem(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID,
			@BrilabexServiceParameter(
					name="title", 
					description="Dashboard item title", 
					baseType="STRING"
			) String title,
			@BrilabexServiceParameter(
					name="mashupName", 
					description="Dashboard item mashup name", 
					baseType="MASHUPNAME"
			) String mashupName,
			@BrilabexServiceParameter(
					name="parameters", 
					description="Dashboard item mashup parameters", 
					baseType="INFOTABLE"
			) InfoTable parameters,
			@BrilabexServiceParameter(
					name="sequence", 
					description="Dashboard item sequence", 
					baseType="INTEGER"
			) Integer sequence 
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);

		// Add the item		
		return dashboard.addDashboardItem(groupID, title, mashupName, parameters, sequence);		
	}	
	
	// Returns the item's definition table; its first row's parameters column holds the
	// configuration table that the config services below read.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="GetDashboardItem", 
		description="Load a dashboard item", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="Dashboard item definition", 
		baseType="INFOTABLE", 
		aspects={"dataShape:DashboardItem"}
	)
	
	public InfoTable GetDashboardItem(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID,
			@BrilabexServiceParameter(
					name="itemID", 
					description="Dashboard item ID", 
					baseType="STRING"
			) String itemID
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Get the item
		return dashboard.getDashboardItem(groupID, itemID);
	}		
	
	// Returns the item's configuration table as read from the item, with one column per parameter,
	// while GetDashboardItemParameters pivots the same data into name, type and value rows.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="GetDashboardItemConfig", 
		description="Load a dashboard items configuration parameters", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="Dashboard item definition", 
		baseType="INFOTABLE"
	)
	
	public InfoTable GetDashboardItemConfig(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID,
			@BrilabexServiceParameter(
					name="itemID", 
					description="Dashboard item ID", 
					baseType="STRING"
			) String itemID
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Grab the existing config
		InfoTable params = (InfoTable) dashboard.getDashboardItem(groupID, itemID).getRow(0).getValue("parameters");			
		
		// Return the config
		return params;
	}		
	
	// Pivots an item's configuration into one row per parameter, giving the same name, type and
	// value form that EditDashboardItemParameters accepts as input.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="GetDashboardItemParameters", 
		description="Load a dashboard items configuration parameters", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="Dashboard item definition", 
		baseType="INFOTABLE", 
		aspects={"dataShape:DashboardItemParameter"}
	)
	
	public InfoTable GetDashboardItemParameters(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID,
			@BrilabexServiceParameter(
					name="itemID", 
					description="Dashboard item ID", 
					baseType="STRING"
			) String itemID
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Grab the existing config
		InfoTable params = (InfoTable) dashboard.getDashboardItem(groupID, itemID).getRow(0).getValue("parameters");		
		
		// Initialize infotable response
		InfoTable results = InfoTableInstanceFactory.createInfoTableFromDataShape("DashboardItemParameter");
		
		// Iterate config
		ValueCollection parameters = params.getRows().get(0);		
		// The named-value view supplies the column names; each name is then read back from the
		// original row as a primitive to obtain both its base type and its string form.
		NamedValueCollection nameValue = parameters.toNamedValueCollection();
		Set<String> keys = nameValue.keySet();
		
		// Row order follows the key set's iteration order. For example, config columns a holding
		// the string x and b holding a number yield two rows: a with the string type's friendly
		// name and value x, and b with the number's type name and its text.
		for (String key : keys)
		{
			ValueCollection pair = new ValueCollection();
			IPrimitiveType prim = parameters.getPrimitive(key);		
			String type = prim.getBaseType().friendlyName();
			// Values are flattened to strings here, matching the string name, type and value
			// columns that EditDashboardItemParameters reads from each input row.
			String value = prim.getStringValue();
			
			pair.SetStringValue("name", key);
			pair.SetStringValue("type", type);
			pair.SetStringValue("value", value);
			
			results.addRow(pair);			
		}
		
		
		return results;
	}			
	
	// Returns the items of one group after the dashboard existence check.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="GetDashboardItemList", 
		description="Load a list of dashboard items for a specific group", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="Dashboard item list", 
		baseType="INFOTABLE", 
		aspects={"dataShape:DashboardItem"}
	)
	
	public InfoTable GetDashboardItemList(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID			
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Get the item list
		return dashboard.getDashboardItemList(groupID);
	}		
	
	// Removes one item from a group after the dashboard existence check.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="RemoveDashboardItem", 
		description="Remove a dashboard item", 
		category = "Dashboards"
	)
	
	public void RemoveDashboardItem(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="groupID", 
					description="Dashboard group ID", 
					baseType="STRING"
			) String groupID,
			@BrilabexServiceParameter(
					name="itemID", 
					description="Dashboard item ID", 
					baseType="STRING"
			) String itemID
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Remove the item
		dashboard.removeDashboardItem(groupID, itemID);
	}			
	
	// Applies a batch of item moves; each change row names the item, its source and target groups
	// and the sequence it should take in the target group.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(
		name="MoveDashboardItems", 
		description="Move dashboard items", 
		category = "Dashboards"
	)
	
	public void MoveDashboardItems(
			@BrilabexServiceParameter(
					name="dashboardID", 
					description="Dashboard ID", 
					baseType="STRING"
			) String dashboardID,
			@BrilabexServiceParameter(
					name="changes", 
					description="Dashboard item changes", 
					baseType="INFOTABLE", 
					aspects={"dataShape:DashboardChange"}
			) InfoTable changes
	) throws Exception {

		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Verify request
		if(changes == null) {
			// A null table is rejected only after the dashboard lookup, so an unknown dashboard is
			// reported first. An empty table passes and moves nothing.
			throw new InvalidRequestException("No Changes Were Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);			
		}
		
		// Iterate the dashboard change list
		for (ValueCollection change : changes.getRows())
		{
			// Moves run one at a time in row order, so each move sees the groups as earlier moves
			// left them; if one throws, the moves already applied are not undone here.
			String dashboardItemID = change.getStringValue("dashboardItemID");
			String sourceGroupID = change.getStringValue("sourceGroupID");
			String targetGroupID = change.getStringValue("targetGroupID");
			// sequence is cast from the raw value, so the column must hold an Integer or be null.
			Integer sequence = (Integer) change.getValue("sequence");
			dashboard.moveDashboardItem(dashboardItemID, sourceGroupID, targetGroupID, sequence);
		}
	}
	
	// Lists visible dashboards for the calling user with id, title, isOwner and isEditable
	// columns, built from the DashboardList data shape.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(
		name="GetDashboardsForCurrentUser", 
		description="Return a list of dashboards for the current user", 
		category = "Dashboards"
	)
	
	@BrilabexServiceResult(
		name="result", 
		description="List of dashboards", 
		baseType="INFOTABLE",
		aspects={"dataShape:DashboardList"}
	)	
	
	public InfoTable GetDashboardsForCurrentUser() throws Exception {
		
		// Initialize the infotable
		InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("DashboardList");
		
		// Iterate dashboards and add to result infotable if visible
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		// Every dashboard held by the manager is scanned and filtered by isVisible; each value is
		// cast to Dashboard, so the collection must hold only dashboards.
		for (RootEntity entity : DashboardManager.getInstance().getEntityCollection().values())
		{
			Dashboard dashboard = (Dashboard)entity;
			if(dashboard.isVisible()) {
				ValueCollection values = new ValueCollection();
				values.put("id", new StringPrimitive(dashboard.getName()));
				values.put("title", new StringPrimitive(dashboard.getDescription()));
				values.put("isOwner", new BooleanPrimitive(dashboard.isOwner(securityContext)));
				// Unlike GetDashboard, owners and administrative accounts get no shortcut here:
				// editability comes only from the Update authorization check, with any exception
				// counting as not editable.
				boolean isEditable = false;
				try {
					dashboard.checkDesignTimeAuthorization(PermissionTypes.Update, securityContext);
					isEditable = true;
				} catch(Exception ePermission) {
					  isEditable = false;
				}
				values.put("isEditable", new BooleanPrimitive(isEditable));
				infoTable.addRow(values);
			}
		}
		
		// Return result
		return infoTable;
	}
	
	// Grants visibility of a dashboard to one organizational unit. The caller must own the
	// dashboard unless the account is administrative, the type must name the OrganizationalUnit
	// relationship type, the organization and its unit must exist, and non-administrators may only
	// share into organizations they belong to.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="ShareDashboard", 
		description="Shares an existing Dashboard with another organizational unit within that Organization",
		category = "Dashboards"
	)
	
	public void ShareDashboard(
			@BrilabexServiceParameter(
					name = "dashboardID", 
					description = "Dashboard ID", 
					baseType = "DASHBOARDNAME"			
			) String dashboardID,
			@BrilabexServiceParameter(
					name = "name", 
					description = "Name of entity to share with", 
					baseType = "STRING"			
			) String name,
			@BrilabexServiceParameter(
					name = "type", 
					description = "Type of entity to share with", 
					baseType = "STRING"			
			) String type
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Check for ownership
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		// Administrative accounts skip the ownership check entirely.
		if(!securityContext.isAdministrativeAccount()) {
			if (!dashboard.isOwner(securityContext)) {
				throw new InvalidRequestException("You Only Share Dashboards That You Created", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);			
			}
		}
		
		// Convert the type to an enum value
		BrilabexRelationshipTypes actualType = null;
		try{
			// valueOf needs the exact, case-sensitive constant name, so OrganizationalUnit works
			// while organizationalunit fails with the plain exception below rather than an
			// InvalidRequestException.
			actualType = BrilabexRelationshipTypes.valueOf(type);
		}
		catch(Exception eType){
		  throw new Exception("Invalid principal Type : [" + type + "]");
		}
		
		// Any other valid relationship type is refused with the not-acceptable status.
		if (actualType != BrilabexRelationshipTypes.OrganizationalUnit) {
			throw new InvalidRequestException("Sharing is only permitted with organizational units", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);			
		}
		
		// Create reference to entity
		EntityReference entityReference = new EntityReference(name, actualType);
		
		// Share content
		Permission permission = new Permission(entityReference, true);
		
		// Do some additional validation to ensure that it exists & they can share with it
		if(permission.getPrincipal().getType() == BrilabexRelationshipTypes.OrganizationalUnit) {
			// The name is resolved into an EntityReference whose entity part is the organization
			// and whose sub-entity part is the unit; a null organization means no such
			// organization exists.
			Organization organization = (Organization)permission.getPrincipal().getReferenceDirect();
			if(organization == null) {
				throw new InvalidRequestException("Organization [" + permission.getPrincipal().getEntityName() + "] Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			
			// The unit is looked up inside the resolved organization, so a correct organization
			// with an unknown unit fails here with not found.
			String orgUnit = permission.getPrincipal().getSubEntityName();
			if(organization.getOrganizationalUnit(orgUnit) == null) {
				throw new InvalidRequestException("Organization [" + permission.getPrincipal().getEntityName() + "] Does Not Contain an Organizational Unit Named [" + orgUnit + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			
			// Membership is checked per organization, not per unit: a non-administrator in an
			// organization may share with any of its units.
			if(!securityContext.isAdministrativeAccount() && !securityContext.hasOrganization(organization.getName())){
		      throw new InvalidRequestException("Sharing is only permitted with organizational units in the organizations you are a member of", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);			
		    }

		}

		// Only after every check has passed is the permission added to the dashboard under the
		// Visibility permission type.
		dashboard.addVisibilityPermission(PermissionTypes.Visibility, permission);

	}
	
	// Returns the dashboard's visibility permissions as a table with an added membership column,
	// keeping only entries whose organization the caller belongs to. membership is true when the
	// caller is in that exact unit or uses an administrative account.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="GetSharedOrganizationUnits", 
		description="Return a list of the organization units that are sharing a dashboard",
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="List of organization units that are shared to the dashboard.  If the user is a member of the organization it will contain a membership field value set to true.", 
		baseType="INFOTABLE"
	)
	
	public InfoTable GetSharedOrganizationUnits(
			@BrilabexServiceParameter(
					name = "dashboardID", 
					description = "Dashboard ID", 
					baseType = "DASHBOARDNAME"			
			) String dashboardID
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Get some security context
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		
		// Get organizational units for user
		EntityReferenceCollection erc = securityContext.getOrganizationalUnits();

		// Get raw visibility permissions
		VisibilityPermissionCollection collection = dashboard.getVisibilityPermissions();		
		// The permissions table supplies the name and type columns; membership is added as a new
		// Boolean field that each kept row fills in.
		InfoTable infoTable = collection.toInfoTable();
		
		FieldDefinition fd = new FieldDefinition("membership", BaseTypes.BOOLEAN);
		infoTable.addField(fd);
		
		int rows = infoTable.getRowCount();
		List<Integer> filterRows = new ArrayList<Integer>();
		// Rows are walked from last to first, so indices of rows to drop are recorded in
		// descending order. Removing the highest index first keeps lower indices valid: with rows
		// 0 to 4 and rows 1 and 3 dropped, the list is 3 then 1, and removing 3 leaves row 1 in
		// place.
		for(int i = rows-1; i >= 0; i--) {
			ValueCollection vc = infoTable.getRow(i);
			String name = vc.getStringValue("name");
			String type = vc.getStringValue("type");
			
			// Create reference to the shared principal
			EntityReference orgReference = new EntityReference(name, BrilabexRelationshipTypes.valueOf(type));
			// Each row's name and type are rebuilt into a principal so its organization can be
			// resolved; a type string that is not a relationship constant makes valueOf throw and
			// fails the whole call.
			Permission orgPermission = new Permission(orgReference, true);
			
			// Get the organization information to determine proper access
			Organization theOrg = (Organization)orgPermission.getPrincipal().getReferenceDirect();
			
			// Entries from organizations the caller is not in are dropped; administrative accounts
			// are filtered the same way and only get membership true for organizations they do
			// belong to.
			if (securityContext.hasOrganization(theOrg.getName())) {
				// containsMember compares against the caller's own units, so belonging to the
				// organization but to a different unit gives false unless the account is
				// administrative.
				boolean hasOrg = erc.containsMember(name, BrilabexRelationshipTypes.OrganizationalUnit) || securityContext.isAdministrativeAccount();
				vc.SetValue(fd, hasOrg);
			} else {
				filterRows.add(i);
			}
		}

		if (!filterRows.isEmpty()) {
			for (Integer row : filterRows) {
				// intValue selects index-based removal; removals happen after the scan, so the
				// loop's indices never shift beneath it.
				infoTable.RemoveRow(row.intValue());
			}
		}
		return infoTable;
		
	}
	
	// Removes an organizational unit's visibility permission from a dashboard, under the same
	// ownership and organization-membership rules as ShareDashboard. Unlike sharing, the type is
	// not required to be OrganizationalUnit: for any other valid relationship type the call
	// returns without deleting anything.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="RemoveSharedOrganizationUnit", 
		description="Remove the organization unit shared to the dashboard",
		category = "Dashboards"
	) 
	
	public void RemoveSharedOrganizationUnit(
			@BrilabexServiceParameter(
					name = "dashboardID", 
					description = "Dashboard ID", 
					baseType = "DASHBOARDNAME"			
			) String dashboardID,
			@BrilabexServiceParameter(
					name = "name", 
					description = "Name of entity to organization to remove", 
					baseType = "STRING"			
			) String name,
			@BrilabexServiceParameter(
					name = "type", 
					description = "Type of entity to organization to remove", 
					baseType = "STRING"			
			) String type
	) throws Exception {
		
		// Get the dashboard and confirm that it exists
		Dashboard dashboard = lookupDashboard(dashboardID);
		
		// Check for ownership
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		// Administrative accounts skip the ownership check, as in ShareDashboard.
		if(!securityContext.isAdministrativeAccount()) {
			if (!dashboard.isOwner(securityContext)) {
				throw new InvalidRequestException("You can only remove sharing from dashboards you created", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);			
			}
		}
		
		// Convert the type to an enum value
		BrilabexRelationshipTypes actualType = null;
		try{
			// Same exact-name conversion as in ShareDashboard; an unknown type fails with the
			// plain exception below.
			actualType = BrilabexRelationshipTypes.valueOf(type);
		}
		catch(Exception eType){
		  throw new Exception("Invalid principal Type : [" + type + "]");
		}
		
		// Create reference to entity
		EntityReference entityReference = new EntityReference(name, actualType);
		
		// Build the permission to remove
		Permission permission = new Permission(entityReference, true);
		
		// Do some additional validation to ensure that it exists & they can remove it
		if(permission.getPrincipal().getType() == BrilabexRelationshipTypes.OrganizationalUnit) {
			// Only the organization's existence is checked here; the unit itself is not looked up
			// before the delete.
			Organization organization = (Organization)permission.getPrincipal().getReferenceDirect();
			if(organization == null) {
				throw new InvalidRequestException("Organization [" + permission.getPrincipal().getEntityName() + "] Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			
			// If an admin user isn't logged in, make sure the current user can only remove org sharing access from their orgs
			if(!securityContext.isAdministrativeAccount() && !securityContext.hasOrganization(organization.getName())){
		      throw new InvalidRequestException("Removal of sharing is only permitted with organizational units in the organizations you are a member of", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);			
		    }

			// The raw name and type strings are passed rather than the parsed reference.
			dashboard.DeleteVisibilityPermission(name, type);
		}

	}
	
	// Lists visible dashboards, optionally filtered by tags, as a two-column table of id and
	// title. Unlike GetDashboardsForCurrentUser it adds no ownership or editability flags and
	// defines its columns by hand instead of from a data shape.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="SearchAllDashboards", 
		description="Return a list of dashboards", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="List of dashboards", 
		baseType="INFOTABLE",
		aspects={"dataShape:Dashboard"}
	)	
	
	public InfoTable SearchAllDashboards(
			@BrilabexServiceParameter(
					name = "tags",
					description = "Dashboard tags",
					baseType = "TAGS",
					aspects = { "tagType:ModelTags" }
			) TagCollection tags
	) throws Exception {
		
		// Initialize the infotable
		InfoTable infoTable = new InfoTable();
		infoTable.addField(new FieldDefinition("id", BaseTypes.STRING));
		infoTable.addField(new FieldDefinition("title", BaseTypes.STRING));
		
		// Iterate dashboards and add to result infotable if visible
		for (RootEntity entity : DashboardManager.getInstance().getEntityCollection().values())
		{
			Dashboard dashboard = (Dashboard)entity;
			// Visibility is tested first; a null or empty tag collection then admits every visible
			// dashboard, otherwise the dashboard's tags must match the requested ones.
			if(dashboard.isVisible()) {
				
				// Do tag filtering
				if(tags == null || tags.size() <=0 ||  dashboard.getTags().matches(tags)) {
					ValueCollection values = new ValueCollection();
					values.put("id", new StringPrimitive(dashboard.getName()));
					values.put("title", new StringPrimitive(dashboard.getDescription()));
					infoTable.addRow(values);					
				}
			}
		}
		
		// Return result
		return infoTable;
	}
	
	// Lists visible mashups whose mashup type is gadget, filtered by tags the same way as
	// SearchAllDashboards, in RootEntityList form sorted on name.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition (
		name="SearchGadgets", 
		description="Return a list of gadgets", 
		category = "Dashboards"
	)
	@BrilabexServiceResult(
		name="result", 
		description="List of compatible mashups", 
		baseType="INFOTABLE",
		aspects={"dataShape:RootEntityList"}
	)
	
	public InfoTable SearchGadgets(
			@BrilabexServiceParameter(
					name = "tags", 
					description = "Tags", 
					baseType = "TAGS", 
					aspects = { "tagType:ModelTags" }
			) TagCollection tags
	) throws Exception {

		// Initialize the infotable
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
		
		// Sort out mashups that aren't gadgets
		for (RootEntity entity : MashupManager.getInstance().getEntityCollection().values())
		{
			// Visibility is checked on the raw entity before the cast, and every entity in the
			// mashup manager's collection must be a Mashup for the cast to succeed.
			if(entity.isVisible()) {
				Mashup mashup = (Mashup)entity;
				// The type comparison is exact and case sensitive, so only the lowercase value
				// gadget matches.
				if(mashup.getMashupType().equals("gadget")) {
					
					// Do tag filtering
					if(tags == null || tags.size() <=0 ||  mashup.getTags().matches(tags)) {
						// Each gadget contributes the row built by its own
						// toEntityValueCollection.
						ValueCollection values = mashup.toEntityValueCollection();
						it.addRow(values);
					}
				}
			}
		}
		
		// Sort by name
		SortCollection sorters = new SortCollection();
		// Rows are gathered in manager order and then sorted on the name column in one pass at the
		// end, so the result order does not depend on storage order.
		sorters.addSort(new GenericSorter("name", true));
		it.sortRows(sorters);
		
		// Return result
		return it;
	}
}
