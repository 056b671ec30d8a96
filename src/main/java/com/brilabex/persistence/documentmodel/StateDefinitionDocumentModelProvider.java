/*
 * Loads and saves StateDefinition entities through document models from the parent provider,
 * casting each model to StateDefinitionDocumentModel.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IStateDefinitionModelProvider;
import com.brilabex.ux.states.StateDefinition;

class StateDefinitionDocumentModelProvider
    extends RootEntityDocumentModelProvider<StateDefinition>
    implements IStateDefinitionModelProvider {

  StateDefinitionDocumentModelProvider(IDocumentModelDriver driver) {
    super(driver);
  }

  @Override
  public StateDefinition fromStorage(String id) throws Exception {
    // The cast throws ClassCastException if the parent returns a different model type for this id.
    StateDefinitionDocumentModel model =
        (StateDefinitionDocumentModel) getDocumentModel(id, StateDefinition.class);
    model.readEntity();
    return model.getEntityObject();
  }

  @Override
  public String toStorage(StateDefinition entity) throws Exception {
    StateDefinitionDocumentModel model =
        (StateDefinitionDocumentModel) getDocumentModel(entity.getID(), entity);
    // The entity is copied into the model before the model is stored, and the model's id is
    // returned.
    model.writeEntity();
    model.toStorage();
    return model.getId();
  }

}
