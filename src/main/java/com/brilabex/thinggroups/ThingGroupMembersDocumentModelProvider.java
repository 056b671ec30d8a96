/*
 * Each of the six membership operations of the model provider interface becomes one call on the
 * document model driver. The ThingGroup name and member arguments pass through unchanged, so
 * reads, single and bulk adds, single and bulk deletes and clear-all all reach storage the same
 * way. No checks, caching or translation happen here, and any ModelAccessException from the driver
 * reaches the caller as is.
 */
package com.brilabex.thinggroups;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.persistence.documentmodel.IDocumentModelDriver;
import com.brilabex.persistence.provider.IThingGroupMembersModelProvider;

/**
 * Stores thing group members through the document model driver.
 */
public class ThingGroupMembersDocumentModelProvider implements IThingGroupMembersModelProvider
{
    /**
     * Given once at construction and shared by every operation.
     */
    private final IDocumentModelDriver driver;

    public ThingGroupMembersDocumentModelProvider(IDocumentModelDriver driver)
    {
        this.driver = driver;
    }

    @Override
    public EntityReferenceCollection getMembers(String thingGroupName) throws ModelAccessException
    {
        return driver.getThingGroupMembers(thingGroupName);
    }

    /**
     * The member is named to the driver by its name and short type code together.
     */
    @Override
    public void addMember(String thingGroupName, String memberName, short memberTypeCode) throws ModelAccessException
    {
        driver.addThingGroupMember(thingGroupName, memberName, memberTypeCode);
    }

    @Override
    public void addMembers(String thingGroupName, EntityReferenceCollection members) throws ModelAccessException
    {
        driver.addThingGroupMembers(thingGroupName, members);
    }

    @Override
    public void deleteMember(String thingGroupName, String memberName, short memberTypeCode) throws ModelAccessException
    {
        driver.deleteThingGroupMember(thingGroupName, memberName, memberTypeCode);
    }

    @Override
    public void deleteMembers(String thingGroupName, EntityReferenceCollection members) throws ModelAccessException
    {
        driver.deleteThingGroupMembers(thingGroupName, members);
    }

    @Override
    public void deleteAllMembers(String thingGroupName) throws ModelAccessException
    {
        driver.deleteAllThingGroupMembers(thingGroupName);
    }
}
