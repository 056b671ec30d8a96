package com.brilabex.things.bindings;

import ch.qos.logback.classic.Logger;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.things.bindings.collections.IncomingLocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * State lives in three concurrent maps keyed by entity reference; collections handed in by setters
 * or out by getLocalPropertyBindings are shared with callers, not copied.
 */
public final class PropertyBindingManager {
    /**
     * Created lazily by getInstance; the private constructor makes getInstance the only way to
     * obtain an instance.
     */
    private static PropertyBindingManager singleton = null;

    private PropertyBindingManager() {}

    /**
     * Part of the implementation of the Singleton pattern
     *
     * @return the singleton instance
     */
    public static PropertyBindingManager getInstance() {

        // Double-checked locking: the monitor object ensures that only the first thread
        // creates the instance, and other threads get the same object.
        if (singleton == null) {
            synchronized (PropertyBindingManager.class) {
                if (singleton == null) singleton = new PropertyBindingManager();
            }
        }
        return singleton;
    }

    private static final Logger _errorLogger =
            LogUtilities.getInstance()
                    .getErrorLogger(PropertyBindingManager.class);

    // Keyed by the reference of the entity holding the bindings
    private ConcurrentHashMap<EntityReference, LocalPropertyBindingCollection>
            _localPropertyBindingCollections = new ConcurrentHashMap<>();

    // Keyed by the binder (source) reference
    private ConcurrentHashMap<EntityReference, IncomingLocalPropertyBindingCollection>
            _localPropertyBindersCollections = new ConcurrentHashMap<>();

    // Keyed by the reference of the entity holding the bindings
    private ConcurrentHashMap<EntityReference, RemotePropertyBindingCollection>
            _remotePropertyBindingCollections = new ConcurrentHashMap<>();

    /**
     * Stores the binding under its destination property name, then records the reverse entry under
     * the binder's reference.
     */
    public void addLocalPropertyBinding(
            EntityReference entityReference, LocalPropertyBinding propertyBinding) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "propertyBinding", propertyBinding);
        LocalPropertyBindingCollection lpbs =
                _localPropertyBindingCollections.computeIfAbsent(
                        entityReference, e -> new LocalPropertyBindingCollection());
        // A binding for an already bound destination property replaces the earlier one in this
        // collection.
        LocalPropertyBinding replaced =
                lpbs.put(propertyBinding.getDestinationPropertyName(), propertyBinding);
        if (replaced != null) removeFromIncomingCollection(replaced, entityReference);
        // The reverse entry lets getEffectiveIncomingPropertyBindings find who subscribes to the
        // binder's source property.
        addToIncomingCollection(propertyBinding, entityReference);
    }

    public void addLocalPropertyBindings(
            EntityReference entityReference, LocalPropertyBindingCollection propertyBindings) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "propertyBinding", propertyBindings);
        LocalPropertyBindingCollection lpbs =
                _localPropertyBindingCollections.computeIfAbsent(
                        entityReference, e -> new LocalPropertyBindingCollection());
        lpbs.putAll(propertyBindings);

        // Update the incoming bindings
        for (LocalPropertyBinding lpb : propertyBindings.values())
            addToIncomingCollection(lpb, entityReference);
    }

    public void addIncomingLocalPropertyBinding(
            EntityReference entityReference,
            IncomingLocalPropertyBindingCollection incomingPropertyBindings) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "incomingPropertyBindings", incomingPropertyBindings);
        // Replaces any incoming collection already held for this binder instead of merging into
        // it.
        _localPropertyBindersCollections.put(entityReference, incomingPropertyBindings);
    }

    /**
     * Builds the reverse view of a binding: the binder's source property as property name, the
     * subscriber entity, and the subscriber's destination property as incoming property name. Add
     * and remove both build it, so removal finds entries only through equals on these values.
     */
    private IncomingLocalPropertyBinding createIncomingBinding(
            LocalPropertyBinding propertyBinding, EntityReference bindingEntity) {
        // The incoming property binding
        IncomingLocalPropertyBinding ipb = new IncomingLocalPropertyBinding();
        ipb.setIncomingPropertyName(propertyBinding.getDestinationPropertyName());
        ipb.setBindingSubscriber(bindingEntity);
        ipb.setPropertyName(propertyBinding.getSourcePropertyName());
        return ipb;
    }

    /**
     * Incoming bindings are grouped by binder reference, then by the binder's source property
     * name.
     */
    private void addToIncomingCollection(
            LocalPropertyBinding propertyBinding, EntityReference bindingEntity) {

        // Retrieve the already filled Collection
        IncomingLocalPropertyBindingCollection ilpb =
                _localPropertyBindersCollections.computeIfAbsent(
                        propertyBinding.getBinderReference(),
                        e -> new IncomingLocalPropertyBindingCollection());
        // A missing set is replaced by a new one, which only the put below stores; without that
        // put the new entry would be lost.
        Set<IBindingTarget> incomingBinders =
                Optional.ofNullable(ilpb.get(propertyBinding.getSourcePropertyName()))
                        .orElse(new HashSet<>());
        // Adding the same binding twice yields one entry only as far as
        // IncomingLocalPropertyBinding.equals treats the two as equal.
        incomingBinders.add(createIncomingBinding(propertyBinding, bindingEntity));
        ilpb.put(propertyBinding.getSourcePropertyName(), incomingBinders);
    }

    /**
     * Does nothing when the binder has no incoming collection or no set for the source property;
     * the temporary empty set is never stored.
     */
    private void removeFromIncomingCollection(
            LocalPropertyBinding propertyBinding, EntityReference bindingEntity) {
        Optional<IncomingLocalPropertyBindingCollection> optCollection =
                getLocalPropertyBinderCollection(propertyBinding.getBinderReference());

        if (optCollection.isPresent()) {
            Set<IBindingTarget> incomingBinders =
                    Optional.ofNullable(
                                    optCollection
                                            .get()
                                            .get(propertyBinding.getSourcePropertyName()))
                            .orElse(new HashSet<>());

            // Remove every entry equal to the incoming form of this binding
            incomingBinders.removeIf(
                    (IBindingTarget element) ->
                            element.equals(
                                    createIncomingBinding(propertyBinding, bindingEntity)));
        }
    }

    /**
     * Returns null both when the entity has no local bindings and when the property is not bound.
     * Only the entity's own bindings are searched, not those of implemented entities.
     */
    public LocalPropertyBinding getLocalPropertyBinding(
            EntityReference entityReference, String propertyName) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "propertyName", propertyName);
        LocalPropertyBindingCollection lpbs =
                _localPropertyBindingCollections.get(entityReference);
        return lpbs == null ? null : lpbs.get(propertyName);
    }

    /**
     * Returns the removed binding, or null when nothing was bound; only a found binding triggers
     * removal of its reverse entry.
     */
    public LocalPropertyBinding removeLocalPropertyBinding(
            EntityReference entityReference, String propertyName) {
        LocalPropertyBinding lpb = null;
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "propertyName", propertyName);
        Optional<LocalPropertyBindingCollection> bindingColl =
                getLocalPropertyBindingCollection(entityReference);
        if (bindingColl.isPresent()) {
            LocalPropertyBindingCollection lpbc = bindingColl.get();
            lpb = lpbc.remove(propertyName);
            // Update the Removal of this Binding from the Incoming LocalPropertyCollection
            if (lpb != null)
                removeFromIncomingCollection(lpb, entityReference);
        } else {
            if (_errorLogger.isDebugEnabled())
                _errorLogger.debug(
                        "Binding [{}] not found for property [{}].",
                        entityReference,
                        propertyName);
        }
        return lpb;
    }

    public LocalPropertyBindingCollection getLocalPropertyBindings(
            EntityReference entityReference) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        // Never returns null: an empty collection is created and registered on first access, so
        // bindings the caller puts into it are kept by the manager.
        return _localPropertyBindingCollections.computeIfAbsent(
                entityReference, e -> new LocalPropertyBindingCollection());
    }

    public void setLocalPropertyBindings(
            EntityReference entityReference, LocalPropertyBindingCollection bindings) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        ArgumentValidator.throwIllegalArgumentExceptionIfNull("bindings", bindings);
        // The given collection is stored itself, so later changes made through the caller's
        // reference are visible here.
        _localPropertyBindingCollections.put(entityReference, bindings);

        // Update the Incoming List
        for (LocalPropertyBinding lpb : bindings.values())
            addToIncomingCollection(lpb, entityReference);
    }

    public LocalPropertyBindingCollection removeLocalPropertyBindings(
            EntityReference entityReference) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        // Also removes the reverse entries of every binding that was held for the entity.
        LocalPropertyBindingCollection result =
                _localPropertyBindingCollections.remove(entityReference);

        // Remove the corresponding Incoming Binding as well
        if (result != null)
            for (LocalPropertyBinding lpb : result.values())
                removeFromIncomingCollection(lpb, entityReference);
        return result;
    }

    public void addRemotePropertyBindings(
            EntityReference entityReference, RemotePropertyBindingCollection collection) {
        // Each binding passes through addRemotePropertyBinding, so each is validated and keyed by
        // its destination property name.
        for (RemotePropertyBinding rpb : collection.values())
            addRemotePropertyBinding(entityReference, rpb);
    }

    public void addRemotePropertyBinding(
            EntityReference entityReference, RemotePropertyBinding propertyBinding) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "propertyBinding", propertyBinding);
        RemotePropertyBindingCollection rpbc =
                _remotePropertyBindingCollections.computeIfAbsent(
                        entityReference, e -> new RemotePropertyBindingCollection());
        // Keyed by destination property name; an existing binding for that property is replaced.
        rpbc.put(propertyBinding.getDestinationPropertyName(), propertyBinding);
    }

    public RemotePropertyBinding getRemotePropertyBinding(
            EntityReference entityReference, String propertyName) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "propertyName", propertyName);
        RemotePropertyBindingCollection rpbc =
                _remotePropertyBindingCollections.get(entityReference);

        // Null when the entity has no remote bindings or the property is not bound.
        return rpbc == null ? null : rpbc.get(propertyName);
    }

    /**
     * Returns the removed binding or null; a missing binding is only logged at debug level.
     */
    public RemotePropertyBinding removeRemotePropertyBinding(
            EntityReference entityReference, String propertyName) {
        RemotePropertyBinding rpb = null;
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "propertyName", propertyName);
        Optional<RemotePropertyBindingCollection> optCollection =
                getRemotePropertyBindingCollection(entityReference);
        if (optCollection.isPresent()) {
            rpb = optCollection.get().remove(propertyName);
            if (rpb == null)
                _errorLogger.debug(
                        "Binding [{}] not found for property [{}].",
                        entityReference,
                        propertyName);
        } else {
            _errorLogger.debug(
                    "Binding [{}] not found for property [{}].", entityReference, propertyName);
        }
        return rpb;
    }

    /**
     * This returns the local property binding that is applicable based on the property and
     * whether the thing is implementing bindable entity.
     *
     * @param entityReference the implementer thing
     * @param propertyName the name of the bound property
     * @return the local property binding, if any
     */
    public LocalPropertyBinding getPropertyBinding(
            EntityReference entityReference, String propertyName) {
        // First check the directly specified bindings - they take precedence
        LocalPropertyBinding result = getLocalPropertyBinding(entityReference, propertyName);

        if (result == null) {
            // Now, should the property be absent but be bound via an implemented bindable entity -
            // accommodate such comparisons too
            EntityReferenceCollection references = getAllAncestors(entityReference);
            // Ancestors are tried in the reverse of EntityReference's natural order; the first one
            // holding a binding for the property wins. No ancestors, or no bound ancestor, yields
            // null.
            return references.stream()
                    .sorted(Collections.reverseOrder())
                    .map(
                            (EntityReference r) ->
                                    Optional.ofNullable(
                                            getLocalPropertyBinding(r, propertyName)))
                    .flatMap(
                            (Optional<LocalPropertyBinding> o) ->
                                    o.map(Stream::of).orElseGet(Stream::empty))
                    .findFirst()
                    .orElse(null);
        }
        return result;
    }

    /**
     * Returns the combination of the bindings of the given entity and the bindings specified via
     * the implemented/implementedbindableentity relationships.
     *
     * @param entityReference the reference of the bindable entity for which the property bindings
     *     are asked
     * @return the calculated property binding for the entity referenced
     */
    public LocalPropertyBindingCollection getCalculatedPropertyBindings(
            EntityReference entityReference) {
        // A fresh collection on each call, so changing it does not alter stored bindings.
        LocalPropertyBindingCollection result = new LocalPropertyBindingCollection();
        // The entity's own bindings, added after those of its parents
        LocalPropertyBindingCollection ownBindings =
                _localPropertyBindingCollections.get(entityReference);

        // Property bindings from the parents come first; the entity's own overwrite them, as in
        // getPropertyBinding
        for (EntityReference r : getAllAncestors(entityReference)) {
            Optional<LocalPropertyBindingCollection> optCollection =
                    getLocalPropertyBindingCollection(r);
            optCollection.ifPresent(localBindingCollection -> result.putAll(localBindingCollection));
        }
        if (ownBindings != null) result.putAll(ownBindings);
        return result;
    }

    /**
     * Only the directly implemented entities, used by the one-level-at-a-time recursion of the
     * name lookups.
     */
    private EntityReferenceCollection getDirectParents(EntityReference child) {
        return(BrilaBexEntityManager.getInstance().getImplementations()
                .getDirectEntityReferenceCollection(child));
    }

    /**
     * All implemented entities, not only the direct ones.
     */
    private EntityReferenceCollection getAllAncestors(EntityReference child) {
        return(BrilaBexEntityManager.getInstance().getImplementations()
                .getEntityReferenceCollection(child));
    }

    /**
     * Entities related to the parent through the implementation relationships.
     */
    private EntityReferenceCollection getChildren(EntityReference parent) {
        return(BrilaBexEntityManager.getInstance().getImplementationRelationships()
                .getEntityReferenceCollection(parent));
    }

    /**
     * Result is keyed by the binder's source property name, merging all incoming bindings on it.
     * An entity with no incoming collection yields an empty result.
     */
    public IncomingLocalPropertyBindingCollection getEffectiveIncomingPropertyBindings(EntityReference entityReference){
        IncomingLocalPropertyBindingCollection result = new IncomingLocalPropertyBindingCollection();
        Set<Map.Entry<String, Set<IBindingTarget>>> entries = Optional.ofNullable(_localPropertyBindersCollections.get(entityReference)).orElse(new IncomingLocalPropertyBindingCollection()).entrySet();

        // Iterate over all the incoming properties
        entries.stream()
                .forEach(entry -> {
                    // Get all the Bindings of the current property
                    Set<IBindingTarget> iBindingTargets = Optional.ofNullable(entry.getValue()).orElse(new HashSet<>());

                    // Iterate over all the bindings on the current property
                    iBindingTargets.stream()
                            .forEach(bindingTarget -> {
                                // The set already in the result is reused below, so bindings from
                                // several entries for the same property accumulate instead of
                                // replacing each other.
                                final String propertyName = bindingTarget.getPropertyName();
                                // Retrieve the current collection of bindings for the current property name
                                final Set<IBindingTarget> incomingBindings = !result.containsKey(propertyName) ? new HashSet<>() : result.get(propertyName);

                                // If this is a MessageBroker Binding directly add it to the collection
                                if (bindingTarget instanceof MessageBrokerBinding)
                                    incomingBindings.add(bindingTarget);
                                else {
                                    // Add the property if the subscriber is a Thing
                                    final IncomingLocalPropertyBinding lp = (IncomingLocalPropertyBinding) bindingTarget;
                                    // The cast above requires every target that is not a
                                    // MessageBrokerBinding to be an IncomingLocalPropertyBinding;
                                    // any other type throws ClassCastException.
                                    EntityReference ref = lp.getBindingSubscriber();
                                    // A Thing subscriber is kept as stored; any other subscriber
                                    // type is replaced by entries for its Thing children.
                                    if (ref.getType() == RelationshipTypes.BrilabexRelationshipTypes.Thing)
                                        incomingBindings.add(lp);
                                    // Otherwise add the bindings of the Things implementing the subscriber
                                    else {
                                        // Iterate over all the Children of the subscriber
                                        EntityReferenceCollection children = getChildren(ref);
                                        // Children that are not Things are skipped, not expanded
                                        // further.
                                        for (final EntityReference r : children) {
                                            // If the current reference is of type thing, we look for
                                            // the Calculated Binding collection
                                            if (r.getType() == RelationshipTypes.BrilabexRelationshipTypes.Thing) {
                                                // Calculated bindings are used, so bindings a child
                                                // inherits from implemented entities count as well
                                                // as its own.
                                                LocalPropertyBindingCollection lp2 =
                                                        getCalculatedPropertyBindings(r);
                                                if (lp2 != null) {
                                                    // Get the Bindings of the current Thing
                                                    Collection<LocalPropertyBinding> lpb =
                                                            lp2.values();
                                                    // Iterate over all the Bindings and
                                                    // match the ones that are binding
                                                    // for the current property name
                                                    for (LocalPropertyBinding l : lpb) {
                                                        // Matches on the source thing and property name; each
                                                        // match becomes an entry naming the child as subscriber.
                                                        if (l.getSourcePropertyName().equals(propertyName) && entityReference.getName().equals(l.getSourceThingName())) {
                                                            IncomingLocalPropertyBinding incomingBinding =
                                                                    new IncomingLocalPropertyBinding();
                                                            incomingBinding.setBindingSubscriber(r);
                                                            incomingBinding.setPropertyName(propertyName);
                                                            // The incoming property name comes from the original
                                                            // subscriber's entry, not from the matched child
                                                            // binding.
                                                            incomingBinding.setIncomingPropertyName(
                                                                    lp.getIncomingPropertyName());
                                                            incomingBindings.add(incomingBinding);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                                // Needed when the set was newly created; for an existing set it
                                // stores the same object again.
                                result.put(propertyName, incomingBindings);
                            });

                });
        return result;
    }

    /**
     * Stores the collection itself and replaces any earlier one; no ancestor merging happens here.
     */
    public void setRemotePropertyBindings(
            EntityReference entityReference, RemotePropertyBindingCollection bindings) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        ArgumentValidator.throwIllegalArgumentExceptionIfNull("bindings", bindings);
        _remotePropertyBindingCollections.put(entityReference, bindings);
    }

    public RemotePropertyBindingCollection removeRemotePropertyBindings(
            EntityReference entityReference) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        return _remotePropertyBindingCollections.remove(entityReference);
    }

    /**
     * Given a thing, recursively look for its property binding by its associated binding name. This
     * method is used when Metadata information is required to map the property on the source with
     * the property on the target.
     *
     * @param entityReference the EntityReference of the Thing to look for, by recursively looking
     *     in all its parents
     * @param name the name of the property Binding to lookup
     * @return the binding name if present, otherwise null
     */
    public String getRemotePropertyBindingName(EntityReference entityReference, String name) {

        // Lookup is depth-first: the entity itself, then each direct parent together with its own
        // parents before the next direct parent. The first match wins.
        String res = effectivelyGetRemotePropertyBindingByName(entityReference, name);
        if (res == null) {
            // The Current Implementation does not have any binding under that name.
            // Let's recurse within its implemented collection to look for such mappings
            for (EntityReference ref : getDirectParents(entityReference)) {
                res = getRemotePropertyBindingName(ref, name);
                // Stop at the first parent chain that knows the name.
                if (res != null) return res;
            }
        }
        return res;
    }

    /**
     * Given a name representing a source property, recursively look for its binding name. This
     * method is used when Metadata information is required to map the property on the source with
     * the property on the target.
     *
     * @param entityReference the EntityReference of the Thing to look for, by recursively looking
     *     in all its parents
     * @param name the name of the source property to lookup
     * @return the binding name if present, otherwise null
     */
    public String getRemotePropertyBindingNameFromSource(EntityReference entityReference, String name) {

        // Same depth-first order as getRemotePropertyBindingName, matching on source names instead
        // of binding keys.
        String res = effectivelyGetRemotePropertyNameFromSource(entityReference, name);
        if (res == null) {
            // The Current Implementation does not have any binding under that name.
            // Let's recurse within its implemented collection to look for such mappings
            for (EntityReference ref : getDirectParents(entityReference)) {
                res = getRemotePropertyBindingNameFromSource(ref, name);
                if (res != null) return res;
            }
        }
        return res;
    }

    /**
     * Given an entity reference, effectively lookup a name within its List of bindings
     *
     * @param entityReference the entity to lookup
     * @param name the binding name to lookup
     * @return the binding name if present, otherwise null
     */
    private String effectivelyGetRemotePropertyBindingByName(
            EntityReference entityReference, String name) {
        Optional<RemotePropertyBindingCollection> bindingCollection =
                getRemotePropertyBindingCollection(entityReference);
        if (bindingCollection.isPresent()) {
            Set<String> bindingNames = bindingCollection.get().keySet();
            // Returns the argument itself, so the result only tells whether a binding under that
            // key exists.
            if (bindingNames.contains(name)) return name;
        }
        return null;
    }

    private String effectivelyGetRemotePropertyNameFromSource(
            EntityReference entityReference, String name) {
        Optional<RemotePropertyBindingCollection> bindingCollection =
                getRemotePropertyBindingCollection(entityReference);
        if (bindingCollection.isPresent()) {
            // Iterate over all the RemotePropertyBindings of the current collection
            for (RemotePropertyBinding binding : bindingCollection.get().values()) {
                String bindName = binding.getName();
                // Compare with the name of the Source, can be null.
                // Initialize with name if this is the case
                String sourceName = binding.getSourceName();
                // A binding with a null or empty source name matches on its own name; e.g. binding
                // "temp" with no source name is compared as "temp".
                if (StringUtilities.isNullOrEmpty(sourceName)) sourceName = bindName;
                // The first match in the collection's iteration order wins; the binding name is
                // returned, not the source name.
                if (sourceName.equals(name)) return binding.getName();
            }
        }
        return null;
    }

    public RemotePropertyBindingCollection getEffectiveRemotePropertyBindings(
            EntityReference entityReference) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        // Ancestors are merged first and the entity last, so the entity's bindings take
        // precedence; among ancestors, a later one in iteration order overrides an earlier one.
        final RemotePropertyBindingCollection result = new RemotePropertyBindingCollection();

        // First, Loop over all the ancestors to
        // Combine all their bindings into one common list.
        for (EntityReference ref : getAllAncestors(entityReference)) {
            // Retrieve all the bindings present on the parent
            Optional<RemotePropertyBindingCollection> optAncestorCollection =
                    getRemotePropertyBindingCollection(ref);
            optAncestorCollection.ifPresent(
                    ancestorCollection -> addAllWithOverride(ancestorCollection, result));
        }

        // Same logic as before, but with the entity itself; its own bindings override
        // those of its ancestors
        Optional<RemotePropertyBindingCollection> optLocalCollection =
                getRemotePropertyBindingCollection(entityReference);
        optLocalCollection.ifPresent(
                localCollection -> addAllWithOverride(localCollection, result));
        return result;
    }

    private void addAllWithOverride(
            RemotePropertyBindingCollection bindingsToAdd,
            RemotePropertyBindingCollection collection) {
        // Iterate over all the RemotePropertyBindings of the current collection
        for (RemotePropertyBinding binding : bindingsToAdd.values()) {
            // If a binding already exists in the list, it is replaced.
            // If the binding doesn't exist yet in the collection, add it.

            // Push settings missing on this binding are taken from the binding it overrides
            RemotePropertyBinding bindingToAdd = binding;

            // The binding being overridden, found by binding name in what has been merged so far.
            RemotePropertyBinding parent = collection.get(binding.getName());

            // Only a binding missing its push threshold or push type inherits from the one it
            // overrides; a complete binding replaces it as is.
            if (parent != null
                    && (bindingToAdd.getPushThreshold() == null
                            || bindingToAdd.getPushType() == null)) {
                // Cloned so the binding held in bindingsToAdd keeps its null settings; e.g. parent
                // threshold 5 and own threshold null give the result threshold 5 while the stored
                // binding stays null.
                bindingToAdd = binding.clone();

                if (bindingToAdd.getPushThreshold() == null)
                    bindingToAdd.setPushThreshold(parent.getPushThreshold());
                if (bindingToAdd.getPushType() == null)
                    bindingToAdd.setPushType(parent.getPushType());
            }

            // A binding that inherits nothing is the same object as in the source collection, so
            // changes made through the result reach the stored binding.
            collection.put(bindingToAdd.getName(), bindingToAdd);
        }
    }

    /**
     * Empty when the entity has no local bindings; unlike getLocalPropertyBindings, nothing is
     * created.
     */
    public Optional<LocalPropertyBindingCollection> getLocalPropertyBindingCollection(
            EntityReference entityReference) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        return Optional.ofNullable(_localPropertyBindingCollections.get(entityReference));
    }

    public Optional<IncomingLocalPropertyBindingCollection> getLocalPropertyBinderCollection(
            EntityReference entityReference) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        return Optional.ofNullable(_localPropertyBindersCollections.get(entityReference));
    }

    public Optional<RemotePropertyBindingCollection> getRemotePropertyBindingCollection(
            EntityReference entityReference) {
        ArgumentValidator.throwIllegalArgumentExceptionIfNull(
                "entityReference", entityReference);
        return Optional.ofNullable(_remotePropertyBindingCollections.get(entityReference));
    }
}
