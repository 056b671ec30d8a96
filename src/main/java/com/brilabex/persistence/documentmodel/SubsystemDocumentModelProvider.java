/*
 * Persists Subsystem entities through SubsystemDocumentModel instances and offers a shortcut that
 * changes only the enabled flag. fromStorage reads a full entity by id; toStorage writes the
 * entity into its model, stores it and returns the id.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.ISubsystemModelProvider;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.types.primitives.BooleanPrimitive;

public class SubsystemDocumentModelProvider extends RootEntityDocumentModelProvider<Subsystem> implements ISubsystemModelProvider
{
    public SubsystemDocumentModelProvider(IDocumentModelDriver driver)
    {
        super(driver);
    }

    @Override
    public void setEnabled(String entityId, boolean enabled) throws Exception
    {
        // Writes the single "enabled" property through the driver by id, without loading or
        // rewriting the rest of the entity. The key must match the one SubsystemDocumentModel
        // reads and writes.
        this.getDriver().setProperty(entityId, "enabled", new BooleanPrimitive(enabled));
    }

    @Override
    public Subsystem fromStorage(String id) throws Exception
    {
        SubsystemDocumentModel model = (SubsystemDocumentModel) this.getDocumentModel(id, Subsystem.class);
        model.readEntity();
        return model.getEntityObject();
    }

    @Override
    public String toStorage(Subsystem subsystem) throws Exception
    {
        SubsystemDocumentModel model = (SubsystemDocumentModel) this.getDocumentModel(subsystem.getID(), subsystem);
        // writeEntity returns the same model, so the chained toStorage is called on the properties
        // just filled from the subsystem.
        model.writeEntity().toStorage();
        return model.getId();
    }
}
