/*
 * Carries a search request's requested property names and three flags, on top of the base
 * request's instructions. A Builder collects optional settings and build() passes it to the
 * private constructor, which adds a NetworkNameInstruction for a non-empty network name. build()
 * then checks that every sort and filter instruction names only basic, built-in or perspective
 * property definitions, and throws IllegalArgumentException otherwise. clone() copies the name
 * sets and clones each instruction into a new request.
 */
package com.brilabex.persistence.search2;

import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.RootEntity;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.search2.hint.IHint;
import com.brilabex.persistence.search2.hint.INetworkNameHint;
import com.brilabex.persistence.search2.instruction.FilterInstruction;
import com.brilabex.persistence.search2.instruction.Instruction;
import com.brilabex.persistence.search2.instruction.NetworkNameInstruction;
import com.brilabex.persistence.search2.instruction.PropertyDefinitionPerspectiveInstruction;
import com.brilabex.persistence.search2.instruction.SortInstruction;
import com.brilabex.things.Thing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Search request for a thing model aware, indexed property data back end.
 */
public class ThingModelAndIndexedPropertySearchRequest extends AbstractSearchRequest implements Cloneable {

    /**
     * Through the builder these sets are never null: an unset or null value becomes a new empty
     * HashSet. A set given to the builder is stored and returned as is, so the caller and the
     * request share it.
     */
    private final Set<String> requestedBasicPropertyNames;
    private final Set<String> requestedPropertyNames;
    private final boolean withData;
    private final boolean withPermissions;
    private final boolean withQueryOptimizationDisabled;

    /**
     * Used only by clone; it takes no builder, so the instructions are added afterwards and no
     * validation runs.
     */
    private ThingModelAndIndexedPropertySearchRequest(Set<String> requestedBasicPropertyNames, Set<String> requestedPropertyNames, boolean withData, boolean withPermissions, boolean withQueryOptimizationDisabled) {
        this.requestedBasicPropertyNames = requestedBasicPropertyNames;
        this.requestedPropertyNames = requestedPropertyNames;
        this.withData = withData;
        this.withPermissions = withPermissions;
        this.withQueryOptimizationDisabled = withQueryOptimizationDisabled;
    }

    private ThingModelAndIndexedPropertySearchRequest(Builder builder) {
        super(builder);
        builder.networkNameOptional.ifPresent(tuple2 -> {
            // An empty name such as "" adds no instruction; a null name never gets here because
            // networkName turns it into an empty Optional.
            if (StringUtilities.isNonEmpty(tuple2._1)) {
                instructions.add(new NetworkNameInstruction(tuple2._1, tuple2._2));
            }
        });

        this.requestedBasicPropertyNames = builder.requestedBasicPropertyNames.orElseGet(HashSet::new);
        this.requestedPropertyNames = builder.requestedPropertyNames.orElseGet(HashSet::new);
        this.withData = builder.withData;
        this.withPermissions = builder.withPermissions;
        this.withQueryOptimizationDisabled = builder.withQueryOptimizationDisabled;
    }

    public Set<String> getRequestedBasicPropertyNames() {
        return requestedBasicPropertyNames;
    }

    public Set<String> getRequestedPropertyNames() {
        return requestedPropertyNames;
    }

    public boolean isWithData() {
        return withData;
    }

    public boolean isWithPermissions() {
        return withPermissions;
    }

    public boolean isWithQueryOptimizationDisabled() {
        return withQueryOptimizationDisabled;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // New HashSets keep changes to the clone's name sets from reaching the original.
        ThingModelAndIndexedPropertySearchRequest searchRequest = new ThingModelAndIndexedPropertySearchRequest(
                new HashSet<>(this.requestedBasicPropertyNames),
                new HashSet<>(this.requestedPropertyNames),
                this.withData,
                this.withPermissions,
                this.withQueryOptimizationDisabled);
        for (Instruction instruction : this.getInstructions()) {
            // The network name instruction sits in the same instruction list, so it is cloned
            // along with sort and filter instructions.
            searchRequest.addInstruction(Instruction.class.cast(instruction.clone()), false);
        }
        return searchRequest;
    }

    public static class Builder extends AbstractSearchRequestBuilder<ThingModelAndIndexedPropertySearchRequest, Builder> {

        /**
         * Each setter overwrites its value, so the last call before build() wins.
         */
        private Optional<Tuple2<String, List<IHint>>> networkNameOptional = Optional.empty();
        private Optional<Set<String>> requestedPropertyNames = Optional.empty();
        private Optional<Set<String>> requestedBasicPropertyNames = Optional.empty();
        private boolean withPermissions = false;
        private boolean withData = false;
        private boolean withQueryOptimizationDisabled = false;

        public Builder(PropertyDefinitionPerspectiveInstruction propertyDefinitionPerspectiveInstruction, DataShapeDefinition resultDefinition) {
            super(propertyDefinitionPerspectiveInstruction, resultDefinition);
            // validate casts the perspective instruction, so a null one is refused here.
            ArgumentValidator.validateNotNull(propertyDefinitionPerspectiveInstruction, "Argument [propertyDefinitionPerspectiveInstruction] can not be null.");
        }

        /**
         * Adds a network name instruction to this builder with an empty list of network name hints.
         *
         * @param networkName The network name to instruct the built search request to use.
         * @return The builder for call chaining.
         */
        public Builder networkName(String networkName) {
            // Delegates with a zero-length hint array, giving an empty hint list.
            return this.networkName(networkName, new INetworkNameHint[0]);
        }

        /**
         * Adds a NetworkNameInstruction to this builder. A network name instruction is a value of networkName and the networkNameHints parameter (may be empty, but not null.)
         *
         * @param networkName      The network name to instruct the built search request to use.
         * @param networkNameHints The network hints to pass along with the network name. The networkNameHints
         *                         may be empty, but not null.
         * @return The builder for call chaining.
         */
        public Builder networkName(String networkName, INetworkNameHint... networkNameHints) {
            // A null name clears any earlier network name. For a non-null name the hints array
            // must not be null, since Arrays.asList throws NullPointerException on a null array.
            this.networkNameOptional = Optional.ofNullable(networkName).map(v -> new Tuple2<>(v, Arrays.asList(networkNameHints)));
            return this;
        }

        public Builder requestedBasicPropertyNames(Set<String> requestedBasicPropertyNames) {
            // Passing null restores the default, which the request turns into an empty set.
            this.requestedBasicPropertyNames = Optional.ofNullable(requestedBasicPropertyNames);
            return this;
        }

        public Builder requestedPropertyNames(Set<String> requestedPropertyNames) {
            this.requestedPropertyNames = Optional.ofNullable(requestedPropertyNames);
            return this;
        }

        public Builder withData(boolean withData) {
            this.withData = withData;
            return this;
        }

        public Builder withPermissions(boolean withPermissions) {
            this.withPermissions = withPermissions;
            return this;
        }

        public Builder withQueryOptimizationDisabled(boolean withQueryOptimizationDisabled) {
            this.withQueryOptimizationDisabled = withQueryOptimizationDisabled;
            return this;
        }

        @Override
        public ThingModelAndIndexedPropertySearchRequest build() {
            // Validation runs on the built request, so it sees every instruction, including the
            // added network name instruction, which it does not check.
            ThingModelAndIndexedPropertySearchRequest thingModelAndIndexedPropertySearchRequest = new ThingModelAndIndexedPropertySearchRequest(this);
            validate(thingModelAndIndexedPropertySearchRequest);
            return thingModelAndIndexedPropertySearchRequest;
        }

        private void validate(ThingModelAndIndexedPropertySearchRequest thingModelAndIndexedPropertySearchRequest) {
            // The allowed names join three sources. For example, a sort on a field found in none
            // of them makes validate throw, and the message lists both the sort field names and
            // the allowed names.
            Set<String> allowedPropertyDefinitionNames = new HashSet<>();
            allowedPropertyDefinitionNames.addAll(RootEntity.BASIC_PROPERTY_DEFINITIONS.keySet());
            allowedPropertyDefinitionNames.addAll(Thing.BUILT_IN_PROPERTY_DEFINITIONS.keySet());
            // Throws ClassCastException if the base builder's perspective instruction is not a
            // PropertyDefinitionPerspectiveInstruction.
            allowedPropertyDefinitionNames.addAll(((PropertyDefinitionPerspectiveInstruction) this.getPerspectiveInstruction()).getPropertyDefinitions().getNames());

            for (Instruction instruction : thingModelAndIndexedPropertySearchRequest.instructions) {
                if (instruction instanceof SortInstruction) {
                    SortInstruction sortInstruction = (SortInstruction) instruction;
                    Set<String> sortFieldNames = sortInstruction.getResolvedFieldNames();
                    // containsAll is true for an empty set, so an instruction that resolves no
                    // field names passes.
                    if (!allowedPropertyDefinitionNames.containsAll(sortFieldNames)) {
                        throw new IllegalArgumentException(String.format("The sort field(s) requested are not a basic, built in or a parent entity "
                                + "property. Sort field names: %s, Property definition names: %s", sortFieldNames, allowedPropertyDefinitionNames));
                    }
                } else if (instruction instanceof FilterInstruction) {
                    FilterInstruction filterInstruction = (FilterInstruction) instruction;
                    Set<String> filterFieldNames = filterInstruction.getResolvedFieldNames();
                    // Filters get the same check as sorts; instructions of other types are not
                    // checked.
                    if (!allowedPropertyDefinitionNames.containsAll(filterFieldNames)) {
                        throw new IllegalArgumentException(String.format("The filter field(s) requested are not a basic, built in or a parent entity "
                                + "property. Filter field names: %s, Property definition names: %s", filterFieldNames, allowedPropertyDefinitionNames));
                    }
                }
            }
        }
    }
}
