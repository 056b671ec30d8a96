/*
 * Provides static operations that add, remove and read property, service and event definitions,
 * local and remote bindings, and subscriptions on an IShapeProvider's instance shape. Each
 * mutating method first changes the in-memory collection and then writes that part back through
 * ModelProviderUtilities under the provider's ID; a provider without an ID keeps the change in
 * memory only. Property definition additions, removals and changes also pass through
 * cascadePropertyDefinitionChanges, which finds the affected Things, coerces their cached values
 * to the new base types and hands the outcome to the default persistence property provider.
 * Derived-property configuration rows are checked by the pt-prefixed helpers, which throw
 * InvalidRequestException with STATUS_NOT_ACCEPTABLE. The class holds no mutable state.
 */
package com.brilabex.entities.helpers;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.diff.ChangeDifference;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.PropertyDefinitionDifference;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.provider.IPersistencePropertyProvider;
import com.brilabex.persistence.provider.ModelProviderUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.resources.sessioninfo.SessionInfo;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.system.managers.ResourceManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.derivedproperties.MetadataConstants;
import com.brilabex.system.subsystems.derivedproperties.MetadataConstants.WindowFunction;
import com.brilabex.system.subsystems.derivedproperties.StreamArguments;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.things.cache.PropertyValueCacheFactory;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.constants.FoldTypes;
import com.brilabex.types.events.EventDescriptor;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * *note* This class contains functions which are common to ThingShape and ThingTemplate
 * functionality. They operate on an IShapeProvider that can provide and set those pieces of shape
 * information.
 */
public class ShapeHelper {

  /**
   * Base types that a derived property's source property may have;
   * validateKnownDerivedPropertyConfigs rejects any other source type. The list is wrapped as
   * unmodifiable, so no caller can widen it at runtime.
   */
  private static final List<BaseTypes> propertyTransformValidBaseTypes =
      Collections
          .unmodifiableList(Arrays.asList(BaseTypes.INTEGER, BaseTypes.LONG, BaseTypes.NUMBER));

  /**
   * Serializes the provider's whole local binding collection, not just the changed entry, into the
   * "propertyBindings" model property. Every local binding mutation calls this after changing the
   * collection, so what is stored always matches memory for providers that have an ID.
   */
  private static final void persistLocalPropertyBindings(IShapeProvider shapeProvider)
      throws Exception {
    if (shapeProvider.hasID()) {
      // Default serialization options are enough here; instance shapes use the export and
      // persistence modes instead.
      final SerializationOptions options = new SerializationOptions();
      ModelProviderUtilities.setJSONPropertyFromID(
          shapeProvider.getID(),
          "propertyBindings",
          shapeProvider.getLocalPropertyBindings().toJSON(options));
    }
  }

  /**
   * Same pattern as the local bindings, but the whole remote property binding collection is stored
   * under "remotePropertyBindings".
   */
  private static final void persistRemotePropertyBindings(IShapeProvider shapeProvider)
      throws Exception {
    if (shapeProvider.hasID()) {
      final SerializationOptions options = new SerializationOptions();
      ModelProviderUtilities.setJSONPropertyFromID(
          shapeProvider.getID(),
          "remotePropertyBindings",
          shapeProvider.getRemotePropertyBindings().toJSON(options));
    }
  }

  /**
   * Remote service bindings are written with the collection's own no-argument toJSON, so no
   * serialization options are involved.
   */
  private static final void persistRemoteServiceBindings(IShapeProvider shapeProvider)
      throws Exception {
    if (shapeProvider.hasID()) {
      ModelProviderUtilities.setJSONPropertyFromID(
          shapeProvider.getID(),
          "remoteServiceBindings",
          shapeProvider.getRemoteServiceBindings().toJSON());
    }
  }

  /**
   * Stores the full remote event binding collection under "remoteEventBindings" whenever an event
   * binding is set or removed.
   */
  private static final void persistRemoteEventBindings(IShapeProvider shapeProvider)
      throws Exception {
    if (shapeProvider.hasID()) {
      ModelProviderUtilities.setJSONPropertyFromID(
          shapeProvider.getID(),
          "remoteEventBindings",
          shapeProvider.getRemoteEventBindings().toJSON());
    }
  }

  /**
   * Reads only the binding declared directly on this provider. The returned table always holds
   * exactly one row: when no binding exists the row is built from an empty ValueCollection rather
   * than being left out, which differs from GetEffectiveLocalPropertyBinding.
   */
  public static final InfoTable GetLocalPropertyBinding(
      IShapeProvider shapeProvider,
      String propertyName)
      throws Exception {

    InfoTable result =
        InfoTableInstanceFactory.createInfoTableFromDataShape("LocalPropertyBinding");

    ValueCollection values = new ValueCollection();

    final LocalPropertyBinding propertyBinding = shapeProvider.getLocalPropertyBinding(propertyName);
    if (propertyBinding != null) {
      values = propertyBinding.toValueCollection();
    }
    // The row is added even when values is still the empty collection, so callers can't detect
    // "not bound" from the row count.
    result.addRow(values);

    return result;
  }

  /**
   * Looks the name up in the provider's effective binding collection and returns a table with zero
   * rows when nothing is bound, instead of an empty row or an exception.
   */
  public static final InfoTable GetEffectiveLocalPropertyBinding(
      IShapeProvider shapeProvider,
      String propertyName)
      throws Exception {

    final InfoTable result =
        InfoTableInstanceFactory.createInfoTableFromDataShape("LocalPropertyBinding");
    ValueCollection values = new ValueCollection();

    final LocalPropertyBinding propertyBinding =
        shapeProvider.getEffectiveLocalPropertyBindings().get(propertyName);
    if (propertyBinding != null) {
      values = propertyBinding.toValueCollection();
      // Adding the row inside the null check is what makes an unbound property yield an empty
      // table.
      result.addRow(values);
    }

    return result;
  }

  /**
   * Produces one LocalPropertyBinding row per entry of the effective collection, in that
   * collection's iteration order; a null collection gives an empty table rather than an error.
   */
  public static final InfoTable GetEffectiveLocalPropertyBindings(IShapeProvider shapeProvider)
      throws Exception {

    final InfoTable result =
        InfoTableInstanceFactory.createInfoTableFromDataShape("LocalPropertyBinding");
    ValueCollection values = new ValueCollection();

    final LocalPropertyBindingCollection propertyBindings =
        shapeProvider.getEffectiveLocalPropertyBindings();
    if (propertyBindings != null) {
      for (final LocalPropertyBinding binding : propertyBindings.values()) {
        values = binding.toValueCollection();
        result.addRow(values);
      }
    }
    return result;
  }

  /**
   * Throws when no local binding exists for the name, which RemovePropertyDefinition relies on and
   * deliberately swallows. Removal runs in a fixed order: unregister from PropertyBindingManager
   * using the provider's entity reference, drop from the provider's collection, then persist the
   * remaining collection.
   */
  public static final void RemoveLocalPropertyBinding(
      IShapeProvider shapeProvider,
      String propertyName)
      throws Exception {

    final LocalPropertyBinding binding = shapeProvider.getLocalPropertyBinding(propertyName);
    if (binding == null) {
      throw new Exception(
          "Property [" + propertyName + "] was not bound on [" + shapeProvider.getName() + "]");
    }

    // The manager is told first, while the binding is still stored on the provider.
    PropertyBindingManager.getInstance()
        .removeLocalPropertyBinding(
            shapeProvider.getEntityReference(), propertyName);
    shapeProvider.getLocalPropertyBindings().remove(propertyName);

    persistLocalPropertyBindings(shapeProvider);
  }

  /**
   * Convenience overload that always creates an active binding, so it is registered with
   * PropertyBindingManager and relationships are refreshed.
   */
  public static final void SetLocalPropertyBinding(
      IShapeProvider shapeProvider,
      String propertyName,
      String sourceThingName,
      String sourcePropertyName,
      JSONObject aspects)
      throws Exception {
    ShapeHelper.SetLocalPropertyBinding(
        shapeProvider, propertyName, sourceThingName, sourcePropertyName, aspects, true);
  }

  /**
   * Validates the source, then builds a brand-new binding that replaces any earlier one for the
   * property rather than merging with it. With active false the binding is only stored and
   * persisted, never registered with PropertyBindingManager and without a relationship refresh.
   */
  public static final void SetLocalPropertyBinding(
      IShapeProvider shapeProvider,
      String propertyName,
      String sourceThingName,
      String sourcePropertyName,
      JSONObject aspects,
      boolean active)
      throws Exception {

    // The blank-name test below is evaluated first, so a blank name reports the blank message
    // whatever this lookup returned; a missing thing or a missing source property each get their
    // own IllegalArgumentException.
    final Thing sourceThing = ThingUtilities.findThingDirect(sourceThingName);
    if (StringUtilities.isBlank(sourceThingName)) {
      throw new IllegalArgumentException("Invalid source thing name. It can not be NULL or Blank");
    } else if (sourceThing == null) {
      throw new IllegalArgumentException(
          "Invalid source thing name. Can not find thing : " + sourceThingName);
    } else if (!sourceThing.hasProperty(sourcePropertyName)) {
      throw new IllegalArgumentException(
          MessageFormat.format(
              "The property {0} is not present in thing {1}", sourcePropertyName, sourceThingName));
    }

    // Fresh object each call, so earlier aspects of a replaced binding are not carried over unless
    // passed again.
    LocalPropertyBinding binding = new LocalPropertyBinding();
    binding.setName(propertyName);
    binding.setSourceThingName(sourceThingName);
    binding.setSourceName(sourcePropertyName);

    // Aspects arrive as JSON and are parsed as STRING-typed aspects; any parse failure becomes an
    // InvalidRequestException with STATUS_NOT_ACCEPTABLE, and the original exception is not
    // chained.
    if (aspects != null) {
      try {
        final AspectCollection aspectCollection =
            AspectCollection.fromJSON(aspects, BaseTypes.STRING, new SerializationOptions());
        binding.setAspects(aspectCollection);
      } catch (final Exception eParse) {
        throw new InvalidRequestException(
            "Invalid Aspects : [" + aspects + "]", StatusCode.STATUS_NOT_ACCEPTABLE);
      }
    }
    // A binding that this one replaces leaves the binding manager first, with its reverse entry.
    if (active) {
      PropertyBindingManager.getInstance()
          .removeLocalPropertyBinding(shapeProvider.getEntityReference(), propertyName);
    }
    // Putting by the binding's name overwrites any existing entry for the same property in the
    // provider's map.
    shapeProvider.getLocalPropertyBindings().put(binding.getName(), binding);
    // Registration happens after the put, so the manager and the provider's collection agree once
    // this block ends.
    if (active) {
      PropertyBindingManager.getInstance()
          .addLocalPropertyBinding(shapeProvider.getEntityReference(), binding);
      // Relationships are rebuilt for the entity the reference points at, so relationship data
      // reflects the new source thing.
      RelationshipSubsystem.initializeRelationshipsForEntity(
          shapeProvider.getEntityReference().getReference());
    }

    // Persisted for both active and inactive bindings.
    persistLocalPropertyBindings(shapeProvider);
  }

  /**
   * Retrieve the remote property binding set locally for a property.
   */
  public static final InfoTable GetRemotePropertyBinding(
      IShapeProvider shapeProvider, String propertyName) throws Exception {

    ValueCollection values = new ValueCollection();

    // Unlike the local getter, a missing remote binding is an error here rather than an empty row.
    RemotePropertyBinding propertyBinding = shapeProvider.getRemotePropertyBinding(propertyName);
    if (propertyBinding == null) {
      throw new Exception(
          "Property [" + propertyName + "] was not bound on [" + shapeProvider.getName() + "]");
    }
    values = propertyBinding.toValueCollection();

    // On success the table holds exactly one row built from the binding.
    InfoTable result =
        InfoTableInstanceFactory.createInfoTableFromDataShape("RemotePropertyBinding");
    result.addRow(values);

    return result;
  }

  /**
   * Retrieve an effective remote property binding for a property.
   */
  public static final InfoTable GetEffectiveRemotePropertyBinding(
      IShapeProvider shapeProvider, String propertyName) throws Exception {

    ValueCollection values = new ValueCollection();

    // The effective collection may be null; that case is handled the same as a property that has
    // no binding.
    RemotePropertyBindingCollection propertyBindingCol =
        shapeProvider.getEffectiveRemotePropertyBindings();
    RemotePropertyBinding propertyBinding = null;
    if (propertyBindingCol != null) {
      propertyBinding = propertyBindingCol.get(propertyName);
    }

    if (propertyBinding == null) {
      throw new Exception(
          "Property [" + propertyName + "] was not bound on [" + shapeProvider.getName() + "]");
    }
    values = propertyBinding.toValueCollection();

    InfoTable result =
        InfoTableInstanceFactory.createInfoTableFromDataShape("RemotePropertyBinding");
    result.addRow(values);

    return result;
  }

  /**
   * Iterates over difference collection to cascade property removals to dependent remote bindings.
   */
  public static void removeOverriddenRemotePropertyBindings(
      final DifferenceCollection differences, final RootEntity entity) throws Exception {
    // Both arguments are required here, unlike cascadePropertyDefinitionChanges, which returns
    // early on null differences.
    ArgumentValidator.validateNotNull(differences, "Difference Collection cannot be null");
    ArgumentValidator.validateNotNull(entity, "Entity cannot be null");

    // look for removed property definitions inside nested difference collections
    for (Difference topLeveldifference : differences) {
      // The top level holds one difference per changed part of the entity; only those whose object
      // is itself a nested DifferenceCollection are walked.
      INamedObject topLeveldiffObject = topLeveldifference.getDiffObject();
      if (topLeveldiffObject instanceof DifferenceCollection) {
        for (Difference difference : (DifferenceCollection) topLeveldiffObject) {
          INamedObject differenceObject = difference.getDiffObject();
          // Property definition differences are found by the nested collection's description being
          // exactly "propertyDefinitions".
          if ((differenceObject instanceof DifferenceCollection)
              && "propertyDefinitions".equals(differenceObject.getDescription())) {
            for (Difference propertyDifference : (DifferenceCollection) differenceObject) {
              // Only removals cascade; additions and changes leave dependent remote bindings in
              // place.
              if (Difference.DiffType.REMOVE.equals(propertyDifference.getDiffType())) {
                // For a REMOVE the diff object is cast to the removed PropertyDefinition, whose
                // name drives the lookup in every dependent provider.
                PropertyDefinition propertyDefinition =
                    (PropertyDefinition) propertyDifference.getDiffObject();
                // find possible Remote Bindings to remove
                removeOverriddenRemotePropertyBindingsFromDependentShapeProviders(
                    entity, propertyDefinition.getName());
              }
            }
          }
        }
      }
    }
  }

  /**
   * Collects property definition additions, removals and changes from the difference collection,
   * including those implied by added, removed or changed thing shapes, and migrates the property
   * values of the affected things.
   *
   * <p>A removal and an addition of the same property name are merged into a single change.
   */
  public static void cascadePropertyDefinitionChanges(
      final DifferenceCollection differences, final IShapeProvider original, final IShapeProvider updated)
      throws Exception {
    // A null difference collection is a no-op, and it is checked before the entity arguments are
    // validated.
    if (differences == null) {
      return;
    }

    ArgumentValidator.validateNotNull(original, "Original Entity cannot be null");
    ArgumentValidator.validateNotNull(updated, "Updated Entity cannot be null");

    final List<PropertyDefinitionDifference> propDefDiffs = new ArrayList<PropertyDefinitionDifference>();
    // Differences on thing shapes and on entity references are collected so that implementing or
    // dropping a whole shape counts as adding or removing each of its properties.
    final List<Difference> thingShapeDifferences = differences.findEntityObjectDiffsOfTypes(
        new String[] {"thingShape", "entityReference"});

    if (thingShapeDifferences != null) {
      for (final Difference difference : thingShapeDifferences) {
        // The shape is looked up by the diff object's name; a shape that can't be found
        // contributes nothing from this switch.
        final ThingShape thingShape = ThingShapeManager.getInstance().getEntity(difference.getDiffObject().getName());
        if (thingShape != null) {
          final PropertyDefinitionCollection thingShapeProps = thingShape.getEffectivePropertyDefinitionCollection();
          for (PropertyDefinition thingShapeProp : thingShapeProps.values()) {

            // ADD turns each effective property of the shape into an addition; REMOVE and CHANGE
            // turn each into a removal, and for a CHANGE the properties of the new shape are added
            // separately below.
            switch (difference.getDiffType()) {
              case ADD: {
                propDefDiffs.add(PropertyDefinitionDifference.forAdd(thingShapeProp));
                break;
              }
              case REMOVE:
              case CHANGE: {
                propDefDiffs.add(PropertyDefinitionDifference.forRemove(thingShapeProp));
                break;
              }
              default:
                // other difference types are not handled here
            }
          }
        }
        // For a changed shape reference the new value is an EntityReference; its shape's effective
        // properties become additions, and matching names are later merged with the removals into
        // changes.
        if (Difference.DiffType.CHANGE == difference.getDiffType()) {
          ChangeDifference changeDiff = (ChangeDifference) difference.getDiffObject();
          if (changeDiff != null) {
            final ThingShape newThingShape = ThingShapeManager.getInstance().getEntity(
                ((EntityReference) changeDiff.getNewValue()).getName());
            if (newThingShape != null) {
              final PropertyDefinitionCollection newThingShapeProps =
                  newThingShape.getEffectivePropertyDefinitionCollection();
              for (PropertyDefinition newThingShapeProp : newThingShapeProps.values()) {
                propDefDiffs.add(PropertyDefinitionDifference.forAdd(newThingShapeProp));
              }
            }
          }
        }
      }
    }

    // Direct edits of the entity's own property definitions, as opposed to those implied by
    // shapes.
    final DifferenceCollection propertyDifferences = differences.findDifferences("propertyDefinitions");
    if (propertyDifferences != null) {
      for (final Difference difference : propertyDifferences) {

        switch (difference.getDiffType()) {
          case ADD: {
            propDefDiffs.add(
                PropertyDefinitionDifference.forAdd((PropertyDefinition) difference.getDiffObject()));
            break;
          }
          case REMOVE: {
            propDefDiffs.add(
                PropertyDefinitionDifference.forRemove((PropertyDefinition) difference.getDiffObject()));
            break;
          }
          // A CHANGE holds a nested collection named after the property; the before and after
          // definitions are read from the original and updated instance shapes rather than from
          // the difference itself.
          case CHANGE: {
            final DifferenceCollection changeDiffs = (DifferenceCollection) difference.getDiffObject();
            final String propertyName = changeDiffs.getName();
            propDefDiffs.add(PropertyDefinitionDifference.forChange(original.getInstanceShape().getPropertyDefinition(propertyName), 
                updated.getInstanceShape().getPropertyDefinition(propertyName)));
            break;
          }
          default:
            // Default - do nothing
        }
      }
    }

    // Removals and additions are indexed by property name so that a name appearing in both can be
    // found.
    final Map<String, PropertyDefinitionDifference> removed = propDefDiffs.stream()
        .filter(diff -> diff.getDiffType() == Difference.DiffType.REMOVE)
        .collect(Collectors
            .toMap(PropertyDefinitionDifference::getPropertyName, Function.identity()));

    final Map<String, PropertyDefinitionDifference> added = propDefDiffs.stream()
        .filter(diff -> diff.getDiffType() == Difference.DiffType.ADD)
        .collect(Collectors
            .toMap(PropertyDefinitionDifference::getPropertyName, Function.identity()));

    // After this call removed only keeps names that were both removed and added. Example: a
    // removed shape defined "temp" as NUMBER and a newly added definition "temp" is STRING; the
    // pair becomes one change from NUMBER to STRING.
    removed.keySet().retainAll(added.keySet());

    for (String propName : removed.keySet()) {
      // Both halves of the pair leave the list and a single CHANGE replaces them, so a Thing's
      // value for that property is coerced once instead of being dropped and defaulted.
      propDefDiffs.remove(removed.get(propName));
      propDefDiffs.remove(added.get(propName));
      propDefDiffs.add(PropertyDefinitionDifference.forChange(
          removed.get(propName).getFromDefinition(),
          added.get(propName).getToDefinition()));
    }

    // Nothing is migrated when no property-level difference remains.
    if (!propDefDiffs.isEmpty()) {
      cascadePropertyDefinitionChanges(propDefDiffs, updated);
    }
  }

  /**
   * Migrates the property values of every Thing affected by the given property definition
   * differences on the updated entity.
   */
  private static void cascadePropertyDefinitionChanges(
      final List<PropertyDefinitionDifference> propDefDiffs, final IShapeProvider updated) throws Exception {
    //find the set of Things that could have property values that need mapping
    if (!propDefDiffs.isEmpty()) {
      // Chooses which Things may hold values to migrate: every implementing Thing of a template,
      // the implementing Things of a shape, or otherwise the provider's own reference as the only
      // candidate.
      final EntityReferenceCollection implementingThings;
      if (updated instanceof ThingTemplate) {
        implementingThings = ThingTemplateUtilities.getAllImplementingThings((ThingTemplate) updated);
      } else if (updated instanceof ThingShape) {
        implementingThings = ThingShapeUtilities.getImplementingThings((ThingShape) updated);
      } else {
        implementingThings = new EntityReferenceCollection();
        implementingThings.add(updated.getEntityReference());
      }

      final IPersistencePropertyProvider persistence = 
          PlatformSubsystem.getDefaultPropertyProvider();
      // References that don't resolve to a Thing are filtered out, so non-Thing providers migrate
      // nothing even when they are the only candidate.
      implementingThings
          .stream()
          .map(EntityReference::getReference)
          .filter(Thing.class::isInstance)
          .map(Thing.class::cast)
          .forEach(thing -> migrateThing(thing, propDefDiffs, persistence));
    }

  }

  /**
   * For one Thing: fetches cached values for all affected names in one call, converts each to its
   * new base type, writes back only values that changed, removes values that can't be converted
   * and passes one carrier per difference to the persistence provider.
   */
  private static void migrateThing(final Thing thing, final List<PropertyDefinitionDifference> propDefDiffs,
      final IPersistencePropertyProvider persistence) {
    final PropertyValueCache propertyValueCache = PropertyValueCacheFactory.getPropertyValueCache();
    // A set, so a property listed in several differences is fetched once.
    final Set<String> namesToFetch = propDefDiffs.stream()
        .map(PropertyDefinitionDifference::getPropertyName).collect(Collectors.toSet());
    // Load the current cached values of all affected properties in a single call; each value is
    // then coerced to the new base type, and values that cannot be coerced are removed from the cache.

    final Map<String, VTQ> cache = propertyValueCache.getAll(thing.getName(), namesToFetch);

    final List<PropertyDifferenceValueCarrier> coercions = propDefDiffs.stream()
        .map(change -> {
          final VTQ initial = cache.get(change.getPropertyName());
          // No cached value means there is nothing to coerce; the carrier asks for the
          // definition's default instead.
          if (initial == null) {
            return PropertyDifferenceValueCarrier.defaultValue(thing, change);
          }

          VTQ coerced = null;
          try {
            // Conversion targets the base type of the definition after the change.
            final IPrimitiveType<?, ?> converted = BaseTypes.ConvertToPrimitive(
                initial.getValue(), change.getToDefinition().getBaseType());
            // We want to prevent unnecessary writes to the cache

            if (converted.equals(initial.getValue())) {
              // Reusing the initial VTQ keeps the equality check below from triggering a cache
              // write.
              coerced = initial;
            } else {
              // Only the value changes; the original timestamp and quality are kept. Example: a
              // cached STRING "42" moved to INTEGER becomes a VTQ holding 42 with the same time
              // and quality.
              coerced = new VTQ(converted, initial.getTime(), initial.getQuality());
            }
          } catch (final Exception e) {
          // At this point, the value cannot be coerced; it is reported as a failed coercion below
          }

          final String thingName = thing.getName();
          final String prop = change.getPropertyName();
          // coerced stays null only when ConvertToPrimitive threw.
          if (coerced == null) {
            // Drop the value that could not be coerced from the cache
            propertyValueCache.remove(thingName, prop);
            return PropertyDifferenceValueCarrier.failedCoercion(thing, change);
          }

          // Writes to the cache only when conversion produced a different value.
          if (!initial.equals(coerced)) {
            propertyValueCache.setAndGetPropertyValue(thingName, prop, coerced, false);
          }
          return PropertyDifferenceValueCarrier.successfulCoercion(change, coerced);
        }).collect(Collectors.toList());

    // The carriers keep the order of propDefDiffs, one per difference.
    persistence.handlePropertyDefinitionChanges(thing, coercions);
  }

  /**
   * removeOverriddenRemotePropertyBindingsFromDependentShapeProviders : Iterates over the incoming
   * dependencies of this entity and removes their remote bindings for the given property.
   */
  public static final void removeOverriddenRemotePropertyBindingsFromDependentShapeProviders(
      RootEntity entity, String propertyName) throws Exception {
    // The property name must be non-empty as well as non-null.
    ArgumentValidator.validateNotNull(entity, "Entity cannot be null");
    ArgumentValidator.validateNotNullOrEmpty(propertyName, "Property name cannot be null or empty");

    // Incoming dependencies are the entities that depend on this one; those are the ones whose
    // remote bindings can point at the removed property.
    EntityReferenceCollection entityReferences =
        EntityUtilities.getAllIncomingDependencies(entity).getEntityCollection();
    for (EntityReference entityReference : entityReferences) {
      RootEntity referencedEntity = entityReference.getReferenceDirect();
      // Dependents that can't hold bindings are skipped.
      if (referencedEntity instanceof IShapeProvider) {
        IShapeProvider shapeProvider = (IShapeProvider) referencedEntity;
        // The existence check avoids RemoveRemotePropertyBinding's exception for unbound
        // properties.
        if (shapeProvider.getRemotePropertyBinding(propertyName) != null) {
          ShapeHelper.RemoveRemotePropertyBinding(shapeProvider, propertyName);
        }
      }
    }
  }

  /**
   * Throws when the property has no remote binding. Unlike local removal, the provider's
   * collection is updated before PropertyBindingManager is told, then the remaining collection is
   * persisted.
   */
  public static final void RemoveRemotePropertyBinding(
      IShapeProvider shapeProvider,
      String propertyName)
      throws Exception {
    final RemotePropertyBinding binding = shapeProvider.getRemotePropertyBinding(propertyName);
    if (binding == null) {
      throw new Exception(
          "Property [" + propertyName + "] was not bound on [" + shapeProvider.getName() + "]");
    }

    shapeProvider.getRemotePropertyBindings().remove(propertyName);
    PropertyBindingManager.getInstance()
        .removeRemotePropertyBinding(
            shapeProvider.getEntityReference(), propertyName);

    persistRemotePropertyBindings(shapeProvider);
  }

  /**
   * Convenience overload that creates an active binding, registered with PropertyBindingManager.
   */
  public static final void SetRemotePropertyBinding(
      IShapeProvider shapeProvider,
      String propertyName,
      String sourcePropertyName,
      Integer timeout,
      String pushType,
      Double pushThreshold,
      JSONObject aspects,
      Integer cacheTime,
      String foldType)
      throws Exception {
    SetRemotePropertyBinding(
        shapeProvider,
        propertyName,
        sourcePropertyName,
        timeout,
        pushType,
        pushThreshold,
        aspects,
        cacheTime,
        foldType,
        true);
  }

  /**
   * The property must be defined on the provider before a binding can be built; the definition is
   * then taken from the instance shape because buildRemotePropertyBinding may write a cacheTime
   * aspect onto it.
   */
  public static final void SetRemotePropertyBinding(
      IShapeProvider shapeProvider,
      String propertyName,
      String sourcePropertyName,
      Integer timeout,
      String pushType,
      Double pushThreshold,
      JSONObject aspects,
      Integer cacheTime,
      String foldType,
      boolean active)
      throws Exception {

    if (!shapeProvider.hasPropertyDefinition(propertyName)) {
      throw new Exception(
          shapeProvider.getName() + " does not have a property named [" + propertyName + "]");
    }

    final PropertyDefinition propertyDefinition =
        shapeProvider.getInstanceShape().getPropertyDefinition(propertyName);

    // Building and applying are split so buildPropertyDefinition can build a binding for a
    // definition that isn't stored yet.
    final RemotePropertyBinding binding =
        buildRemotePropertyBinding(
            shapeProvider,
            propertyDefinition,
            propertyName,
            sourcePropertyName,
            timeout,
            pushType,
            pushThreshold,
            aspects,
            cacheTime,
            foldType);

    applyRemotePropertyBinding(shapeProvider, binding, active);
  }

  /**
   * Reuses and mutates the existing binding when there is one, so most null arguments keep earlier
   * values; timeout is the exception and is always overwritten, null included.
   */
  private static final RemotePropertyBinding buildRemotePropertyBinding(
      IShapeProvider shapeProvider,
      PropertyDefinition propertyDefinition,
      String propertyName,
      String sourcePropertyName,
      Integer timeout,
      String pushType,
      Double pushThreshold,
      JSONObject aspects,
      Integer cacheTime,
      String foldType)
      throws Exception {

    DataChangeType actualPushType = null;
    // A push type is parsed only when non-empty; an unknown name is reported as
    // STATUS_NOT_ACCEPTABLE.
    if (StringUtilities.isNonEmpty(pushType)) {
      try {
        actualPushType = DataChangeType.valueOf(pushType);
      } catch (final Exception eParse) {
        throw new InvalidRequestException(
            "Invalid Push Type : [" + pushType + "]", StatusCode.STATUS_NOT_ACCEPTABLE);
      }
    }

    RemotePropertyBinding binding = shapeProvider.getRemotePropertyBinding(propertyName);
    if (binding == null) {
      binding = new RemotePropertyBinding();
    }

    binding.setName(propertyName);
    if (sourcePropertyName != null) {
      binding.setSourceName(sourcePropertyName);
    }

    binding.setTimeout(timeout);

    // Tested against null, not emptiness, so an empty pushType sets the push type to the
    // still-null actualPushType.
    if (pushType != null) {
      binding.setPushType(actualPushType);
    }

    if (pushThreshold != null) {
      binding.setPushThreshold(pushThreshold);
    }

    if (aspects != null) {
      try {
        final AspectCollection aspectCollection =
            AspectCollection.fromJSON(aspects, BaseTypes.STRING, new SerializationOptions());
        binding.setAspects(aspectCollection);
      } catch (final Exception eParse) {
        throw new InvalidRequestException(
            "Invalid Aspects : [" + aspects + "]", StatusCode.STATUS_NOT_ACCEPTABLE);
      }
    }

    if (cacheTime != null) {
      // cacheTime is stored as an integer aspect on the property definition, not on the binding,
      // and reaches storage only when the instance shape is persisted.
      propertyDefinition.getAspects().setIntegerAspect("cacheTime", cacheTime);
    }

    if (foldType != null) {
      // FoldTypes.valueOf throws IllegalArgumentException for an unknown name, not an
      // InvalidRequestException as the push type does.
      binding.setFoldType(FoldTypes.valueOf(foldType));
    }

    return binding;
  }

  /**
   * Persists the instance shape first, which saves any cacheTime aspect set while building, then
   * stores the binding, registers it when active and persists the binding collection.
   */
  public static void applyRemotePropertyBinding(
      IShapeProvider shapeProvider, RemotePropertyBinding binding, boolean active) throws Exception {
    persistInstanceShape(shapeProvider);
    shapeProvider.getRemotePropertyBindings().put(binding.getName(), binding);
    if (active) {
      PropertyBindingManager.getInstance()
          .addRemotePropertyBinding(shapeProvider.getEntityReference(), binding);
    }
    persistRemotePropertyBindings(shapeProvider);
  }

  public static final InfoTable GetRemoteServiceBinding(
      IShapeProvider shapeProvider,
      String serviceName)
      throws Exception {

    // Blank names raise java.security.InvalidParameterException, unlike most checks in this class.
    if (StringUtilities.isBlank(serviceName)) {
      throw new InvalidParameterException("Must Specify A Service Name");
    }

    ValueCollection values = new ValueCollection();

    // A missing service binding is an error, never an empty table.
    RemoteServiceBinding serviceBinding = shapeProvider.getRemoteServiceBinding(serviceName);
    if (serviceBinding == null) {
      throw new Exception(
          "Service [" + serviceName + "] was not bound on [" + shapeProvider.getName() + "]");
    }

    values = serviceBinding.toValueCollection();

    InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("RemoteServiceBinding");
    result.addRow(values);

    return result;
  }

  /**
   * Only the provider's collection and its persisted copy change; no binding manager is involved
   * for services.
   */
  public static final void RemoveRemoteServiceBinding(
      IShapeProvider shapeProvider,
      String serviceName)
      throws Exception {
    if (StringUtilities.isBlank(serviceName)) {
      throw new InvalidParameterException("Must Specify A Service Name");
    }

    final RemoteServiceBinding binding = shapeProvider.getRemoteServiceBinding(serviceName);
    if (binding == null) {
      throw new Exception(
          "Service [" + serviceName + "] was not bound on [" + shapeProvider.getName() + "]");
    }

    shapeProvider.getRemoteServiceBindings().remove(serviceName);

    persistRemoteServiceBindings(shapeProvider);
  }

  /**
   * The service must already be defined on the provider. An existing binding is updated in place,
   * otherwise a new one is created.
   */
  public static final void SetRemoteServiceBinding(
      IShapeProvider shapeProvider,
      String serviceName,
      String sourceServiceName,
      Integer timeout)
      throws Exception {

    if (StringUtilities.isBlank(serviceName)) {
      throw new InvalidParameterException("Must Specify A Service Name");
    }

    if (!shapeProvider.hasServiceDefinition(serviceName)) {
      throw new Exception(
          shapeProvider.getName() + " does not have a service named [" + serviceName + "]");
    }

    RemoteServiceBinding binding = shapeProvider.getRemoteServiceBinding(serviceName);
    if (binding == null) {
      binding = new RemoteServiceBinding();
    }

    binding.setName(serviceName);
    // A blank source falls back to the service's own name. Example: binding "Reset" with source ""
    // stores source "Reset".
    if (StringUtilities.isBlank(sourceServiceName)) {
      binding.setSourceName(serviceName);
    } else {
      binding.setSourceName(sourceServiceName);
    }
    // Timeout is set even when null.
    binding.setTimeout(timeout);

    shapeProvider.getRemoteServiceBindings().put(binding.getName(), binding);

    persistRemoteServiceBindings(shapeProvider);
  }

  public static final InfoTable GetRemoteEventBinding(
      IShapeProvider shapeProvider,
      String eventName)
      throws Exception {

    // Same blank-name rule as for services, raised as InvalidParameterException.
    if (StringUtilities.isBlank(eventName)) {
      throw new InvalidParameterException("Must Specify An Event Name");
    }

    ValueCollection values = new ValueCollection();

    RemoteEventBinding eventBinding = shapeProvider.getRemoteEventBinding(eventName);
    if (eventBinding == null) {
      throw new Exception(
          "Event [" + eventName + "] was not bound on [" + shapeProvider.getName() + "]");
    }
    values = eventBinding.toValueCollection();

    InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("RemoteEventBinding");
    result.addRow(values);

    return result;
  }

  /**
   * Throws when no event binding exists; RemoveEventDefinition relies on this and swallows it.
   */
  public static final void RemoveRemoteEventBinding(
      IShapeProvider shapeProvider,
      String eventName)
      throws Exception {

    if (StringUtilities.isBlank(eventName)) {
      throw new InvalidParameterException("Must Specify An Event Name");
    }

    final RemoteEventBinding binding = shapeProvider.getRemoteEventBinding(eventName);
    if (binding == null) {
      throw new Exception(
          "Event [" + eventName + "] was not bound on [" + shapeProvider.getName() + "]");
    }

    shapeProvider.getRemoteEventBindings().remove(eventName);

    persistRemoteEventBindings(shapeProvider);
  }

  /**
   * The event must be defined on the provider; an existing binding is updated in place.
   */
  public static final void SetRemoteEventBinding(
      IShapeProvider shapeProvider,
      String eventName,
      String sourceEventName)
      throws Exception {

    if (StringUtilities.isBlank(eventName)) {
      throw new InvalidParameterException("Must Specify An Event Name");
    }

    if (!shapeProvider.hasEventDefinition(eventName)) {
      throw new Exception(
          shapeProvider.getName() + " does not have an event named [" + eventName + "]");
    }

    RemoteEventBinding binding = shapeProvider.getRemoteEventBinding(eventName);
    if (binding == null) {
      binding = new RemoteEventBinding();
    }

    binding.setName(eventName);
    // The source name is stored as given, null included; there is no fallback to the event name as
    // for services.
    binding.setSourceName(sourceEventName);

    shapeProvider.getRemoteEventBindings().put(binding.getName(), binding);

    persistRemoteEventBindings(shapeProvider);
  }

  /**
   * Adds several property definitions at once and returns a report with the outcome for each one.
   * Unless invalid definitions are ignored, a single invalid definition prevents all of them from
   * being added.
   */
  public static final InfoTable addPropertyDefinitions(
      IShapeProvider shapeProvider,
      final ValueCollectionList properties,
      final Boolean ignoreInvalidDefinitions)
      throws Exception {

    boolean atLeastOneFailure = false;
    // New ordinals continue after the current count of instance-shape definitions. Example: with 3
    // existing, two valid rows get 3 and 4; a failed row between them uses none, since the ordinal
    // is taken only after a successful build.
    int currentOrdinal = shapeProvider.getInstanceShape().getPropertyDefinitions().size();

    // Per-row outcome used to build the report.
    class PropertyStatus {
      private boolean isValid;
      private String errorMessage;

      PropertyStatus(boolean isValid, String errorMessage) {
        this.isValid = isValid;
        this.errorMessage = errorMessage;
      }
    }
    ;

    // Insertion order keeps report rows in input order. A name repeated in the input fails as
    // already existing, and since both share a key the report holds one row for that name with the
    // later outcome.
    final LinkedHashMap<String, PropertyStatus> propertyNames = new LinkedHashMap<String, PropertyStatus>();
    final Map<String, Pair<PropertyDefinition, RemotePropertyBinding>> propertyDefinitions = new LinkedHashMap<>();
    for (final ValueCollection property : properties) {
      String name = null;
      try {
        name = property.getStringValue("name");
        // An empty name passes this check and is rejected by buildPropertyDefinition instead.
        if (StringUtilities.isNonEmpty(name)
            && (shapeProvider.hasPropertyDefinition(name) || propertyDefinitions.containsKey(name))) {
          throw new InvalidRequestException(
              "Property [" + name + "] already exists", StatusCode.STATUS_FORBIDDEN);
        }
        final Pair<PropertyDefinition, RemotePropertyBinding> definitions = 
            buildPropertyDefinition(shapeProvider, property);
        definitions.getLeft().setOrdinal(currentOrdinal++);
        propertyDefinitions.put(name, definitions);
        propertyNames.put(name, new PropertyStatus(true, ""));
      } catch (Exception e) {
        LogUtilities.getInstance()
            .getApplicationLogger(Thing.class)
            .error(
                "Invalid propertyDefinition running AddPropertyDefinitions on "
                    + shapeProvider.getName() + " : " + e.getMessage(),
                e);
        atLeastOneFailure = true;
        // A row whose name couldn't even be read is reported under the empty name.
        propertyNames.put(
            name != null ? name : "", new PropertyStatus(false, e.getMessage()));
      }
    }
    /* Continue without error if user chose to ignore invalid definitions*/
    if ((ignoreInvalidDefinitions == null || !ignoreInvalidDefinitions)
        && atLeastOneFailure) {
      // A null flag counts as false; throwing here happens before anything is applied, so one
      // invalid row means nothing is added.
      throw new InvalidRequestException(
          "Some property definitions were invalid, see the logs for details",
          StatusCode.STATUS_BAD_REQUEST);
    }
    // Only rows that built successfully are stored, together with any remote bindings; the
    // bindings are stored and persisted here but not registered with PropertyBindingManager.
    for (final Map.Entry<String, Pair<PropertyDefinition, RemotePropertyBinding>> 
            entry : propertyDefinitions.entrySet()) {
      shapeProvider
          .getInstanceShape()
          .getPropertyDefinitions()
          .put(entry.getKey(), entry.getValue().getLeft());
      if (entry.getValue().getRight() != null) {
        shapeProvider.getRemotePropertyBindings().put(entry.getKey(), entry.getValue().getRight());
      }
    }

    // Relationships are refreshed once for the whole batch rather than per property.
    RelationshipSubsystem.initializeRelationshipsForEntity(
        shapeProvider.getEntityReference().getReference());

    // Shape and bindings are persisted before values are migrated.
    persistInstanceShape(shapeProvider);
    persistRemotePropertyBindings(shapeProvider);

    // Each new definition becomes an ADD difference so implementing Things get default or coerced
    // values.
    cascadePropertyDefinitionChanges(propertyDefinitions
        .values()
        .stream()
        .map(Pair::getLeft)
        .map(PropertyDefinitionDifference::forAdd)
        .collect(Collectors.toList()), shapeProvider);

    // The report uses the BulkProcessingReport shape with name, success and errorMessage per row;
    // successful rows carry an empty message.
    final InfoTable returnTable = new InfoTable(
        DataShapeManager.getInstance().getDataShapeDefinition("BulkProcessingReport"));

    for (final String name : propertyNames.keySet()) {
      new ValueCollectionList().currentRow();
      final ValueCollection newRow = new ValueCollection();

      newRow.put("name", new StringPrimitive(name));
      newRow.put("success", new BooleanPrimitive(propertyNames.get(name).isValid));
      newRow.put("errorMessage", new StringPrimitive(propertyNames.get(name).errorMessage));
      returnTable.addRow(newRow);
    }
    return returnTable;
  }

  /**
   * Validates one PropertyDefinition-shaped row and assembles the definition plus an optional
   * remote binding, without adding either to the provider. Returns the pair so single and bulk
   * adds can apply it differently.
   */
  private static Pair<PropertyDefinition, RemotePropertyBinding> buildPropertyDefinition(
          IShapeProvider shapeProvider, final ValueCollection property) throws Exception {
    final String name = property.getStringValue("name");
    if (StringUtilities.isNullOrEmpty(name)) {
      throw new InvalidRequestException(
          "Must Specify A Property Name", StatusCode.STATUS_BAD_REQUEST);
    }

    // Further name rules come from ThingShapeUtilities and throw on failure.
    ThingShapeUtilities.validateName(name);

    String description = property.getStringValue("description");
    if (StringUtilities.isNullOrEmpty(description)) {
      description = "";
    }

    final String type = property.getStringValue("baseType");
    if (StringUtilities.isNullOrEmpty(type)) {
      throw new InvalidRequestException(
          "Must Specify A Property Type", StatusCode.STATUS_BAD_REQUEST);
    }
    BaseTypes baseType;
    try {
      // valueOf is exact and case-sensitive, so "STRING" is accepted and "string" is rejected.
      baseType = BaseTypes.valueOf(type);
    } catch (final Exception eType) {
      throw new InvalidRequestException(
          "Invalid Property Type [" + type + "]", StatusCode.STATUS_BAD_REQUEST);
    }

    final PropertyDefinition propertyDefinition = new PropertyDefinition(name, description, baseType);
    // Only the boolean flags that are true become aspects; null serialization options are passed
    // to the parser.
    propertyDefinition.setAspects(AspectCollection.fromJSON(buildBaseAspects(property), BaseTypes.STRING, null));

    if (baseType == BaseTypes.INFOTABLE) {
      final String dataShape = property.getStringValue("dataShape");

      // A blank data shape skips the lookup; a non-blank one must name an existing DataShape.
      if (StringUtilities.isNonEmpty(dataShape)) {
        final DataShape ds = DataShapeManager.getInstance().getEntity(dataShape);
        if (ds == null) {
          throw new InvalidRequestException(
              "Invalid Data Shape [" + dataShape + "]", StatusCode.STATUS_NOT_FOUND);
        }
      }

      propertyDefinition.getAspects().put("dataShape", new StringPrimitive(dataShape));
    }

    final String category = property.getStringValue("category");
    if (StringUtilities.isNonEmpty(category)) {
      propertyDefinition.setCategory(category);
    }

    propertyDefinition.setSourceName(shapeProvider.getName());
    propertyDefinition.setSourceType(shapeProvider.getEntityType());

    IPrimitiveType<?, ?> defaultResult = null;
    final Object defaultValue = property.getValue("defaultValue");
    if (defaultValue != null) {
      if (baseType == BaseTypes.DATETIME) {
        // The datetime type is localizable, so we give the customer two chances to get this right.
        // First off, attempt it without an exception
        try {
          defaultResult = BaseTypes.ConvertToPrimitive(defaultValue, baseType);
        } catch (final Exception e) {
          defaultResult = null;
        }

        // The fallback runs only for string input that failed plain conversion, and uses the
        // dateTimeFormat_Default token of the Default localization table as the pattern.
        if (defaultResult == null && defaultValue instanceof String) {
          final LocalizationTable table =
              LocalizationTableManager.getInstance().getEntityDirect("Default");
          final String formatString = table.GetToken("dateTimeFormat_Default");
          try {
            final Object localizedDefaultValue =
                DateUtilities.parseDateTime((String) defaultValue, formatString);
            defaultResult = BaseTypes.ConvertToPrimitive(localizedDefaultValue, baseType);
          } catch (final Exception e) {
            throw new InvalidRequestException(
                "DateTime default value should be specified in the format [ "
                    + formatString
                    + " ].",
                StatusCode.STATUS_BAD_REQUEST,
                e);
          }
        }
      } else {
        // Non-datetime defaults get one conversion attempt; its failure propagates to the caller.
        defaultResult = BaseTypes.ConvertToPrimitive(defaultValue, baseType);
      }
      propertyDefinition.getAspects().put("defaultValue", defaultResult);
    }

    final String pushType = property.getStringValue("pushType");
    // Push type is only validated here; it is not stored on the definition and is used only for
    // the remote binding built below.
    if (StringUtilities.isNonEmpty(pushType)) {
      try {
        DataChangeType.valueOf(pushType);
      } catch (final Exception eParse) {
        throw new InvalidRequestException(
            "Invalid Push Type : [" + pushType + "]", StatusCode.STATUS_NOT_ACCEPTABLE);
      }
    }
    final String dataChangeTypeString = property.getStringValue("dataChangeType");
    if (StringUtilities.isNonEmpty(dataChangeTypeString)) {
      DataChangeType actualDataChangeType;
      try {
        // The normalized enum name is stored as a string aspect rather than the caller's text.
        actualDataChangeType = DataChangeType.valueOf(dataChangeTypeString);
      } catch (final Exception eParse) {
        throw new InvalidRequestException(
            "Invalid Data Change Type : [" + dataChangeTypeString + "]",
            StatusCode.STATUS_NOT_ACCEPTABLE);
      }
      propertyDefinition
          .getAspects()
          .put("dataChangeType", new StringPrimitive(actualDataChangeType.name()));
    }
    // A data change threshold is honored only for numeric types and is stored as given.
    if (baseType == BaseTypes.INTEGER
        || baseType == BaseTypes.LONG
        || baseType == BaseTypes.NUMBER) {
      final NumberPrimitive dataChangeThresholdPrimitive =
          (NumberPrimitive) property.getPrimitive("dataChangeThreshold");
      if (dataChangeThresholdPrimitive != null) {
        propertyDefinition.getAspects().put("dataChangeThreshold", dataChangeThresholdPrimitive);
      }
    }

    final InfoTable derivedPropertyConfig =
        (InfoTable) property.getValue("derivedPropertyConfig");
    // Derived-property rows are validated and copied into aspects before the remote check reads
    // them.
    setDerivedPropAspects(shapeProvider, propertyDefinition, derivedPropertyConfig);

    // Read from the aspects that buildBaseAspects set; a missing aspect means not remote.
    final Boolean remote = propertyDefinition.getAspects().getBooleanAspect("isRemote", false);
    RemotePropertyBinding binding = null;

    if (remote) {
      Integer timeout = (Integer) property.getValue("timeout");
      final String remotePropertyName = property.getStringValue("remotePropertyName");
      final Double pushThreshold = (Double) property.getValue("pushThreshold");
      final JSONObject remoteBindingAspects =
          (JSONObject) property.getValue("remoteBindingAspects");
      // cacheTime and foldType are passed as null, so a bulk or single add never sets them on the
      // binding.
      binding =
          buildRemotePropertyBinding(
              shapeProvider,
              propertyDefinition,
              name,
              remotePropertyName,
              timeout,
              pushType,
              pushThreshold,
              remoteBindingAspects,
              null,
              null);
    }

    // Validation runs last, after every aspect is in place.
    propertyDefinition.validate();

    return Pair.of(propertyDefinition, binding);
  }

  /**
   * Copies the five boolean flags into a JSON object, only when the value is a Boolean that is
   * true; false, null and non-Boolean values are left out so aspect defaults apply.
   */
  private static JSONObject buildBaseAspects(final ValueCollection property) {
    final JSONObject aspects = new JSONObject();
    BiConsumer<String, Object> setIfTrue = (key, value) -> {
      if ((value instanceof Boolean) && (Boolean) value) {
        aspects.put(key, true);
      }
    };

    setIfTrue.accept("isReadOnly", property.getValue("isReadOnly"));
    setIfTrue.accept("isPersistent", property.getValue("isPersistent"));
    setIfTrue.accept("isLogged", property.getValue("isLogged"));
    setIfTrue.accept("isRemote", property.getValue("isRemote"));
    setIfTrue.accept("isIndexed", property.getValue("isIndexed"));

    return aspects;
  }

  /**
   * Stores one built definition: put into the instance shape, rebuild dependency relationships and
   * then other relationships, persist the shape, apply any remote binding as active, and finally
   * migrate Thing values.
   */
  private static void applyPropertyDefinition(final IShapeProvider shapeProvider,
      final Pair<PropertyDefinition, RemotePropertyBinding> definitions) throws Exception {
    final PropertyDefinition propertyDefinition = definitions.getLeft();

    shapeProvider
        .getInstanceShape()
        .getPropertyDefinitions()
        .put(propertyDefinition.getName(), propertyDefinition);

    // Dependency relationships are rebuilt before the general relationships so both reflect the
    // new definition.
    BrilaBexEntityManager.getInstance()
        .initializeDependencyRelationshipsForEntity(
            shapeProvider.getEntityReference().getReference());

    RelationshipSubsystem.initializeRelationshipsForEntity(
        shapeProvider.getEntityReference().getReference());

    persistInstanceShape(shapeProvider);

    final RemotePropertyBinding binding = definitions.getRight();
    if (binding != null) {
      // The binding is applied after the shape is persisted, and active, unlike the bulk path.
      applyRemotePropertyBinding(shapeProvider, binding, true);
    }

    // A single ADD difference makes implementing Things receive default or coerced values.
    cascadePropertyDefinitionChanges(Collections.singletonList(
        PropertyDefinitionDifference.forAdd(propertyDefinition)), shapeProvider);
  }

  /**
   * These unwrapping helpers return null for a null primitive.
   */
  private static String getStringFromPrimitive(final StringPrimitive primitive) {
    return primitive == null ? null : primitive.getValue();
  }

  private static Boolean getBooleanFromPrimitive(final BooleanPrimitive primitive) {
    // Unlike the other helpers, a null primitive maps to false rather than null.
    return primitive == null ? false : primitive.getValue();
  }

  private static Integer getIntegerFromPrimitive(final IntegerPrimitive primitive) {
    return primitive == null ? null : primitive.getValue();
  }

  private static Double getDoubleFromPrimitive(final NumberPrimitive primitive) {
    return primitive == null ? null : primitive.getValue();
  }

  private static JSONObject getJSONFromPrimitive(final JSONPrimitive primitive) {
    return primitive == null ? null : primitive.getValue();
  }

  /**
   * Overload without the indexed flag; it always passes false.
   */
  public static void AddPropertyDefinition(
      IShapeProvider shapeProvider,
      String name,
      String description,
      String type,
      String category,
      String dataShape,
      Boolean readOnly,
      Boolean persistent,
      Boolean logged,
      String dataChangeType,
      Double dataChangeThreshold,
      Boolean remote,
      String remotePropertyName,
      Integer timeout,
      String pushType,
      Double pushThreshold,
      String defaultValue,
      final JSONObject remoteBindingAspects,
      final InfoTable derivedPropertyConfig)
      throws Exception {
    AddPropertyDefinition(
        shapeProvider,
        name,
        description,
        type,
        category,
        dataShape,
        readOnly,
        persistent,
        logged,
        false,
        dataChangeType,
        dataChangeThreshold,
        remote,
        remotePropertyName,
        timeout,
        pushType,
        pushThreshold,
        defaultValue,
        remoteBindingAspects,
        derivedPropertyConfig);
  }

  /**
   * Packs the arguments into a ValueCollection using the field names buildPropertyDefinition
   * reads, so all creation paths share one validation. The default value travels as a string and
   * is converted there.
   */
  public static void AddPropertyDefinition(
      IShapeProvider shapeProvider,
      String name,
      String description,
      String type,
      String category,
      String dataShape,
      Boolean readOnly,
      Boolean persistent,
      Boolean logged,
      Boolean indexed,
      String dataChangeType,
      Double dataChangeThreshold,
      Boolean remote,
      String remotePropertyName,
      Integer timeout,
      String pushType,
      Double pushThreshold,
      String defaultValue,
      final JSONObject remoteBindingAspects,
      final InfoTable derivedPropertyConfig)
      throws Exception {
    ValueCollection property = new ValueCollection();
    property.SetStringValue("name", name);
    property.SetStringValue("description", description);
    property.SetStringValue("baseType", type);
    property.SetStringValue("category", category);
    property.SetStringValue("dataShape", dataShape);
    property.SetBooleanValue("isReadOnly", readOnly);
    property.SetBooleanValue("isPersistent", persistent);
    property.SetBooleanValue("isLogged", logged);
    property.SetBooleanValue("isIndexed", indexed);
    property.SetStringValue("dataChangeType", dataChangeType);
    property.SetNumberValue("dataChangeThreshold", dataChangeThreshold);
    property.SetBooleanValue("isRemote", remote);
    property.SetStringValue("remotePropertyName", remotePropertyName);
    property.SetIntegerValue("timeout", timeout);
    property.SetStringValue("pushType", pushType);
    property.SetNumberValue("pushThreshold", pushThreshold);
    property.SetStringValue("defaultValue", defaultValue);
    property.SetJSONValue("remoteBindingAspects", remoteBindingAspects);
    property.SetInfoTableValue("derivedPropertyConfig", derivedPropertyConfig);
    AddPropertyDefinition(shapeProvider, property);
  }

  /**
   * Add a new property definition which includes all the values represented in a
   * "PropertyDefinition" data shape. This is useful in cases where there are so many parameters it
   * is difficult to directly add the definition.
   *
   * @param property The ValueCollection representing the property definition.
   * @throws Exception The exception.
   */
  public static void AddPropertyDefinition(
      final IShapeProvider shapeProvider,
      final ValueCollection property) throws Exception {
    // Only definitions already on the provider are checked; blank names are left to
    // buildPropertyDefinition.
    final String name = property.getStringValue("name");
    if (StringUtilities.isNonEmpty(name) && shapeProvider.hasPropertyDefinition(name)) {
      throw new InvalidRequestException(
          "Property [" + name + "] already exists", StatusCode.STATUS_FORBIDDEN);
    }

    final Pair<PropertyDefinition, RemotePropertyBinding> propertyDefinitionPair =
        buildPropertyDefinition(shapeProvider, property);

    // Build fully before applying, so a validation failure leaves the provider unchanged.
    applyPropertyDefinition(shapeProvider, propertyDefinitionPair);
    // Users are refreshed only after the definition is stored and persisted.
    updateUserConfigurations(shapeProvider);
  }

  /**
   * Only for the provider named UserExtensions: re-initializes every user entity and the current
   * session's result types so they reflect the changed definitions. Every entity of the user
   * manager is cast to User.
   */
  private static void updateUserConfigurations(final IShapeProvider shapeProvider)
      throws Exception {
    // we special case the entity here to make sure we update all the users
    if (shapeProvider.getName().equals("UserExtensions")) {
      UserManager userManager = UserManager.getInstance();
      for (RootEntity userEntity : userManager.getEntityCollection().values()) {
        User user = (User) userEntity;
        user.initializeEntity(ContextType.NONE);
      }
      SessionInfo sessionInfo =
          (SessionInfo)
              ResourceManager.getInstance()
                  .getEntity("CurrentSessionInfo");
      sessionInfo.initializeResultTypes();
    }
  }

  /**
   * Map derivedPropertyConfig parameters, as InfoTable rows, to aspects on the
   * PropertyDefinition.
   *
   * @param shapeProvider the ShapeProvider whose Instance shape will be searched for the source
   *     property definition
   * @param propertyDefinition the property definition on which the aspects are set
   * @param derivedPropertyConfig an optional InfoTable whose rows will be set as Aspects
   * @throws InvalidRequestException
   */
  @SuppressWarnings("serial")
  private static void setDerivedPropAspects(
      final IShapeProvider shapeProvider,
      final PropertyDefinition propertyDefinition,
      final InfoTable derivedPropertyConfig)
      throws InvalidRequestException {
    // if the derivedPropertyConfig InfoTable has rows, build a collection of its name-value pairs
    if (derivedPropertyConfig != null && derivedPropertyConfig.getLength() > 0) {

      // Rows become a name to value map; a later row with the same fieldName replaces an earlier
      // one.
      Map<String, String> configMap = new HashMap<>();

      derivedPropertyConfig
          .getRows()
          .forEach(
              r -> {
                // A null fieldValue becomes "", which the existence checks then reject with the
                // "fieldValue" message.
                String value = r.getStringValue("fieldValue") == null ? "" : r.getStringValue("fieldValue");
                configMap.put(r.getStringValue("fieldName"), value);
              });

      // at this point, configMap is a map of the iTable name-value pairs

      // validate the contents of the map
      validateKnownDerivedPropertyConfigs(shapeProvider, configMap);

      // set the PropertyDefinition's Aspects from the contents of the map
      configMap
          .entrySet()
          .forEach(
              e -> {
                String value = null;
                // Every stored value is lowercased with the default locale except sourceName,
                // which names a property and keeps its case. Example: transform "Trend_Count" is
                // stored as "trend_count".
                if(e.getValue()!=null){
                  value = e.getKey().equals("sourceName") ?
                      e.getValue() : e.getValue().toLowerCase(Locale.getDefault());
                }
                propertyDefinition.getAspects().put(e.getKey(), new StringPrimitive(value));
              });
    }
  }

  /**
   * Trims the value and passes it through a series of validations. If any of these fail, a custom
   * InvalidRequestException is thrown. Validations include:
   *
   * <ul>
   *   <li>Existence (i.e. is the value undefined or ""?)
   * </ul>
   *
   * @param fieldName The name of the field being validated (to be included in the... more...
   *     descriptive... custom errors...)
   * @param fieldValue The value at the field being validated.
   * @return The trimmed, validated value of the field.
   * @throws InvalidRequestException
   */
  private static String ptTrimAndValidateExistence(final String fieldName, final String fieldValue)
      throws InvalidRequestException {
    // Leading and trailing whitespace is removed before checking, so "  " counts as empty.
    final String trimmedValue = fieldValue == null ? null : fieldValue.trim();

    // existence
    if (trimmedValue == null) {
      // Picks the article from the field name. Example: "executionInterval" gives "An",
      // "sourceName" gives "A".
      if (fieldName.toLowerCase().matches("^[aeiou].*")) {
        throw new InvalidRequestException(
            String.format(
                "An \"%s\" must be provided in your property transform configuration.", fieldName),
            StatusCode.STATUS_NOT_ACCEPTABLE);
      } else {
        throw new InvalidRequestException(
            String.format(
                "A \"%s\" must be provided in your property transform configuration.", fieldName),
            StatusCode.STATUS_NOT_ACCEPTABLE);
      }
    } else if ("".equals(trimmedValue)) {
      // A key present with an empty or whitespace-only value gets a message about its fieldValue
      // instead.
      throw new InvalidRequestException(
          String.format(
              "A fieldValue for the \"%s\" must be provided in your property transform"
                  + " configuration.",
              fieldName),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    }

    // Callers use the trimmed value for later checks.
    return trimmedValue;
  }

  /**
   * Trims the value and passes it through a series of validations. If any of these fail, a custom
   * InvalidRequestException is thrown that names the transform being created.
   *
   * <ul>
   *   <li>Existence (i.e. is the value undefined or ""?)
   * </ul>
   *
   * @param fieldName The name of the field being validated (to be included in the... more...
   *     descriptive... custom errors...)
   * @param fieldValue The value at the field being validated.
   * @param transform The property transform being created.
   * @return The trimmed, validated value of the field.
   * @throws InvalidRequestException
   */
  private static String ptTrimAndValidateExistenceConditional(
      final String fieldName,
      final String fieldValue,
      final MetadataConstants.WindowFunction transform)
      throws InvalidRequestException {
    final String trimmedValue = fieldValue == null ? null : fieldValue.trim();
    // existence
    if (trimmedValue == null) {
      // Same article rule as the unconditional version, with the transform added to the message.
      if (fieldName.toLowerCase().matches("^[aeiou].*")) {
        throw new InvalidRequestException(
            String.format(
                "An \"%s\" must be provided in your property transform configuration when creating"
                    + " a \"%s\" transform.",
                fieldName, transform),
            StatusCode.STATUS_NOT_ACCEPTABLE);
      } else {
        // For consecutivePoints the message says "fieldName must" instead of "must".
        throw new InvalidRequestException(
            String.format(
                "A \"%s\" %s be provided in your property transform configuration when creating a"
                    + " \"%s\" transform.",
                fieldName,
                (fieldName.toLowerCase().equalsIgnoreCase("consecutivePoints")
                    ? "fieldName must"
                    : "must"),
                transform),
            StatusCode.STATUS_NOT_ACCEPTABLE);
      }
    } else if ("".equals(trimmedValue)) {
      throw new InvalidRequestException(
          String.format(
              "A fieldValue for the \"%s\" must be provided in your property transform"
                  + " configuration when creating a \"%s\" transform.",
              fieldName, transform),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    }

    return trimmedValue;
  }

  /**
   * Validates that the given fieldValue is one of the given array of values. If it is not, throw a
   * custom InvalidRequestException.
   *
   * @param fieldName The name of the field being checked.
   * @param fieldValue The value of the field being checked.
   * @param oneOf An array of non-null options whose toString values are compared.
   * @throws InvalidRequestException
   */
  private static void ptValidateOneOfArray(
      final String fieldName, final String fieldValue, final Object[] oneOf)
      throws InvalidRequestException {

    // Comparison uses each option's toString exactly and is case-sensitive, so callers normalize
    // case first.
    if (!Arrays.stream(oneOf).anyMatch(obj -> obj.toString().equals(fieldValue))) {
      throw new InvalidRequestException(
          String.format(
              "The fieldValue for the \"%s\" must be one of: %s",
              fieldName, Arrays.toString(oneOf)),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    }
  }

  /**
   * Validates that the given fieldValue is one of the given array of values. If it is not, throw a
   * custom InvalidRequestException that names the given WindowFunction.
   *
   * @param fieldName The name of the field being checked.
   * @param fieldValue The value of the field being checked.
   * @param oneOf An array of non-null options whose toString values are compared.
   * @param transform The WindowFunction being created.
   * @throws InvalidRequestException
   */
  private static void ptValidateOneOfArrayConditional(
      final String fieldName,
      final String fieldValue,
      final Object[] oneOf,
      final MetadataConstants.WindowFunction transform)
      throws InvalidRequestException {

    // Same exact match as ptValidateOneOfArray, with the transform named in the message.
    if (!Arrays.stream(oneOf).anyMatch(obj -> obj.toString().equals(fieldValue))) {
      throw new InvalidRequestException(
          String.format(
              "When creating a \"%s\" transform, the fieldValue for the \"%s\" must be one of: %s",
              transform, fieldName, Arrays.toString(oneOf)),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    }
  }

  /**
   * Checks if the value can be parsed into a long (integer). If this fails, throw a custom
   * InvalidRequestException.
   *
   * @param fieldName The name of the field being checked.
   * @param fieldValue The value of the field being checked.
   * @return Returns the parsed long.
   * @throws InvalidRequestException
   */
  private static Long ptValidateAndReturnLong(final String fieldName, final String fieldValue)
      throws InvalidRequestException {
    try {
      // Accepts only whole numbers in long range. Example: "10" gives 10; "1.5" and "ten" are
      // rejected.
      return Long.parseLong(fieldValue);
    } catch (Exception e) {
      throw new InvalidRequestException(
          String.format("The \"%s\" must be an integer.", fieldName),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    }
  }

  /**
   * Checks if the value can be parsed into a double (number). If this fails, throw a custom
   * InvalidRequestException.
   *
   * @param fieldName The name of the field being checked.
   * @param fieldValue The value of the field being checked.
   * @return Returns the parsed double.
   * @throws InvalidRequestException
   */
  private static Double ptValidateAndReturnDouble(final String fieldName, final String fieldValue)
      throws InvalidRequestException {
    try {
      // Accepts anything Double.parseDouble does, including "1e3" and "-0.5".
      return Double.parseDouble(fieldValue);
    } catch (Exception e) {
      throw new InvalidRequestException(
          String.format("The \"%s\" must be a number.", fieldName),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    }
  }

  /**
   * Checks if the value can be parsed into a boolean (true or false). If this fails, throw a
   * custom InvalidRequestException that names the given WindowFunction.
   *
   * @param fieldName The name of the field being checked.
   * @param booleanValue The value of the field being checked.
   * @param transform The window function currently being assessed.
   * @return Returns the parsed Boolean.
   * @throws InvalidRequestException
   */
  private static Boolean ptValidateBoolean(final String fieldName, final String booleanValue, 
      final MetadataConstants.WindowFunction transform) throws InvalidRequestException {
    // Case-insensitive. Example: "TRUE" passes and becomes true; "yes" is rejected.
    final String lowercaseBoolean = booleanValue.toLowerCase(Locale.getDefault());
    if (!lowercaseBoolean.equals("true") && !lowercaseBoolean.equals("false")) {
      throw new InvalidRequestException(
          String.format(
              "When creating a \"%s\" transform, the fieldValue for the \"%s\" must be one of:"
                  + " [true, false]",
              transform, fieldName),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    }
    return new Boolean(lowercaseBoolean);
  }


  /**
   * Checks to make sure keys and values from the config map exist, are necessary for a given WindowFunction
   * (if the key is a conditional), and are in the proper range.
   *
   * @param shapeProvider the ShapeProvider whose Instance shape will be searched for the source
   *     property definition
   * @param config a map of config key-values representing the content of the derived property
   *     transform config InfoTable
   * @throws InvalidRequestException
   */
  private static final void validateKnownDerivedPropertyConfigs(
      final IShapeProvider shapeProvider, final Map<String, String> config)
      throws InvalidRequestException {

    // get the key values that are in this general case
    final String sourceName =
        ptTrimAndValidateExistence(
            "sourceName",
            config.get("sourceName"));

    // The source property must exist on the provider, and its existence is reported with the
    // untrimmed field name in the message.
    if (!shapeProvider.hasPropertyDefinition(sourceName)) {
      throw new InvalidRequestException(
          String.format(
              "The supplied \"%s\", %s, does not exist.",
              "sourceName", sourceName),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    }

    // The definition is read from the instance shape first, falling back to the provider's
    // instance property definition when the provider also implements IPropertyProvider.
    PropertyDefinition tempSourceProp =
        shapeProvider.getInstanceShape().getPropertyDefinition(sourceName);
    // if there was no property definition on the provider's Shape instance,
    // we look for the property definition on the provider itself
    if (tempSourceProp == null && shapeProvider instanceof IPropertyProvider) {
      IPropertyProvider propertyProvider = (IPropertyProvider) shapeProvider;
      tempSourceProp = propertyProvider.getInstancePropertyDefinition(sourceName);
    }

    final PropertyDefinition sourceProperty = tempSourceProp;

    // The source must be INTEGER, LONG or NUMBER.
    if (!propertyTransformValidBaseTypes
        .stream()
        .anyMatch(type -> type.equals(sourceProperty.getBaseType()))) {
      throw new InvalidRequestException(
          String.format(
              "The property for the supplied \"%s\", %s, must be of Base Type NUMBER, LONG, or"
                  + " INTEGER.",
              "sourceName", sourceName),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    }

    WindowFunction function = null;

    // Uppercased before matching, so "trend_count" selects TREND_COUNT.
    final String transform =
        ptTrimAndValidateExistence(
                "transform", config.get("transform"))
            .toUpperCase(Locale.getDefault());
    ptValidateOneOfArray(
        "transform",
        transform,
        MetadataConstants.WindowFunction.values());
    // Can't fail, since the name was just checked against the same values.
    function = WindowFunction.valueOf(transform);

    final String dataCollectionValue =
        ptTrimAndValidateExistence(
            "dataCollectionValue",
            config.get("dataCollectionValue"));
    // The data collection value must be a whole number.
    final Long parsedDCV =
        ptValidateAndReturnLong("dataCollectionValue", dataCollectionValue);

    // Minimum depends on the transform: TREND_COUNT needs at least 3, RANGE at least 2, every
    // other transform at least 1. Example: RANGE with 1 fails with "at least 2".
    if (function == WindowFunction.TREND_COUNT && parsedDCV < 3L) {
      throw new InvalidRequestException(
          String.format(
              "The \"%s\" must be at least 3 when creating a \"%s\" transform.",
              "dataCollectionValue", function),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    } else if (function == WindowFunction.RANGE && parsedDCV < 2L) {
      throw new InvalidRequestException(
          String.format(
              "The \"%s\" must be at least 2 when creating a \"%s\" transform.",
              "dataCollectionValue", function),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    } else if (parsedDCV < 1L) {
      throw new InvalidRequestException(
          String.format(
              "The \"%s\" must be at least 1.", "dataCollectionValue"),
          StatusCode.STATUS_NOT_ACCEPTABLE);
    }

    // SPC transforms need threshold settings; the others need a collection method and an execution
    // interval instead.
    if (MetadataConstants.SPC_COUNT.contains(function)) {

      // Lowercased so "Threshold-Above" matches "threshold-above".
      final String thresholdType =
          ptTrimAndValidateExistenceConditional(
                  "thresholdType",
                  config.get("thresholdType"),
                  function)
              .toLowerCase(Locale.getDefault());

      // Only these two transforms need consecutivePoints; its case doesn't matter because
      // ptValidateBoolean lowercases.
      if (function == WindowFunction.THRESHOLD_COUNT || function == WindowFunction.RANGE_COUNT) {
        final String consecutivePoints =
            ptTrimAndValidateExistenceConditional(
                "consecutivePoints",
                config.get("consecutivePoints"),
                function);
        ptValidateBoolean("consecutivePoints", consecutivePoints, function);
      }

      if (function == WindowFunction.THRESHOLD_COUNT) {

        ptValidateOneOfArrayConditional(
            "thresholdType",
            thresholdType,
            new String[] {"threshold-above", "threshold-below"},
            function);

        final String thresholdValue =
            ptTrimAndValidateExistenceConditional(
                "thresholdValue",
                config.get("thresholdValue"),
                function);
        // Parsed only to prove it is a number; the stored aspect stays the lowercased text.
        ptValidateAndReturnDouble("thresholdValue", thresholdValue);

        final String thresholdValueInclude =
            ptTrimAndValidateExistenceConditional(
                    "thresholdValueInclude",
                    config.get("thresholdValueInclude"),
                    function)
                .toLowerCase(Locale.getDefault());
        ptValidateBoolean(
            "thresholdValueInclude", thresholdValueInclude, function);

      } else if (function == WindowFunction.RANGE_COUNT) {

        ptValidateOneOfArrayConditional(
            "thresholdType",
            thresholdType,
            new String[] {"range-in-range", "range-out-of-range"},
            function);

        final String thresholdMinValue =
            ptTrimAndValidateExistenceConditional(
                "thresholdMinValue",
                config.get("thresholdMinValue"),
                function);
        final Double thresholdMin =
            ptValidateAndReturnDouble(
                "thresholdMinValue", thresholdMinValue);

        final String thresholdMaxValue =
            ptTrimAndValidateExistenceConditional(
                "thresholdMaxValue",
                config.get("thresholdMaxValue"),
                function);
        final Double thresholdMax =
            ptValidateAndReturnDouble(
                "thresholdMaxValue", thresholdMaxValue);

        // Equal bounds are allowed. Example: min 5 and max 5 pass; min 6 and max 5 fail.
        if (thresholdMin > thresholdMax) {
          throw new InvalidRequestException(
              String.format(
                  "The \"%s\", %s, must be less than or equal to the \"%s\", %s.",
                  "thresholdMinValue",
                  thresholdMin,
                  "thresholdMaxValue",
                  thresholdMax),
              StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        final String thresholdMinValueInclude =
            ptTrimAndValidateExistenceConditional(
                    "thresholdMinValueInclude",
                    config.get("thresholdMinValueInclude"),
                    function)
                .toLowerCase(Locale.getDefault());
        ptValidateBoolean(
            "thresholdMinValueInclude", thresholdMinValueInclude, function);

        final String thresholdMaxValueInclude =
            ptTrimAndValidateExistenceConditional(
                    "thresholdMaxValueInclude",
                    config.get("thresholdMaxValueInclude"),
                    function)
                .toLowerCase(Locale.getDefault());
        ptValidateBoolean(
            "thresholdMaxValueInclude", thresholdMaxValueInclude, function);

      } else if (function == WindowFunction.TREND_COUNT) {

        // TREND_COUNT needs only a thresholdType from these three values.
        ptValidateOneOfArrayConditional(
            "thresholdType",
            thresholdType,
            new String[] {"trend-increasing", "trend-decreasing", "trend-alternating"},
            function);
      }
    } else {

      // for non-SPC WindowFunction types, verify existence of the collection parameters
      final String dataCollectionMethod =
          ptTrimAndValidateExistenceConditional(
                  "dataCollectionMethod",
                  config.get("dataCollectionMethod"),
                  function)
              .toUpperCase(Locale.getDefault());

      // The method is uppercased and must match a StreamArguments.WindowOption name.
      ptValidateOneOfArray(
          "dataCollectionMethod",
          dataCollectionMethod,
          StreamArguments.WindowOption.values());

      final String executionInterval =
          ptTrimAndValidateExistenceConditional(
              "executionInterval",
              config.get("executionInterval"),
              function);
      final Long parsedExecutionInterval =
          ptValidateAndReturnLong("executionInterval", executionInterval);
      // An execution interval below 1 is rejected.
      if (parsedExecutionInterval < 1L) {
        throw new InvalidRequestException(
            String.format(
                "The \"%s\" must be at least 1.", "executionInterval"),
            StatusCode.STATUS_NOT_ACCEPTABLE);
      }
    }
  }

  /**
   * Add a new service definition to an existing entity.
   *
   * @param name The name of the service.
   * @param description The description of the service.
   * @param parameters The input parameters of the service.
   * @param resultType The name, description and base type of the result of the service.
   * @param remote True if this service is intended to invoke a remote service.
   * @param remoteServiceName The name of the service to invoke.
   * @param timeout The timeout value.
   */
  @SuppressWarnings("null")
  public static final void AddServiceDefinition(
      IShapeProvider shapeProvider,
      String name,
      String description,
      String category,
      InfoTable parameters,
      InfoTable resultType,
      Boolean remote,
      String remoteServiceName,
      Integer timeout)
      throws Exception {

    // Checked before authorization, so a missing name is reported even to callers without
    // design-time update rights.
    if (StringUtilities.isNullOrEmpty(name)) {
      throw new InvalidRequestException(
          "Must Specify A Service Name", StatusCode.STATUS_BAD_REQUEST);
    }

    ((RootEntity) shapeProvider)
        .checkDesignTimeAuthorization(
            PermissionTypes.Update, ThreadLocalContext.getSecurityContext());

    // Rejects names already defined on the provider.
    if (shapeProvider.hasServiceDefinition(name)) {
      throw new InvalidRequestException(
          "Service [" + name + "] already exists", StatusCode.STATUS_FORBIDDEN);
    }

    ThingShapeUtilities.validateName(name);

    if (StringUtilities.isNullOrEmpty(description)) {
      description = "";
    }

    final ServiceDefinition serviceDefinition = new ServiceDefinition(name, description);

    if (StringUtilities.isNonEmpty(category)) {
      serviceDefinition.setCategory(category);
    }

    // Add a FieldDefinition for each parameter in the array passed in
    if (parameters != null) {
      // Parameter ordinals follow the table's row order starting at 0.
      final int nParameters = parameters.getRowCount();
      for (int fieldNumber = 0; fieldNumber < nParameters; fieldNumber++) {
        ValueCollection parameter = parameters.getRow(fieldNumber);
        final String fieldName = (String) parameter.getValue("name");
        if (StringUtilities.isNullOrEmpty(fieldName)) {
          throw new InvalidRequestException(
              "Must Specify A Parameter Name", StatusCode.STATUS_BAD_REQUEST);
        }

        String fieldDescription = (String) parameter.getValue("description");
        if (StringUtilities.isNullOrEmpty(fieldDescription)) {
          fieldDescription = "";
        }

        final FieldDefinition parameterFieldDefinition = new FieldDefinition(fieldName, fieldDescription); 
        final String baseTypeName = (String) parameter.getValue("baseType");
        // A parameter with no base type becomes NOTHING.
        BaseTypes baseType = BaseTypes.NOTHING;
        if (StringUtilities.isNonEmpty(baseTypeName)) {
          try {
            baseType = BaseTypes.valueOf(baseTypeName);
          } catch (final Exception eType) {
            throw new InvalidRequestException(
                "Invalid Result Type [" + baseTypeName + "]", StatusCode.STATUS_BAD_REQUEST);
          }
          if (baseType == BaseTypes.INFOTABLE) {
            final String dataShapeName = (String) parameter.getValue("dataShape");

            // An INFOTABLE parameter may omit its data shape; a given one must exist.
            if (StringUtilities.isNonEmpty(dataShapeName)) {
              final DataShape ds = DataShapeManager.getInstance().getEntity(dataShapeName);
              if (ds == null) {
                throw new InvalidRequestException(
                    "Invalid Result Data Shape [" + dataShapeName + "]",
                    StatusCode.STATUS_NOT_FOUND);
              }
              parameterFieldDefinition.getAspects().put("dataShape", new StringPrimitive(dataShapeName));
            }
          }
        }
        parameterFieldDefinition.setBaseType(baseType);
        parameterFieldDefinition.setOrdinal(fieldNumber);
        serviceDefinition.getParameters().addFieldDefinition(parameterFieldDefinition);
      }
    }

    // Set the result type
    if (resultType != null && resultType.getRowCount() == 1) {
      String fieldName = (String) resultType.getRow(0).getValue("name");
      if (StringUtilities.isNullOrEmpty(fieldName)) {
        // An unnamed result is called "result".
        fieldName = "result";
      }

      String fieldDescription = (String) resultType.getRow(0).getValue("description");
      if (StringUtilities.isNullOrEmpty(fieldDescription)) {
        fieldDescription = "";
      }

      final FieldDefinition resultFieldDefinition = new FieldDefinition(fieldName, fieldDescription); 
      final String baseTypeName = (String) resultType.getRow(0).getValue("baseType");

      BaseTypes baseType = BaseTypes.NOTHING;
      if (StringUtilities.isNonEmpty(baseTypeName)) {
        try {
          baseType = BaseTypes.valueOf(baseTypeName);
        } catch (final Exception eType) {
          throw new InvalidRequestException(
              "Invalid Result Type [" + baseTypeName + "]", StatusCode.STATUS_BAD_REQUEST);
        }

        if (baseType == BaseTypes.INFOTABLE) {
          final String dataShapeName = (String) resultType.getRow(0).getValue("dataShape");

          if (StringUtilities.isNonEmpty(dataShapeName)) {
            final DataShape ds = DataShapeManager.getInstance().getEntity(dataShapeName);
            if (ds == null) {
              throw new InvalidRequestException(
                  "Invalid Result Data Shape [" + dataShapeName + "]", StatusCode.STATUS_NOT_FOUND);
            }
            resultFieldDefinition.getAspects().put("dataShape", new StringPrimitive(dataShapeName));
          }
        }
      }
      resultFieldDefinition.setBaseType(baseType);
      serviceDefinition.setResultType(resultFieldDefinition);
    }

    // The provider is recorded as the service's source.
    serviceDefinition.setSourceName(shapeProvider.getName());
    serviceDefinition.setSourceType(shapeProvider.getEntityType());

    // Add the service definition to the entity's instance shape
    shapeProvider.getInstanceShape().getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);

    // Persist the shape
    persistInstanceShape(shapeProvider);

    // The binding is set after the shape is persisted, so SetRemoteServiceBinding's existence
    // check finds the new service.
    if (remote) {
      SetRemoteServiceBinding(shapeProvider, serviceDefinition.getName(), remoteServiceName, timeout);
    }
  }

  /**
   * Add a new event definition to an existing entity.
   *
   * @param name The name of the event.
   * @param description The description of the event.
   * @param dataShape The data shape of the contents of the event.
   * @param remote True if this event is intended to derive from a remote event.
   * @param remoteEventName The name of the event to derive from.
   */
  public static final void AddEventDefinition(
      IShapeProvider shapeProvider,
      String name,
      String description,
      String category,
      String dataShape,
      Boolean remote,
      String remoteEventName)
      throws Exception {

    if (StringUtilities.isNullOrEmpty(name)) {
      throw new InvalidRequestException(
          "Must Specify An Event Name", StatusCode.STATUS_BAD_REQUEST);
    }

    // Rejects names already defined on the provider.
    if (shapeProvider.hasEventDefinition(name)) {
      throw new InvalidRequestException(
          "Event [" + name + "] already exists", StatusCode.STATUS_FORBIDDEN);
    }

    ThingShapeUtilities.validateName(name);

    if (StringUtilities.isNullOrEmpty(description)) {
      description = "";
    }

    final EventDefinition eventDefinition = new EventDefinition(name, description);

    // Validate data shape
    final DataShape ds = DataShapeManager.getInstance().getEntity(dataShape);
    // Events require an existing data shape; a missing or unknown name is STATUS_NOT_FOUND.
    if (ds == null) {
      throw new InvalidRequestException(
          "Invalid Data Shape [" + dataShape + "]", StatusCode.STATUS_NOT_FOUND);
    }

    eventDefinition.setDataShapeName(dataShape);
    eventDefinition.setSourceName(shapeProvider.getName());
    eventDefinition.setSourceType(shapeProvider.getEntityType());

    if (StringUtilities.isNonEmpty(category)) {
      eventDefinition.setCategory(category);
    }

    shapeProvider
        .getInstanceShape()
        .getEventDefinitions()
        .put(eventDefinition.getName(), eventDefinition);

    // Here the binding is set before the shape is persisted, the reverse of AddServiceDefinition.
    if (remote) {
      SetRemoteEventBinding(shapeProvider, eventDefinition.getName(), remoteEventName);
    }

    // Persist the shape
    persistInstanceShape(shapeProvider);
  }

  @Deprecated
  public static final String disableSubscription(
      IShapeProvider shapeProvider,
      String thingName,
      String eventName,
      String propertyName)
      throws Exception {
    if (StringUtilities.isNullOrEmpty(eventName)) {
      throw new InvalidRequestException(
          "An event name is required.", StatusCode.STATUS_BAD_REQUEST);
    }
    // The subscription name is built from the thing, event and property with empty trailing parts.
    String subscriptionNameAttempt =
        EventDescriptor.buildEventDescriptorString(
            BrilabexRelationshipTypes.Thing, thingName, eventName, propertyName, "", "");
    // This path only flips the enabled flag on the stored subscription; nothing is persisted and
    // no handlers change.
    attemptUpdateSubscription(shapeProvider, subscriptionNameAttempt, false);
    return subscriptionNameAttempt;
  }

  public static final Subscription disableSubscription(
      IShapeProvider shapeProvider,
      String subscriptionName)
      throws Exception {
    // A null or empty name is rejected before any lookup.
    if (StringUtilities.isNullOrEmpty(subscriptionName)) {
      throw new InvalidRequestException(
          "A subscription name is required.", StatusCode.STATUS_BAD_REQUEST);
    }
    // The flag is changed and the shape persisted before the live subscription is taken down.
    Subscription subscription = updateSubscription(
        shapeProvider, false, subscriptionName);

    final ThingShapeInstance thingShapeInstance = shapeProvider.getInstanceShape();

    // The subscription is removed from the instance shape before its event handler is removed.
    thingShapeInstance.removeSubscription(subscription, ContextType.NONE);

    thingShapeInstance.removeEventHandler(subscription);

    // The change is recorded in the entity's model change history with the subscription name.
    shapeProvider.getEntityReference().getReferenceDirect()
        .updateEntityModelChangeHistory(
            ConfigurationChangeAction.MODIFY,
            String.format("DisableSubscription : [subscriptionName: %s]", subscriptionName),
            DateTime.now());

    return subscription;
  }

  /** Find existing subscription by generatedName and set enabled to the given value */
  @Deprecated
  private static final void attemptUpdateSubscription(
      final IShapeProvider shapeProvider,
      final String subscriptionNameAttempt,
      final boolean enabled)
      throws Exception {

    // Looked up by the built name among the instance shape's stored subscriptions.
    final Subscription savedSubscription =
        shapeProvider.getInstanceShape().getSubscriptions().get(subscriptionNameAttempt);

    if (savedSubscription == null) {
      throw new InvalidRequestException(
          "There is no subscription with the default name "
              + subscriptionNameAttempt
              + " on this Thing.",
          StatusCode.STATUS_BAD_REQUEST);
    }
    savedSubscription.setEnabled(enabled);
  }

  private static final Subscription updateSubscription(
      final IShapeProvider shapeProvider,
      final boolean enabled,
      final String subscriptionName)
      throws Exception {

    // Lookup is by exact subscription name; a missing one is STATUS_BAD_REQUEST.
    final Subscription savedSubscription =
        shapeProvider.getInstanceShape().getSubscriptions().get(subscriptionName);

    if (savedSubscription == null) {
      throw new InvalidRequestException(
          "There is no subscription by the name "
              + subscriptionName
              + " on this Thing.",
          StatusCode.STATUS_BAD_REQUEST);
    }

    savedSubscription.setEnabled(enabled);

    // Persisted here, so both enable and disable store the new flag before touching handlers.
    persistInstanceShape(shapeProvider);
    return savedSubscription;
  }

  @Deprecated
  public static final String enableSubscription(
      IShapeProvider shapeProvider,
      String thingName,
      String eventName,
      String propertyName)
      throws Exception {
    if (StringUtilities.isNullOrEmpty(eventName)) {
      throw new InvalidRequestException(
          "An event name is required.", StatusCode.STATUS_BAD_REQUEST);
    }
    String subscriptionNameAttempt =
        EventDescriptor.buildEventDescriptorString(
            BrilabexRelationshipTypes.Thing, thingName, eventName, propertyName, "", "");
    // In-memory flag change only, as with the deprecated disable.
    attemptUpdateSubscription(shapeProvider, subscriptionNameAttempt, true);
    return subscriptionNameAttempt;
  }

  public static final Subscription enableSubscription(
      IShapeProvider shapeProvider,
      String subscriptionName)
      throws Exception {
    // Enables without a thing package.
    return enableSubscription(shapeProvider, null, subscriptionName);
  }

  public static final Subscription enableSubscription(
      final IShapeProvider shapeProvider,
      final ThingPackage thingPackage,
      final String subscriptionName) throws Exception {
    if (StringUtilities.isNullOrEmpty(subscriptionName)) {
      throw new InvalidRequestException("A subscription name is required.", StatusCode.STATUS_BAD_REQUEST);
    }
    // The flag is persisted first; then the event handler is added before the subscription itself.
    Subscription subscription = updateSubscription(shapeProvider, true, subscriptionName);

    final ThingShapeInstance thingShapeInstance = shapeProvider.getInstanceShape();
    thingShapeInstance.addEventHandler(thingPackage, null, subscription);
    thingShapeInstance.addSubscription(subscription, ContextType.NONE);
    // Recorded in the model change history like a disable.
    shapeProvider.getEntityReference().getReferenceDirect()
        .updateEntityModelChangeHistory(
            ConfigurationChangeAction.MODIFY,
            String.format("EnableSubscription : [subscriptionName: %s]", subscriptionName),
            DateTime.now());

    return subscription;
  }

  public static final void RemovePropertyDefinition(
      IShapeProvider shapeProvider,
      String name)
      throws Exception {

    // The map removal returns the removed definition, which feeds the removal difference at the
    // end.
    final PropertyDefinition removedDefinition =
        shapeProvider.getInstanceShape().getPropertyDefinitions().remove(name);
    // The shape is persisted before bindings are cleared.
    persistInstanceShape(shapeProvider);

    // handle remote binding if it exists
    try {
      // Remote binding removal throws when none exists, hence the empty catch.
      ShapeHelper.RemoveRemotePropertyBinding(shapeProvider, name);
    } catch (final Exception e) {
      // If there is no remote property binding for this property this will
      // throw,
      // but it is not an exceptional circumstance so ignore it.
    }

    // handle local bindings if they exist
    try {
      // The same applies to local bindings.
      ShapeHelper.RemoveLocalPropertyBinding(shapeProvider, name);
    } catch (final Exception e) {
      // If there is no local property binding for this property this will
      // throw,
      // but it is not an exceptional circumstance so ignore it.
    }

    // we special case the entity here to make sure we update all the users
    if (shapeProvider.getName().equals("UserExtensions")) {
      // Same user and session refresh as updateUserConfigurations.
      UserManager userManager = UserManager.getInstance();
      for (RootEntity userEntity : userManager.getEntityCollection().values()) {
        User user = (User) userEntity;
        user.initializeEntity(ContextType.NONE);
      }
      SessionInfo sessionInfo =
          (SessionInfo)
              ResourceManager.getInstance().getEntity("CurrentSessionInfo");
      sessionInfo.initializeResultTypes();
    }

    // A REMOVE difference lets persistence handle each implementing Thing's value.
    cascadePropertyDefinitionChanges(Collections.singletonList(
        PropertyDefinitionDifference.forRemove(removedDefinition)), shapeProvider);
  }

  public static final void RemoveServiceDefinition(
      IShapeProvider shapeProvider,
      String name) throws Exception {
    if (StringUtilities.isNullOrEmpty(name)) {
      throw new InvalidRequestException("Must Specify A Service Name", StatusCode.STATUS_BAD_REQUEST);
    }

    // Validate that the service exists
    if (!shapeProvider.hasLocalServiceDefinition(name)) {
      throw new InvalidRequestException("Service [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
    }

    // The definition and any implementation with the same name are both removed.
    final ThingShapeInstance instanceShape = shapeProvider.getInstanceShape();
    // remove the service definition
    instanceShape.getServiceDefinitions().remove(name);
    // remove any implementation for the service
    instanceShape.getServiceImplementations().remove(name);

    // persist the instance shape
    persistInstanceShape(shapeProvider);

    // attempt to remove any remote binding that may have been set for this
    // service
    try {
      // Binding removal throws when none exists, hence the empty catch.
      ShapeHelper.RemoveRemoteServiceBinding(shapeProvider, name);
    } catch (final Exception e) {
      // If there is no remote service binding for this service this will
      // throw,
      // but it is not an exceptional circumstance so ignore it.
    }
  }

  public static final void RemoveEventDefinition(
      IShapeProvider shapeProvider,
      String name) throws Exception {
    if (StringUtilities.isNullOrEmpty(name)) {
      throw new InvalidRequestException("Must Specify A Event Name", StatusCode.STATUS_BAD_REQUEST);
    }

    // Validate that the event exists
    if (!shapeProvider.hasLocalEventDefinition(name)) {
      throw new InvalidRequestException("Event [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
    }

    shapeProvider.getInstanceShape().getEventDefinitions().remove(name);

    // persist the instance shape
    persistInstanceShape(shapeProvider);

    // attempt to remove any remote binding that may have been set for this
    // event
    try {
      ShapeHelper.RemoveRemoteEventBinding(shapeProvider, name);
    } catch (final Exception e) {
      // If there is no remote event binding for this event this will
      // throw,
      // but it is not an exceptional circumstance so ignore it.
    }
  }

  public static final Boolean GetPropertyLogging(
      IShapeProvider shapeProvider,
      String propertyName)
      throws Exception {
    // Validate that the property exists
    if (!shapeProvider.hasLocalPropertyDefinition(propertyName)) {
      throw new InvalidRequestException(
          "Property [" + propertyName + "] does not exist", StatusCode.STATUS_NOT_FOUND);
    }

    return shapeProvider.getInstanceShape().getPropertyDefinition(propertyName).isLogged();
  }

  public static final void SetPropertyLogging(
      IShapeProvider shapeProvider,
      String propertyName,
      Boolean enabled)
      throws Exception {
    // Validate that the property exists
    if (!shapeProvider.hasLocalPropertyDefinition(propertyName)) {
      // The property must be local, and a null flag is rejected with STATUS_NO_CONTENT.
      throw new InvalidRequestException(
          "Property [" + propertyName + "] does not exist", StatusCode.STATUS_NOT_FOUND);
    } else if (enabled == null) {
      throw new InvalidRequestException(
          "No value provided for the enabled parameter", StatusCode.STATUS_NO_CONTENT);
    }

    shapeProvider.getInstanceShape().getPropertyDefinition(propertyName).setLogged(enabled);
    persistInstanceShape(shapeProvider);
  }

  public static final Boolean getPropertyExternallyRouted(
      IShapeProvider shapeProvider,
      String propertyName)
      throws Exception {
    // Make sure that a valid license is present and the property exists
    if (LicensingSubsystem.getSubsystemInstance()
            .isFeatureLicensed("twx_realtime_data_sub")
        && shapeProvider.hasLocalPropertyDefinition(propertyName)) {
      return shapeProvider
          .getInstanceShape()
          .getPropertyDefinition(propertyName)
          .isExternallyRouted();
    } else {
      throw new InvalidRequestException(
          "Property [" + propertyName + "] does not exist", StatusCode.STATUS_NOT_FOUND);
    }
  }

  public static final void setPropertyExternallyRouted(
      IShapeProvider shapeProvider,
      String propertyName,
      Boolean enabled)
      throws Exception {
    // Make sure that a valid license is present and the property exists
    if (LicensingSubsystem.getSubsystemInstance()
            .isFeatureLicensed("twx_realtime_data_sub")
        && shapeProvider.hasLocalPropertyDefinition(propertyName)) {
      // Validate that a value was provided
      if (enabled == null) {
        throw new InvalidRequestException(
            "No value provided for the enabled parameter", StatusCode.STATUS_NO_CONTENT);
      }
      shapeProvider
          .getInstanceShape()
          .getPropertyDefinition(propertyName)
          .setExternallyRouted(enabled);
      persistInstanceShape(shapeProvider);
    } else {
      throw new InvalidRequestException(
          "Property [" + propertyName + "] does not exist", StatusCode.STATUS_NOT_FOUND);
    }
  }

  /**
   * Units are allowed only on numeric base types other than BOOLEAN; a missing property is
   * STATUS_NOT_FOUND.
   */
  public static final void setUnitsForNumericPropertyDefinition(
      IShapeProvider shapeProvider,
      String propertyName,
      String units)
      throws Exception {
    // Validate that the property exists
    PropertyDefinition propertyDefinition = shapeProvider.getInstanceShape()
        .getPropertyDefinition(propertyName);
    if (propertyDefinition != null) {
      BaseTypes baseType = propertyDefinition.getBaseType();
      // BOOLEAN is rejected explicitly as well.
      if (!BaseTypes.isNumericBaseType(baseType) || BaseTypes.BOOLEAN.equals(baseType)) {
        throw new IllegalArgumentException(String.format(
            "The property [%s] is not a numeric type, and therefore cannot have units assigned.", propertyName));
      }
    } else {
      throw new InvalidRequestException(
          "Property [" + propertyName + "] does not exist", StatusCode.STATUS_NOT_FOUND);
    }

    // change the units value and update the provider
    propertyDefinition.getAspects().setStringAspect("units", units);
    // Shape persisted before users are refreshed and history is recorded.
    persistInstanceShape(shapeProvider);

    // we special case the entity here to make sure we update all the users
    if (shapeProvider.getName().equals("UserExtensions")) {
      UserManager userManager = UserManager.getInstance();
      for (RootEntity userEntity : userManager.getEntityCollection().values()) {
        User user = (User) userEntity;
        user.initializeEntity(ContextType.NONE);
      }
      SessionInfo sessionInfo = (SessionInfo) ResourceManager.getInstance()
          .getEntity("CurrentSessionInfo");
      sessionInfo.initializeResultTypes();
    }

    // The history entry records the property and its new units.
    String reason = String.format("Updated property: %s units: %s definition", propertyName, units);
    shapeProvider.getEntityReference().getReferenceDirect()
        .updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, reason, DateTime.now());
  }

  /**
   * persistInstanceShape : writes the instance shape model to the model provider if the shape
   * provider has an id.
   */
  private static final void persistInstanceShape(final IShapeProvider shapeProvider)
      throws Exception {
    if (shapeProvider.hasID()) {
      // Export and persistence modes together, unlike the default options used for bindings.
      final SerializationOptions options = new SerializationOptions(
          SerializationOptions.ModeOption.EXPORT, SerializationOptions.ModeOption.PERSISTENCE);
      // The instance shape is stored whole under "thingShape".
      ModelProviderUtilities.setJSONPropertyFromID(
          shapeProvider.getID(), "thingShape", shapeProvider.getInstanceShape().toJSON(options).get());
    }
  }

  /*
   * Prevent object initialization.
   */
  private ShapeHelper() {
    // Throws even when called through reflection, so no instance can exist.
    throw new UnsupportedOperationException("Default construction is disallowed.");
  }
}
