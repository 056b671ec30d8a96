/*
 * Exposes system-level information and lifecycle operations by forwarding each call unchanged to
 * an IDocumentModelSystemInformation supplied at construction. It keeps no state beyond that
 * reference. The calls cover initialization checks, reading and writing a system information
 * collection, seeding the root entity collection for given relationship types and owner, backups
 * by mode, a begin/end initialization pair and a system ownership token.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.ISystemInformationModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.collections.ValueCollection;

import java.util.List;

public class SystemInformationDocumentModelProvider implements ISystemInformationModelProvider
{
	/**
	 * Set once by the constructor with no null check; passing null makes every method throw
	 * NullPointerException.
	 */
	IDocumentModelSystemInformation _information;
	
	public SystemInformationDocumentModelProvider(IDocumentModelSystemInformation information)
	{
		_information = information;
	}	

	@Override
	public boolean isInitialized() throws Exception
	{
		return _information.isInitialized();
	}
	
	@Override
    public ValueCollection getSystemInformation() throws Exception
    {
        return _information.getSystemInformation();
    }

    @Override
    public void initializeRootEntityCollection(List<RelationshipTypes.BrilabexRelationshipTypes> brilabexRelationshipTypes, SecurityContext owner) throws Exception
    {
    	_information.initializeRootEntityCollection(brilabexRelationshipTypes, owner);
    }

    @Override
    public void setSystemInformation(ValueCollection paramsVC) throws Exception
    {
        _information.setSystemInformation(paramsVC);
    }

	@Override
	public void backup(String mode) throws Exception
	{
		_information.backup(mode);
	}

	@Override
	public void beginInitialization() throws Exception
	{
		_information.beginInitialization();
	}

	@Override
	public void endInitialization() throws Exception
	{
		_information.endInitialization();
	}
	
	/**
	 * The Object returned here is the kind of value failIfNotSystemOwner takes; both calls go to
	 * the same delegate, which decides what the token means.
	 */
	@Override
	public Object takeSystemOwnership()
	{
		return _information.takeSystemOwnership();
	}
	
	@Override
	public void failIfNotSystemOwner(Object systemOwnershipId) throws Exception
	{
		_information.failIfNotSystemOwner(systemOwnershipId);
	}
}
