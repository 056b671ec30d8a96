package com.brilabex.contentmanagement;

import com.brilabex.common.utils.EntityImportOptions;

/*
 * Options controlling how content is imported.
 */
public class ImportOptions {

	/*
	 * Whether or not we should import and populate data for new Entities. 
	 */
	private boolean withData           = false;
	
	/*
	 * Whether or not to use default tables for persistent services when importing extensions.
	 */
	private boolean useDefaultDataProvider = false;
	
	/*
	 * Whether or not we should handle activation.
	 */
	private boolean withActivation     = false;

	/**
	 * Set together with the other flags; nothing in this class ties them to each other, so any
	 * combination can be stored.
	 */
	private boolean importingAll        = false;
	
	private String reason               = null;
    
	private boolean isProgrammatic 		= false;
	
	private boolean withSubsystems		= false;
	
	private boolean overwriteCollectionPermsOrgs = false;
	
	private boolean isExtensionImport = false;
	
	/*
	 * Tells the import process to import entities.
	 */
	private EntityImportOptions entityImportOptions = new EntityImportOptions("",false);

	/*
	 * Forcibly update the content entity, even if its already up-to-date
	 */
	private boolean forceUpdate;

	/**
	 * Starts forceUpdate at false, like every other flag here, so a fresh instance neither forces
	 * updates nor imports data.
	 */
	public ImportOptions() {
		this.setForceUpdate(false);
	}

	/**
	 * The Boolean getters box the primitive fields, so they never return null.
	 */
	public Boolean getWithActivation() {
		return withActivation;
	}

	/**
	 * The Boolean setters unbox their argument into a primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setWithActivation(Boolean withActivation) {
		this.withActivation = withActivation;
	}
	
	public Boolean getImportingAll() {
		return importingAll;
	}
	
	public void setImportingAll(Boolean importingAll) {
		this.importingAll = importingAll;
	}
	
	public String getReason() {
		return reason;
	}
	
	public void setReason(String reason)
	{
		this.reason = reason;
	}
	
	public Boolean getIsProgrammatic()
	{
		return this.isProgrammatic;
	}
	
	public void setIsProgrammatic(Boolean programmatic)
	{
		this.isProgrammatic = programmatic;
	}

	public Boolean getWithData() {
		return withData;
	}

	/**
	 * @param withData whether or not to import data: true (import data), false (do not import data)
	 */
	public void setWithData(Boolean withData) {
		this.withData = withData;
	}

	
	public Boolean getWithSubsystems()	{
		return this.withSubsystems;
	}
	
	public void setWithSubsystems(Boolean withSubsystems) {
		this.withSubsystems = withSubsystems;
	}
	
	public Boolean getUseDefaultDataProvider() {
		return useDefaultDataProvider;
	}

	public void setUseDefaultDataProvider(Boolean useDefaultDataProvider) {
		this.useDefaultDataProvider = useDefaultDataProvider;
	}

	public Boolean getOverwriteCollectionPermsOrgs() {
		return this.overwriteCollectionPermsOrgs;
	}
	
	public void setOverwriteCollectionPermsOrgs(Boolean overwriteCollectionPermsOrgs) {
		this.overwriteCollectionPermsOrgs = overwriteCollectionPermsOrgs;
	}

	public boolean isExtensionImport() {
		return isExtensionImport;
	}

	public void setExtensionImport(boolean isExtensionImport) {
		this.isExtensionImport = isExtensionImport;
	}

	public EntityImportOptions getEntityImportOptions() {
		return entityImportOptions;
	}

	public void setEntityImportOptions(EntityImportOptions entityImportOptions) {
		this.entityImportOptions = entityImportOptions;
	}

	/**
	 * Unlike most flags here, forceUpdate and isExtensionImport use primitive boolean accessors.
	 */
	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
}
