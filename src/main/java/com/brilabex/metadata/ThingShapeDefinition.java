/*
 * Validates a thing shape's member definitions. Names of properties, services, service results,
 * parameters and events go through ThingShapeUtilities.validateName. Each referenced data shape,
 * thing shape or thing template must resolve either through its manager's getEntityDirect or in
 * importedEntities under the matching relationship type. A reference found in neither place throws
 * an Exception naming entityType, entityName and the offending member. Checks run in a fixed
 * order: properties, then services (results, then parameters), then events, then thing-name
 * property references.
 */
package com.brilabex.metadata;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class ThingShapeDefinition extends ThingShapeDefinitionBase {

	public ThingShapeDefinition() {
		super();
	}

	// Each lookup tries the registered entity first and falls back to the import batch. This lets
	// a shape pass when the entity it refers to arrives in the same import and is not yet
	// registered.
	@Override
	public void validateShape(RelationshipTypes.BrilabexRelationshipTypes entityType, String entityName,
			ImportedEntityCollection importedEntities) throws Exception {

		// check property name and data shapes
		for (PropertyDefinition property : this.getPropertyDefinitions().values()) {

			ThingShapeUtilities.validateName(property.getName());

			String dataShapeName = property.getDataShapeName();
			if (dataShapeName != null) {
				DataShape shape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
				if (shape == null) {
					// Example: data shape "X" is missing from DataShapeManager but present in
					// importedEntities, so it resolves. If it is absent from both, the Exception
					// below is thrown.
					shape = (DataShape)importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
					if (shape == null) {
						throw new Exception("Validation Failure: " + entityType.name() + " " + entityName + " Had An Invalid DataShape [" + dataShapeName + "] assigned to property [" + property.getName() + "]");
					}
				}
			}
		}

		// check service names, data shapes, and parameter names and data shapes
		for (ServiceDefinition service : this.getServiceDefinitions().values()) {

			ThingShapeUtilities.validateName((service.getName()));

			// The result name is validated only when a result type exists and its base type is not
			// NOTHING. A service returning NOTHING skips this check.
			if ((service.getResultType() != null) && (service.getResultType().getBaseType() != BaseTypes.NOTHING)){
				ThingShapeUtilities.validateName(service.getResultType().getName());
			}

			// A missing result type yields a null name, so the data shape lookup below is skipped
			// for that service.
			String dataShapeName = (service.getResultType() != null) ? service.getResultType().getDataShapeName() : null;
			if (dataShapeName != null) {
				DataShape shape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
				if (shape == null) {
					shape = (DataShape)importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
					if (shape == null) {
						throw new Exception("Validation Failure: " + entityType.name() + " " + entityName + " Had An Invalid DataShape [" + dataShapeName + "] assigned to the result type in service [" + service.getName() + "]");
					}
				}
			}

			for (FieldDefinition parameter : service.getParameters().values()) {

				ThingShapeUtilities.validateName(parameter.getName());

				// This reuses the dataShapeName variable from the result check. Each parameter
				// overwrites it, so no value carries over from the result type.
				dataShapeName = parameter.getDataShapeName();
				if (dataShapeName != null) {
					DataShape shape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
					if (shape == null) {
						shape = (DataShape)importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
						if (shape == null) {
							throw new Exception("Validation Failure: " + entityType.name() + " " + entityName + " Had An Invalid DataShape [" + dataShapeName + "] assigned to parameter [" + parameter.getName() + "] in service [" + service.getName() + "]" );
						}
					}
				}
			}
		}

		// check event names and data shapes
		for (EventDefinition event : this.getEventDefinitions().values()) {

			ThingShapeUtilities.validateName(event.getName());

			String dataShapeName = event.getDataShapeName();
			if (dataShapeName != null) {
				DataShape shape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
				if (shape == null) {
					shape = (DataShape)importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
					if (shape == null) {
						throw new Exception("Validation Failure: " + entityType.name() + " " + entityName + " Had An Invalid DataShape [" + dataShapeName + "] assigned to event [" + event.getName() + "]");
					}
				}
			}
		}

		// check thing property's thing template and/or thing shape refs
		for (PropertyDefinition property : this.getPropertyDefinitions().values()) {

			// Only THINGNAME properties carry thing shape or thing template references, so every
			// other base type is skipped here.
			if (property.getBaseType() == BaseTypes.THINGNAME){
				String thingShapeRef = property.getAspects().getStringAspect("thingShape");
				// A thingShape aspect takes precedence. When it is set, any thingTemplate aspect
				// on the same property is never looked up or checked.
				if (thingShapeRef != null) {
					ThingShape shape = ThingShapeManager.getInstance().getEntityDirect(thingShapeRef);
					if (shape == null) {
						shape = (ThingShape)importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes).get(thingShapeRef);
						if (shape == null) {
							throw new Exception("Validation Failure: " + entityType.name() + " " + entityName + " Had An Invalid Thing Shape Reference In Property [" + property.getName() + "] : [" + thingShapeRef + "]");
						}
					}
				} else {
					// The template reference is checked only when the property has no thingShape
					// aspect. A property with neither aspect passes without any lookup.
					String thingTemplateRef = property.getAspects().getStringAspect("thingTemplate");
					if (thingTemplateRef != null) {
						ThingTemplate template = ThingTemplateManager.getInstance().getEntityDirect(thingTemplateRef);
						if (template == null) {
							template = (ThingTemplate)importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates).get(thingTemplateRef);
							if (template == null) {
								throw new Exception("Validation Failure: " + entityType.name() + " " + entityName + " Had An Invalid Thing Template Reference In Property [" + property.getName() + "] : [" + thingTemplateRef + "]");
							}
						}
					}
				}
			}
		}
	}
}
