package com.brilabex.thingtemplates;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.collections.ConfigurationTableCollection;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Template entity whose members resolve through four layers in a fixed order: its own instance
 * shape, its thing package's shape, its implemented thing shapes, then its base template. The base
 * template applies the same order recursively, so the nearest layer always wins and the chain ends
 * at a template with no base.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)

public class ThingTemplate extends ServiceProviderEntity implements IRunTimeSecurable, IInstanceSecurable, IImplementableEntity, IEventMetadataProvider,
        IServiceMetadataProvider, IShapeProvider, IAlertProvider, IHierarchicalEntity {

    // Stays null until a package is assigned; the overridable branch of getEffectiveServiceHandler
    // checks this field before using it.
    private ThingPackage _thingPackage = null;

    //
    // ----------------------------- Instance Service Metadata Methods -----------------------------
    //
    public IServiceHandler getEffectiveServiceHandler(ServiceDefinition serviceDefinition) {
        // Overridable services walk every layer in order and return the first handler found.
        // Non-overridable services only check the layer named by the definition's source type, so
        // a handler defined in any other layer of this template is ignored.
        if (serviceDefinition.isAllowOverride()) {
            // Check the custom implementation first
            IServiceHandler serviceHandler = this.getInstanceShape().getServiceHandler(serviceDefinition.getName());
            if (serviceHandler != null) {
                return serviceHandler;
            }

            // Custom implementation doesn't support this service
            // Check in order Local --> Thing Package --> Imported Shapes --> Base Template

            // Thing Package
            if (this._thingPackage != null) {
                // Instance and package shapes are looked up by service name, while implemented
                // shapes below are asked with the full definition.
                serviceHandler = this._thingPackage.getThingShape().getServiceHandler(serviceDefinition.getName());

                if (serviceHandler != null) {
                    return serviceHandler;
                }
            }

            // Check Shapes
            for (EntityReference localShape : getLocalImplementedThingShapes()) {
                // Shapes are resolved by name at call time; a reference whose shape the manager
                // cannot find is skipped rather than failing the lookup.
                ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(localShape.getName());

                if (thingShape != null) {
                    serviceHandler = thingShape.getServiceHandler(serviceDefinition);

                    if (serviceHandler != null) {
                        return serviceHandler;
                    }
                }
            }

            // Base Template
            if (this.getBaseThingTemplate() != null) {
                // Recurses up the base template chain; null means no layer in the whole chain has
                // a handler.
                return this.getBaseThingTemplate().getEffectiveServiceHandler(serviceDefinition);
            } else {
                return null;
            }
        } else {

            // instance
            if (serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) {
                // Only reached when overrides are off and the service was declared on a template.
                IServiceHandler serviceHandler = this.getInstanceShape().getServiceHandler(serviceDefinition.getName());
                if (serviceHandler != null) {
                    return serviceHandler;
                }
            }

            // Thing Package
            if (serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.ThingPackage) {
                IServiceHandler serviceHandler = this.getThingPackage().getThingShape().getServiceHandler(serviceDefinition.getName());

                if (serviceHandler != null) {
                    return serviceHandler;
                }
            }

            // Local Shapes
            if (serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.ThingShape) {
                // Walks the resolved implemented shape references and returns the first shape that
                // supplies a handler.
                for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
                    IServiceHandler serviceHandler = thingShape.getServiceHandler(serviceDefinition);

                    if (serviceHandler != null) {
                        return serviceHandler;
                    }
                }
            }

            // Base template
            if (this.getBaseThingTemplate() != null) {
                return this.getBaseThingTemplate().getEffectiveServiceHandler(serviceDefinition);
            } else {
                return null;
            }
        }
    }

    // Resolves a mapping by name with the same nearest-first order. Implemented shapes are asked
    // for their effective mapping, so their own inheritance is searched before this template's
    // base. Returns null when nothing matches.
    public ServiceMapping getEffectiveServiceMapping(String serviceName) {
        ServiceMapping serviceMapping = this.getInstanceShape().getServiceMapping(serviceName);

        if (serviceMapping != null){
            return serviceMapping;
        }

        serviceMapping = this.getThingPackage().getThingShape().getServiceMapping(serviceName);
        if (serviceMapping != null) {
            return serviceMapping;
        }

        for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
            serviceMapping = thingShape.getEffectiveServiceMapping(serviceName);

            if (serviceMapping != null) {
                return serviceMapping;
            }
        }

        if (this.getBaseThingTemplate() != null) {
            return this.getBaseThingTemplate().getEffectiveServiceMapping(serviceName);
        }
        return null;
    }

    // First match wins in order: instance shape, package shape, implemented shapes, base template
    // chain. Returns null when the name is unknown everywhere.
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public EventDefinition getEffectiveEventDefinition(String eventName) {
        EventDefinition eventDefinition = this.getInstanceShape().getEventDefinition(eventName);
        if (eventDefinition != null) {
            return eventDefinition;
        }

        eventDefinition = this.getThingPackage().getThingShape().getEventDefinition(eventName);
        if (eventDefinition != null) {
            return eventDefinition;
        }

        for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
            eventDefinition = thingShape.getEffectiveEventDefinition(eventName);
            if (eventDefinition != null) {
                return eventDefinition;
            }
        }

        if (this.getBaseThingTemplate() != null) {
            return this.getBaseThingTemplate().getEffectiveEventDefinition(eventName);
        }
        return null;
    }

    // Same result as getEffectiveEventDefinition; there is no separate instance-only lookup.
    public EventDefinition getInstanceEventDefinition(String eventName) {
        return getEffectiveEventDefinition(eventName);
    }

    // Same result as getEffectivePropertyDefinition, including inherited and shape-supplied
    // properties.
    public PropertyDefinition getInstancePropertyDefinition(String propertyName) {
        return getEffectivePropertyDefinition(propertyName);
    }

    // First match wins, as for events, so a property declared on the instance shape hides one of
    // the same name from the package, shapes or base templates.
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public PropertyDefinition getEffectivePropertyDefinition(String propertyName) {
        PropertyDefinition propertyDefinition = this.getInstanceShape().getPropertyDefinition(propertyName);
        if (propertyDefinition != null) {
            return propertyDefinition;
        }

        propertyDefinition = this.getThingPackage().getThingShape().getPropertyDefinition(propertyName);
        if (propertyDefinition != null) {
            return propertyDefinition;
        }

        for (ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
            propertyDefinition = thingShape.getEffectivePropertyDefinition(propertyName);
            if (propertyDefinition != null) {
                return propertyDefinition;
            }
        }

        if (this.getBaseThingTemplate() != null) {
            return this.getBaseThingTemplate().getEffectivePropertyDefinition(propertyName);
        }
        return null;
    }

    // Collects the implemented shapes of this template and of every base template above it. This
    // template's own shapes are added as they are; inherited ones are added only if not already
    // present.
    public EntityReferenceCollection getEffectiveImplementedShapes() {
        EntityReferenceCollection shapes = new EntityReferenceCollection();
        shapes.addMembers(this.getAllImplementedThingShapes());

        addInheritedImplementedShapes(shapes);

        return shapes;
    }

    // Recurses once per ancestor, so a chain of three base templates adds three sets; each set
    // skips members already in the collection.
    private void addInheritedImplementedShapes(EntityReferenceCollection shapes) {
        ThingTemplate parentThingTemplate = this.getBaseThingTemplate();

        if (parentThingTemplate != null) {
            shapes.addUniqueMembers(parentThingTemplate.getAllImplementedThingShapes());
            parentThingTemplate.addInheritedImplementedShapes(shapes);
        }
    }


    //
    // ----------------------------- Permission Serializers -----------------------------
    //


    public static void readInstancePermissionsFromJSON(JSONObject jsonObject, IInstanceSecurable entity) throws Exception {
        // Reads design-time, then run-time, then visibility permissions. Each reader replaces the
        // entity's collection, using an empty one when its key is absent.
        readInstanceDesignTimePermissionsFromJSON(jsonObject, entity);
        readInstanceRunTimePermissionsFromJSON(jsonObject, entity);
        readInstanceVisibilityPermissionsFromJSON(jsonObject, entity);
    }

    public static void writeInstancePermissionsToJSON(JSONObject jsonObject, IInstanceSecurable entity) throws Exception {
        writeInstanceDesignTimePermissionsToJSON(jsonObject, entity);
        writeInstanceRunTimePermissionsToJSON(jsonObject, entity);
        writeInstanceVisibilityPermissionsToJSON(jsonObject, entity);
    }

    public static void readInstancePermissionsFromXML(Element element, IInstanceSecurable entity) throws Exception {
        readInstanceDesignTimePermissionsFromXML(element, entity);
        readInstanceRunTimePermissionsFromXML(element, entity);
        readInstanceVisibilityPermissionsFromXML(element, entity);
    }

    public static void writeInstancePermissionsToXML(Element element, IInstanceSecurable entity) throws Exception {
        writeInstanceDesignTimePermissionsToXML(element, entity);
        writeInstanceRunTimePermissionsToXML(element, entity);
        writeInstanceVisibilityPermissionsToXML(element, entity);
    }

    // optJSONObject yields null when the key is missing or not an object. In that case the entity
    // gets an empty collection, which clears any permissions it held before.
    public static void readInstanceRunTimePermissionsFromJSON(JSONObject jsonObject, IInstanceRunTimeSecurable entity) throws Exception {
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("instanceRunTimePermissions");
        if (jsonPermissions != null) {
            permissions = RunTimePermissionCollection.fromJSON(jsonPermissions);
        }
        entity.setInstanceRunTimePermissions(permissions);
    }


    // put replaces any existing value under this key.
    public static void writeInstanceRunTimePermissionsToJSON(JSONObject jsonObject, IInstanceRunTimeSecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getInstanceRunTimePermissions().toJSON();
        jsonObject.put("instanceRunTimePermissions", jsonPermissions);
    }

    public static void readInstanceRunTimePermissionsFromXML(Element element, IInstanceRunTimeSecurable entity) throws Exception {
        // Read permissions
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        // The child tag name is the enum constant's name, so the writer and reader must use the
        // same constant.
        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.InstanceRunTimePermissions.name());
        if (elementPermissions != null) {
            permissions = RunTimePermissionCollection.fromXML(elementPermissions);
        }

        // Set permissions
        entity.setInstanceRunTimePermissions(permissions);
    }

    // Appends a new child on every call; writing twice into the same element leaves two permission
    // children.
    public static void writeInstanceRunTimePermissionsToXML(Element element, IInstanceRunTimeSecurable entity) throws Exception {
        // Write permissions
        Element elementPermissions = entity.getInstanceRunTimePermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.InstanceRunTimePermissions.name());
        // Append to parent
        element.appendChild(elementPermissions);
    }

    public static void readInstanceDesignTimePermissionsFromJSON(JSONObject jsonObject, IInstanceDesignTimeSecurable entity) throws Exception {
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("instanceDesignTimePermissions");
        if (jsonPermissions != null) {
            permissions = DesignTimePermissionCollection.fromJSON(jsonPermissions);
        }
        entity.setInstanceDesignTimePermissions(permissions);
    }

    public static void writeInstanceDesignTimePermissionsToJSON(JSONObject jsonObject, IInstanceDesignTimeSecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getInstanceDesignTimePermissions().toJSON();
        jsonObject.put("instanceDesignTimePermissions", jsonPermissions);
    }

    public static void readInstanceDesignTimePermissionsFromXML(Element element, IInstanceDesignTimeSecurable entity) throws Exception {
        // Read permissions
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.InstanceDesignTimePermissions.name());
        if (elementPermissions != null) {
            permissions = DesignTimePermissionCollection.fromXML(elementPermissions);
        }
        // Set permissions
        entity.setInstanceDesignTimePermissions(permissions);
    }

    public static void writeInstanceDesignTimePermissionsToXML(Element element, IInstanceDesignTimeSecurable entity) throws Exception {
        // Write permissions
        Element elementPermissions = entity.getInstanceDesignTimePermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.InstanceDesignTimePermissions.name());
        // Append to parent
        element.appendChild(elementPermissions);
    }

    public static void readInstanceVisibilityPermissionsFromJSON(JSONObject jsonObject, IInstanceVisibilitySecurable entity) throws Exception {
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("instanceVisibilityPermissions");
        if (jsonPermissions != null) {
            permissions = VisibilityPermissionCollection.fromJSON(jsonPermissions);
        }
        entity.setInstanceVisibilityPermissions(permissions);
    }

    public static void writeInstanceVisibilityPermissionsToJSON(JSONObject jsonObject, IInstanceVisibilitySecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getInstanceVisibilityPermissions().toJSON();
        jsonObject.put("instanceVisibilityPermissions", jsonPermissions);
    }

    public static void readInstanceVisibilityPermissionsFromXML(Element element, IInstanceVisibilitySecurable entity) throws Exception {
        // Read permissions
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.InstanceVisibilityPermissions.name());
        if (elementPermissions != null) {
            permissions = VisibilityPermissionCollection.fromXML(elementPermissions);
        }
        // Set permissions
        entity.setInstanceVisibilityPermissions(permissions);
    }

    public static void writeInstanceVisibilityPermissionsToXML(Element element, IInstanceVisibilitySecurable entity) throws Exception {
        // Write permissions
        Element elementPermissions = entity.getInstanceVisibilityPermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.InstanceVisibilityPermissions.name());
        // Append to parent
        element.appendChild(elementPermissions);
    }

    // Builds a template from XML asynchronously. The instance shape is parsed first because every
    // later step runs in its continuation. Without a shape element, an empty implementation is
    // used and the continuation runs immediately.
    public static CompletableFuture<ThingTemplate> fromXML(Element element, SerializationOptions options) {
        ThingTemplate entity = new ThingTemplate();

        Element elementInstanceShape = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ThingShape.name());
        CompletableFuture<ThingShapeImplementation> implFuture;
        if (elementInstanceShape!=null) {
          implFuture = ThingShapeImplementation.fromXML(elementInstanceShape, options);
        } else {
           implFuture = CompletableFuture.completedFuture(new ThingShapeImplementation());
        }

        // All remaining parsing runs in the continuation, so its failures surface only through the
        // returned future.
        return implFuture.thenApply(thingShape -> {
            try {
                // Read base attributes
                String thingTemplateName = element.getAttribute("baseThingTemplate");
                // The package attribute is read only when no base template is named, so a template
                // never ends up with both. Both names are kept as empty strings, never null.
                String thingPackageName = "";
                if (StringUtilities.isNullOrEmpty(thingTemplateName)) {
                    thingTemplateName = "";
                    thingPackageName = element.getAttribute("thingPackage");
                    if (StringUtilities.isNullOrEmpty(thingPackageName)) {
                        thingPackageName = "";
                    }
                }

                // Populate Root entity
                entity.readRootEntityFromXML(element, options);

                // Read Imported shapes
                EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
                // The root entity has already been read, so entity.getName() used for the audit
                // tokens below is set. Moving that read after the tokens would generate them
                // without the template's name.
                Element eImplementedShapes = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ImplementedShapes.name());
                if (eImplementedShapes != null) {
                    ArrayList<Element> nlImplementedShapes = XMLUtilities.getChildElementsByTagName(eImplementedShapes, BrilabexRelationshipTypes.ImplementedShape.name());
                    // Each ImplementedShape child becomes a reference whose type defaults to
                    // ThingShape when the XML leaves it out.
                    for (int i = 0; i < nlImplementedShapes.size(); ++i) {
                        Element eShape = nlImplementedShapes.get(i);
                        EntityReference implementedShape = EntityReference.fromXMLWithDefault(eShape, BrilabexRelationshipTypes.ThingShape);
                        implementedShapes.addMember(implementedShape);
                    }
                }

                // Generate audit message localization tokens for the template's event definitions
                thingShape.getEventDefinitions().generateAuditMessageLocalizationTokens(ThingTemplate.class, entity.getName());

                // Read property bindings
                LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
                Element eLocalPropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.PropertyBindings.name());
                if (eLocalPropertyBindings != null) {
                    localPropertyBindings = LocalPropertyBindingCollection.fromXML(eLocalPropertyBindings, options);
                }

                // Bindings in the legacy format live inside the PropertyBindings element and are
                // parsed from it a second time as remote bindings.
                RemotePropertyBindingCollection oldRemotePropertyBindings = new RemotePropertyBindingCollection();
                if (eLocalPropertyBindings != null) {
                    oldRemotePropertyBindings = RemotePropertyBindingCollection.fromLegacyXML(eLocalPropertyBindings);
                }

                RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
                Element eRemotePropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemotePropertyBindings.name());
                if (eRemotePropertyBindings != null) {
                    remotePropertyBindings = RemotePropertyBindingCollection.fromXML(eRemotePropertyBindings, options);
                }

                // Legacy entries are merged in after the current-format ones, so on a shared key
                // the legacy binding is kept.
                remotePropertyBindings.putAll(oldRemotePropertyBindings);


                // Read remote service bindings
                RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
                Element eRemoteServiceBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteServiceBindings.name());
                if (eRemoteServiceBindings != null) {
                    remoteServiceBindings = RemoteServiceBindingCollection.fromXML(eRemoteServiceBindings);
                }

                // read remote event bindings
                RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
                Element eRemoteEventBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteEventBindings.name());
                if (eRemoteEventBindings != null) {
                    remoteEventBindings = RemoteEventBindingCollection.fromXML(eRemoteEventBindings);
                }

                AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
                Element eAlertConfigurationSettings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.AlertConfigurations.name());
                if (eAlertConfigurationSettings != null) {
                    alertConfigurationSettings = AlertConfigurationCollection.fromXML(eAlertConfigurationSettings, options);
                }

                // DOM getAttribute returns an empty string when the attribute is absent, so the
                // value stream name is never null here.
                String valueStreamName = element.getAttribute("valueStream");

                entity.setThingPackageName(thingPackageName);
                entity.setBaseThingTemplateName(thingTemplateName);
                entity.setValueStreamName(valueStreamName);
                // The parsed implementation is wrapped, not stored directly, as the template's
                // instance shape.
                entity.setInstanceShape(new ThingShapeInstance(thingShape));
                entity.setImplementedThingShapes(implementedShapes);
                // The ID is always left null here, whatever the XML holds.
                entity.setID(null);
                entity.setLocalPropertyBindings(localPropertyBindings);
                entity.setRemotePropertyBindings(remotePropertyBindings);
                entity.setRemoteServiceBindings(remoteServiceBindings);
                entity.setRemoteEventBindings(remoteEventBindings);
                entity.setAlertConfigurations(alertConfigurationSettings);

                // Shared configuration data
                ConfigurationTableCollection sharedConfigurationData = new ConfigurationTableCollection();
                Element elementSharedConfigurationData = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.SharedConfigurationTables.name());
                if (elementSharedConfigurationData != null) {
                    sharedConfigurationData = ConfigurationTableCollection.fromXML(elementSharedConfigurationData, options);
                }
                // Set even when the element is absent, so the entity always holds a collection,
                // possibly an empty one.
                entity.setSharedConfigurationData(sharedConfigurationData);

                // Read permissions
                readInstancePermissionsFromXML(element, entity);

                // Permissions are read last. Missing permission elements leave empty collections
                // on the entity.
                return entity;
            } catch (Exception e) {
                // The checked exception is wrapped because the lambda cannot throw it. The
                // returned future then completes exceptionally instead of yielding a partly filled
                // entity.
                throw new UncheckedExecutionException(e);
            }
        });
    }
}
