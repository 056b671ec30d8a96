package com.brilabex.resources.entities;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.encryption.SecurityKeys;
import com.brilabex.security.users.User;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * Each editing service below follows the same pattern. It reads the stored entity, edits a copy,
 * and applies the copy through processImport as a one-entity import.
 */
@BrilabexExtensionApiClass(since={6,6}, canInstantiate=true)
public class EntityServices extends Resource
{


    /**
     * Clone an existing thing shape with a new name.
     * @param sourceThingShapeName Existing Thing Shape name
     * @param name New thing name
     * @param description New thing description
     * @param tags New discovery tags
     * @param ownerUserName the user name to set as owner of newly cloned thingShape
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since={8,5,14})
    @BrilabexServiceDefinition(name="CloneThingShapeWithOwner", description="Clone an existing thing shape with a new name and set owner if provided",category="ThingShapes")
    public void CloneThingShapeWithOwner(
            @BrilabexServiceParameter(name="sourceThingShapeName", description="Existing thing shape name",baseType="THINGSHAPENAME") String sourceThingShapeName,
            @BrilabexServiceParameter(name="name", description="New thing name",baseType="STRING") String name,
            @BrilabexServiceParameter(name="description", description="New thing description",baseType="STRING") String description,
            @BrilabexServiceParameter(name="tags", description="Tags",baseType="TAGS",aspects= {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name="ownerUserName", description="the user name to set as owner of newly cloned thingShape",baseType="USERNAME") String ownerUserName
    )throws Exception
    {

        SecurityContext securityContext =  ThreadLocalContext.getSecurityContext();

        // Only administrative accounts pass this check. It runs before the owner name is looked
        // up, so other callers learn nothing about whether that user exists.
        if (!securityContext.isAdministrativeAccount())
            throw new InvalidRequestException("CloneThingShapeWithOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);

        String contextUserName = securityContext.getEntityName();
        try{
            // The override is set only when an owner name is given and it differs from the
            // caller's name. A null name, or the caller's own name, leaves the default ownership
            // untouched.
            if(null != ownerUserName && !contextUserName.equals(ownerUserName)){
                User ownerUser = UserUtilities.findUser(ownerUserName);
                if (ownerUser == null)
                    throw new InvalidRequestException("User ["+ownerUserName+"] does not exist",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                // This must be set before CloneThingShape runs, so the entities the clone creates
                // pick up this owner.
                ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
            }
            //Clone thing shape
            CloneThingShape(sourceThingShapeName,name,description,tags);
        }finally{
            // Runs on every exit, including when the owner lookup throws or no owner was set. The
            // owner override lives in the thread-local context, so it must not stay behind for
            // whatever this thread handles next.
            ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
        }
    }//end of CloneThingShapeWithOwner
    /**
     * Add a thing shape to an existing thing
     * @param name Thing name
     * @param thingShapeName Thing shape name
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="AddShapeToThing",description="Add a thing shape to an existing thing",category="Things")
    public void AddShapeToThing(
            @BrilabexServiceParameter(name="name", description="Thing name",baseType="THINGNAME") String name,
            @BrilabexServiceParameter(name="thingShapeName", description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
    throws Exception
    {
        // An empty or null thing name is rejected with a plain Exception before any manager is
        // touched. The shape name gets no such check; an unknown shape surfaces below as not
        // found.
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in AddShapeToThing");

        ThingManager thingManager = ThingManager.getInstance();
        Thing existingThing = (Thing) thingManager.readEntity(name, true);
        if(existingThing == null)
            throw new InvalidRequestException("Thing ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        // The edit is made on a copy, not on the entity returned by the manager. If any check
        // below throws, the stored thing is left unchanged. The copy only takes effect through
        // processImport.
        Thing thing = EntitySerializationUtilities.cloneEntity(existingThing, options);
        
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape thingShape = thingShapeManager.getEntity(thingShapeName);
        if(thingShape == null)
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        // A shape the thing already implements is rejected before it is added, so the member list
        // never holds the same shape twice through this service.
        if(thing.implementsShape(thingShape.getName()))
            throw new InvalidRequestException("Thing ["+thing.getName()+"] alread implements Thing Shape ["+thingShape.getName()+"]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        thing.getImplementedThingShapes().addMember(new EntityReference(thingShape));
        
        // A fresh collection set is built on every call, so nothing from an earlier request is
        // carried into this import.
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        // Builds one empty collection for every collection type the ordered managers report. The
        // lookup by Things further down depends on that type being among them; otherwise get would
        // return null there.
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        // Only the edited thing is filled in, keyed by its own name. Every other collection type
        // goes to the import empty.
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Things).put(thing.getName(), thing);
        // The change is applied through the import path rather than by saving the entity directly.
        // The second argument is the description text for this import.
        processImport(importedEntityCollections,"Adding ThingShape "+thingShapeName+" to thing "+name);        
    }// end of AddShapeToThing

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="AddShapeToThingTemplate",description="Add a thing shape to an existing thing template",category="ThingTemplates")
    public void AddShapeToThingTemplate(
            @BrilabexServiceParameter(name="name", description="Thing template name",baseType="THINGTEMPLATENAME") String name,
            @BrilabexServiceParameter(name="thingShapeName", description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
    throws Exception
    {
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in AddShapeToThingTemplate");

        ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
        // A missing template fails with not found before any copy is made.
        ThingTemplate existingThingTemplate = (ThingTemplate) thingTemplateManager.readEntity(name, true);
        if(existingThingTemplate == null)
            throw new InvalidRequestException("Thing Template ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        // As with things, the template is edited on a copy, and the stored template changes only
        // through processImport.
        ThingTemplate thingTemplate = EntitySerializationUtilities.cloneEntity(existingThingTemplate, options);
        
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape thingShape = thingShapeManager.getEntity(thingShapeName);
        if(thingShape == null)
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        // Rejects a shape the template already implements before it is added.
        if(thingTemplate.implementsShape(thingShape.getName()))
            throw new InvalidRequestException("Thing Template ["+thingTemplate.getName()+"] alread implements Thing Shape ["+thingShape.getName()+"]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        thingTemplate.getImplementedThingShapes().addMember(new EntityReference(thingShape));
        
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        // Only the edited template is filled in, under the ThingTemplates collection.
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates).put(thingTemplate.getName(), thingTemplate);
        processImport(importedEntityCollections,"Adding ThingShape "+thingShapeName+" to thing tempalte "+name);        
    }// end of AddShapeToThingTemplate

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="RemoveShapeFromThing",description="Remove a thing shape from an existing thing",category="Things")
    public void RemoveShapeFromThing(
            @BrilabexServiceParameter(name="name", description="Thing name",baseType="THINGNAME") String name,
            @BrilabexServiceParameter(name="thingShapeName", description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
    throws Exception
    {
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RemoveShapeFromThing");

        ThingManager thingManager = ThingManager.getInstance();
        // A missing thing fails with not found before the shape name is resolved.
        Thing existingThing = (Thing)thingManager.readEntity(name,true);
        if(existingThing == null)
            throw new InvalidRequestException("Thing ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        // The shape is removed from a copy; the stored thing changes only through processImport.
        Thing thing = EntitySerializationUtilities.cloneEntity(existingThing, options);
        
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape thingShape = thingShapeManager.getEntity(thingShapeName);
        if(thingShape == null)
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        thing.getImplementedThingShapes().removeMember(new EntityReference(thingShape));
        
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Things).put(thing.getName(), thing);
        processImport(importedEntityCollections,"Removing ThingShape "+thingShapeName+" from thing "+name);        
    }// end of RemoveShapeFromThing

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="RemoveShapeFromThingTemplate",description="Remove a thing shape from an existing thing template",category="ThingTemplates")
    public void RemoveShapeFromThingTemplate(
            @BrilabexServiceParameter(name="name", description="Thing template name",baseType="THINGTEMPLATENAME") String name,
            @BrilabexServiceParameter(name="thingShapeName", description="Thing shape name",baseType="THINGSHAPENAME") String thingShapeName)
    throws Exception
    {
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RemoveShapeFromThingTemplate");

        ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
        ThingTemplate existingThingTemplate = (ThingTemplate)thingTemplateManager.readEntity(name,true);
        if(existingThingTemplate == null)
            throw new InvalidRequestException("Thing Template ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        ThingTemplate thingTemplate = EntitySerializationUtilities.cloneEntity(existingThingTemplate, options);
        
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape thingShape = thingShapeManager.getEntity(thingShapeName);
        if(thingShape == null)
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        // Removing a shape the template does not implement fails with not found, and nothing is
        // imported.
        if(!thingTemplate.getImplementedThingShapes().containsMember(new EntityReference(thingShape)))
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] is not implemented by template ["+thingTemplate.getName()+"]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        if(!thingTemplate.getImplementedThingShapes().containsMember(new EntityReference(thingShape)))
            throw new InvalidRequestException("Thing Shape ["+thingShapeName+"] is not implemented by template ["+thingTemplate.getName()+"]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        thingTemplate.getImplementedThingShapes().removeMember(new EntityReference(thingShape));
        
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates).put(thingTemplate.getName(), thingTemplate);
        processImport(importedEntityCollections,"Remove ThingShape "+thingShapeName+" from thing template "+name);        
    }// end of RemoveShapeFromThingTemplate

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="RestartDependenciesForThingTemplate",description="Restart dependencies for an existing thing template",category="ThingTemplates")
    public void RestartDependenciesForThingTemplate(
            @BrilabexServiceParameter(name="name", description="Thing template name",baseType="THINGTEMPLATENAME") String name)
            throws Exception
    {
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RestartDependenciesForThingTemplate");
        
        ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
        // The clone below is imported without any change. Re-importing the template's current
        // definition is the whole of this service.
        ThingTemplate existingThingTemplate = (ThingTemplate) thingTemplateManager.readEntityDirect(name, true);
        if(existingThingTemplate == null)
            throw new InvalidRequestException("Thing Template ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        // Copying keeps the instance from the manager out of the import, in the same way as the
        // editing services.
        ThingTemplate thingTemplate = EntitySerializationUtilities.cloneEntity(existingThingTemplate, options);
        
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates).put(thingTemplate.getName(), thingTemplate);
        processImport(importedEntityCollections,"Restarting Dependencies For Thing Template "+name);        
    }// end of RestartDependenciesForThingTemplate

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="RestartDependenciesForThingShape",description="Restart dependencies for an existing thing template",category="ThingShapes")
    public void RestartDependenciesForThingShape(
            @BrilabexServiceParameter(name="name", description="Thing shape name",baseType="THINGSHAPENAME") String name)
            throws Exception
    {
        if(StringUtilities.isNullOrEmpty(name))
            throw new Exception("No name provided in RestartDependenciesForThingShape");
        
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        // As with templates, the shape is re-imported unchanged under the ThingShapes collection.
        ThingShape existingThingShape = (ThingShape) thingShapeManager.readEntityDirect(name, true);
        if(existingThingShape == null)
            throw new InvalidRequestException("Thing Shape ["+name+"] does not exist",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        ThingShape thingShape = EntitySerializationUtilities.cloneEntity(existingThingShape, options);
        
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        Iterator<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers().iterator();
        while(managers.hasNext()) {
            BaseManager manager = managers.next();
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes).put(thingShape.getName(), thingShape);
        processImport(importedEntityCollections,"Restarting Dependencies For Thing Shape "+name);        
    }// end of RestartDependenciesForThingShape

    // Checks run in a fixed order. An unknown type fails with bad request before the name is
    // looked at. An empty name also fails with bad request. A missing entity fails with not found,
    // and only then is read permission checked. Every path ends in either an entity or an
    // exception, never null.
    private RootEntity loadEntity(String type, String name) throws Exception {
        BaseManager manager = BaseManager.getManagerFromCollectionType(type);
        if(manager == null)
            throw new InvalidRequestException("Invalid Type ["+type+"]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        RootEntity entity;
        if(StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Invalid Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        } else {
            // This lookup only decides existence, so a missing entity gives not found rather than
            // a permission error.
            entity = manager.getEntity(name);
            if (entity == null)
            {
                String message = buildComposerRegexKeyMessageForEntityNotFound(name);
                throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            // The permission check comes after the existence test and before the entity is
            // returned for serialization.
            manager.checkReadPermission(entity, false);
            // The entity is read again through readEntity once permission has been granted, and
            // that result is what callers serialize.
            entity = manager.readEntity(name, false);
            return entity;
        }
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="ReadEntityAsJSON",description="Read an entity as JSON")
    @BrilabexServiceResult(name="result",description="Entity definition",baseType="JSON")
    public JSONObject ReadEntityAsJSON(
            @BrilabexServiceParameter(name="type", description="Entity Collection Type (Things, Mashups, Users, etc)",baseType="STRING") String type,
            @BrilabexServiceParameter(name="name", description="Entity Name",baseType="STRING") String name,
            @BrilabexServiceParameter(name="key", description="Encryption-Decryption key name",baseType="STRING", aspects={"defaultValue:"}) String key) throws Exception
    {
        RootEntity entity = loadEntity(type, name);
        // The current key name is saved so that the override below lasts only for this one
        // serialization.
        String originalEncryptionKeyName = SecurityKeys.getEncryptionKeyName();
        try
        {
          // The caller's key name is set before toJSON, so it applies to the values serialized in
          // this call.
          SecurityKeys.setEncryptionKeyName(key);
          SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
          // toJSON returns a pending result. This waits at most 30 of
          // SerializationUtilities.DEFAULT_UNIT, and a slower serialization ends in an exception
          // instead of a partial object. Empty options give the full serialization, unlike the
          // definition-only read below.
          JSONObject json = (JSONObject)entity.toJSON(options).get(30L, SerializationUtilities.DEFAULT_UNIT);
          return json;
        } finally {
          // Restores the saved key name even when serialization throws or the wait times out.
          SecurityKeys.setEncryptionKeyName(originalEncryptionKeyName);
        }
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="ReadEntityDefinitionAsJSON",description="Read the definition for an entity as JSON")
    @BrilabexServiceResult(name="result",description="Entity definition",baseType="JSON")
    public JSONObject ReadEntityDefinitionAsJSON(
            @BrilabexServiceParameter(name="type", description="Entity Collection Type (Things, Mashups, Users, etc)",baseType="STRING") String type,
            @BrilabexServiceParameter(name="name", description="Entity Name",baseType="STRING") String name
    ) throws Exception
    {
        RootEntity entity = loadEntity(type, name);
        // DEFINITION_ONLY is the only option passed, and no key name is swapped in here, unlike
        // ReadEntityAsJSON. The wait limit is the same 30 units.
        SerializationOptions options = new SerializationOptions(new SerializationOption[]{SerializationOptions.ModeOption.DEFINITION_ONLY});
        return (JSONObject)entity.toJSON(options).get(30L, SerializationUtilities.DEFAULT_UNIT);
    }

    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(name="GetEntityList",description="Retrieve a list of all model entities")
    @BrilabexServiceResult(name="result",description="Matching entries",baseType="INFOTABLE",aspects={"dataShape:RootEntityList"})
    public InfoTable GetEntityList(
            @BrilabexServiceParameter(name="type", description="Entity Type (Thing, Mashup, User, etc)",baseType="STRING") String type,
            @BrilabexServiceParameter(name="nameMask", description="Entity name pattern to match",baseType="STRING") String nameMask,
            @BrilabexServiceParameter(name="tags", description="Tags",baseType="TAGS",aspects= {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return",baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
    ) throws Exception
    {
        // Differs from GetEntityListByRegEx only in this final flag. Here it is true, while the
        // regex variant passes false for the same nameMask.
        return getEntityList(type,nameMask,tags,maxItems,true);
    }// end of GetEntityList

    @BrilabexExtensionApiMethod(since={9,0})
    @BrilabexServiceDefinition(name="GetEntityListByRegEx",description="Retrieve a list of all model entities using the nameMask regex expression")
    @BrilabexServiceResult(name="result",description="Matching entries",baseType="INFOTABLE",aspects={"dataShape:RootEntityList"})
    public InfoTable GetEntityListByRegEx(
            @BrilabexServiceParameter(name="type", description="Entity Type (Thing, Mashup, User, etc)",baseType="STRING") String type,
            @BrilabexServiceParameter(name="nameMask", description="Entity name pattern to match",baseType="STRING") String nameMask,
            @BrilabexServiceParameter(name="tags", description="Tags",baseType="TAGS",aspects= {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return",baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
    ) throws Exception
    {
        // Passes false where GetEntityList passes true. Type, tags and maxItems are forwarded
        // unchanged, and maxItems keeps its declared default of 500 when omitted.
        return getEntityList(type,nameMask,tags,maxItems,false);
    }// end of GetEntityListByRegEx

}// end of EntityServices
