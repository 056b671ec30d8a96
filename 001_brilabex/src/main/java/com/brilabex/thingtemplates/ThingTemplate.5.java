package com.brilabex.thingtemplates;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;
import org.slf4j.Logger;

// Builds the effective metadata, bindings and subscriptions of a template by merging its own
// definitions, its thing package and its implemented shapes, then walking up through the base
// thing template.
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class ThingTemplate extends ServiceProviderEntity implements IRunTimeSecurable, IInstanceSecurable, IImplementableEntity, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IHierarchicalEntity {
  private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingTemplate.class);


  // Null until preInitializeEntity looks the package up by name.
  private ThingPackage _thingPackage = null;

  /**
   * Get metadata combining thing shape and operation result object.  Inherits the metadata defined in parent things and all their implemented shapes
   */
  @Override
  public ThingShapeDefinition getMetadata() throws Exception {
    // return the public services, with the result shapes of the implementing-things queries
    // extended by the instance properties
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    metadata.getServiceDefinitions().putAll(getInstancePublicServiceDefinitions());

    // Both this definition and the data shape below are cloned, so widening the result shape
    // leaves the shared service definition and the registered data shape unchanged.
    ServiceDefinition queryImplementingThingsWithData = metadata.getServiceDefinition("QueryImplementingThingsWithData").clone();
    ThingShapeDefinition netShape = getInstanceMetadata();
    // The base output shape is looked up through DataShapeManager and extended with every instance
    // property. A base shape with fields f1 and f2, plus properties Temp and Mode, gives f1, f2,
    // Temp, Mode.
    DataShapeDefinition returnShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), queryImplementingThingsWithData).clone();
    for (PropertyDefinition pd : netShape.getPropertyDefinitions().values()) {
      returnShape.addFieldDefinition(pd.clone());
    }
    queryImplementingThingsWithData.setOutputDataShape(returnShape);
    metadata.getServiceDefinitions().put(queryImplementingThingsWithData.getName(), queryImplementingThingsWithData);

    // Reuses the widened returnShape from the query variant, so both services report the same row
    // layout and share one shape object.
    queryImplementingThingsWithData = metadata.getServiceDefinition("GetImplementingThingsWithData").clone();
    queryImplementingThingsWithData.setOutputDataShape(returnShape);
    metadata.getServiceDefinitions().put(queryImplementingThingsWithData.getName(), queryImplementingThingsWithData);

    // The two property-history services share this shape: the logged properties followed by
    // timestamp and name columns.
    DataShapeDefinition returnShape2 = netShape.getLoggedPropertyDefinitions().toDataShape();

    returnShape2.addFieldDefinition(new FieldDefinition("timestamp", BaseTypes.DATETIME));
    returnShape2.addFieldDefinition(new FieldDefinition("name", BaseTypes.THINGNAME));

    queryImplementingThingsWithData = metadata.getServiceDefinition("QueryImplementingThingsWithPropertyHistory").clone();
    queryImplementingThingsWithData.setOutputDataShape(returnShape2);
    metadata.getServiceDefinitions().put(queryImplementingThingsWithData.getName(), queryImplementingThingsWithData);

    queryImplementingThingsWithData = metadata.getServiceDefinition("QueryImplementingThingsWithNamedPropertyHistory").clone();
    queryImplementingThingsWithData.setOutputDataShape(returnShape2);
    metadata.getServiceDefinitions().put(queryImplementingThingsWithData.getName(), queryImplementingThingsWithData);

    return metadata;
  }

  // Builds metadata for a named-property history query, where the result shape depends on which
  // property names are passed in.
  protected ThingShapeDefinition getMetadataForNamedPropertyHistory(InfoTable propertyNames) throws Exception {

    // Allow the caller to pass in property names or simply use an empty list of property names
    ArrayList<String> propertyNameSet = null;
    // A null table leaves the list null and a table with no rows leaves it empty. Both cases are
    // handled the same way below.
    if (propertyNames != null) {
      propertyNameSet = new ArrayList<String>();
      for (ValueCollection row : propertyNames.getRows()) {
        String name = row.getStringValue("name");
        propertyNameSet.add(name);
      }
    }

    // return aggregated metadata including normal properties, services and events, and
    // the result shape for the named property history query
    ThingShapeDefinition thingShapeDefinition = getInstanceMetadata();
    DataShapeDefinition loggedNamedPropertyDataShape = new DataShapeDefinition();

    final String serviceName = "QueryImplementingThingsWithNamedPropertyHistory";

    // With no names given, the result shape holds only the name and timestamp columns.
    if (null != propertyNameSet && propertyNameSet.size() > 0) {
      loggedNamedPropertyDataShape = thingShapeDefinition.getLoggedNamedPropertyDefinitions(propertyNameSet).toDataShape();
    }
    // Columns are added here as name then timestamp, the reverse of the order used in getMetadata.
    loggedNamedPropertyDataShape.addFieldDefinition(new FieldDefinition("name", BaseTypes.THINGNAME));
    loggedNamedPropertyDataShape.addFieldDefinition(new FieldDefinition("timestamp", BaseTypes.DATETIME));

    // This is the information needed to get the non-property info.
    thingShapeDefinition.getServiceDefinitions().putAll(getInstancePublicServiceDefinitions());

    // This is the information to get the property history info.
    ServiceDefinition serviceDefinition = thingShapeDefinition.getServiceDefinition(serviceName);
    serviceDefinition.setOutputDataShape(loggedNamedPropertyDataShape);

    // Put the shape back into the thing shape
    thingShapeDefinition.getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);

    return thingShapeDefinition;
  }

  /**
   * Get metadata for only this  template and its inherited shapes
   */
  @Override
  public ThingShapeDefinition getInstanceMetadata() throws Exception {
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions()); // current
    metadata.getServiceDefinitions().putAll(getInstanceShape().getPublicServiceDefinitions()); // current
    metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions()); // current
    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getPropertyDefinitions().putAll(shape.getEffectiveShape().getPropertyDefinitions()); // parent chain & shapes
      metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getPublicServiceDefinitions()); // parent chain & shapes
      metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions()); // parent chain & shapes
    }

    // Merge order decides which entry is kept when names collide: own shape first, then
    // implemented shapes, then base templates, then the thing package. A later merge replaces an
    // earlier entry of the same name.
    addInheritedMetadata(metadata);

    // any logged property automatically gets added to history service
    ThingPackage thingPackage = getThingPackage();
    // With no thing package the merged shapes are still returned, but none of the package's
    // members are added. The property-value and history services below also keep their incoming
    // output shapes.
    if (thingPackage == null) {
      _logger.warn("Unable to determine thing package for {}", getName());
    } else {
      ThingShapeInstance thingPackageShape = thingPackage.getThingShape();
      metadata.getPropertyDefinitions().putAll(thingPackageShape.getPropertyDefinitions());
      metadata.getServiceDefinitions().putAll(thingPackageShape.getPublicServiceDefinitions());
      metadata.getEventDefinitions().putAll(thingPackageShape.getEventDefinitions());

      // Add properties to the property values service
      DataShapeDefinition returnShape = metadata.getPropertyDefinitions().toDataShape();
      // Cloned before its output shape is replaced, so the definition held by the source shape is
      // left as it was. The clone then replaces the entry under the same name.
      ServiceDefinition getPropertyValues = metadata.getServiceDefinition("GetPropertyValues").clone();
      getPropertyValues.setOutputDataShape(returnShape);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // Add properties to the named property shape service
      getPropertyValues = metadata.getServiceDefinition("GetNamedPropertyValues").clone();
      // Shares the same returnShape object with GetPropertyValues, so a later change to one output
      // shape shows in both.
      getPropertyValues.setOutputDataShape(returnShape);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // Add VTQ version of GetPropertyValues
      DataShapeDefinition returnShape2 = metadata.getPropertyDefinitions().toVTQDataShape();
      getPropertyValues = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();
      getPropertyValues.setOutputDataShape(returnShape2);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // Add VTQ version of GetNamedPropertyValues
      getPropertyValues = metadata.getServiceDefinition("GetNamedPropertyValuesVTQ").clone();
      getPropertyValues.setOutputDataShape(returnShape2);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // Add VTQA version of GetPropertyValues
      DataShapeDefinition returnShape3 = metadata.getPropertyDefinitions().toVTQADataShape();
      getPropertyValues = metadata.getServiceDefinition("GetPropertyValuesVTQA").clone();
      getPropertyValues.setOutputDataShape(returnShape3);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // Add VTQA version of GetNamedPropertyValues
      getPropertyValues = metadata.getServiceDefinition("GetNamedPropertyValuesVTQA").clone();
      getPropertyValues.setOutputDataShape(returnShape3);
      metadata.getServiceDefinitions().put(getPropertyValues.getName(), getPropertyValues);

      // Only logged properties go into the history shape, plus a timestamp column. With Temp
      // logged and Mode not logged, the shape is Temp, timestamp.
      DataShapeDefinition returnShape4 = metadata.getLoggedPropertyDefinitions().toDataShape();
      returnShape4.addFieldDefinition(new FieldDefinition("timestamp", BaseTypes.DATETIME));
      ServiceDefinition getPropertyHistory = metadata.getServiceDefinition("QueryPropertyHistory").clone();
      getPropertyHistory.setOutputDataShape(returnShape4);
      metadata.getServiceDefinitions().put(getPropertyHistory.getName(), getPropertyHistory);

      getPropertyHistory = metadata.getServiceDefinition("QueryNamedPropertyHistory").clone();
      getPropertyHistory.setOutputDataShape(returnShape4);
      metadata.getServiceDefinitions().put(getPropertyHistory.getName(), getPropertyHistory);
    }

    return metadata;
  }

  // Each level merges the parent's full instance metadata, which already walks that parent's own
  // base chain, and then recurses. Entries that arrive again under the same name replace what is
  // there, so the result is the union of the chain, but each ancestor's metadata is rebuilt once
  // for every level below it.
  private void addInheritedMetadata(ThingShapeDefinition metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
      metadata.getPropertyDefinitions().putAll(templateShape.getPropertyDefinitions()); // parent chain & shapes
      metadata.getServiceDefinitions().putAll(templateShape.getPublicServiceDefinitions()); // parent chain & shapes
      metadata.getEventDefinitions().putAll(templateShape.getEventDefinitions()); // parent chain & shapes
      parentThingTemplate.addInheritedMetadata(metadata);
    }
  }

  /**
   * Calculate the instances of Thing Properties of such template, including current template, parent Thing Template, and all the shapes implemented by such Template and parent Template recursively.
   *
   * @return All the property definitions in the chain.
   */
  public ThingShapeDefinition getEffectivePropertyDefinitions() throws Exception {
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions()); // current
    // getThingPackage() is used here without the null check that getInstanceMetadata makes, so a
    // template whose package did not resolve throws NullPointerException. The service, event,
    // mapping and subscription variants behave the same way.
    ThingShapeInstance thingPackageShape = getThingPackage().getThingShape();
    metadata.getPropertyDefinitions().putAll(thingPackageShape.getPropertyDefinitions());
    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getPropertyDefinitions().putAll(shape.getEffectivePropertyDefinitionCollection());
    }
    // Base-template levels are merged after this template's own sources, so on a name collision
    // the ancestor's entry replaces this template's.
    addInheritedPropertyDefinitions(metadata);
    return metadata;
  }

  public PropertyDefinitionCollection getEffectivePropertyDefinitionCollection() throws Exception {
    return getEffectivePropertyDefinitions().getPropertyDefinitions();
  }

  private void addInheritedPropertyDefinitions(ThingShapeDefinition metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      // The parent's instance metadata already includes its package members and implemented
      // shapes, so the loop below merges entries that are already present under the same names.
      ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
      metadata.getPropertyDefinitions().putAll(templateShape.getPropertyDefinitions()); // parent chain & shapes

      for (ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
        metadata.getPropertyDefinitions().putAll(shape.getEffectiveShape().getPropertyDefinitions()); // parent chain & shapes
      }
      parentThingTemplate.addInheritedPropertyDefinitions(metadata);
    }
  }

  /**
   * Calculate the instances of Thing Services of such template, including current template, parent Thing Template, and all the shapes implemented by such Template and parent Template recursively.
   *
   * @return All the service definitions in the chain.
   */
  public ThingShapeDefinition getEffectiveServiceDefinitions() throws Exception {
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    metadata.getServiceDefinitions().putAll(getInstanceShape().getServiceDefinitions()); // current
    ThingShapeDefinition thingPackageShape = getThingPackage().getThingShape();
    metadata.getServiceDefinitions().putAll(thingPackageShape.getServiceDefinitions());
    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getServiceDefinitions()); // parent chain & shapes
    }
    addInheritedServiceDefinitions(metadata);
    return metadata;
  }

  private void addInheritedServiceDefinitions(ThingShapeDefinition metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
      metadata.getServiceDefinitions().putAll(templateShape.getServiceDefinitions()); // parent chain & shapes
      for (ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
        metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getServiceDefinitions()); // parent chain & shapes
      }
      parentThingTemplate.addInheritedServiceDefinitions(metadata);
    }
  }

  /**
   * Calculate the instances of Thing Events of such template, including current template, parent Thing Template, and all the shapes implemented by such Template and parent Template recursively.
   *
   * @return All the Event definitions in the chain.
   */
  public ThingShapeDefinition getEffectiveEventDefinitions() throws Exception {
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions()); // current
    ThingShapeDefinition thingPackageShape = getThingPackage().getThingShape();
    metadata.getEventDefinitions().putAll(thingPackageShape.getEventDefinitions());
    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions()); // parent chain & shapes
    }
    addInheritedEventDefinitions(metadata);
    return metadata;
  }

  private void addInheritedEventDefinitions(ThingShapeDefinition metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
      metadata.getEventDefinitions().putAll(templateShape.getEventDefinitions()); // parent chain & shapes
      for (ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
        metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions()); // parent chain & shapes
      }
      parentThingTemplate.addInheritedEventDefinitions(metadata);
    }
  }

  /**
   * Calculate the instances of service mappings of such template, including the current Thing Template, parent Thing Template, and all the shapes implemented by such Template and parent Template recursively.
   *
   * @return All the service mappings in the chain.
   */
  public ThingShapeDefinition getEffectiveServiceMappings() throws Exception {
    ThingShapeDefinition metadata = new ThingShapeDefinition();
    metadata.getServiceMappings().putAll(getInstanceShape().getServiceMappings()); // current
    ThingShapeInstance thingPackageShape = getThingPackage().getThingShape();
    metadata.getServiceMappings().putAll(thingPackageShape.getServiceMappings());
    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getServiceMappings().putAll(shape.getEffectiveShape().getServiceMappings()); // parent chain & shapes
    }
    addInheritedServiceMappings(metadata);
    return metadata;
  }

  private void addInheritedServiceMappings(ThingShapeDefinition metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      ThingShapeDefinition templateShape = parentThingTemplate.getInstanceMetadata();
      metadata.getServiceMappings().putAll(templateShape.getServiceMappings()); // parent chain & shapes
      for (ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
        metadata.getServiceMappings().putAll(shape.getEffectiveShape().getServiceMappings()); // parent chain & shapes
      }
      parentThingTemplate.addInheritedServiceMappings(metadata);
    }
  }

  /**
   * Calculate the instances of Thing Subscriptions of such template, including current template, parent Thing Template, and all the shapes implemented by such Template and parent Template recursively.
   *
   * @return All the subscription definitions in the chain.
   */
  public ThingShapeImplementation getEffectiveSubscriptions() throws Exception {
    ThingShapeImplementation metadata = new ThingShapeImplementation();

    metadata.getSubscriptions().putAll(getInstanceShape().getSubscriptions()); // current
    ThingShapeInstance thingPackageShape = getThingPackage().getThingShape();
    metadata.getSubscriptions().putAll(thingPackageShape.getSubscriptions());

    for (ThingShape shape : getImplementedThingShapeReferences().values()) {
      metadata.getSubscriptions().putAll(shape.getEffectiveShape().getSubscriptions()); // parent chain & shapes
    }
    addInheritedSubscriptions(metadata);
    return metadata;
  }

  private void addInheritedSubscriptions(ThingShapeImplementation metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      // Unlike the other inherited walks, this reads the parent's instance shape directly, so the
      // parent's thing package subscriptions are not added at inherited levels.
      metadata.getSubscriptions().putAll(parentThingTemplate.getInstanceShape().getSubscriptions()); // parent

      for (ThingShape shape : parentThingTemplate.getImplementedThingShapeReferences().values()) {
        metadata.getSubscriptions().putAll(shape.getEffectiveShape().getSubscriptions()); // parent chain & shapes
      }

      parentThingTemplate.addInheritedSubscriptions(metadata);
    }
  }

  // This template's own bindings are merged last, so they replace any binding with the same key
  // from implemented shapes or base templates.
  @Override
  public LocalPropertyBindingCollection getEffectiveLocalPropertyBindings() {
    LocalPropertyBindingCollection effectiveLocalPropertyBindingCollection = new LocalPropertyBindingCollection();

    for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
      effectiveLocalPropertyBindingCollection.putAll(thingShape.getLocalPropertyBindings());
    }

    addInheritedLocalPropertyBindings(effectiveLocalPropertyBindingCollection);

    effectiveLocalPropertyBindingCollection.putAll(this.getLocalPropertyBindings());
    return effectiveLocalPropertyBindingCollection;
  }

  // Recurses to the root first and then merges each parent's full effective set. Farther ancestors
  // are therefore merged before nearer ones, and the nearer one wins on a shared key.
  private void addInheritedLocalPropertyBindings(LocalPropertyBindingCollection bindings) {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      parentThingTemplate.addInheritedLocalPropertyBindings(bindings);
      bindings.putAll(parentThingTemplate.getEffectiveLocalPropertyBindings());
    }
  }

  // Remote property bindings are not merged here. The lookup is handed to PropertyBindingManager
  // using this template's entity reference.
  @Override
  public RemotePropertyBindingCollection getEffectiveRemotePropertyBindings() {
    return PropertyBindingManager.getInstance().getEffectiveRemotePropertyBindings(this.getEntityReference());
  }

  // Same precedence as local bindings: implemented shapes first, then base templates, then this
  // template's own bindings last.
  public RemoteEventBindingCollection getEffectiveRemoteEventBindings() throws Exception {

    RemoteEventBindingCollection bindings = new RemoteEventBindingCollection();
    for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
      bindings.putAll(thingShape.getRemoteEventBindings());
    }

    addInheritedRemoteEventBindings(bindings);

    bindings.putAll(this.getRemoteEventBindings());
    return bindings;
  }

  private void addInheritedRemoteEventBindings(RemoteEventBindingCollection bindings) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      parentThingTemplate.addInheritedRemoteEventBindings(bindings);
      bindings.putAll(parentThingTemplate.getEffectiveRemoteEventBindings());
    }
  }

  // Same merge order and precedence as the remote event bindings above.
  public RemoteServiceBindingCollection getEffectiveRemoteServiceBindings() throws Exception {

    RemoteServiceBindingCollection bindings = new RemoteServiceBindingCollection();
    for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
      bindings.putAll(thingShape.getRemoteServiceBindings());
    }

    addInheritedRemoteServiceBindings(bindings);

    bindings.putAll(this.getRemoteServiceBindings());
    return bindings;
  }

  private void addInheritedRemoteServiceBindings(RemoteServiceBindingCollection bindings) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      parentThingTemplate.addInheritedRemoteServiceBindings(bindings);
      bindings.putAll(parentThingTemplate.getEffectiveRemoteServiceBindings());
    }
  }

  /**
   * Get directly attached and parent thing template subscriptions.  We don't need information coming from thing base object because that will be included
   * by the base class in getEffectiveSubscriptions()
   *
   * @return {@code ThingShapeImplementation} represents effective instance subscription
   */
  public ThingShapeImplementation getEffectiveInstanceSubscriptions() throws Exception {

    // Only instance-shape subscriptions up the base chain are collected; thing package and
    // implemented-shape subscriptions are not included.
    ThingShapeImplementation metadata = new ThingShapeImplementation();

    metadata.getSubscriptions().putAll(getInstanceShape().getSubscriptions()); // current
    addInheritedInstanceSubscriptions(metadata);

    return metadata;
  }

  private void addInheritedInstanceSubscriptions(ThingShapeImplementation metadata) throws Exception {
    ThingTemplate parentThingTemplate = getBaseThingTemplate();
    if (parentThingTemplate != null) {
      ThingShapeInstance templateShape = parentThingTemplate.getInstanceShape();
      metadata.getSubscriptions().putAll(templateShape.getSubscriptions()); // parent chain & shapes
      parentThingTemplate.addInheritedInstanceSubscriptions(metadata);
    }
  }

  @Override
  public void preInitializeEntity() throws Exception {
    // The superclass initialization runs before the package and base template are resolved.
    super.preInitializeEntity();
    // The package is resolved before the base template is scanned. Until this runs, _thingPackage
    // is null.
    _thingPackage = ThingPackageManager.getInstance().getEntityDirect(getThingPackageName());
    scanAndSetBaseThingTemplate();
  }

}
