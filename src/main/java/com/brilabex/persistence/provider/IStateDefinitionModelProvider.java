package com.brilabex.persistence.provider;

import com.brilabex.ux.states.StateDefinition;

/**
 * Provides access to methods for saving and loading state definition objects.
 * The business logic for converting model definitions into JSON is handled in a
 * different class. This provider is responsible for storing and retrieving the
 * state definition and permissions assigned to it.
 */
public interface IStateDefinitionModelProvider extends IRootEntityModelProvider<StateDefinition> {

}
