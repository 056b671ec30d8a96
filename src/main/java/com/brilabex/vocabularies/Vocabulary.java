/*
 * Implements a tag vocabulary entity: it exposes term services, reports term usage and links, and
 * serializes itself together with its terms. Every term operation goes to a backing model provider
 * chosen by getEntityType, which is derived from the externally set vocabularyType:
 * ModelTagVocabulary uses the model-tag provider and DataTagVocabulary uses the data-tag provider.
 * fromXML and fromJSON build an entity whose terms are held in importedTerms instead of being
 * written through a provider. toJSON and toXML read the terms live from the provider.
 * getDifferences compares this entity's provider terms against another entity's imported terms, so
 * it expects the other side to come from an import.
 */
package com.brilabex.vocabularies;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Binds two named collections to services of this class: VocabularyTerms to the single-term get,
 * delete and list services, and VocabularyTermUsage to the term links and usage-list services,
 * with no delete service.
 */
@BrilabexServiceMappings(mappings = {
        @BrilabexServiceMapping(
                name = "VocabularyTerms",
                description = "Vocabulary terms",
                queryService = "GetVocabularyTerm",
                deleteService = "DeleteVocabularyTerm",
                listService = "GetVocabularyTerms"),
        @BrilabexServiceMapping(
                name = "VocabularyTermUsage",
                description = "Vocabulary term usage",
                queryService = "GetVocabularyTermLinks",
                deleteService = "",
                listService = "GetVocabularyTermUsage")
})

@BrilabexExtensionApiClass(since = { 6, 6 })
public class Vocabulary extends ServiceProviderEntity {

	// Data shape names used to create result InfoTables; the term name is also the XML tag written
	// by toXML and read back by fromXML.
	private static final String TYPE_VOCABULARY = "Vocabulary";
	private static final String TYPE_VOCABULARYTERM = "VocabularyTerm";
	private static final String TYPE_VOCABULARYTERMUSAGE = "VocabularyTermUsage";

	public static final String KEY_FIELD = "term";
	
	// Stays null until setVocabularyType is called; getEntityType treats null like any value other
	// than the two model-tag types, so an unset vocabulary routes to the data-tag provider.
	private BrilabexRelationshipTypes _vocabularyType = null;
	// Filled only by fromXML and fromJSON and cleared by initializeEntity; the term services never
	// read it, and getDifferences reads it only from the other vocabulary.
	private VocabularyTermCollection _importedTermCollection;

	// Persisted flag that is also written as the isDynamic key or attribute by toJSON and toXML
	// and read back by both importers.
	@ModelProperty(key = "isDynamic", dbtype = BaseTypes.BOOLEAN)
	private boolean _isDynamic = false;

	// Persisted through its ModelProperty key; no method in this class reads it apart from its
	// getter.
	@ModelProperty(key = "className", dbtype = BaseTypes.STRING)
	private String _className = "";

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Vocabulary() throws DataAccessException {

	}

	// Always returns Unknown whatever vocabularyType holds; provider routing uses getEntityType
	// instead.
	public BrilabexRelationshipTypes getType() {
		return BrilabexRelationshipTypes.Unknown;
	}

	@Override
	public void initializeEntity( ContextType contextType ) throws Exception {
		super.initializeEntity(contextType);

		// Runs after the base initialization and drops any terms kept from an earlier import, so a
		// reinitialized entity cannot feed stale terms to another vocabulary's getDifferences.
		_importedTermCollection = null;
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public BrilabexRelationshipTypes getVocabularyType() {
		return _vocabularyType;
	}
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setVocabularyType(BrilabexRelationshipTypes value) {
		_vocabularyType = value;
	}

	public VocabularyTermCollection getImportedTerms() {
		return _importedTermCollection;
	}
	
	public void setImportedTerms( VocabularyTermCollection terms ) {
		_importedTermCollection = terms;
	}
	
	public boolean isDynamic() {
		return _isDynamic;
	}

	public void setDynamic(boolean value) {
		_isDynamic = value;
	}

	public String getClassName() {
		return _className;
	}

	public void setClassName(String value) {
		_className = value;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddVocabularyTerm", description = "Add a new vocabulary term", category = "Terms")
	public void AddVocabularyTerm(@BrilabexServiceParameter(name = "term", description = "Vocabulary Term", baseType = "STRING") String term) throws Exception {
		
		// Rejects null, empty and whitespace-only names with a bad-request status before any
		// provider is called.
		if ( StringUtils.isBlank(term) ) {
			throw new InvalidRequestException("Vocabulary Term cannot be null or empty", StatusCode.STATUS_BAD_REQUEST);
		}

		// The duplicate check goes through the same provider lookup as the insert; a match raises
		// a plain Exception, which carries no status code, unlike the blank-name case.
		VocabularyTerm vocabularyTerm = getTerm(term);
		if ( vocabularyTerm != null ) {
			throw new Exception("Vocabulary term already exists");
		}
		
		// The new term carries only its name; no description or other field is set before it is
		// handed to the provider.
		vocabularyTerm = new VocabularyTerm();
		vocabularyTerm.setName( term );
		addTerm(vocabularyTerm);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "DeleteVocabularyTerm", description = "Delete a specific vocabulary term", category = "Terms")
	public void DeleteVocabularyTerm(@BrilabexServiceParameter(name = "term", description = "Vocabulary Term", baseType = "STRING") String term) throws Exception {
		
		if ( StringUtils.isBlank(term) ) {
			throw new InvalidRequestException("Vocabulary Term cannot be null or empty", StatusCode.STATUS_BAD_REQUEST);
		}

		// A missing term raises a plain Exception here, whereas GetVocabularyTerm reports the same
		// case as not-found.
		VocabularyTerm vocabularyTerm = getTerm(term);
		if ( vocabularyTerm == null ) {
			throw new Exception("Vocabulary term does not exist");
		}
		deleteTerm(vocabularyTerm);
	}

	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetVocabularyTerms", description = "Return a list of vocabulary terms", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Vocabulary Terms", baseType = "INFOTABLE", aspects = { "dataShape:VocabularyTerm" })
	public InfoTable GetVocabularyTerms() throws Exception {
		// An Integer.MAX_VALUE cap and a null filter return every term, sorted by name.
		return getTerms(Integer.MAX_VALUE, null);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetVocabularyTerm", description = "Return a specific vocabulary term", category = "Terms")
	@BrilabexServiceResult(name = "result", description = "Vocabulary Terms", baseType = "INFOTABLE", aspects = { "dataShape:VocabularyTerm" })
	public InfoTable GetVocabularyTerm(@BrilabexServiceParameter(name = "name", description = "Vocabulary term", baseType = "STRING") String name) throws Exception {
		// A blank name gives bad request and an unknown name gives not found, so callers can tell
		// the two apart by status.
		if (StringUtils.isBlank(name)) {
			throw new InvalidRequestException("Vocabulary Term cannot be null or empty", StatusCode.STATUS_BAD_REQUEST);
		}
		
		VocabularyTerm vocabularyTerm = null;
		vocabularyTerm = getTerm(name);
		if ( vocabularyTerm == null ) {
			throw new InvalidRequestException("Vocabulary Term Not Found", StatusCode.STATUS_NOT_FOUND);
		}
		
		return vocabularyTerm.toInfoTable();
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetVocabularyTermUsage", description = "Return a list of vocabulary terms and their usage/frequency", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Vocabulary Term Usage", baseType = "INFOTABLE", aspects = { "dataShape:VocabularyTermUsage" })
	public InfoTable GetVocabularyTermUsage(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems) throws Exception {
		
		// A null maxItems becomes 500, matching the declared default; intValue truncates, so 12.9
		// becomes 12.
		if ( maxItems == null ) {
			maxItems = 500.0;
		}
		
		return getUsage(maxItems.intValue(), null);
	}
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetVocabularyTermLinks", description = "Return a list of entities linked to this vocabulary term", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Vocabulary Term Links", baseType = "INFOTABLE", aspects = { "dataShape:EntityDescriptor" })
	public InfoTable GetVocabularyTermLinks(
			@BrilabexServiceParameter(name = "term", description = "Term to match", baseType = "STRING") String term,
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems
			) throws Exception {
		
		if ( maxItems == null ) {
			maxItems = 500.0;
		}
		
		// The term is passed to the provider unchecked, with no entity-type restriction or name
		// filter.
		return getTaggedEntities(term, maxItems.intValue(), null, null);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "IsDynamic", description = "Whether the vocabulary is dynamic or not", category = "Metadata")
	@BrilabexServiceResult(name = "IsDynamic", description = "Is dynamic vocabulary indicator", baseType = "BOOLEAN")
	public Boolean IsDynamic() throws Exception {
		// Autoboxes the persisted flag so it can be returned as a BOOLEAN service result.
		return isDynamic();
	}

	//vocabulary scoped services (as opposed to service provider term-scoped services)
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetVocabularyLinks", description = "Return a list of entities linked to this vocabulary", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Vocabulary Links", baseType = "INFOTABLE", aspects = { "dataShape:EntityDescriptor" })
	public InfoTable GetVocabularyLinks(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems
			) throws Exception {
		
		if ( maxItems == null ) {
			maxItems = 500.0;
		}
		
		// Uses the overload without a term, so links are gathered for the whole vocabulary and not
		// for a single term.
		return getTaggedEntities(maxItems.intValue());
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "QueryVocabularyTerms", description = "Return a list of vocabulary terms", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Vocabulary Terms", baseType = "INFOTABLE", aspects = { "dataShape:VocabularyTerm" })
	public InfoTable QueryVocabularyTerms(
			@BrilabexServiceParameter(name="filter", description="Term filter", baseType="STRING") String filter, 
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = { "defaultValue:500" }) Double maxItems
			) throws Exception {

		if ( maxItems == null ) {
			maxItems = 500.0;
		}

		// A null filter returns all terms up to the cap; otherwise names are matched through a
		// LikeFilter in getTerms.
		return getTerms(maxItems.intValue(), filter);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "QueryVocabularyTermUsage", description = "Return a list of vocabulary terms and their usage/frequency", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Vocabulary Term Usage", baseType = "INFOTABLE", aspects = { "dataShape:VocabularyTermUsage" })
	public InfoTable QueryVocabularyTermUsage(
			@BrilabexServiceParameter(name="filter", description="Term filter", baseType="STRING") String filter, 
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = { "defaultValue:500" }) Double maxItems
			) throws Exception {

		if ( maxItems == null ) {
			maxItems = 500.0;
		}
		
		return getUsage(maxItems.intValue(), filter);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "QueryVocabularyTermLinks", description = "Return a list of entities linked to this vocabulary term", category = "Queries")
	@BrilabexServiceResult(name = "result", description = "Vocabulary Term Links", baseType = "INFOTABLE", aspects = { "dataShape:EntityDescriptor" })
	public InfoTable QueryVocabularyTermLinks(
			@BrilabexServiceParameter(name = "term", description = "Term to match", baseType = "STRING") String term,
			@BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,			
			@BrilabexServiceParameter(name = "filter", description = "Term filter", baseType = "STRING") String filter,
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems
			) throws Exception {
		
		if ( maxItems == null ) {
			maxItems = 500.0;
		}
		
		// The types JSON and the filter string go to the provider as given; only maxItems is
		// defaulted here.
		return getTaggedEntities(term, maxItems.intValue(), types, filter);
	}
	
	@Override
	public ValueCollection toValueCollection() {
		ValueCollection values = super.toValueCollection();

		// Adds the flag on top of the base values so the row written by toInfoTable carries it.
		values.put("isDynamic", new BooleanPrimitive(isDynamic()));

		return values;
	}

	@Override
	public InfoTable toInfoTable() {

		// Any failure while creating the table or adding the row is swallowed and the method
		// returns null, so callers must handle a null table.
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_VOCABULARY);
			it.addRow(toValueCollection());
			return it;
		} catch (Exception ex) {

		}

		return null;
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public BrilabexRelationshipTypes getEntityType() {

		// ModelTags or ModelTagVocabulary maps to ModelTagVocabulary; anything else, including
		// null, Unknown and DataTags, maps to DataTagVocabulary.
		if ((getVocabularyType() == BrilabexRelationshipTypes.ModelTags)
				|| (getVocabularyType() == BrilabexRelationshipTypes.ModelTagVocabulary)) {
			return BrilabexRelationshipTypes.ModelTagVocabulary;
		} else {
			return BrilabexRelationshipTypes.DataTagVocabulary;
		}
	}

	// Reads the base entity fields first, then the flag and the terms; any exception becomes an
	// exceptional future instead of being thrown, and no term is written to a provider.
	public static CompletableFuture<Vocabulary> fromXML(Element element, SerializationOptions options) {
		try {
			Vocabulary entity = new Vocabulary();
			entity.readRootEntityFromXML(element, options);

			Boolean isDynamic = Boolean.FALSE;
			// If the attribute cannot be parsed as a boolean, the flag falls back to false instead
			// of failing the whole import.
			try {
				isDynamic = StringUtilities.parseBoolean(element.getAttribute("isDynamic"));
			} catch (Exception exParse) {
				isDynamic = Boolean.FALSE;
			}
			entity.setDynamic(isDynamic);

			VocabularyTermCollection terms = new VocabularyTermCollection();
			// Only child elements carrying the term tag become terms; each is stored under its own
			// name in the imported collection.
			ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, TYPE_VOCABULARYTERM);
			for (int i = 0; i < nlElements.size(); i++) {
				Element eTerm = nlElements.get(i);
				VocabularyTerm term = VocabularyTerm.fromXML(eTerm);
				terms.put( term.getName(), term);
			}
			entity.setImportedTerms( terms );

			return CompletableFuture.completedFuture(entity);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	// Follows the same order as fromXML; a missing isDynamic key gives false, and a missing or
	// non-array vocabularyTerms value leaves an empty but non-null term collection.
	public static CompletableFuture<Vocabulary> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		try {
			Vocabulary entity = new Vocabulary();
			entity.readRootEntityFromJSON(jsonObject, options);
			entity.setDynamic( jsonObject.optBoolean("isDynamic", false) );
			
			JSONArray jsonTerms = jsonObject.optJSONArray("vocabularyTerms");
			VocabularyTermCollection terms = new VocabularyTermCollection();
			if ( jsonTerms != null ) {
				// process each term
				int nTerms = jsonTerms.length();
				for ( int termNo = 0; termNo < nTerms; termNo++ ) {
					// getJSONObject throws when an array entry is not an object, and that fails
					// the whole import as an exceptional future.
					JSONObject jsonTerm = jsonTerms.getJSONObject(termNo);
					VocabularyTerm term = VocabularyTerm.fromJSON(jsonTerm);
					terms.put( term.getName(), term);
				}				
			}
			entity.setImportedTerms(terms);

			return CompletableFuture.completedFuture(entity);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// This check sits outside the try, so a null options argument is thrown to the caller
		// instead of being returned as a failed future.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			JSONObject jsonObject = JSONUtilities.createJSON();

			// Write out Base item fields
			writeRootEntityToJSON(jsonObject, options);
			jsonObject.put("isDynamic", this.isDynamic());

			JSONArray jsonTerms = JSONUtilities.createJSONArray();

			// Terms are read live from the routed provider, not from importedTerms, so an imported
			// entity that was never saved exports its provider terms.
			VocabularyTermCollection allTerms = getTerms();
			for (VocabularyTerm item : allTerms.values()) {
				JSONObject jsonTerm = item.toJSON();
				jsonTerms.put(jsonTerm);
			}

			jsonObject.put("vocabularyTerms", jsonTerms);
			
			// Configuration changes are written only in export mode.
			if (options.isExport()) {
				writeConfigurationChangesToJSON(jsonObject);
			}

			return CompletableFuture.completedFuture(jsonObject);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
		// As in toJSON, these argument checks throw directly, before the try that turns other
		// failures into an exceptional future.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			Element element = doc.createElement(name);

			// Write out canonical item fields
			writeRootEntityToXML(element, options);
			// Written as the text true or false, the form fromXML reads back from the same
			// attribute.
			element.setAttribute("isDynamic", Boolean.toString(this.isDynamic()));

			VocabularyTermCollection allTerms = getTerms();
			for (VocabularyTerm item : allTerms.values()) {
				// Each term element uses the same tag that fromXML searches for, so exported terms
				// round-trip.
				Element eVocabularyTerm = item.toXML(doc, TYPE_VOCABULARYTERM);
				element.appendChild(eVocabularyTerm);
			}

			if (options.isExport()) {
				writeConfigurationChangesToXML(element);
			}

			return CompletableFuture.completedFuture(element);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	// vocabulary operations
	private void addTerm(VocabularyTerm newTerm) throws Exception {
		// Like every provider helper below, this dispatches on getEntityType: model-tag
		// vocabularies go to the model-tag provider and data-tag vocabularies go to the data-tag
		// provider.
		if ( this.getEntityType().equals(BrilabexRelationshipTypes.ModelTagVocabulary) ) {
			PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().addTerm(this, newTerm);
		} else if ( this.getEntityType().equals(BrilabexRelationshipTypes.DataTagVocabulary) ) {
			PlatformSubsystem.getModelProvider().getDataTagVocabularyModelProvider().addTerm(this, newTerm);
		}
	}

	private void deleteTerm( VocabularyTerm vocabularyTerm ) throws Exception {
		if ( this.getEntityType().equals(BrilabexRelationshipTypes.ModelTagVocabulary) ) {
			PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().deleteTerm( this, vocabularyTerm);
		} else if ( this.getEntityType().equals(BrilabexRelationshipTypes.DataTagVocabulary) ) {
			PlatformSubsystem.getModelProvider().getDataTagVocabularyModelProvider().deleteTerm( this, vocabularyTerm);
		}
	}

	// Stays null when the provider has no such term; the add, delete and get services rely on that
	// null to detect duplicate or missing names.
	private VocabularyTerm getTerm( String term ) throws Exception {
		VocabularyTerm vocabularyTerm = null;
		if ( this.getEntityType().equals(BrilabexRelationshipTypes.ModelTagVocabulary) ) {
			vocabularyTerm = PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().getTerm(this, term);
		} else if ( this.getEntityType().equals(BrilabexRelationshipTypes.DataTagVocabulary) ) {
			vocabularyTerm = PlatformSubsystem.getModelProvider().getDataTagVocabularyModelProvider().getTerm(this, term);
		}
		return vocabularyTerm;
	}
	
	private VocabularyTermCollection getTerms() throws Exception {
		VocabularyTermCollection allTerms = null;

		if ( this.getEntityType().equals(BrilabexRelationshipTypes.ModelTagVocabulary) ) {
			allTerms = PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().getTerms(this);
		} else if ( this.getEntityType().equals(BrilabexRelationshipTypes.DataTagVocabulary) ) {
			allTerms = PlatformSubsystem.getModelProvider().getDataTagVocabularyModelProvider().getTerms(this);		
		}
		return allTerms;
	}

	// Rows are added in the collection's iteration order and the cap is applied before sorting, so
	// with more matches than the cap the subset kept depends on that order: terms iterated c, a, b
	// with maxItems 2 give rows c and a, which are then sorted to a, c.
	private InfoTable getTerms( int maxItems, String filter) throws Exception {
		InfoTable termList = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_VOCABULARYTERM);
		
		VocabularyTermCollection allTerms = getTerms();
		
		// apply a filter
		LikeFilter nameFilter = null;
		if ( filter != null ) {
			nameFilter = new LikeFilter("name", filter, true, true, false);
		}
		
		int nItems = 0;
		for ( VocabularyTerm term : allTerms.values() ) {
			// Wraps the name as a primitive because the LikeFilter evaluates primitive values
			// against the name field.
			StringPrimitive termName = new StringPrimitive(term.getName());
			if ( nameFilter != null ) {
				if ( !nameFilter.evaluateValue( (IPrimitiveType) termName ) ) {
					continue;
				}
			}
			
			termList.addRow( term.toValueCollection() );
			nItems++;
			
			// The cap is checked after a row is added, so at least one matching term is returned
			// even when maxItems is zero or negative.
			if ( nItems >= maxItems ) {
				break;
			}
		}
		
		// sort by name
		SortCollection sorters = new SortCollection();
		sorters.addSort(new GenericSorter("name", true, false));
		termList.sortRows(sorters); 
		
		return termList;
	}

	private InfoTable getTaggedEntities( int maxItems ) throws Exception {
		InfoTable results = null;

		if ( this.getEntityType().equals(BrilabexRelationshipTypes.ModelTagVocabulary) ) {
			results = PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().getTaggedEntities(this, maxItems);
		} else if ( this.getEntityType().equals(BrilabexRelationshipTypes.DataTagVocabulary) ) {
			results = PlatformSubsystem.getModelProvider().getDataTagVocabularyModelProvider().getTaggedEntities(this, maxItems);		
		}

		return results;
	}

	private InfoTable getTaggedEntities( String term, int maxItems, JSONObject types, String filter ) throws Exception {
		InfoTable results = null;

		if ( this.getEntityType().equals(BrilabexRelationshipTypes.ModelTagVocabulary) ) {
			results = PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().getTaggedEntities(this, term, maxItems, types, filter);
		} else if ( this.getEntityType().equals(BrilabexRelationshipTypes.DataTagVocabulary) ) {
			results = PlatformSubsystem.getModelProvider().getDataTagVocabularyModelProvider().getTaggedEntities(this, term, maxItems, types, filter);		
		}

		return results;
	}

	// Counts links of the ModelTags or DataTags relationship type, not the vocabulary type, for
	// this vocabulary's name and the given term; it stays 0 if neither branch runs.
	private int getLinkCount( String termName ) throws Exception {
		int results = 0;

		if ( this.getEntityType().equals(BrilabexRelationshipTypes.ModelTagVocabulary) ) {
			results = PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().getLinkCount( BrilabexRelationshipTypes.ModelTags, this.getName(), termName);
		} else if ( this.getEntityType().equals(BrilabexRelationshipTypes.DataTagVocabulary) ) {
			results = PlatformSubsystem.getModelProvider().getDataTagVocabularyModelProvider().getLinkCount( BrilabexRelationshipTypes.DataTags, this.getName(), termName);
		}

		return results;
	}

	// Unlike getTerms, this method scores every matching term before trimming, so the cap keeps
	// the most-used terms: counts a=5, b=9, c=1 with maxItems 2 sort to b, a, c and trim to b, a.
	private InfoTable getUsage(int maxItems, String filter) throws Exception {
		InfoTable termList = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_VOCABULARYTERMUSAGE);
		
		VocabularyTermCollection allTerms = getTerms();
		
		// apply a filter
		LikeFilter nameFilter = null;
		if ( filter != null ) {
			nameFilter = new LikeFilter("name", filter, true, true, false);
		}
		
		for ( VocabularyTerm term : allTerms.values() ) {
			StringPrimitive termName = new StringPrimitive(term.getName());
			if ( nameFilter != null ) {
				if ( !nameFilter.evaluateValue( (IPrimitiveType) termName ) ) {
					continue;
				}
			}
			
			ValueCollection termValues = new ValueCollection();
			termValues.put("name", termName);
			termValues.put("description", new StringPrimitive(term.getDescription()));
			// Makes one provider count call for each term that passes the filter, so the cost
			// grows with the number of matching terms and not with maxItems.
			termValues.put("count", new IntegerPrimitive(getLinkCount(term.getName())));
			
			termList.addRow(termValues);
		}
		
		// sort by count descending
		SortCollection sorters = new SortCollection();
		sorters.addSort(new GenericSorter("count", false));
		termList.sortRows(sorters); 
		
		// return only the top max items
		if ( termList.getRowCount().intValue() > maxItems ) {
			termList.topN(maxItems);
		}
		
		return termList;
	}
	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {

		// Base differences are always collected; the flag and term comparisons run only when the
		// other object is a Vocabulary.
		DifferenceCollection difference = super.getDifferences(other);

		if (other instanceof Vocabulary) {
			Vocabulary otherVocabulary = (Vocabulary) other;

			difference.checkDifference(this.isDynamic(), otherVocabulary.isDynamic(), "isDynamic", this);

			// Now try to get the terms for this object and the other object and compare them
			try {
				// Compares this vocabulary's provider terms with the other vocabulary's imported
				// terms, which are null unless the other was built by fromXML or fromJSON and not
				// reinitialized since.
				VocabularyTermCollection myTerms = this.getTerms();
				VocabularyTermCollection otherTerms = otherVocabulary.getImportedTerms();
				difference.checkCollectionDifference(myTerms, otherTerms, "vocabularyTerms", this);
			} catch (Exception e) { /* do nothing */
			}
		}

		return difference;
	}
}
