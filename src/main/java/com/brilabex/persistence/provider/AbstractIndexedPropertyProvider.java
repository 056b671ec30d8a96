/*
 * Turns a list of property definition differences for a Thing into persistence requests. Each
 * difference is classified by its diff type and change flags and becomes either a DELETE or an
 * UPDATE message wrapping a PersistentPropertyEntry. Both kinds are handed to queueEntry on the
 * persistent property data processor held by the ThingManager singleton, so subclasses only supply
 * the remaining IPersistencePropertyProvider methods and inherit this routing.
 */
package com.brilabex.persistence.provider;

import com.brilabex.diff.PropertyDefinitionDifference.ChangeType;
import com.brilabex.entities.helpers.PropertyDifferenceValueCarrier;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.PersistentPropertyEntry;
import com.brilabex.things.Thing;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.List;

/**
 * Abstract class containing common methods to be used for handling persistent changes
 * to a Thing Template or Shape's persistent properties
 */
public abstract class AbstractIndexedPropertyProvider implements IPersistencePropertyProvider {

    /**
     * Handles the changes to a templates properties
     * Sends out the delete/upsert requests to the PersistentPropertyDataProcessor
     *
     * @param thing    Thing that is being saved
     * @param changes The property definition differences to apply
     */
    @Override
    public void handlePropertyDefinitionChanges(final Thing thing, final List<PropertyDifferenceValueCarrier> changes) {
        changes.forEach(diffValueCarrier -> {
            switch (diffValueCarrier.getDiffType()) {
                case CHANGE:
                    // A changed property is deleted when it stops being persistent, or when it
                    // stops being indexed and its current value is the default. Example: an
                    // INDEXED_REMOVE with a non-default VTQ fails this test, falls to the next
                    // branch and is written instead. A CHANGE carrying none of the listed flags
                    // queues nothing.
                    if (diffValueCarrier.isChanged(ChangeType.PERSISTENT_REMOVE) 
                    	|| (diffValueCarrier.isChanged(ChangeType.INDEXED_REMOVE) && diffValueCarrier.getVTQ().isDefaultValue()) ) {
                        queueDelete(thing, diffValueCarrier);
                    } else if (diffValueCarrier.isChanged(ChangeType.DATATYPE_CHANGE)
                            || diffValueCarrier.isChanged(ChangeType.INDEXED_ADD)
                            || diffValueCarrier.isChanged(ChangeType.INDEXED_REMOVE)
                            || diffValueCarrier.isChanged(ChangeType.DEFAULT_VALUE_CHANGE) ) {
                        queueWrite(thing, diffValueCarrier);
                    }
                    break;
                case ADD:
                    // A newly added property is only written when its definition is indexed; a
                    // non-indexed addition produces no request.
                    if (diffValueCarrier.getDefinition().isIndexed()) {
                        queueWrite(thing, diffValueCarrier);
                    }
                    break;
                case REMOVE:
                    queueDelete(thing, diffValueCarrier);
                    break;
                default:
                    break;
            }

        });
    }

    void queueWrite(final Thing thing, final PropertyDifferenceValueCarrier diffValueCarrier) {

        // Uses the new definition and the current VTQ, and passes the carrier's force-overwrite
        // flag through to the entry.
        PersistentPropertyEntry
                entry =
                new PersistentPropertyEntry(thing.getName(), thing.getID(), diffValueCarrier.getDefinition(), diffValueCarrier.getVTQ(),
                        diffValueCarrier.isForceOverwrite());
        PersistentPropertyStreamEntryMessage
                streamEntryMessage =
                new PersistentPropertyStreamEntryMessage(entry, PersistentPropertyStreamEntryMessage.OperationType.UPDATE);
        ThingManager.getInstance().getPersistentPropertyDataProcessor().queueEntry(streamEntryMessage);
    }

    void queueDelete(final Thing thing, final PropertyDifferenceValueCarrier diffValueCarrier) {

        // Built from the definition as it was before the change, with an empty VTQ and
        // force-overwrite off, since a delete carries no value.
        PersistentPropertyEntry entry = new PersistentPropertyEntry(thing.getName(), thing.getID(), diffValueCarrier.getFromDefinition(), new VTQ(), false);
        ThingManager.getInstance().getPersistentPropertyDataProcessor().queueEntry(new PersistentPropertyStreamEntryMessage(entry,
                PersistentPropertyStreamEntryMessage.OperationType.DELETE));
    }

}
