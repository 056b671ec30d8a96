/*
 * Finds mashups related to a named thing, thing template or thing shape by scanning every mashup
 * held by MashupManager. It also looks up a single mashup by name after validating the name.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.ux.mashups.Mashup;

import java.util.Collection;

public final class MashupUtilities {

    private MashupUtilities() {}

    /**
     * The three type branches are exclusive, so each mashup is added at most once. Any type other
     * than Thing, ThingTemplate or ThingShape matches nothing and returns an empty collection.
     * Both the name and the type are passed to containsMember, so a same-named entity of another
     * type does not match.
     */
    public static EntityReferenceCollection getMashups(String name, RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
        EntityReferenceCollection mashups = new EntityReferenceCollection();
        Collection<RootEntity> allMashups = MashupManager.getInstance().getEntityCollection().values();
        for (RootEntity entity : allMashups) {
            // Assumes every entity held by MashupManager is a Mashup.
            Mashup mashup = (Mashup) entity;
            if (type == RelationshipTypes.BrilabexRelationshipTypes.Thing) {
                if (mashup.getRelatedThings().containsMember(name, type)) {
                    mashups.addMember(mashup);
                }
            } else if (type == RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) {
                if (mashup.getRelatedThingTemplates().containsMember(name, type)) {
                    mashups.addMember(mashup);
                }
            } else if (type == RelationshipTypes.BrilabexRelationshipTypes.ThingShape) {
                if (mashup.getRelatedThingShapes().containsMember(name, type)) {
                    mashups.addMember(mashup);
                }
            }
        }
        return mashups;
    }

    /**
     * The name is validated first, so an invalid name raises InvalidRequestException before any
     * lookup; findMashup below follows the same order.
     */
    public static Mashup findMashupDirect(String name) throws InvalidRequestException {
        EntityUtilities.validateEntityName(name);
        return MashupManager.getInstance().getEntityDirect(name);
    }

    public static Mashup findMashup(String name) throws InvalidRequestException {
        EntityUtilities.validateEntityName(name);
        return MashupManager.getInstance().getEntity(name);
    }
}
