/*
 * Defines the abstract persistence provider package entity, which adds one persisted className
 * string to the common root entity fields and carries that string through XML, JSON and difference
 * checks. The static fromXML and fromJSON factories cannot instantiate the abstract class
 * directly, so each builds an anonymous subclass whose provider methods all return null or false.
 * They fill it by reading the root entity fields first and the className second. Every failure
 * comes back as an exceptionally completed future instead of being thrown. toJSON and toXML write
 * in the same order and add configuration changes only for exports.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.IEntityUnmarshaller;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class PersistenceProviderPackage extends ServiceProviderEntity
		implements IPersistenceProviderPackage {
	/**
	 * Persisted as a STRING under the key className; it starts as an empty string, so the getter
	 * returns null only if the setter was given null.
	 */
	@ModelProperty(key = "className", dbtype = BaseTypes.STRING)
	private String _className = "";

	// @formatter:off
	public static final String TYPE_DATASHAPE_CONNECTIONSTATUS = "ConnectionStatus";
	/**
	 * Field names of the ConnectionStatus data shape used by getConnectionStatusInfoTable.
	 */
	public static final String CONNECTIONSTATUS_FIELD_STATUS = "status";
	public static final String CONNECTIONSTATUS_FIELD_CONNECTIONDATA = "connectionData";
	
	public static final int DEFAULT_CONNECTION_FETCH_SIZE                   =   5000;
	// @formatter:on

	protected PersistenceProviderPackage() throws Exception {
		super();

		// This overridable method runs while the superclass constructor is still executing, so a
		// subclass's own field initializers have not run yet and its override must not rely on
		// them; the anonymous placeholder subclasses in this file return null here.
		this.setName(getPersistenceProviderPackageName());
	}

	public String getClassName() {
		return _className;
	}

	public void setClassName(String value) {
		_className = value;
	}

	@Override
	public BrilabexRelationshipTypes getEntityType() {
		return BrilabexRelationshipTypes.PersistenceProviderPackage;
	}

	/**
	 * Any XML attributes beyond className are loaded by readRootEntityFromXML, which runs before
	 * the className check, so a document without className fails only after the root fields were
	 * read.
	 */
	static public CompletableFuture<PersistenceProviderPackage> fromXML(Element eElement, SerializationOptions options) {
		try {
			PersistenceProviderPackage ent = new PersistenceProviderPackage() {				
				@Override
				public IModelProviderFactory getModelProvider() {
					return null;
				}
				@Override
				public Set<BrilabexRelationshipTypes> getSupportedDataProviders() {
					return null;
				}
				@Override
				public IDataProvider getDataProvider(BrilabexRelationshipTypes eType, String thingName) throws Exception {
					return null;
				}
				@Override
				public ITagSearchProvider getTagSearchProvider(String thingName) {
					return null;
				}
				@Override
				public IModelSearchProvider getModelSearchProvider(String thingName) {
					return null;
				}
				@Override
				public IDataSearchProvider getDataSearchProvider(String thingName) {
					return null;
				}
				@Override
				public IPersistencePropertyProvider getPropertyProvider() {
					return null;
				}
				@Override
				public IPersistenceInformationProvider getPersistenceInformationProvider(String thingName) {
					return null;
				}
				@Override
				public boolean invalidateCaches(PersistenceProvider provider) throws Exception {
					return false;
				}
				@Override
				public String getPersistenceProviderPackageName() {
					return null;
				}
				@Override
				public AspectCollection getModelPersistenceProviderAspectCollection() throws Exception {
					return null;
				}
				@Override
				public IPersistenceConnection getPersistenceConnection(String thingName) throws Exception {
					return null;
				}
				@Override
				public Set<BrilabexRelationshipTypes> getSupportedDataProcessors() {
					return null;
				}
				@Override
				public boolean isDataProcessingSupported(BrilabexRelationshipTypes type) {
					return false;
				}
				@Override
				public IDataProcessor getDataProcessor(BrilabexRelationshipTypes eType, String thingName)
						throws Exception {
					return null;
				}
				
				@Override
		          public boolean canCreatePersistenceProvider() {
		            return false;
		          }

		          @Override
		          public IPermissionProvider getPermissionProvider() { return null; }
			};

			ent.readRootEntityFromXML(eElement, options);

			String className = eElement.getAttribute("className");
			// DOM getAttribute returns an empty string for an absent attribute, so a missing
			// className and an explicitly empty one both end up here.
			if (className.equalsIgnoreCase(""))
				throw new Exception("className was not found");
			ent.setClassName(className);

			return CompletableFuture.completedFuture(ent);
		} catch (Exception e) {
			// Catches the missing-className exception as well, so callers see it only through the
			// returned future.
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	/**
	 * Unlike fromXML, an empty className string is accepted; an absent key makes org.json
	 * getString throw a JSONException, which is returned as a failed future.
	 */
	static public CompletableFuture<PersistenceProviderPackage> fromJSON(JSONObject json, SerializationOptions options) {
		try {
			PersistenceProviderPackage ent = new PersistenceProviderPackage() {
				@Override
				public IModelProviderFactory getModelProvider() {
					return null;
				}
				@Override
				public Set<BrilabexRelationshipTypes> getSupportedDataProviders() {
					return null;
				}
				@Override
				public IDataProvider getDataProvider(BrilabexRelationshipTypes eType, String thingName) throws Exception {
					return null;
				}
				@Override
				public ITagSearchProvider getTagSearchProvider(String thingName) {
					return null;
				}
				@Override
				public IModelSearchProvider getModelSearchProvider(String thingName) {
					return null;
				}
				@Override
				public IDataSearchProvider getDataSearchProvider(String thingName) {
					return null;
				}
				@Override
				public IPersistencePropertyProvider getPropertyProvider() {
					return null;
				}
				@Override
				public IPersistenceInformationProvider getPersistenceInformationProvider(String thingName) {
					return null;
				}
				@Override
				public boolean invalidateCaches(PersistenceProvider provider) throws Exception {
					return false;
				}
				@Override
				public String getPersistenceProviderPackageName() {
					return null;
				}
				@Override
				public AspectCollection getModelPersistenceProviderAspectCollection() throws Exception {
					return null;
				}
				@Override
				public IPersistenceConnection getPersistenceConnection(String thingName) throws Exception {
					return null;
				}
				@Override
				public Set<BrilabexRelationshipTypes> getSupportedDataProcessors() {
					return null;
				}
				@Override
				public boolean isDataProcessingSupported(BrilabexRelationshipTypes type) {
					return false;
				}
				@Override
				public IDataProcessor getDataProcessor(BrilabexRelationshipTypes eType, String thingName)
						throws Exception {
					return null;
				}
				
				@Override
		          public boolean canCreatePersistenceProvider() {
		            return false;
		          }

		          @Override
		          public IPermissionProvider getPermissionProvider() { return null; }
			};

			ent.readRootEntityFromJSON(json, options);

			String className = json.getString("className");
			ent.setClassName(className);

			return CompletableFuture.completedFuture(ent);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	final public CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// This check sits outside the try block, so whatever it throws reaches the caller directly
		// rather than becoming a failed future.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		try {
			JSONObject res = JSONUtilities.createJSON();
			this.writeRootEntityToJSON(res, options);

			res.put("className", this.getClassName());
			
			// Configuration changes are included only when the options mark an export; ordinary
			// serialization carries just the root fields and className.
			if(options.isExport()){
			  this.writeConfigurationChangesToJSON(res);
			}

			return CompletableFuture.completedFuture(res);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	final public CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
		// As in toJSON, these argument checks run before the try, so their failures are not
		// wrapped in the returned future.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		try {
			// The element is named by the caller-supplied name, and className becomes an
			// attribute, which is what fromXML reads back.
			Element res = doc.createElement(name);
			this.writeRootEntityToXML(res, options);

			res.setAttribute("className", this.getClassName());
			
			if(options.isExport()){
        this.writeConfigurationChangesToXML(res);
      }

			return CompletableFuture.completedFuture(res);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	/**
	 * Looks the name up in the global PersistenceProviderManager singleton; nothing here checks
	 * that the provider belongs to this package.
	 */
	public PersistenceProvider getPersistenceProvider(String persistenceProviderName) {
		return PersistenceProviderManager.getInstance().getEntity(persistenceProviderName);
	}

	public static InfoTable getConnectionStatusInfoTable() throws Exception {
		InfoTable result;
		// Builds a table from the data shape named ConnectionStatus, whose field names are the
		// CONNECTIONSTATUS_FIELD constants above.
		result = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_DATASHAPE_CONNECTIONSTATUS);
		return result;
	}

	/**
	 * Accepts every configuration by default; a subclass rejects a configuration by throwing from
	 * its override.
	 */
	public void validateCustomConfig(InfoTable customConfig) throws Exception {

	}

	@Override
	public boolean isClusteringSupported() {
		// Packages report no clustering support unless a subclass overrides this.
		return false;
	}

    /**
     * Defaults to false; subclasses that support the feature override it.
     */
    public boolean isInfluxdbAsDefaultDataProviderSupported() throws Exception {
        return false;
    }

	@Override
	public void migrateImportedEntities(ImportedEntityCollection entities, IEntityUnmarshaller entityUnmarshaller) {
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		final DifferenceCollection difference = super.getDifferences(other);

		if(other instanceof PersistenceProviderPackage) {
			PersistenceProviderPackage otherPackage = (PersistenceProviderPackage) other;
			difference.checkStringDifference(this.getClassName(), otherPackage.getClassName(), "className", this);
		}

		return difference;
	}
}
