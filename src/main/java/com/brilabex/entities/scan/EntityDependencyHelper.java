package com.brilabex.entities.scan;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.connections.Connection;
import com.brilabex.crawlers.ContentCrawlerThing;
import com.brilabex.datashape.DataShape;
import com.brilabex.datastorage.DataThing;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.scan.EntityDependencyConstants.WhereUsed;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.navigation.Menu;
import com.brilabex.networks.Network;
import com.brilabex.notificationcontent.NotificationContent;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.groups.Group;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.permissions.AssignedPermissionCollection;
import com.brilabex.security.permissions.AssignedPermissionMap;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.users.User;
import com.brilabex.streams.StreamThing;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.thinggroups.ThingGroup;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.connected.RemoteDataTable;
import com.brilabex.things.connected.RemoteStream;
import com.brilabex.things.scheduler.SchedulerThing;
import com.brilabex.things.timer.TimerThing;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventDescriptor;
import com.brilabex.ux.dashboards.Dashboard;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.ux.media.MediaEntity;
import com.brilabex.ux.states.StateDefinition;
import com.brilabex.ux.styles.StyleDefinition;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Static helpers that record which other entities an entity refers to. Every dependency goes
 * through ScannerUtilities into the given EntityDependencyContext. Media entity references have
 * "/Brilabex/MediaEntities/" removed before use, so only the bare entity name is recorded.
 */
public class EntityDependencyHelper {
	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(EntityDependencyHelper.class);

	public static void scanProviders(RootEntity rootEntity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		// Both scans run when the entity implements both interfaces, and each adds its own
		// dependencies.
		ArgumentValidator.validateNotNull(rootEntity, "Argument [rootEntity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		// Check the properties of the rootEntity if it's an IPropertyProvider.
		if (rootEntity instanceof IPropertyProvider) {
			scanProperties((IPropertyProvider) rootEntity, entityDependencyContext);
		}

		// Check the shape of the rootEntity if it's an IShapeProvider.
		if (rootEntity instanceof IShapeProvider) {
			scanShapes((IShapeProvider) rootEntity, entityDependencyContext);
		}
	}

	final static void scanProperties(IPropertyProvider propertyProvider,
			EntityDependencyContext entityDependencyContext) throws Exception {
		ArgumentValidator.validateNotNull(propertyProvider, "Argument [propertyProvider] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		// Get information about the rootEntity which holds the property
		RootEntity entity = (RootEntity) propertyProvider;
		String entityName = entity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();

		// Get properties of rootEntity.
		PropertyDefinitionCollection propDefCol = propertyProvider.getInstancePropertyDefinitions();

		for (PropertyDefinition propDef : propDefCol.values()) {
			// Get whereUsed information for property.
			JSONObject whereUsed = WhereUsed.PROPERTY.getFormattedObject(propDef.getName());
			// Check if the property's type is a brilabex entity rather than a
			// primitive type.
			RelationshipTypes.BrilabexRelationshipTypes dependentEntityType = ScannerUtilities
					.getEntityTypeFromBaseTypes(propDef.getBaseType());
			if (dependentEntityType != RelationshipTypes.BrilabexRelationshipTypes.Unknown) {
				// The property's current value, read as a string, is the name of the dependent
				// entity.
				String dependentEntityName = propertyProvider.getPropertyValue(propDef.getName()).getStringValue();
				// Media entities start with an extra path, so we need to remove
				// this if a property is a media entity.
				if (dependentEntityType == RelationshipTypes.BrilabexRelationshipTypes.MediaEntity) {
					// Example: "/Brilabex/MediaEntities/Logo" becomes "Logo". Stripping happens
					// before the emptiness check, so a value holding only the prefix is treated as
					// empty.
					dependentEntityName = dependentEntityName.replace("/Brilabex/MediaEntities/", "");
				}
				// If the entity name isn't empty we can add an entity
				// dependency.
				// Some entities are optional and may be empty.
				if (StringUtilities.isNonEmpty(dependentEntityName)) {
					ScannerUtilities.addEntityDependency(entityName, entityType, dependentEntityName, dependentEntityType,
							whereUsed, entityDependencyContext);
				}
			}
		}

	}

	/**
	 * For each IShapeProvider, we will scan the Services, FieldDefinitions,
	 * Events, LocalPropertyBindings, Subscriptions, and scripts to check if the
	 * shape depends on other entities.
	 *
	 * @param shapeProvider
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	final static void scanShapes(IShapeProvider shapeProvider, EntityDependencyContext entityDependencyContext)
			throws Exception {
		// Service, property and event definitions are filtered by source name. Property bindings,
		// subscriptions and service implementations are taken as the instance shape and provider
		// return them, without that filter.
		ArgumentValidator.validateNotNull(shapeProvider, "Argument [shapeProvider] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		// We're assuming that the object calling this will be an
		// IShapeProvider and a RootEntity
		RootEntity entity = (RootEntity) shapeProvider;
		String entityName = entity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();

		// Get all of the service definitions, property definitions, and event
		// definitions of the instance shape used to maintain proper inheritance
		ThingShapeInstance shapeInstance = shapeProvider.getInstanceShape();

		// Check for all ServiceDefinitions inside our shape
		ServiceDefinitionCollection srvDefCol = shapeInstance.getServiceDefinitions();
		// Only definitions whose source name equals this entity's name are recorded. Definitions
		// listed in the instance shape whose source is another entity are skipped here. The result
		// type and every parameter share the service's where-used.
		for (ServiceDefinition srvDef : srvDefCol.values()) {
			// Only add dependencies for definitions source from the entity
			if (StringUtilities.areEquivalent(srvDef.getSourceName(), entityName)) {
				JSONObject whereUsed = WhereUsed.SERVICE.getFormattedObject(srvDef.getName());

				FieldDefinition fieldDef = srvDef.getResultType();
				if (fieldDef != null) {
					String dataShapeName = fieldDef.getDataShapeName();
					if (!StringUtilities.isNullOrEmpty(dataShapeName)) {
						ScannerUtilities.addEntityDependency(entityName, entityType, dataShapeName,
								RelationshipTypes.BrilabexRelationshipTypes.DataShape, whereUsed,
								entityDependencyContext);
					}
					// Scan the type of the field definition to check if that
					// has a dependency
					scanFieldDefinition(entity, fieldDef, whereUsed, entityDependencyContext);
				}

				FieldDefinitionCollection fldDefCol = srvDef.getParameters();
				// getParameters may return null for a service definition, and nothing is recorded
				// then.
				if (fldDefCol != null) {
					for (FieldDefinition fldDef : fldDefCol.values()) {
						String dataShapeName = fldDef.getDataShapeName();
						if (!StringUtilities.isNullOrEmpty(dataShapeName)) {
							ScannerUtilities.addEntityDependency(entityName, entityType, dataShapeName,
									RelationshipTypes.BrilabexRelationshipTypes.DataShape, whereUsed,
									entityDependencyContext);
						}
						// Scan the types of the field definitions to check if
						// those have any dependencies.
						scanFieldDefinition(entity, fldDef, whereUsed, entityDependencyContext);
					}
				}
			}
		}

		// Check for all PropertyDefinitions inside our shape
		PropertyDefinitionCollection propDefCol = shapeInstance.getPropertyDefinitions();
		// The same source-name filter as for services applies. A property's DataShape and its
		// field-type dependencies share one where-used.
		for (PropertyDefinition propDef : propDefCol.values()) {
			// Only add dependencies for definitions source from the entity
			if (StringUtilities.areEquivalent(propDef.getSourceName(), entity.getName())) {
				String dataShapeName = propDef.getDataShapeName();
				JSONObject whereUsed = WhereUsed.PROPERTY.getFormattedObject(propDef.getName());
				if (!StringUtilities.isNullOrEmpty(dataShapeName)) {
					ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), dataShapeName,
							RelationshipTypes.BrilabexRelationshipTypes.DataShape, whereUsed,
							entityDependencyContext);
				}
				// Scan the types of the property definitions to check if those
				// have dependencies.
				scanFieldDefinition(entity, propDef, whereUsed, entityDependencyContext);
			}
		}

		// Check for all EventDefinitions inside our shape
		EventDefinitionCollection eventDefCol = shapeInstance.getEventDefinitions();
		for (EventDefinition eventDef : eventDefCol.values()) {
			String dataShapeName = eventDef.getDataShapeName();
			// An event is recorded only when it has a data shape and is sourced from this entity.
			if (!StringUtilities.isNullOrEmpty(dataShapeName)
					&& StringUtilities.areEquivalent(eventDef.getSourceName(), entity.getName())) {
				JSONObject whereUsed = WhereUsed.EVENT.getFormattedObject(eventDef.getName());
				ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), dataShapeName,
						RelationshipTypes.BrilabexRelationshipTypes.DataShape, whereUsed, entityDependencyContext);
			}
		}

		// Check for all PropertyBindings
		for (LocalPropertyBinding propertyBinding : shapeProvider.getLocalPropertyBindings().values()) {
			// Add the thing from which this shape is pulling a property from.
			ScannerUtilities.addEntityDependency(entityName, entityType, propertyBinding.getSourceThingName(),
					RelationshipTypes.BrilabexRelationshipTypes.Thing,
					WhereUsed.PROPERTY.getFormattedObject(propertyBinding.getName()), entityDependencyContext);
			// Add the characteristic that this shape is binding from.
			ScannerUtilities.addCharacteristicEntityDependency(entityName, entityType, propertyBinding.getSourceThingName(),
					RelationshipTypes.BrilabexRelationshipTypes.Thing,
					WhereUsed.PROPERTY.getFormattedObject(propertyBinding.getName()), propertyBinding.getSourceName(), WhereUsedCharacteristicType.PROPERTY,
					entityDependencyContext);
		}

		// Check for all Subscriptions within this shape
		SubscriptionCollection subCol = shapeInstance.getSubscriptions();
		// Subscriptions are not filtered by source name, so every subscription in the instance
		// shape is scanned.
		for (Subscription sub : subCol.values()) {
			String sourceName = sub.getSource();
			String eventName = sub.getEventName();
			String propertyName = sub.getSourceProperty();
			// The subscription's source type reaches the relationship type through the name of its
			// container type.
			String dependentEntityType = sub.getSourceType().getContainerType().name();
			BrilabexRelationshipTypes dependentType = ScannerUtilities
					.getEntityTypeFromEntityCollectionString(dependentEntityType);
			JSONObject whereUsed = WhereUsed.SUBSCRIPTION.getFormattedObject(sub.getName());

			// An empty source adds no entity dependency, but the event below still adds a
			// characteristic on the owner.
			if (StringUtilities.isNonEmpty(sourceName)) {
				ScannerUtilities.addEntityDependency(entityName, entityType, sourceName, dependentType, whereUsed,
						entityDependencyContext);
			}
			if (StringUtilities.isNonEmpty(eventName)) {
				// When the source is empty, the event and property characteristics attach to the
				// subscription's owner. A source property is recorded only when an event name is
				// present.
				String dependentName = StringUtilities.isNonEmpty(sourceName) ? sourceName : sub.getOwner().getName();
				ScannerUtilities.addCharacteristicEntityDependency(entityName, entityType, dependentName, dependentType, whereUsed,
						eventName, WhereUsedCharacteristicType.SERVICE_OR_EVENT, entityDependencyContext);
				if (StringUtilities.isNonEmpty(propertyName)) {
					ScannerUtilities.addCharacteristicEntityDependency(entityName, entityType, dependentName, dependentType,
							whereUsed, propertyName, WhereUsedCharacteristicType.PROPERTY, entityDependencyContext);
				}
			}

			// The subscription's handler script is scanned under the SUBSCRIPTION where-used, not
			// under SERVICE_SCRIPT.
			scanServiceImplementation(sub.getServiceImplementation(), entityName, entityType, whereUsed,
					entityDependencyContext);
		}

		// Check for any scripts inside the shape
		ServiceImplementationCollection serImplCol = shapeInstance.getServiceImplementations();
		for (ServiceImplementation serImpl : serImplCol.values()) {
			JSONObject whereUsed = WhereUsed.SERVICE_SCRIPT.getFormattedObject(serImpl.getName());

			scanServiceImplementation(serImpl, entityName, entityType, whereUsed, entityDependencyContext);
		}
	}

	private static final void scanServiceImplementation(ServiceImplementation serImpl, String entityName,
			RelationshipTypes.BrilabexRelationshipTypes entityType, JSONObject whereUsed,
			EntityDependencyContext entityDependencyContext) throws Exception {
		// Only implementations carrying a "Script" configuration table are scanned. Every row's
		// "code" value is passed to scanCode separately.
		ConfigurationTable configTable = serImpl.getConfigurationData().get("Script");
		if (configTable != null) {
			for (ValueCollection vc : configTable.getRows()) {
				if (!vc.getStringValue("code").isEmpty()) {
					scanCode(vc.getStringValue("code"), whereUsed, entityName, entityType, entityDependencyContext);
				}
			}
		}
	}

	/**
	 * Scans the ConfigurationTableDefinitions and ConfigurationDataTables to
	 * check for any entity dependencies.
	 *
	 * @param entity
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanConfigurations(RootEntity entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		// Iterate through the ConfigurationTableDefinitions
		for (ConfigurationTableDefinition confTableDef : entity.getConfigurationTableDefinitions().values()) {
			JSONObject whereUsed = WhereUsed.CONFIGURATION.getFormattedObject(confTableDef.getName());
			// The DataShape dependency is added for every table definition. The data table with
			// the same name is then scanned; a null table is skipped by scanConfigurationTable.
			ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(),
					confTableDef.getDataShapeName(), RelationshipTypes.BrilabexRelationshipTypes.DataShape, whereUsed,
					entityDependencyContext);
			scanConfigurationTable(entity, entity.getConfigurationTable(confTableDef.getName()),
					entityDependencyContext);
		}
	}

	public static void scanConfigurationData(RootEntity entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		// No argument validation here, and every configuration table of the entity is scanned,
		// declared or not.
		for (ConfigurationTable configurationTable : entity.getConfigurationData().values()) {
			scanConfigurationTable(entity, configurationTable, entityDependencyContext);
		}
	}

	public static void scanConfigurationTable(RootEntity entity, ConfigurationTable configurationTable,
			EntityDependencyContext entityDependencyContext) throws Exception {
		if (configurationTable != null) {
			JSONObject whereUsed = WhereUsed.CONFIGURATION.getFormattedObject(configurationTable.getName());
			// Check the infotable configuration value
			scanInfoTable(entity, configurationTable, entityDependencyContext, whereUsed);
			// After the table's own entity-name columns, each INFOTABLE column is opened row by
			// row and its nested infotable scanned. Only this one level is followed, because
			// scanInfoTable does not descend into nested infotables.
			for (FieldDefinition column : configurationTable.getDataShape().getFields().values()) {
				if (column.getBaseType() == BaseTypes.INFOTABLE) {
					configurationTable.getRows().iterator().forEachRemaining(row -> {
						try {
							scanInfoTable(entity, (InfoTable) row.getValue(column.getName()), entityDependencyContext,
									whereUsed);
						} catch (Exception e) {
							// Lambdas cannot throw checked exceptions, so failures are wrapped in
							// RuntimeException and end the scan.
							throw new RuntimeException(e);
						}
					});
				}
			}
		}
	}

	private static void scanInfoTable(RootEntity entity, InfoTable infoTable,
			EntityDependencyContext entityDependencyContext, JSONObject whereUsed) {
		// Check each field of the infotable to see if it depends on
		// anything.
		if (infoTable != null) {
			for (FieldDefinition column : infoTable.getDataShape().getFields().values()) {
				// Get the entity type of each field, as long as its a base type
				RelationshipTypes.BrilabexRelationshipTypes dependentEntityType = getEntityTypeFromBaseType(column.getBaseType());
				// A null from the local mapping means the column does not hold entity names. All
				// rows are then read once per mapped column.
				if (dependentEntityType != null) {
					infoTable.getRows().iterator().forEachRemaining(row -> {
						try {
							List<String> dependentEntityNames = getDependentEntityNamesFromRow(row, column);

							for (String dependentEntityName : dependentEntityNames)
								// If the configuration has an entity
								// specified we'll add a dependency.
								if (!StringUtilities.isNullOrEmpty(dependentEntityName)) {
									// Configuration references are recorded as characteristics
									// with an empty name and type UNKNOWN, not through
									// addEntityDependency.
									ScannerUtilities.addCharacteristicEntityDependency(entity.getName(), entity.getEntityType(),
											dependentEntityName, dependentEntityType, whereUsed, "",
											WhereUsedCharacteristicType.UNKNOWN,
											entityDependencyContext);
								}
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					});
				}
			}
		}
	}

	/**
	 * A null baseType makes the switch throw NullPointerException. Unmapped types return null,
	 * unlike ScannerUtilities.getEntityTypeFromBaseTypes, which callers compare against Unknown.
	 * TAGS always maps to ModelTagVocabulary.
	 */
	public static RelationshipTypes.BrilabexRelationshipTypes getEntityTypeFromBaseType(BaseTypes baseType) {
		switch (baseType) {
		case DASHBOARDNAME:
			return RelationshipTypes.BrilabexRelationshipTypes.Dashboard;
		case DATASHAPENAME:
			return RelationshipTypes.BrilabexRelationshipTypes.DataShape;
		case GROUPNAME:
			return RelationshipTypes.BrilabexRelationshipTypes.Group;
		case MASHUPNAME:
			return RelationshipTypes.BrilabexRelationshipTypes.Mashup;
		case MENUNAME:
			return RelationshipTypes.BrilabexRelationshipTypes.Menu;
		case STYLETHEMENAME:
			return RelationshipTypes.BrilabexRelationshipTypes.StyleTheme;
		case TAGS:
			return RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary;
		case THINGGROUPNAME:
			return RelationshipTypes.BrilabexRelationshipTypes.ThingGroup;
		case THINGNAME:
			return RelationshipTypes.BrilabexRelationshipTypes.Thing;
		case THINGSHAPENAME:
			return RelationshipTypes.BrilabexRelationshipTypes.ThingShape;
		case THINGTEMPLATENAME:
			return RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate;
		case USERNAME:
			return RelationshipTypes.BrilabexRelationshipTypes.User;
		default:
			return null;
		}
	}

	private static List<String> getDependentEntityNamesFromRow(com.brilabex.types.collections.ValueCollection row,
			com.brilabex.metadata.FieldDefinition column) throws Exception {
		List<String> dependentEntityNames = new ArrayList<>();
		String rowValue = row.getStringValue(column.getName());
		// If it's TAGS then we'll have to parse the tag and add one dependency
		// per tag.
		if (column.getBaseType() == BaseTypes.TAGS) {
			// A TAGS value yields one name per tag link. A vocabulary is listed once for every tag
			// that uses it.
			TagCollection tagCollection = TagCollection.fromString(rowValue);

			for (TagLink tagLink : tagCollection) {
				dependentEntityNames.add(tagLink.getVocabulary());
			}
		}
		// Otherwise simply add the entity directly.
		else
			dependentEntityNames.add(rowValue);

		// For non-TAGS columns the raw value, possibly null or empty, is returned as the single
		// name, and the caller filters it.
		return dependentEntityNames;
	}

	/**
	 * Scans the tags of a RootEntity to check for tag dependencies.
	 *
	 * @param entity
	 *            The RootEntity whose tags we are going to scan.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanTags(RootEntity entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		JSONObject whereUsed = WhereUsed.TAGS.getFormattedObject();
		TagCollection tagCol = entity.getTags();

		// Get the entity names of each tag and add it to our set.
		for (TagLink tagLink : tagCol) {
			// One dependency per tag link, always typed ModelTagVocabulary.
			ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), tagLink.getVocabulary(),
					RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary, whereUsed,
					entityDependencyContext);
		}
	}

	/**
	 * Scans the permissions of a RootEntity to check for entity dependencies.
	 *
	 * @param entity
	 *            The RootEntity whose permissions we are going to scan.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static void scanDesignTimePermissions(RootEntity entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		// Get the design time permissions of the entity.
		DesignTimePermissionCollection designTimePermissionCol = entity.getDesignTimePermissions();

		scanDesignTimePermissionCollection(entity, designTimePermissionCol,
				WhereUsed.DESIGNTIME_PERMISSION.getFormattedObject(), entityDependencyContext);
	}

	public static void scanRunTimePermissions(RootEntity entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		// Get the run time permissions of the entity.
		RunTimePermissionCollection runTimePermissionCol = entity.getRunTimePermissions();

		scanRunTimePermissionCollection(entity, runTimePermissionCol, WhereUsed.RUNTIME_PERMISSION.getFormattedObject(),
				entityDependencyContext);
	}

	public static void scanVisibilityPermissions(RootEntity entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		// Get the visibility permissions of the entity.
		VisibilityPermissionCollection visibilityPermissionCol = entity.getVisibilityPermissions();

		scanVisibilityPermissionCollection(entity, visibilityPermissionCol,
				WhereUsed.VISIBILITY_PERMISSION.getFormattedObject(), entityDependencyContext);
	}

	/**
	 * Scans the HomeMashupName property to check for entity dependencies.
	 *
	 * @param entity
	 *            The RootEntity whose HomeMashup we are going to scan.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanHomeMashupName(RootEntity entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String mashupName = entity.getHomeMashup();
		if (StringUtilities.isNonEmpty(mashupName)) {
			JSONObject whereUsed = WhereUsed.HOME_MASHUP.getFormattedObject();
			ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), mashupName,
					RelationshipTypes.BrilabexRelationshipTypes.Mashup, whereUsed, entityDependencyContext);
		}
	}

	/**
	 * Scans the value stream, thing template and implemented shapes of a Thing
	 * for entity dependencies.
	 *
	 * @param entity
	 *            The Thing whose dependencies are being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanThing(Thing entity, EntityDependencyContext entityDependencyContext) throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String valueStreamName = entity.getValueStreamName();
		String entityName = entity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();

		if (StringUtilities.isNonEmpty(valueStreamName)) {
			JSONObject whereUsed = WhereUsed.VALUE_STREAM.getFormattedObject();
			// The value stream is recorded with relationship type Thing.
			ScannerUtilities.addEntityDependency(entityName, entityType, valueStreamName,
					RelationshipTypes.BrilabexRelationshipTypes.Thing, whereUsed, entityDependencyContext);
		}

		String templateName = entity.getThingTemplateName();
		if (StringUtilities.isNonEmpty(templateName)) {
			JSONObject whereUsed = WhereUsed.BASE_THING_TEMPLATE.getFormattedObject();
			ScannerUtilities.addEntityDependency(entityName, entityType, templateName,
					RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate, whereUsed, entityDependencyContext);
		}

		EntityReferenceCollection implementedThingShapes = entity.getImplementedThingShapes();
		for (EntityReference thingShape : implementedThingShapes) {
			JSONObject whereUsed = WhereUsed.IMPLEMENTED_SHAPES.getFormattedObject();
			// The relationship type is taken from each reference rather than being fixed to
			// ThingShape.
			ScannerUtilities.addEntityDependency(entityName, entityType, thingShape.getName(), thingShape.getType(),
					whereUsed, entityDependencyContext);
		}

	}

	/**
	 * Scans a TimerThing for the user it runs as.
	 *
	 * @param entity
	 *            The TimerThing to scan.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanTimerThing(TimerThing entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String runAsUser = getRunAsUser(entity);
		if (StringUtilities.isNonEmpty(runAsUser)) {
			ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), runAsUser,
					RelationshipTypes.BrilabexRelationshipTypes.User,
					WhereUsed.RUN_AS_USER.getFormattedObject(), entityDependencyContext);
		}
	}

	/**
	 * Scans a SchedulerThing for the user it runs as.
	 *
	 * @param entity
	 *            The SchedulerThing being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanSchedulerThing(SchedulerThing entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");
		String runAsUser = getRunAsUser(entity);
		if (StringUtilities.isNonEmpty(runAsUser)) {
			ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), runAsUser,
					RelationshipTypes.BrilabexRelationshipTypes.User,
					WhereUsed.RUN_AS_USER.getFormattedObject(), entityDependencyContext);
		}
	}

	/**
	 * Scans a DataThing for any entity dependencies.
	 *
	 * @param entity
	 *            The DataThing being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanDataThing(DataThing entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String persistenceProviderName = (String) entity.getConfigurationData()
				.getValue("DataThingSettings", "persistenceProvider");

		if (StringUtilities.isNonEmpty(persistenceProviderName)) {
			ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), persistenceProviderName,
					RelationshipTypes.BrilabexRelationshipTypes.PersistenceProvider,
					WhereUsed.PERSISTENCE_PROVIDER.getFormattedObject(), entityDependencyContext);
		}

	}

	/**
	 * Scans a DataTableThing for any entity dependencies, which would come from
	 * its DataShape.
	 *
	 * @param entity
	 *            The DataTableThing whose dependencies need to be checked.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanDataTableThing(DataTableThing entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		addDataShapeDependencyToThing(entity, entityDependencyContext);
	}

	/**
	 * Scan a StreamThing for its dataShape dependency
	 *
	 * @param entity
	 *            The StreamThing to scan
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanStreamThing(StreamThing entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		addDataShapeDependencyToThing(entity, entityDependencyContext);
	}

	/**
	 * Scans a ContentCrawlerThing for its SourceThingName dependency
	 *
	 * @param entity
	 *            The ContentCrawlerThing to scan
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanContentCrawlerThing(ContentCrawlerThing entity,
			EntityDependencyContext entityDependencyContext) throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");
		String sourceThingName = (String) entity.getConfigurationData()
				.getValue("SourceData", "sourceThingName");

		if (StringUtilities.isNonEmpty(sourceThingName)) {
			ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), sourceThingName,
					RelationshipTypes.BrilabexRelationshipTypes.Thing, WhereUsed.SOURCE_THING.getFormattedObject(),
					entityDependencyContext);
		}
	}

	/**
	 * Scan a RemoteDataTable for its dataShape dependency
	 *
	 * @param entity
	 *            The RemoteDataTable to scan
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public static final void scanRemoteDataTable(RemoteDataTable entity,
			EntityDependencyContext entityDependencyContext) throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		addDataShapeDependencyToThing(entity, entityDependencyContext);
	}

	/**
	 * Scan a RemoteStream for its dataShape dependency
	 *
	 * @param entity
	 *            The RemoteStream to scan
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanRemoteStream(RemoteStream entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		addDataShapeDependencyToThing(entity, entityDependencyContext);
	}

	/**
	 * Scans a ThingTemplate for any entity dependencies within its value
	 * stream, base template, implemented shapes and instance permissions.
	 *
	 * @param entity
	 *            The ThingTemplate whose dependencies are being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanThingTemplate(ThingTemplate entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String valueStreamName = entity.getValueStreamName();
		String entityName = entity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();
		if (StringUtilities.isNonEmpty(valueStreamName)) {
			JSONObject whereUsed = WhereUsed.VALUE_STREAM.getFormattedObject();
			ScannerUtilities.addEntityDependency(entityName, entityType, valueStreamName,
					RelationshipTypes.BrilabexRelationshipTypes.Thing, whereUsed, entityDependencyContext);
		}

		String templateName = entity.getBaseThingTemplateName();
		if (StringUtilities.isNonEmpty(templateName)) {
			JSONObject whereUsed = WhereUsed.BASE_THING_TEMPLATE.getFormattedObject();
			ScannerUtilities.addEntityDependency(entityName, entityType, templateName,
					RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate, whereUsed, entityDependencyContext);
		}

		// Scan through all the shapes the thing template implements.
		EntityReferenceCollection implementedThingShapes = entity.getImplementedThingShapes();
		for (EntityReference thingShape : implementedThingShapes) {
			JSONObject whereUsed = WhereUsed.IMPLEMENTED_SHAPES.getFormattedObject();
			ScannerUtilities.addEntityDependency(entityName, entityType, thingShape.getName(), thingShape.getType(),
					whereUsed, entityDependencyContext);
		}

		// Scan for all design time permissions found in the permissions of a
		// thing template.
		DesignTimePermissionCollection designTimePermissionCol = entity.getInstanceDesignTimePermissions();
		// The template's instance permissions use the INSTANCE_* where-used values, which keeps
		// them apart from the template's own permissions scanned by the separate permission
		// methods.
		scanDesignTimePermissionCollection(entity, designTimePermissionCol,
				WhereUsed.INSTANCE_DESIGNTIME_PERMISSION.getFormattedObject(), entityDependencyContext);

		// Scan for all run time permissions found in the permissions of a thing
		// template.
		RunTimePermissionCollection runTimePermissionCol = entity.getInstanceRunTimePermissions();
		scanRunTimePermissionCollection(entity, runTimePermissionCol,
				WhereUsed.INSTANCE_RUNTIME_PERMISSION.getFormattedObject(), entityDependencyContext);

		// Scan for all visibility permissions found in the permissions of a
		// thing template.
		VisibilityPermissionCollection visibilityPermissionCol = entity.getInstanceVisibilityPermissions();
		scanVisibilityPermissionCollection(entity, visibilityPermissionCol,
				WhereUsed.INSTANCE_VISIBILITY_PERMISSION.getFormattedObject(), entityDependencyContext);
	}

	/**
	 *
	 * Scans a menu for media entity usage, group usage, usage within menu items,
	 * and mashup usage within the menu items.
	 *
	 * @param entity
	 *            The Menu being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanMenu(Menu entity, EntityDependencyContext entityDependencyContext) throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String entityName = entity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();
		// The media path is stripped before the emptiness check, so an image URL holding only the
		// prefix adds nothing.
		String entityImageURL = entity.getImageURL().replace("/Brilabex/MediaEntities/", "");

		JSONObject whereUsed = WhereUsed.MENU_DEFINITION.getFormattedObject();

		// Check if the entity has a media entity image which is a dependency and
		// add it.
		if (StringUtilities.isNonEmpty(entityImageURL)) {
			ScannerUtilities.addEntityDependency(entityName, entityType, entityImageURL,
					RelationshipTypes.BrilabexRelationshipTypes.MediaEntity, whereUsed, entityDependencyContext);
		}

		// Check for all usages of every group this menu sees.
		for (EntityReference groupRef : entity.getGroups()) {
			ScannerUtilities.addEntityDependency(entityName, entityType, groupRef.getName(), groupRef.getType(),
					whereUsed, entityDependencyContext);
		}

		// Menu items get their own where-used, separate from the menu's image and groups.
		whereUsed = WhereUsed.MENU_ITEMS.getFormattedObject();
		for (com.brilabex.navigation.MenuItem row : entity.getMenuItems()) {
			// Check for all menu entities which are used within the row.
			String linkType = row.getLinkType();
			// Check the link type match to add dependencies.
			if (StringUtilities.isNonEmpty(linkType)) {
				// An item with an empty link type is skipped entirely, including its image and
				// groups.
				switch (linkType) {
				case "Mashup":
				case "Logout":
					// For both "Mashup" and "Logout", the link destination is recorded as a
					// Mashup.
					if (StringUtilities.isNonEmpty(row.getLinkDestination())) {
						ScannerUtilities.addEntityDependency(entityName, entityType,
								row.getLinkDestination(), RelationshipTypes.BrilabexRelationshipTypes.Mashup, whereUsed,
								entityDependencyContext);
					}

					scanCommonEntityMenuItem(row, entityName, entityType, whereUsed, entityDependencyContext);

					break;
				case "Hyperlink":
					scanCommonEntityMenuItem(row, entityName, entityType, whereUsed, entityDependencyContext);
					break;
				case "Menu": {
					// Menu links use the link target, not the link destination, as the menu name.
					String rowLinkTarget = row.getLinkTarget();
					if (StringUtilities.isNonEmpty(rowLinkTarget)) {
						ScannerUtilities.addEntityDependency(entityName, entityType,
								rowLinkTarget, RelationshipTypes.BrilabexRelationshipTypes.Menu, whereUsed,
								entityDependencyContext);
					}
					break;
				}
				default:
					// Unknown link types are logged and skipped, so an item of a new kind does not
					// stop the menu scan.
					logger.warn("scanMenu - Unknown linkType [" + linkType + "]");
					break;
				}
			}
		}
	}

	/**
	 * Scans a Network Entity to check for dependent Things.
	 *
	 * @param entity
	 *            The Network entity being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static void scanNetwork(Network entity, EntityDependencyContext entityDependencyContext) throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		JSONObject whereUsed = WhereUsed.NETWORK_HIERARCHY.getFormattedObject();
		// Check every Connection for a Thing which is in our network.
		for (Connection conn : entity.getConnections()) {
			// Only the "to" end of each connection is recorded.
			String thingName = conn.getTo();
			if (StringUtilities.isNonEmpty(thingName)) {
				ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), thingName,
						RelationshipTypes.BrilabexRelationshipTypes.Thing, whereUsed, entityDependencyContext);
			}
		}
	}

	/**
	 * Scans a State Definition Entity to check for dependent Style Definitions
	 * or Media Entities.
	 *
	 * @param entity
	 *            The State Definition entity being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 */
	public static void scanStateDefinition(StateDefinition entity, EntityDependencyContext entityDependencyContext) {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		// Any failure is logged and swallowed, so callers never see it. Dependencies added before
		// the failure remain in the context.
		try {
			// Serialize the entity into a JSON object so it's easier to parse
			JSONObject entityJSON = entity.toJSON(new SerializationOptions(new SerializationOption[0])).get();

			// Parse through the StateDef JSON to obtain the style/image names.
			JSONObject content = entityJSON.optJSONObject("content");
			if (content != null) {
				JSONArray defs = content.optJSONArray("stateDefinitions");
				if (defs != null) {
					for (int idx = 0; idx < defs.length(); idx++) {
						// We care about the default style definition.
						Object style = defs.getJSONObject(idx).opt("defaultStyleDefinition");
						// A string style names a StyleDefinition, while an object is a custom
						// style whose image is recorded as a MediaEntity.
						if (style != null) {
							// Check if it's a string or a JSON object since
							// different object types mean different things
							// we'll need to scan for.
							if (style instanceof String && StringUtilities.isNonEmpty((String) style)) {
								// The StyleDefinition style is just a StyleDef
								// dependency.
								JSONObject whereUsed = WhereUsed.DEFAULT_STYLE_DEFINITION.getFormattedObject();
								ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(),
										(String) style, RelationshipTypes.BrilabexRelationshipTypes.StyleDefinition,
										whereUsed, entityDependencyContext);
							} else if (style instanceof JSONObject) {
								// If it's a JSON object we set the style to a
								// "Custom Style" which means we add a Media
								// Entity dependency instead.
								JSONObject whereUsed = WhereUsed.CUSTOM_STYLE_DEFINITION.getFormattedObject();
								String image = ((JSONObject) style).optString("image")
										.replace("/Brilabex/MediaEntities/", "");
								if (StringUtilities.isNonEmpty(image)) {
									ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), image,
											RelationshipTypes.BrilabexRelationshipTypes.MediaEntity, whereUsed,
											entityDependencyContext);
								}
							}
						}
					}
				}
			}
		} catch (Exception exp) {
			logger.warn("scanStateDefinition - Unable to scan entity [" + entity.getName() + "] type ["
					+ entity.getEntityType() + "]");
		}
	}

	/**
	 * Scans a Style Definition Entity to check for dependent Media Entities.
	 *
	 * @param entity
	 *            The Style Definition entity being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 */
	public static final void scanStyleDefinition(StyleDefinition entity,
			EntityDependencyContext entityDependencyContext) {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		// As with state definitions, failures are logged, not thrown.
		try {
			// Serialize the entity into a JSON object so it's easier to parse
			JSONObject entityJSON = entity.toJSON(new SerializationOptions(new SerializationOption[0])).get();

			if (entityJSON.optJSONObject("content") != null) {
				String image = entityJSON.getJSONObject("content").optString("image")
						.replace("/Brilabex/MediaEntities/", "");

				// Check if the style has a Media Entity image and add it.
				if (StringUtilities.isNonEmpty(image)) {
					JSONObject whereUsed = WhereUsed.STYLE_INFORMATION.getFormattedObject();
					ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), image,
							RelationshipTypes.BrilabexRelationshipTypes.MediaEntity, whereUsed,
							entityDependencyContext);
				}
			}
		} catch (Exception exp) {
			logger.warn("scanStyleDefinition - Unable to scan entity [" + entity.getName() + "] type ["
					+ entity.getEntityType() + "]");
		}
	}

	/**
	 * Scans a MediaEntity for any dependencies within its configuration
	 * settings.
	 *
	 * @param entity
	 *            The MediaEntity whose dependencies are being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanMediaEntity(MediaEntity entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		if (entity.getConfigurationData().get("ContentSourceConnectionInformation") != null) {
			ConfigurationTable configTable = entity.getConfigurationData()
					.get("ContentSourceConnectionInformation");
			for (ValueCollection vc : configTable.getRows()) {
				final String url = vc.getStringValue("url");
				if (StringUtilities.isNonEmpty(url)) {
					WhereUsed.CONFIGURATION.getFormattedObject(configTable.getName());

				}
			}
		}
	}

	/**
	 * Scans a Project for dependencies on the projects listed as dependents of
	 * its entity version.
	 *
	 * @param entity
	 *            The Project whose dependencies are being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static void scanProject(Project entity, EntityDependencyContext entityDependencyContext) throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		JSONObject whereUsed = WhereUsed.DEPENDENCIES.getFormattedObject();

		String dependentProjectName;
		// Scan all projects listed as dependents of the entity version
		if (entity.getEntityVersion() != null) {
			for (EntityVersion entityVersion : entity.getEntityVersion().getDependents()) {
				dependentProjectName = entityVersion.getEntityName();
				// Dependents that ProjectManager cannot resolve are skipped without a log entry.
				Project dependentProject = ProjectManager.getInstance().getEntity(dependentProjectName);
				if (dependentProject != null) {
					// Both sides are recorded as Project, independent of getEntityType().
					ScannerUtilities.addEntityDependency(entity.getName(), BrilabexRelationshipTypes.Project,
							dependentProject.getName(), BrilabexRelationshipTypes.Project, whereUsed,
							entityDependencyContext);
				}
			}
		}
	}

	/**
	 * Scans a DataShape for any entity dependencies, which would be from the
	 * field definitions. Most field definitions will be base types which have a
	 * an entity type defined (e.g. MASHUP, THINGNAME, etc.), but some can be
	 * defined as THINGSHAPE, etc.
	 *
	 * @param entity
	 *            The DataShape being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanDataShape(DataShape entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String entityName = entity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();
		// Scan all of the field definitions within the DataShape
		for (FieldDefinition fldDef : entity.getFields().values()) {
			String dataShapeName = fldDef.getDataShapeName();
			JSONObject whereUsed = WhereUsed.FIELD_DEFINITION.getFormattedObject(fldDef.getName());
			if (!StringUtilities.isNullOrEmpty(dataShapeName)) {
				ScannerUtilities.addEntityDependency(entityName, entityType,
						dataShapeName, RelationshipTypes.BrilabexRelationshipTypes.DataShape, whereUsed,
						entityDependencyContext);
			}
			// Scan through all the tags which could be in the the default value
			// of the data shape fields.
			if (fldDef.getBaseType() == BaseTypes.TAGS && fldDef.getDefaultValue() != null) {
				// The vocabulary type for a TAGS default comes from the field's "tagType" aspect,
				// not from the base type. TAGS fields without a default value go to
				// scanFieldDefinition instead.
				String tagTypes = fldDef.getAspects().getStringAspect("tagType");
				RelationshipTypes.BrilabexRelationshipTypes tagType = ScannerUtilities
						.getEntityTypeFromEntityCollectionString(tagTypes);
				// Get the default tag value from the field definition.
				String tagCollString = fldDef.getDefaultValue().getStringValue();
				TagCollection tagCol = TagCollection.fromString(tagCollString);
				// Add a dependency to each of the vocabularies in the default
				// value of the field def.
				for (TagLink tagLink : tagCol) {
					ScannerUtilities.addEntityDependency(entityName, entityType, tagLink.getVocabulary(),
							tagType, whereUsed, entityDependencyContext);
				}
			}
			// Scan any other type of entities which may be specified in default
			// values.
			else {
				scanFieldDefinition(entity, fldDef, whereUsed, entityDependencyContext);
			}
		}
	}

	/**
	 * Scans an ApplicationKey for any dependencies, which would come from the
	 * UserNameReference field.
	 *
	 * @param entity
	 *            The ApplicationKey whose fields are being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanApplicationKey(ApplicationKey entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String userNameRef = entity.getUserNameReference();
		if (StringUtilities.isNonEmpty(userNameRef)) {
			ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(),
					userNameRef, RelationshipTypes.BrilabexRelationshipTypes.User,
					WhereUsed.USER_NAME_REFERENCE.getFormattedObject(), entityDependencyContext);
		}
	}

	/**
	 * Scans a User for any dependencies, which would come from the Language
	 * Preference and Mobile Mashup field.
	 *
	 * @param entity
	 *            The User whose fields are being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static void scanUser(User entity, EntityDependencyContext entityDependencyContext) throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String mobileMashupName = entity.getMobileMashup();

		// Scan the mobile mashup field for mashup dependencies.
		if (StringUtilities.isNonEmpty(mobileMashupName)) {
			ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(),
					mobileMashupName, RelationshipTypes.BrilabexRelationshipTypes.Mashup,
					WhereUsed.MOBILE_MASHUP.getFormattedObject(), entityDependencyContext);

		}
		// Scan the languages preference field which may contain multiple
		// comma-separated languages.
		String languagePref = entity.getLanguage();
		// getLanguage() must be non-null because split is called on it directly. Example: "en, de"
		// gives "en" and "de" after trimming, each recorded as a LocalizationTable.
		String[] languages = languagePref.split(",");
		for (String language : languages) {
			if (StringUtilities.isNonEmpty(language)) {
				ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), language.trim(),
						RelationshipTypes.BrilabexRelationshipTypes.LocalizationTable,
						WhereUsed.LANGUAGES.getFormattedObject(), entityDependencyContext);
			}
		}
	}

	/**
	 * Scans a Group for any dependencies, which would come from the Members
	 * field.
	 *
	 * @param entity
	 *            The Group whose fields are being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static void scanGroup(Group entity, EntityDependencyContext entityDependencyContext) throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		// Loop through all group members and add them as dependencies
		for (EntityReference memberRef : entity.getMembers().getEntityCollection()) {
			ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(),
					memberRef.getName(), memberRef.getType(), WhereUsed.MEMBERS.getFormattedObject(),
					entityDependencyContext);
		}
	}

	/**
	 * Scans a Organization for any dependencies, which would come from multiple
	 * fields including Mobile Mashup, Login Style, Login Button Style and
	 * Reset Mail Server.
	 *
	 * @param entity
	 *            The Organization whose fields are being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static void scanOrganization(Organization entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String entityName = entity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();

		String mobileMashupName = entity.getMobileMashup();

		// Scan the mashup field for mashup dependencies
		if (StringUtilities.isNonEmpty(mobileMashupName)) {
			ScannerUtilities.addEntityDependency(entityName, entityType,
					mobileMashupName, RelationshipTypes.BrilabexRelationshipTypes.Mashup,
					WhereUsed.MOBILE_MASHUP.getFormattedObject(), entityDependencyContext);

		}

		// Add style dependency for Login Style if it isn't empty.
		String loginStyle = entity.getLoginStyleName();
		// A style value may be a style name or a custom-style JSON object; addStyleDependency
		// tells the two apart.
		addStyleDependency(loginStyle, entityName, entityType, WhereUsed.LOGIN_STYLE.getFormattedObject(),
				entityDependencyContext);

		// Add style dependency for Login Button Style if it isn't empty.
		String loginButtonStyle = entity.getLoginButtonStyleName();
		addStyleDependency(loginButtonStyle, entityName, entityType,
				WhereUsed.LOGIN_BUTTON_STYLE.getFormattedObject(), entityDependencyContext);

		// If they have a specified reset mail server we'll add a
		// dependency
		// for that
		String resetMailServerName = entity.getResetMailServer();
		if (StringUtilities.isNonEmpty(resetMailServerName)) {
			ScannerUtilities.addEntityDependency(entityName, entityType, resetMailServerName,
					RelationshipTypes.BrilabexRelationshipTypes.Thing,
					WhereUsed.PASSWORD_RESET_MAIL_SERVER.getFormattedObject(), entityDependencyContext);
		}

		// Add dependency for all members of an organization
		for (EntityReference memberRef : entity.getAllMembers().getEntityCollection()) {
			// getAllMembers is used here, whereas scanGroup reads getMembers.
			ScannerUtilities.addEntityDependency(entityName, entityType, memberRef.getName(),
					memberRef.getType(), WhereUsed.MEMBERS.getFormattedObject(),
					entityDependencyContext);
		}

	}

	/**
	 * Scans a NotificationDefinition for any dependencies, which would come from
	 * the handlers of its notification contents, its applicable events and its
	 * recipients.
	 *
	 * @param entity
	 *            The NotificationDefinition whose fields are being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static void scanNotificationDefinition(NotificationDefinition entity,
			EntityDependencyContext entityDependencyContext) throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String entityName = entity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();

		JSONObject whereUsed;
		// Get each notification content of the definition.
		for (EntityReference notificationContentRef : entity.getNotificationContents()) {
			// Each referenced content is fetched and cast to NotificationContent. A content
			// without a handler adds nothing.
			NotificationContent notificationContent = (NotificationContent) notificationContentRef.getReferenceDirect();
			EntityReference handlerRef = notificationContent.getHandlerEntity();
			// Add a dependency to any handlers within notification content.
			if (handlerRef != null) {
				ScannerUtilities.addEntityDependency(entityName, entityType, handlerRef.getName(),
						handlerRef.getType(),
						WhereUsed.TRIGGERS.getFormattedObject(notificationContent.getName()),
						entityDependencyContext);
			}
		}

		// Parse all event triggers to create event dependencies.
		whereUsed = WhereUsed.TRIGGERS.getFormattedObject();
		// Each applicable event is stored as a local event descriptor string. Empty entries are
		// skipped.
		JSONArray eventsJSONArray = entity.exportApplicableEvents();
		for (int i = 0; i < eventsJSONArray.length(); i++) {
			String eventDescriptorStr = eventsJSONArray.optString(i);
			if (StringUtilities.isNonEmpty(eventDescriptorStr)) {
				EventDescriptor eventDescriptor = EventDescriptor.fromLocalDescriptor(eventDescriptorStr);
				final String dependentEntityName = eventDescriptor.getSource();
				final String propertyName = eventDescriptor.getSourceProperty();
				if (StringUtilities.isNonEmpty(dependentEntityName)) {
					// The source type's enum name must also exist in BrilabexRelationshipTypes,
					// or valueOf throws IllegalArgumentException.
					BrilabexRelationshipTypes dependentEntityType = RelationshipTypes.BrilabexRelationshipTypes
							.valueOf(eventDescriptor.getSourceType().name());
					ScannerUtilities.addEntityDependency(entityName, entityType, dependentEntityName,
							dependentEntityType, whereUsed,
							entityDependencyContext);
					// The event characteristic is recorded for every descriptor with a source. A
					// property characteristic follows only when the descriptor names a source
					// property.
					ScannerUtilities.addCharacteristicEntityDependency(entityName, entityType, dependentEntityName,
							dependentEntityType, whereUsed, eventDescriptor.getEventName(), WhereUsedCharacteristicType.SERVICE_OR_EVENT,
							entityDependencyContext);
					if (StringUtilities.isNonEmpty(propertyName)) {
						ScannerUtilities.addCharacteristicEntityDependency(entityName, entityType, dependentEntityName,
								dependentEntityType, whereUsed, propertyName, WhereUsedCharacteristicType.PROPERTY,
								entityDependencyContext);
					}
				}
			}
		}

		// Parse each recipient into the Notification Definition
		JSONObject recipientsJSONObject = entity.exportRecipients();
		// Recipients are nested two levels: an object of objects whose values are arrays of {name,
		// type}. The "type" value must be an exact BrilabexRelationshipTypes name. Recipients
		// reuse the TRIGGERS where-used set above.
		Iterator<String> it = recipientsJSONObject.keys();
		while (it.hasNext()) {
			JSONObject recipients = recipientsJSONObject.optJSONObject(it.next());
			if (recipients != null) {
				Iterator<String> itr = recipients.keys();
				while (itr.hasNext()) {
					JSONArray users = recipients.optJSONArray(itr.next());
					if (users != null) {
						for (int i = 0; i < users.length(); i++) {
							JSONObject user = users.getJSONObject(i);
							// Create dependencies to each team/user/etc. who we
							// send our notification to.
							ScannerUtilities.addEntityDependency(entityName, entityType, user.getString("name"),
									RelationshipTypes.BrilabexRelationshipTypes.valueOf(user.getString("type")),
									whereUsed, entityDependencyContext);
						}
					}
				}
			}
		}
	}

	/**
	 * Scans a Dashboard for mashup dependencies
	 *
	 * @param entity
	 *            The Dashboard whose fields are being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static void scanDashboard(Dashboard entity, EntityDependencyContext entityDependencyContext) throws Exception {

		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String entityName = entity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();

		// Scan the dashboard content for all dashboard items within
		// each group.
		JSONObject whereUsed = WhereUsed.MASHUP.getFormattedObject();
		InfoTable dashBoardContent = entity.getDashboardContent();
		for (ValueCollection group : dashBoardContent.getRows()) {
			Object dashBoardItemsObj = group.getValue("dashboardItems");
			// Groups whose "dashboardItems" is missing or not an infotable are skipped.
			if (dashBoardItemsObj instanceof InfoTable) {
				InfoTable dashBoardItems = (InfoTable) dashBoardItemsObj;
				// Add all mashup dependencies for any dashboard items.
				for (ValueCollection dashBoardItem : dashBoardItems.getRows()) {
					String dependentEntityName = dashBoardItem.getStringValue("mashup");
					if (StringUtilities.isNonEmpty(dependentEntityName)) {
						ScannerUtilities.addEntityDependency(entityName, entityType,
								dependentEntityName, RelationshipTypes.BrilabexRelationshipTypes.Mashup,
								whereUsed, entityDependencyContext);
					}
				}
			}
		}
	}

	/**
	 * Scans a Mashup entity for any dependencies, which would come from the
	 * mashup content field.
	 *
	 * @param entity
	 *            The Mashup whose content is being scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static final void scanMashup(Mashup entity, EntityDependencyContext entityDependencyContext)
			throws Exception {
		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		// The mashup content is stored as JSON text and is parsed here before the widget, data and
		// binding sections are walked.
		JSONObject mashupContentJSON = JSONUtilities.readJSON(entity.getMashupContent());

		// Start processing the mashup content json for external entities.
		scanMashupJSONContent(entity.getName(), entity.getEntityType(), mashupContentJSON, entityDependencyContext);

	}

	// The work needed to identify every possible dependency in a mashup leads
	// to a high number of conditions in this code
	@SuppressWarnings("squid:CyclomaticComplexity")
	private static void scanMashupJSONContent(String entityName, BrilabexRelationshipTypes entityType,
			JSONObject mashupContentJSON, EntityDependencyContext entityDependencyContext) throws Exception {
		// If the mashup contents has a UI section we'll scan it.
		if (mashupContentJSON.optJSONObject("UI") != null) {
			// A JSONArray serves as the stack for an iterative depth-first walk of the widget
			// tree. Nesting depth therefore never grows the Java call stack.
			JSONArray stack = new JSONArray();
			stack.put(mashupContentJSON.getJSONObject("UI"));
			// Keep looping through the mashupContent until we've cleared out
			// every section of the mashup UI
			while (stack.length() > 0) {
				// Removing from the end makes the walk last-in-first-out. Children are pushed in
				// order, so siblings are visited last to first. The order does not change which
				// dependencies are found.
				JSONObject widget = (JSONObject) stack.remove(stack.length() - 1);
				// Every object on the stack, including the root "UI" object, must carry
				// "Properties". getJSONObject throws JSONException otherwise, and that aborts the
				// whole mashup scan.
				JSONObject props = widget.getJSONObject("Properties");
				// Children are queued before this widget's own properties are scanned.
				if (widget.optJSONArray("Widgets") != null) {
					for (int idx = 0; idx < widget.optJSONArray("Widgets").length(); idx++) {
						stack.put(widget.optJSONArray("Widgets").getJSONObject(idx));
					}
				}

				// Once we have all properties in a UI section we'll call a
				// different method to find mashup-specific entity dependencies.
				if (props != null && !StringUtilities.isNullOrEmpty(props.optString("Type"))) {
					// A widget without a non-empty "Type" is still walked for its children, but
					// its own properties are not scanned.
					scanWidgetProperties(props, entityName, entityType, entityDependencyContext);
				}
			}
		}
		// Check if the mashup has a Data parameter to check for all other
		// entities.
		if (mashupContentJSON.optJSONObject("Data") != null) {
			JSONObject data = mashupContentJSON.getJSONObject("Data");
			Iterator<String> it = data.keys();
			while (it.hasNext()) {
				// Session, UserExtensions and non-object entries are skipped. Every other entry
				// must carry EntityName, EntityType and a Services array, because getString and
				// getJSONArray throw JSONException when any of these is missing.
				String name = it.next();
				// These data entities don't have any entity dependencies, so
				// we'll skip them.
				if (name.equals("Session")
						|| name.equals("UserExtensions")
						|| data.optJSONObject(name) == null) {
					continue;
				} else {
					// Add a dependency for each data entity.
					String dependentEntityName = data.getJSONObject(name).getString("EntityName");
					RelationshipTypes.BrilabexRelationshipTypes dependentEntityType = ScannerUtilities
							.getEntityTypeFromEntityCollectionString(data.getJSONObject(name).getString("EntityType"));
					// The entity dependency is added even when Services is empty. Each listed
					// service then adds a SERVICE_OR_EVENT characteristic on that same entity.
					ScannerUtilities.addEntityDependency(entityName, entityType, dependentEntityName,
							dependentEntityType, WhereUsed.MASHUP_DATA.getFormattedObject(), entityDependencyContext);
					
					// Add a characteristic dependency for each service/event.
					JSONArray servicesArray = data.getJSONObject(name).getJSONArray("Services");
					for (int i = 0; i < servicesArray.length(); i++) {
						JSONObject res = servicesArray.getJSONObject(i);
						String serviceName = res.getString("Name");
						ScannerUtilities.addCharacteristicEntityDependency(entityName, entityType, dependentEntityName,
								dependentEntityType, WhereUsed.MASHUP_DATA.getFormattedObject(), serviceName,
								WhereUsedCharacteristicType.SERVICE_OR_EVENT, entityDependencyContext);
					}
				}
			}
		}
		// Check all the data bindings of the mashup.
		if (mashupContentJSON.optJSONArray("DataBindings") != null) {
			JSONArray dataBindings = mashupContentJSON.getJSONArray("DataBindings");
			// Every binding must have SourceId. Only GetProperties bindings add dependencies here.
			for (int i = 0; i < dataBindings.length(); i++) {
				// Parse each data binding for data + binding properties which
				// depend on entities.
				JSONObject binding = dataBindings.getJSONObject(i);
				// We only care about get properties
				if (binding.getString("SourceId").equals("GetProperties")) {
					// SourceSection has the form "<collection>_<name>" and is split at the first
					// underscore. Example: "Things_My_Thing" gives collection "Things" and name
					// "My_Thing". Without any "_", indexOf gives -1 and substring(0, -1) throws
					// StringIndexOutOfBoundsException.
					int delimiterIndex = binding.getString("SourceSection")
							.indexOf('_');
					// SourceSection contains entity details
					BrilabexRelationshipTypes dependentType = ScannerUtilities
							.getEntityTypeFromEntityCollectionString(binding.getString("SourceSection").substring(0, delimiterIndex));
					String dependentName = binding.getString("SourceSection").substring(delimiterIndex + 1);

					JSONArray propertyMapsArray = binding.getJSONArray("PropertyMaps");
					String targetId = binding.getString("TargetId");
					// TargetId represents a mashup widget
					for (int j = 0; j < propertyMapsArray.length(); j++) {
						// SourceProperty for binding is entity property
						String propertyName = propertyMapsArray.getJSONObject(j).getString("SourceProperty");
						// Each mapped property gets its own where-used, naming the target widget
						// id and the source property.
						JSONObject whereUsed = WhereUsed.MASHUP_DATA.getFormattedObject(targetId,
								propertyName);
						ScannerUtilities.addCharacteristicEntityDependency(entityName, entityType, dependentName,
								dependentType, whereUsed, propertyName, WhereUsedCharacteristicType.PROPERTY,
								entityDependencyContext);
					}

				}
			}
		}
	}

	/**
	 * Scan mashup widget properties to check for mashup dependencies. There are
	 * multiple tiers of scanning:
	 * <ol>
	 * <li>Shared functions which scan multiple widgets for specific sections of
	 * mashup content (e.g. the format info scans check all widgets with
	 * formatters)
	 * <li>Specific functionality based on property names
	 * </ol>
	 * The methods used to scan widget properties are called dynamically from map
	 * in {@link EntityDependencyConstants#WIDGET_PROP_SCAN_PATTERNS}. The map
	 * includes regular expression patterns for property names. Each entry in
	 * the map will have a method name which follows the formatting of a scan[x]
	 * function. Note that if the propName pattern hits a method in the map, it
	 * will not continue to check for other method matching patterns for that
	 * propName.
	 *
	 * @see {@link EntityDependencyConstants#WIDGET_PROP_SCAN_PATTERNS}
	 *
	 * @param props
	 *            Properties of a mashup widget.
	 * @param entityName
	 *            The name of the entity whose mashup content is being scanned.
	 * @param entityType
	 *            The entity type of the entity whose mashup content is being
	 *            scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanWidgetProperties(JSONObject props, String entityName, BrilabexRelationshipTypes entityType,
			EntityDependencyContext entityDependencyContext) throws Exception {
		// The four passes are independent and all of them run. A property seen by more than one
		// pass is handed to ScannerUtilities more than once.
		scanColumnFormatInfos(props, entityName, entityType, entityDependencyContext);
		scanSingleFormatInfos(props, entityName, entityType, entityDependencyContext);
		addPropNameMatchingEntities(props, entityName, entityType, entityDependencyContext);
		scanForTokens(props, entityName, entityType, entityDependencyContext);
	}

	/**
	 * Find column format infos and check all the format info properties for
	 * differentiating state formats.
	 * @param props Mashup properties
	 * @param entityName Entity which owns the mashup properties
	 * @param entityType Type of entity which owns the mashup properties
	 * @param entityDependencyContext The context in which the dependency is being derived from
	 * @throws Exception if some error happened during the scan process
	 */
	private static void scanColumnFormatInfos(JSONObject props, String entityName, BrilabexRelationshipTypes entityType,
			EntityDependencyContext entityDependencyContext) throws Exception {
		JSONObject columnFormat = props.optJSONObject("ColumnFormat");
		if (columnFormat != null && columnFormat.optJSONArray("formatInfo") != null) {
			JSONArray formatInfo = columnFormat.optJSONArray("formatInfo");
			for (int idx = 0; idx < formatInfo.length(); idx++) {
				JSONObject format = formatInfo.optJSONObject(idx);
				// The state-based format sits at
				// ColumnFormat.formatInfo[i].FormatOptions.formatInfo. Columns without that
				// nesting add nothing. The where-used label is always "ColumnFormatter", not the
				// property key.
				if (format.optJSONObject("FormatOptions") != null
						&& format.optJSONObject("FormatOptions").optJSONObject("formatInfo") != null) {

					// Format infos properties are scanned for StateBasedFormatInfos
					JSONObject statedef = format.optJSONObject("FormatOptions").optJSONObject("formatInfo");
					scanStateBasedFormat(statedef, generateWhereUsedForMashupProperty(props, "ColumnFormatter"),
							entityName, entityType, entityDependencyContext);
				}
			}
		}
	}

	/**
	 * Scan state based format for various state format traits.
	 * In particular the ones that denote different states for either
	 * StyleDefinitions or MediaEntities
	 * @param statedef State based formatter configurations
	 * @param whereUsed Where the format was being utilized
	 * @param entityName Entity which owns the mashup properties
	 * @param entityType Type of entity which owns the mashup properties
	 * @param entityDependencyContext The context in which the dependency is being derived from
	 * @throws Exception
	 */
	private static void scanStateBasedFormat(JSONObject statedef, JSONObject whereUsed, String entityName,
			BrilabexRelationshipTypes entityType, EntityDependencyContext entityDependencyContext)
			throws Exception {
		// The referenced StateDefinition is recorded first. Each state format below then adds
		// style or media dependencies under the same where-used.
		if (StringUtilities.isNonEmpty(statedef.optString("StateDefinition"))) {
			ScannerUtilities.addEntityDependency(entityName, entityType, statedef.getString("StateDefinition"),
					BrilabexRelationshipTypes.StateDefinition, whereUsed, entityDependencyContext);
		}

		// Scan each format info within the format object for style and media dependencies.
		if (statedef.optJSONArray("StateFormats") != null) {
			for (int idy = 0; idy < statedef.optJSONArray("StateFormats").length(); idy++) {
				JSONObject state = statedef.optJSONArray("StateFormats").optJSONObject(idy);
				if (state.opt("state") != null) {
					// Add a style dependency if the state is just a style
					// definition name
					if (state.get("state") instanceof String && StringUtilities.isNonEmpty(state.optString("state"))) {
						// A string state names a StyleDefinition.
						ScannerUtilities.addEntityDependency(entityName, entityType, state.getString("state"),
								BrilabexRelationshipTypes.StyleDefinition, whereUsed, entityDependencyContext);
					}
					// If the state configuration isn't a style, then it must
					// be a custom style, meaning it may contain a media reference
					else if (state.optJSONObject("state") != null) {
						// An object state is a custom style. Only its image counts, recorded with
						// the media path prefix removed.
						String image = state.optJSONObject("state").optString("image")
								.replace("/Brilabex/MediaEntities/", "");
						if (StringUtilities.isNonEmpty(image)) {
							ScannerUtilities.addEntityDependency(entityName, entityType, image,
									BrilabexRelationshipTypes.MediaEntity, whereUsed, entityDependencyContext);
						}
					}
				}
			}
		}
	}

	/**
	 * Find and scan single affiliated format infos for state based formats
	 * @param props Mashup properties
	 * @param entityName Entity which owns the mashup properties
	 * @param entityType Type of entity which owns the mashup properties
	 * @param entityDependencyContext The context in which the dependency is being derived from
	 * @throws Exception
	 */
	private static void scanSingleFormatInfos(JSONObject props, String entityName, BrilabexRelationshipTypes entityType,
			EntityDependencyContext entityDependencyContext) throws Exception {

		// RowFormat and ShapeFormatter hold the state-based format directly, while ValueFormat
		// nests it under "formatInfo". The where-used labels ("Rowformatter", "Shapeformatter",
		// "Valueformatter") differ from the property keys.
		if (props.optJSONObject("RowFormat") != null) {
			scanStateBasedFormat(props.optJSONObject("RowFormat"),
					generateWhereUsedForMashupProperty(props, "Rowformatter"), entityName, entityType,
					entityDependencyContext);
		}
		if (props.optJSONObject("ShapeFormatter") != null) {
			scanStateBasedFormat(props.optJSONObject("ShapeFormatter"),
					generateWhereUsedForMashupProperty(props, "Shapeformatter"), entityName, entityType,
					entityDependencyContext);
		}
		if (props.optJSONObject("ValueFormat") != null
				&& props.optJSONObject("ValueFormat").optJSONObject("formatInfo") != null) {
			scanStateBasedFormat(props.optJSONObject("ValueFormat").optJSONObject("formatInfo"),
					generateWhereUsedForMashupProperty(props, "Valueformatter"), entityName, entityType,
					entityDependencyContext);
		}

	}

	/**
	 * Iterate through the widget property names and check them against the
	 * patterns of property names known to present potential dependencies on
	 * other entities. These are analyzed via regex and if a match is found, the
	 * code will call the pertinent dependency check based on the property where
	 * a match was generated.
	 *
	 * @see {@link EntityDependencyConstants#WIDGET_PROP_SCAN_PATTERNS}
	 *
	 * @param props
	 *            Mashup properties
	 * @param entityName
	 *            Entity which owns the mashup properties
	 * @param entityType
	 *            Type of entity which owns the mashup properties
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void addPropNameMatchingEntities(JSONObject props, String entityName, BrilabexRelationshipTypes entityType,
			EntityDependencyContext entityDependencyContext) throws Exception {
		// The keys include bookkeeping properties such as Type, Id and DisplayName, so those are
		// matched against the patterns too. WIDGET_PROP_SCAN_PATTERNS must hold an "any" entry,
		// because checkPatternMatch reads its key set directly.
		Iterator<String> it = props.keys();

		while (it.hasNext()) {
			String propName = it.next();

			// Check patterns for all properties
			if (checkPatternMatch(propName, EntityDependencyConstants.WIDGET_PROP_SCAN_PATTERNS.get("any"), props, entityName, entityType,
					entityDependencyContext)) {
				// A hit among the "any" patterns ends the work for this property. The widget-type
				// patterns are consulted only when none of the "any" patterns matched.
				continue;
			}

			String type = props.optString("Type");
			// Widget types without specific patterns have no entry in the map, so null is an
			// expected result here.
			Map<Pattern, String> propNamePatternMap = EntityDependencyConstants.WIDGET_PROP_SCAN_PATTERNS.get(type);

			// Only check the patterns if the widget Type is at least one type of pattern
			if (StringUtilities.isNonEmpty(type) && propNamePatternMap != null) {
				checkPatternMatch(propName, propNamePatternMap, props, entityName, entityType, entityDependencyContext);
			}
		}
	}

	/**
	 * Scan the mashup widget properties for any tokens, writing a
	 * dependency for the character name to the base "Default" locale file.
	 *
	 * @param props Properties of the mashup widget
	 * @param entityName Name of the entity whose content we are scanning
	 * @param entityType Type of entity whose content we are scanning
	 * @param entityDependencyContext The helper which holds the entityDependency data.
	 */
	private static void scanForTokens(JSONObject props, String entityName, BrilabexRelationshipTypes entityType, EntityDependencyContext entityDependencyContext) {
		logger.trace("Scanning for tokens in widget properties");
		// toMap turns nested objects and arrays into Java maps and lists, so toString on them
		// gives Java collection text, not JSON. Only a value that is entirely a token counts:
		// "[[Greeting]]" qualifies, "Hello [[Greeting]]" does not.
		Map<String, Object> propMap = props.toMap();
		propMap.keySet().forEach(propName -> {
			try {
				if (propMap.get(propName) != null) {
					String characteristicName = propMap.get(propName).toString();
					if (isToken(characteristicName)) {
						characteristicName = getTokenNameFromToken(characteristicName);
						// Every token is recorded against the LocalizationTable named "Default",
						// whatever other locales exist.
						ScannerUtilities.addCharacteristicEntityDependency(entityName, entityType, "Default", BrilabexRelationshipTypes.LocalizationTable,
								generateWhereUsedForMashupProperty(props, propName), characteristicName, WhereUsedCharacteristicType.LOCALIZATION_TOKEN,
								entityDependencyContext);
					}
				}
			} catch (Exception e) {
				// A failure on one property is logged, and the remaining properties are still
				// scanned. Exceptions never leave this method from inside the loop.
				logger.error("Error adding token characteristic dependency for property: {} on entity: {}", propName, entityName, e);
			}
		});
	}

	/**
	 * Verify the content of the characteristic name matches the pattern of a token
	 * @param characteristicName Text to evaluate
	 * @return True if the text is a token name with wrapping brackets
	 */
	private static boolean isToken(String characteristicName) {
		// "[[" and "]]" cannot overlap, so any accepted string is at least four characters long.
		return characteristicName != null && characteristicName.startsWith("[[") && characteristicName.endsWith("]]");
	}

	/**
	 * Trim the wrapper brackets around a token
	 * @param token String containing a possible token
	 * @return Original text, trimming the token bracket wrapping
	 */
	private static String getTokenNameFromToken(String token) {
		// Precondition: isToken returned true, which keeps both substring bounds valid. Example:
		// "[[Greeting]]" gives "Greeting", and "[[]]" gives "".
		return token.substring(2, token.length() - 2);
	}

	/**
	 * Scan widget for common dependency indicators using regex and the value of
	 * the dictionary, which would execute a method of this class with the same
	 * name as the matching map entry. If no such method exists it'll do the
	 * default action of adding an entity based on whatever the propName value
	 * is defined as.
	 *
	 * @see {@link EntityDependencyConstants#WIDGET_PROP_SCAN_PATTERNS}
	 *
	 * @param propName
	 *            Mashup property
	 * @param propNamePatternMap
	 *            Patterns of property names mapped to a method name or entity
	 *            collection name
	 * @param props
	 *            The mashup properties
	 * @param entityName
	 *            Entity of which the property scan regarded
	 * @param entityType
	 *            Type of entity which owns the mashup properties
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @return True if a pattern matched the property name
	 * @throws Exception
	 */
	private static boolean checkPatternMatch(String propName, Map<Pattern, String> propNamePatternMap,
                                             JSONObject props, String entityName, BrilabexRelationshipTypes entityType,
                                             EntityDependencyContext entityDependencyContext)
			throws Exception {
		// When several patterns match one property name, the iteration order of the map's key set
		// decides which one is used.
		Set<Pattern> patterns = propNamePatternMap.keySet();

		for (Pattern pattern : patterns) {
			Matcher match = pattern.matcher(propName);

			// find() succeeds on a match anywhere in the name. A pattern that is not anchored
			// therefore also hits property names that merely contain it.
			if (match.find()) {
				String entityTypeString = propNamePatternMap.get(pattern);
				// A matching pattern mapped to an empty value is passed over, and the next pattern
				// is tried.
				if (StringUtilities.isNonEmpty(entityTypeString)) {
					try {
						// The mapped value may name a scan method of this
						// class; call it if it exists
						String methodName = entityTypeString;

						// The lookup needs exactly the parameters (String, JSONObject, String,
						// BrilabexRelationshipTypes, EntityDependencyContext). A scan method with
						// any other parameter list, such as scanWidgetTags, cannot be reached by
						// name. Renaming a mapped scanWidget... method turns its map value into a
						// collection-name lookup in the catch block below.
						Method method = EntityDependencyHelper.class.getDeclaredMethod(methodName,
								String.class, JSONObject.class, String.class, BrilabexRelationshipTypes.class,
								EntityDependencyContext.class);
						// Static methods take a null target. Private methods of this class can be
						// invoked because the call comes from the declaring class itself.
						// Exceptions thrown inside the invoked method arrive wrapped in
						// InvocationTargetException and propagate through the second catch.
						method.invoke(null, propName, props, entityName, entityType, entityDependencyContext);
					} catch (NoSuchMethodException exp) {
						// Otherwise the mapped value is an entity collection
						// name and the property value is the entity name
						String dependentEntityName = props.optString(propName);
						// A value holding a JSON array in text form is not a single entity name
						// and is skipped.
						if (StringUtilities.isNonEmpty(dependentEntityName) && !JSONUtilities.isJSONArray(dependentEntityName)) {
							ScannerUtilities.addEntityDependency(entityName, entityType, dependentEntityName,
									ScannerUtilities.getEntityTypeFromEntityCollectionString(entityTypeString),
									generateWhereUsedForMashupProperty(props, propName),
									entityDependencyContext);
						}
					} catch (Exception exp) {
						// Unrecoverable error with the method being called
						throw exp;
					}
					// Returning on the first pattern that has a mapping keeps later patterns from
					// scanning the same property, even when the mapped call added nothing.
					return true;
				}

			}
		}
		// false lets the caller go on to the widget-type patterns.
		return false;
	}

	/**
	 * Parse a widget property to find and resolve StyleDefinitions.
	 *
	 * @param propName
	 *            Name of the property we are scanning.
	 * @param props
	 *            The mashup properties of a widget which contain the style
	 *            definition.
	 * @param entityName
	 *            The name of the entity whose mashup content is being scanned.
	 * @param entityType
	 *            The entity type of the entity whose mashup content is being
	 *            scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanWidgetStyleDefinitions(final String propName, final JSONObject props,
			final String entityName, final BrilabexRelationshipTypes entityType,
			final EntityDependencyContext entityDependencyContext) throws Exception {
		final JSONObject whereUsed = generateWhereUsedForMashupProperty(props, propName);

		// Skip property names matching the series data style pattern
		// since that property value doesn't need to be the style definition.
		Pattern p = EntityDependencyConstants.SERIES_DATA_STYLE_REGEX_PATTERN;
		Matcher match = p.matcher(propName);
		// Property names matching the series-data style pattern are skipped entirely. Neither a
		// style nor an image is recorded for them.
		if (!match.find()) {
			// Check if the style definition is a regular style definition or a
			// custom style which is just a JSON object.
			if (props.get(propName) instanceof String && StringUtilities.isNonEmpty(props.optString(propName))) {
				ScannerUtilities.addEntityDependency(entityName, entityType, props.getString(propName),
						RelationshipTypes.BrilabexRelationshipTypes.StyleDefinition, whereUsed,
						entityDependencyContext);
			} else if (props.optJSONObject(propName) != null) {
				// An object value is a custom style, and only its image is recorded, as a
				// MediaEntity with the path prefix removed.
				String image = props.getJSONObject(propName).optString("image")
						.replace("/Brilabex/MediaEntities/", "");
				if (StringUtilities.isNonEmpty(image)) {
					ScannerUtilities.addEntityDependency(entityName, entityType, image,
							RelationshipTypes.BrilabexRelationshipTypes.MediaEntity, whereUsed,
							entityDependencyContext);
				}
			}
		}
	}

	/**
	 * Parse a widget property to find and resolve the state-based format it
	 * holds.
	 *
	 * @param propName
	 *            Name of the property we are scanning.
	 * @param props
	 *            The mashup properties of a widget which contain the
	 *            formatter.
	 * @param entityName
	 *            The name of the entity whose mashup content is being scanned.
	 * @param entityType
	 *            The entity type of the entity whose mashup content is being
	 *            scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanWidgetStateBasedFormat(final String propName, final JSONObject props,
			final String entityName, final BrilabexRelationshipTypes entityType, final EntityDependencyContext entityDependencyContext)
			throws Exception {
		final JSONObject whereUsed = generateWhereUsedForMashupProperty(props, propName);
		// The mapped property is expected to hold a format object, because scanStateBasedFormat
		// calls methods on it directly.
		scanStateBasedFormat(props.optJSONObject(propName), whereUsed, entityName, entityType, entityDependencyContext);
	}

	/**
	 * Parse a widget property holding an entity collection name to add a
	 * dependency on the entity named in the "Entity" property.
	 *
	 * @param propName
	 *            Name of the property we are scanning.
	 * @param props
	 *            The mashup properties of a widget we are scanning.
	 * @param entityName
	 *            The name of the entity whose mashup content is being scanned.
	 * @param entityType
	 *            The entity type of the entity whose mashup content is being
	 *            scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanEntityFromType(final String propName, final JSONObject props, final String entityName,
			final BrilabexRelationshipTypes entityType, final EntityDependencyContext entityDependencyContext)
			throws Exception {
		// The scanned property holds a collection name, not an entity name. The entity itself is
		// read from the sibling "Entity" property, which is also the property named in the
		// where-used.
		final String propEntityType = props.optString(propName);
		if (StringUtilities.isNonEmpty(propEntityType)) {
			RelationshipTypes.BrilabexRelationshipTypes dependentEntityType = ScannerUtilities
					.getEntityTypeFromEntityCollectionString(propEntityType);
			final String dependentEntityName = props.optString("Entity");
			if (StringUtilities.isNonEmpty(dependentEntityName) && !JSONUtilities.isJSONArray(dependentEntityName)) {
				ScannerUtilities.addEntityDependency(entityName, entityType, dependentEntityName, dependentEntityType,
						generateWhereUsedForMashupProperty(props, "Entity"),
						entityDependencyContext);
			}
		}
	}

	/**
	 * Parse a widget property to find dependencies in a TagPicker's
	 * VocabularyRestriction and the optionally the property named "Tags." For
	 * additional details see
	 * {@link #scanEntityFromType(String, JSONObject, String, BrilabexRelationshipTypes, EntityDependencyContext)}.
	 *
	 * @param propName
	 *            Name of the property we are scanning.
	 * @param props
	 *            The mashup properties of a widget we are scanning.
	 * @param entityName
	 *            The name of the entity whose mashup content is being scanned.
	 * @param entityType
	 *            The entity type of the entity whose mashup content is being
	 *            scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanWidgetTagPicker(final String propName, final JSONObject props, final String entityName,
			final BrilabexRelationshipTypes entityType, final EntityDependencyContext entityDependencyContext)
			throws Exception {
		String propEntityType = props.optString(propName);
		if (StringUtilities.isNonEmpty(propEntityType)) {
			RelationshipTypes.BrilabexRelationshipTypes dependentEntityType = ScannerUtilities
					.getEntityTypeFromEntityCollectionString(propEntityType);
			// The vocabulary comes from the sibling "VocabularyRestriction" property. The scanned
			// property only supplies its type.
			String dependentEntityName = props.optString("VocabularyRestriction");
			if (StringUtilities.isNonEmpty(dependentEntityName)) {
				ScannerUtilities.addEntityDependency(entityName, entityType,
						dependentEntityName, dependentEntityType,
						generateWhereUsedForMashupProperty(props, "VocabularyRestriction"), entityDependencyContext);
			}

			// For a tag picker, we have to add any dependencies within the "Tags" array. 
			if (dependentEntityType == RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary) {
				// The "Tags" array is scanned only for model and data vocabularies. Any other type
				// records just the restriction.
				scanWidgetModelTags("Tags", props, entityName, entityType, entityDependencyContext);
			} else if (dependentEntityType == RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary) {
				scanWidgetDataTags("Tags", props, entityName, entityType, entityDependencyContext);
			}

		}

	}

	/**
	 * Parse a widget property holding an array of tags to add a dependency on
	 * each tag vocabulary.
	 *
	 * @param propName
	 *            Name of the property we are scanning.
	 * @param props
	 *            The mashup properties of a widget we are scanning.
	 * @param entityName
	 *            The name of the entity whose mashup content is being scanned.
	 * @param entityType
	 *            The entity type of the entity whose mashup content is being
	 *            scanned.
	 * @param dependentEntityType
	 *            The entity type of the model tags which we need to parse and
	 *            scan.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanWidgetTags(final String propName, final JSONObject props, final String entityName,
			final BrilabexRelationshipTypes entityType, final BrilabexRelationshipTypes dependentEntityType,
			final EntityDependencyContext entityDependencyContext)
			throws Exception {
		final JSONArray tags = props.optJSONArray(propName);
		final JSONObject whereUsed = generateWhereUsedForMashupProperty(props, propName);
		if (tags != null) {
			for (int idx = 0; idx < tags.length(); idx++) {
				// Each element must be an object with a string "vocabulary", or getJSONObject and
				// getString throw JSONException. All tags share one where-used.
				ScannerUtilities.addEntityDependency(entityName, entityType,
						tags.getJSONObject(idx).getString("vocabulary"), dependentEntityType, whereUsed,
						entityDependencyContext);
			}
		}
	}

	/**
	 * Scans the entity references in ThingGroup
	 *
	 * @param entity
	 *            ThingGroup
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	public static void scanThingGroup(ThingGroup entity, EntityDependencyContext entityDependencyContext) throws Exception {

		ArgumentValidator.validateNotNull(entity, "Argument [entity] cannot be null.");
		ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");

		String entityName = entity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = entity.getEntityType();

		EntityReferenceTypeMap members = entity.getMembers();

		EntityReferenceCollection groupMembers = members.getEntityCollection();

		// Scan through all things added to a group and add a dependency to it.
		for (EntityReference groupThing : groupMembers) {
			JSONObject whereUsed = WhereUsed.MEMBERS.getFormattedObject();
			ScannerUtilities.addEntityDependency(entityName, entityType,
					groupThing.getName(), groupThing.getType(), whereUsed, entityDependencyContext);
		}
	}

	/**
	 * Parse a widget property to find model tag dependencies in the "Tags"
	 * parameter description.
	 *
	 * @param propName
	 *            Name of the property we are scanning.
	 * @param props
	 *            The mashup properties of a widget we are scanning.
	 * @param entityName
	 *            The name of the entity whose mashup content is being scanned.
	 * @param entityType
	 *            The entity type of the entity whose mashup content is being
	 *            scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanWidgetModelTags(final String propName, final JSONObject props, final String entityName,
			final BrilabexRelationshipTypes entityType, final EntityDependencyContext entityDependencyContext)
			throws Exception {
		scanWidgetTags(propName, props, entityName, entityType, RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary, entityDependencyContext);
	}

	/**
	 * Parse a widget property to find data tag dependencies in the "Tags"
	 * parameter description.
	 *
	 * @param propName
	 *            Name of the property we are scanning.
	 * @param props
	 *            The mashup properties of a widget we are scanning.
	 * @param entityName
	 *            The name of the entity whose mashup content is being scanned.
	 * @param entityType
	 *            The entity type of the entity whose mashup content is being
	 *            scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanWidgetDataTags(final String propName, final JSONObject props, final String entityName,
			final BrilabexRelationshipTypes entityType, final EntityDependencyContext entityDependencyContext) throws Exception {
		scanWidgetTags(propName, props, entityName, entityType, RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary, entityDependencyContext);
	}

	/**
	 * Parse a widget property to find dependencies in the Media Entity property
	 * description.
	 *
	 * @param propName
	 *            Name of the property we are scanning, used for the where used
	 *            information.
	 * @param props
	 *            The mashup properties of a widget we are scanning.
	 * @param entityName
	 *            The name of the entity whose mashup content is being scanned.
	 * @param entityType
	 *            The entity type of the entity whose mashup content is being
	 *            scanned.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanWidgetMediaEntities(final String propName, final JSONObject props, final String entityName,
			final BrilabexRelationshipTypes entityType, final EntityDependencyContext entityDependencyContext) throws Exception {
		final String mediaEntityPath = props.optString(propName);
		final String mediaNecessaryPath = "/Brilabex/MediaEntities/";
		// Only a property named exactly "URL" must start with the media path. For any other mapped
		// property, the value is taken as a media reference after stripping. Example: URL
		// "/Brilabex/MediaEntities/Logo" gives "Logo", while URL "images/logo.png" returns
		// without adding anything.
		if (propName.equals("URL")) {
			// Checks to see that the URL starts with the media path prior to
			// assuming it's a media entity.
			if (mediaEntityPath.length() < mediaNecessaryPath.length()) {
				return;
			}
			if (!mediaEntityPath.substring(0, mediaNecessaryPath.length()).equals(mediaNecessaryPath)) {
				return;
			}
		}
		// replace removes every occurrence of the path, not only a leading one.
		final String dependentEntityName = mediaEntityPath.replace("/Brilabex/MediaEntities/", "");
		if (StringUtilities.isNonEmpty(dependentEntityName) && !JSONUtilities.isJSONArray(dependentEntityName)) {
			JSONObject whereUsed = generateWhereUsedForMashupProperty(props, propName);
			// We will now create a dependency from the mashup to the media
			// entity the widget property refers to.
			ScannerUtilities.addEntityDependency(entityName, entityType, dependentEntityName,
					RelationshipTypes.BrilabexRelationshipTypes.MediaEntity, whereUsed, entityDependencyContext);
		}
	}

	/**
	 * Parse a widget property to find dependencies in the parameter
	 * descriptions.
	 *
	 * @param propName Name of the property we are scanning.
	 * @param props The mashup properties of a widget we are scanning.
	 * @param entityName The name of the entity whose mashup content is being scanned.
	 * @param entityType The entity type of the entity whose mashup content is being
	 *                   scanned.
	 * @param entityDependencyContext The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanMashupParams(String propName, JSONObject props, String entityName, BrilabexRelationshipTypes entityType,
			EntityDependencyContext entityDependencyContext)
			throws Exception {

		JSONArray paramdefs = props.optJSONArray(propName);
		JSONObject whereUsed = generateWhereUsedForMashupProperty(props, propName);

		if (paramdefs != null) {
			for (int idx = 0; idx < paramdefs.length(); idx++) {
				JSONObject param = paramdefs.getJSONObject(idx);

				// Add a dependency to any dataShapes that are part of properties.
				if (param.optJSONObject("Aspects") != null && !param.optJSONObject("Aspects").optString("dataShape").isEmpty()) {
					// A non-empty "dataShape" aspect on a parameter definition adds a DataShape
					// dependency, independent of the base type check below.
					ScannerUtilities.addEntityDependency(entityName, entityType, param.optJSONObject("Aspects").optString("dataShape"),
							BrilabexRelationshipTypes.DataShape, whereUsed, entityDependencyContext);
				}
				// valueOf throws IllegalArgumentException for a BaseType name that BaseTypes does
				// not contain, and that ends the mashup scan.
				BaseTypes baseType = BaseTypes.valueOf(param.getString("BaseType"));
				RelationshipTypes.BrilabexRelationshipTypes dependentEntityType = ScannerUtilities
						.getEntityTypeFromBaseTypes(baseType);
				if (dependentEntityType != RelationshipTypes.BrilabexRelationshipTypes.Unknown) {
					String parameterName = param.getString("ParameterName");
					// The value comes from the widget's own property named by ParameterName, not
					// from the parameter definition. All parameters share the where-used of the
					// scanned property.
					String dependentEntityName = props.optString(parameterName);
					if (StringUtilities.isNonEmpty(dependentEntityName)) {
						ScannerUtilities.addEntityDependency(entityName, entityType, dependentEntityName,
								dependentEntityType, whereUsed, entityDependencyContext);
					}
				}
			}
		}
	}

	/**
	 * A helper function to generate the "Where Used" details for a property of
	 * a widget.
	 *
	 * @param props
	 *            The JSON properties of the widget.
	 * @param propName
	 *            The property of the widget that is being scanned.
	 * @return the "Where Used" detail which specifies where a property is
	 *         located with a Mashup.
	 */
	private static JSONObject generateWhereUsedForMashupProperty(JSONObject props, String propName) {
		String widgetDisplayName = props.optString("DisplayName");
		// DisplayName is preferred. Id is used when DisplayName is empty or absent.
		String widgetName = StringUtilities.isNonEmpty(widgetDisplayName) ? widgetDisplayName : props.optString("Id");
		return WhereUsed.MASHUP.getFormattedObject(widgetName, propName);
	}

	/**
	 * Iterates through a script (Service Implementation or Custom Event
	 * Handler), acquiring the lines of the script for regex parsing
	 *
	 * @param code
	 *            The code to scan for depenedencies
	 * @param whereUsed
	 *            The where used information surrounding the code in question
	 * @param entityName
	 *            The entity name against which we need to orient these
	 *            dependencies
	 * @param entityType
	 *            The entity type of the entity against which we need to orient
	 *            these dependencies
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception if there's a problem scanning the code for dependencies
	 */
	static final void scanCode(String code, JSONObject whereUsed, String entityName, BrilabexRelationshipTypes entityType,
			EntityDependencyContext entityDependencyContext)
			throws Exception {
		String work = code;

		// Loop through each line of source to scan it for dependencies.
		while (!work.isEmpty()) {
			// Lines are peeled off the front of work one at a time until nothing is left. Each
			// regex therefore sees exactly one line, and no match can span a line break. The index
			// of "\r\n" takes priority. A bare "\n" with a one-character offset is used only when
			// no "\r\n" remains anywhere in work.
			int idx1 = work.indexOf("\r\n");
			int idx2 = work.indexOf("\n");
			// Example: "a\r\nb" gives idx 1 with offset 2, so line "a" and remainder "b". "a\nb"
			// has no "\r\n", so idx becomes 1 with offset 1, giving the same split.
			int idx = idx1;
			int offset = 2;

			if (idx1 < 0) {
				idx = idx2;
				offset = 1;
			}

			String line = "";

			// With no separator left, the rest of the text is the final line. Work is not empty at
			// this point because the loop condition has already checked it.
			if (idx < 0 && !work.isEmpty())
				line = work;
			else
				line = work.substring(0, idx);

			// Remove single line comments
			String transform = line;
			Pattern p = EntityDependencyConstants.SINGLE_LINE_COMMENT_REGEX_PATTERN;
			Matcher match = p.matcher(line);
			// Only the first match on the line is used, and its group 1 becomes the line's
			// content.
			if (match.find()) {
				transform = match.group(1);
			}

			// Remove multi line comments
			p = EntityDependencyConstants.MULTI_LINE_COMMENT_REGEX_PATTERN;
			match = p.matcher(transform);
			// Groups 1 and 2 are joined, so the text on both sides of the matched comment is kept.
			// find() runs once, so at most one such comment is removed per line. Because scanning
			// is per line, only what the pattern sees within this one line can be removed.
			if (match.find()) {
				transform = match.group(1) + match.group(2);
			}

			// Use the transformed line if comments were removed
			if (!transform.equals(line)) {
				logger.trace("Comment line: " + line);
				logger.trace("Transformed line: " + transform);
				line = transform;
			}

			// An empty line is not run through the entity patterns. This includes a line that held
			// nothing but a comment.
			if (!line.isEmpty()) {
				p = EntityDependencyConstants.SCAN_CODE_REGEX_PATTERN;
				match = p.matcher(line);

				// Check for all entity references matched by the scan pattern.
				while (match.find()) {
					// After finding a match, we can then get the dependent
					// entity collection and its entity type
					String dependentType = match.group(1);
					// Group 1 is an entity collection name and is converted to a relationship
					// type. The entity name comes from group 2, or from group 3 when group 2 did
					// not take part in the match.
					BrilabexRelationshipTypes dependentEntityType = ScannerUtilities
							.getEntityTypeFromEntityCollectionString(dependentType);
					String dependentName = "";
					if (match.group(2) != null) {
						dependentName = match.group(2);
					} else {
						dependentName = match.group(3);
					}

					ScannerUtilities.addEntityDependency(entityName, entityType, dependentName,
							dependentEntityType, whereUsed, entityDependencyContext);

					// A service, event or property used on the entity
					if (match.group(4) != null && !match.group(4).isEmpty()) {
						// Group 4 is optional. A "(" after at least one character marks a service
						// or event, and the name is cut there: "GetData(" gives "GetData". A "("
						// at index 0 fails the > 0 test, so that text is stored as a property
						// name.
						String characteristicName = match.group(4);
						// Names followed by a parenthesis are services or
						// events, others are properties.
						if (characteristicName.indexOf("(") > 0) {
							ScannerUtilities.addCharacteristicEntityDependency(entityName, entityType,
									dependentName, dependentEntityType, whereUsed,
									characteristicName.substring(0, characteristicName.indexOf("(")), WhereUsedCharacteristicType.SERVICE_OR_EVENT,
									entityDependencyContext);
						} else {
							ScannerUtilities.addCharacteristicEntityDependency(entityName, entityType,
									dependentName, dependentEntityType, whereUsed, characteristicName, WhereUsedCharacteristicType.PROPERTY,
									entityDependencyContext);
						}
					}
				}

				/*
				 * Check for DataShape name matches separately, as they are
				 * always added as DataShape dependencies.
				 */
				p = EntityDependencyConstants.DATASHAPE_NAME_REGEX_PATTERN;
				// The DataShape pattern runs on the same cleaned line independently of the scan
				// pattern. A name caught by both patterns is handed to addEntityDependency twice.
				match = p.matcher(line);
				while (match.find()) {
					// After finding a match, we need to check
					// if it matched on its first or second name group
					logger.debug("match0: " + match.group(0) + " match1: " + match.group(1) + " match2: "
							+ match.group(2) + " match3: " + match.group(3));
					// The type is always resolved from the fixed "DataShapes" collection name,
					// never from the match.
					String dependentType = "DataShapes";
					String dependentName = "";
					if (match.group(2) != null) {
						dependentName = match.group(2);
					} else {
						dependentName = match.group(3);
					}

					// Just add the dependency
					ScannerUtilities.addEntityDependency(entityName, entityType,
							dependentName, ScannerUtilities.getEntityTypeFromEntityCollectionString(dependentType),
							whereUsed, entityDependencyContext);
				}
			}

			// The trimming continues. If we've just processed the last line, it
			// will probably trim to an empty string value and the loop will
			// end. Otherwise, we keep processing.
			if (idx >= 0) {
				// Skips past the separator: offset is 2 for "\r\n" and 1 for "\n". When idx is
				// negative, the last line has just been consumed, and clearing work ends the loop.
				work = work.substring(idx + offset);
			} else {
				work = "";
			}
		}
	}

	/**
	 * Checks the type of a given field to check if another entity is needed.
	 *
	 * @param rootEntity
	 *            The entity which has the field definitions.
	 * @param fieldDefinition
	 *            The field definition which we're checking.
	 * @param whereUsed
	 *            The whereUsed details where the field definition was defined.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	static void scanFieldDefinition(RootEntity rootEntity, FieldDefinition fieldDefinition, JSONObject whereUsed,
			EntityDependencyContext entityDependencyContext) throws Exception {
		RelationshipTypes.BrilabexRelationshipTypes dependentEntityType = null;
		// Find out if the field definition has an entity type
		dependentEntityType = ScannerUtilities.getEntityTypeFromBaseTypes(fieldDefinition.getBaseType());

		// If there isn't a type then we'll skip it as it's probably a
		// primitive.
		if (dependentEntityType == RelationshipTypes.BrilabexRelationshipTypes.Unknown) {
			return;
		}

		// Field types that map to Unknown have already returned above, so only entity-typed fields
		// reach this point.
		String entityName = rootEntity.getName();
		RelationshipTypes.BrilabexRelationshipTypes entityType = rootEntity.getEntityType();

		// Thing is a special entity type that has other aspects of it
		// which we need to parse.
		if (dependentEntityType == RelationshipTypes.BrilabexRelationshipTypes.Thing) {
			// Thing field definition has a Thing Shape aspect.
			String thingShapeName = fieldDefinition.getAspects().getStringAspect("thingShape");
			// The thingShape and thingTemplate aspects are read only for Thing-typed fields.
			if (StringUtilities.isNonEmpty(thingShapeName)) {
				ScannerUtilities.addEntityDependency(entityName, entityType, thingShapeName,
						RelationshipTypes.BrilabexRelationshipTypes.ThingShape, whereUsed, entityDependencyContext);
			}

			// Thing field definition has a Thing Template aspect.
			String thingTemplateName = fieldDefinition.getAspects().getStringAspect("thingTemplate");
			if (StringUtilities.isNonEmpty(thingTemplateName)) {
				ScannerUtilities.addEntityDependency(entityName, entityType, thingTemplateName,
						RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate, whereUsed, entityDependencyContext);
			}
		}

		// Cover the case where there may be an entity within the default
		// value of the field definition.
		if (fieldDefinition.getDefaultValue() != null) {
			// The default value's string form is the dependent name. Media defaults have the media
			// path removed before the emptiness check.
			String dependentEntityName = fieldDefinition.getDefaultValue().getStringValue();
			// Special case for media entities which have an additional path.
			if (dependentEntityType == RelationshipTypes.BrilabexRelationshipTypes.MediaEntity) {
				dependentEntityName = dependentEntityName.replace("/Brilabex/MediaEntities/", "");
			}
			// Add the entity dependency from the default value of the field
			// definition.
			if (StringUtilities.isNonEmpty(dependentEntityName)) {
				ScannerUtilities.addEntityDependency(entityName, entityType, dependentEntityName,
						dependentEntityType, whereUsed, entityDependencyContext);
			}
		}
	}

	private static final void addDataShapeDependencyToThing(Thing entity,
			EntityDependencyContext entityDependencyContext) throws Exception {
		// Data tables, streams and remote variants share this lookup of the "dataShape" value in
		// the "Settings" table.
		String dataShapeName = (String) entity.getConfigurationData().getValue("Settings",
				"dataShape");
		if (StringUtilities.isNonEmpty(dataShapeName)) {
			ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), dataShapeName,
					RelationshipTypes.BrilabexRelationshipTypes.DataShape, WhereUsed.DATA_SHAPE.getFormattedObject(),
					entityDependencyContext);
		}
	}

	private static final void addStyleDependency(String styleString, String entityName, BrilabexRelationshipTypes entityType, JSONObject whereUsed, EntityDependencyContext entityDependencyContext)
			throws Exception {
		try {
			// Example: '{"image":"/Brilabex/MediaEntities/Bg"}' records MediaEntity "Bg". Valid
			// JSON without an image records nothing at all, not even a style.
			JSONObject customStyle = new JSONObject(styleString);
			String imageName = customStyle.optString("image")
					.replace("/Brilabex/MediaEntities/", "");

			if (StringUtilities.isNonEmpty(imageName)) {
				ScannerUtilities.addEntityDependency(entityName, entityType, imageName,
						RelationshipTypes.BrilabexRelationshipTypes.MediaEntity, whereUsed, entityDependencyContext);
			}
		} catch (JSONException exp) {
			// If the JSON conversion fails it means it's the name of a style
			// definition.
			if (StringUtilities.isNonEmpty(styleString)) {
				// A value that is not JSON, such as "LoginStyle", is taken as a StyleDefinition
				// name. An empty string fails both branches and adds nothing.
				ScannerUtilities.addEntityDependency(entityName, entityType, styleString,
						RelationshipTypes.BrilabexRelationshipTypes.StyleDefinition, whereUsed, entityDependencyContext);
			}
		}
	}

	private static final String getRunAsUser(Thing entity) {
		// Timer and scheduler things both read "runAsUser" from the "Settings" configuration
		// table.
		return (String) entity.getConfigurationData().getValue("Settings", "runAsUser");
	}

	private static void scanDesignTimePermissionCollection(RootEntity entity, DesignTimePermissionCollection designTimePermissionCol, JSONObject whereUsed, EntityDependencyContext entityDependencyContext) throws Exception {
		// Iterate through the list of types and get the associated
		// permissions.
		for (PermissionTypes permissionType : PermissionTypes.DESIGNTIME_PERMISSIONS) {
			// Only the fixed design-time permission types are read. A type with nothing assigned
			// may yield null, and scanPermissions skips it.
			AssignedPermissionCollection permissions = designTimePermissionCol
					.getAssignedPermissionCollection(permissionType);
			scanPermissions(entity, permissions, whereUsed,
					entityDependencyContext);
		}
	}

	private static void scanRunTimePermissionCollection(RootEntity entity, RunTimePermissionCollection runTimePermissionCollection, JSONObject whereUsed, EntityDependencyContext entityDependencyContext) throws Exception {
		// Iterate through each resource as the run time permissions need
		// to be parsed by individual resource.
		for (String resourceName : runTimePermissionCollection.getResourcePermissionCollection().keySet()) {
			// Run-time permissions are kept per resource, so every resource is read for every
			// run-time permission type.
			AssignedPermissionMap resourcePermissions = runTimePermissionCollection
					.getResourcePermissions(resourceName);

			for (PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) {
				AssignedPermissionCollection permissions = resourcePermissions
						.getAssignedPermissionCollection(permissionType);
				scanPermissions(entity, permissions, whereUsed,
						entityDependencyContext);
			}
		}
	}

	private static void scanVisibilityPermissionCollection(RootEntity entity,
			VisibilityPermissionCollection visibilityPermissionCollection, JSONObject whereUsed,
			EntityDependencyContext entityDependencyContext) throws Exception {
		// Iterate through each visibility permission type and add the
		// organization of every principal.
		for (PermissionTypes permissionType : PermissionTypes.VISIBILITY_PERMISSIONS) {
			AssignedPermissionCollection permissions = visibilityPermissionCollection
					.getAssignedPermissionCollection(permissionType);
			if(permissions != null) {
				for (Permission permission : permissions.values()) {
					// The principal name may be followed by ":" and an
					// organization unit; keep only the organization name.
					EntityReference entityRef = permission.getPrincipal();
					String dependentEntityName = entityRef.getName();
					if (StringUtilities.isNonEmpty(dependentEntityName)) {
						// A principal such as "OrgA:UnitB" becomes "OrgA". A colon at index 0
						// fails the > 0 test, and the name is kept whole. The result is always
						// recorded as an Organization.
						if (dependentEntityName.indexOf(":".charAt(0)) > 0) {
							String[] parts = dependentEntityName.split(":");
							dependentEntityName = parts[0];
						}
						ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), dependentEntityName,
								BrilabexRelationshipTypes.Organization, whereUsed,
								entityDependencyContext);
					}
                }
			}
		}
    }

	/**
	 * Adds a dependency on the principal of each of the given permissions.
	 *
	 * @param entity
	 *            The entity being scanned.
	 * @param permissions
	 *            The permissions being scanned and whose entity dependencies are
	 *            then added.
	 * @param whereUsed
	 *            The where used information for adding an entity.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanPermissions(RootEntity entity, AssignedPermissionCollection permissions, JSONObject whereUsed, EntityDependencyContext entityDependencyContext) throws Exception {
		if (permissions != null) {
			for (Permission permission : permissions.values()) {
				EntityReference entityRef = permission.getPrincipal();

				// Emptiness is checked on getName, while the recorded dependent name comes from
				// getEntityName.
				if (StringUtilities.isNonEmpty(entityRef.getName())) {
					ScannerUtilities.addEntityDependency(entity.getName(), entity.getEntityType(), entityRef.getEntityName(),
							entityRef.getType(), whereUsed, entityDependencyContext);
				}
			}
		}
	}

	/**
	 * Scans commons entity menu items within a menu row to add any
	 * dependencies.
	 *
	 * @param row
	 *            The menu item being scanned.
	 * @param entityName
	 *            The entity name of the menu entity.
	 * @param entityType
	 *            The entity type of the menu entity.
	 * @param whereUsed
	 *            The where used entity information.
	 * @param entityDependencyContext
	 *            The helper which holds the entityDependency data.
	 * @throws Exception
	 */
	private static void scanCommonEntityMenuItem(com.brilabex.navigation.MenuItem row, String entityName,
			RelationshipTypes.BrilabexRelationshipTypes entityType, JSONObject whereUsed, EntityDependencyContext entityDependencyContext)
			throws Exception {
		String rowImageURL = row.getImageURL().replace("/Brilabex/MediaEntities/", "");
		if (StringUtilities.isNonEmpty(rowImageURL)) {
			ScannerUtilities.addEntityDependency(entityName,
					entityType,
					rowImageURL, RelationshipTypes.BrilabexRelationshipTypes.MediaEntity, whereUsed,
					entityDependencyContext);
		}
		for (EntityReference groupRef : row.getGroups()) {
			ScannerUtilities.addEntityDependency(entityName, entityType,
					groupRef.getName(), groupRef.getType(), whereUsed,
					entityDependencyContext);
		}

	}

}
