/*
 * Single search entry point combining two strategies. Model searches, lookups by ID or name and
 * characteristic searches go to one model searcher obtained from the platform subsystem when the
 * object is built. Data element and vocabulary searches instead visit every registered persistence
 * provider in the manager's ordered list, ask that provider's package for a data or tag searcher
 * by provider name, and merge what each returns in that order. A provider that throws is logged
 * and skipped, so callers can receive partial results without any error.
 */
package com.brilabex.persistence.search;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.SearchableDataServiceProvider;
import com.brilabex.persistence.common.SqlResultSetIteratorWithCount;
import com.brilabex.persistence.provider.ICloseableIterator;
import com.brilabex.persistence.provider.IDataSearchProvider;
import com.brilabex.persistence.provider.IModelSearchProvider;
import com.brilabex.persistence.provider.ITagSearchProvider;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class MultiSearchProvider implements IModelSearchProvider, IDataSearchProvider,
		ITagSearchProvider {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MultiSearchProvider.class.getName());

	/**
	 * Fixed for the lifetime of this object; a platform search provider changed later is only seen
	 * by a new instance.
	 */
	private IModelSearchProvider _activeModelSearcher = null;
	/**
	 * Singleton captured at field initialization; its provider collection is re-read on each data
	 * or tag search.
	 */
	private PersistenceProviderManager _persistenceProviderManager = PersistenceProviderManager.getInstance();

	public MultiSearchProvider() throws DataAccessException {
		try {
			// Resolution failures are logged and rethrown, so a constructed instance always holds
			// a non-null model searcher.
			_activeModelSearcher = getActiveModelSearcher();
		} catch (DataAccessException e) {
			_logger.error("Could not get the active model searcher instance from model provider subsystem",e);
			throw e;
		}
	}

	private IModelSearchProvider getActiveModelSearcher() throws DataAccessException {
		IModelSearchProvider modelSearcher;
		try {
			modelSearcher = PlatformSubsystem.getSearchProvider();
		} catch (Exception e) {
			// Unexpected errors from the platform lookup become an unknown data-access error,
			// while a null searcher is reported separately as not implemented.
			throw new DataAccessException(ErrorCode.ERROR_DATAACCESS_UNKOWN, e.getMessage(), e);
		}

		if (modelSearcher == null) {
			throw new DataAccessException(ErrorCode.ERROR_DATAACCESS_NOT_IMPLEMENTED, "Model provider should implement a model searcher");
		}

		return modelSearcher;
	}

	@Override
	public ICloseableIterator<IModelElement> searchModel(Double maxSearchItems, String searchExpression,
			NamedValueCollection customSearchFields, String sortField,
			LinkedHashSet<BrilabexRelationshipTypes> entityTypes,
			LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude, Timespan timespan,
			Boolean searchDescriptions, Boolean reversed, String projectName) throws ModelAccessException {

		// Model searches go to the one platform searcher with no provider fan-out, and its
		// ModelAccessException reaches the caller.
		return _activeModelSearcher.searchModel(maxSearchItems, searchExpression, customSearchFields, sortField, entityTypes, entityTypesToExclude, timespan, searchDescriptions, reversed, projectName);
	}

	@Override
	public ICloseableIterator<IModelElement> searchModel(BrilabexRelationshipTypes type) throws ModelAccessException {
		return _activeModelSearcher.searchModel(type);
	}

	@Override
	public ICloseableIterator<IModelElement> searchModel(TagCollection tags) throws ModelAccessException {
		return _activeModelSearcher.searchModel(tags);
	}

	@Override
	public IModelElement searchModel(String name) throws ModelAccessException {
		return _activeModelSearcher.searchModel(name);
	}

	@Override
	public IElement searchAll(String id) throws ModelAccessException {

		IElement element = null;

		// Whatever the model searcher returns, including null for an unknown ID, is passed back
		// unchanged; DataElement checks for that null to fall back or report Unknown.
		element = _activeModelSearcher.searchAll(id);

		return element;
	}

	@Override
	public List<IDataElement> searchData(TagCollection dataTags) {

		ArrayList<IDataElement> results = new ArrayList<IDataElement>();

		IDataSearchProvider dataSearcher;
		PersistenceProviderPackage ppp;
		PersistenceProvider pp;
		String ppName = null;

		// Providers are visited in the manager's order and results appended in that order; the
		// ArrayList keeps duplicates if two providers report the same element.
		for (RootEntity entity : _persistenceProviderManager.getEntityCollection().getOrderedList()) {
			pp = (PersistenceProvider) entity;
			// The cast and package lookup sit outside the try, so an exception there stops the
			// whole search instead of skipping one provider.
			ppp = PersistenceProviderPackageManager.getInstance().getEntityDirect(pp.getPersistenceProviderPackageName());
			try {
				ppName = pp.getName();
				dataSearcher = ppp.getDataSearchProvider(ppName);

				// Providers whose package offers no data searcher contribute nothing.
				if(dataSearcher != null)
					results.addAll(dataSearcher.searchData(dataTags));

			} catch (Exception e) {
				_logger.warn("Error searching data with persistence provider: " + ppName, e);
			}
		}

		return results;
	}

	@Override
	public LinkedHashSet<IDataElement> queryDataElements(SearchableDataServiceProvider provider, int maxItems, String searchExpression, TagCollection dataTags, LinkedHashSet<String> sources,
			TagCollection sourceTags, DateTime startDate, DateTime endDate) throws Exception {

		// The LinkedHashSet drops elements equal to ones added by earlier providers while keeping
		// first-seen order.
		LinkedHashSet<IDataElement> results = new LinkedHashSet<IDataElement>();

		IDataSearchProvider dataSearcher;
		PersistenceProviderPackage ppp;
		PersistenceProvider pp;
		String ppName = null;

		for (RootEntity entity : _persistenceProviderManager.getEntityCollection().getOrderedList()) {
			pp = (PersistenceProvider) entity;
			ppp = PersistenceProviderPackageManager.getInstance().getEntityDirect(pp.getPersistenceProviderPackageName());
			try {
				ppName = pp.getName();
				dataSearcher = ppp.getDataSearchProvider(ppName);
				if (dataSearcher != null) {
					// maxItems reaches each provider unchanged and the merged set is not trimmed
					// here, so three providers returning 10 items each can give up to 30 results.
					results.addAll(dataSearcher.queryDataElements(provider, maxItems, searchExpression, dataTags, sources, sourceTags, startDate, endDate));
				}
			}
			catch (Exception e) {
				_logger.warn("Error searching data with persistence provider: " + ppName, e);
			}
		}

		return results;
	}

	@Override
	public LinkedHashSet<IDataElement> queryDataElements(SearchableDataServiceProvider provider, int maxItems, TagCollection dataTags, LinkedHashSet<String> sources, TagCollection sourceTags,
			DateTime startDate, DateTime endDate) throws Exception {
		// Same fan-out as the overload above, without a search expression, and de-duplicated the
		// same way.
		LinkedHashSet<IDataElement> results = new LinkedHashSet<IDataElement>();

		IDataSearchProvider dataSearcher;
		PersistenceProviderPackage ppp;
		PersistenceProvider pp;
		String ppName = null;

		for (RootEntity entity : _persistenceProviderManager.getEntityCollection().getOrderedList()) {
			pp = (PersistenceProvider) entity;
			ppp = PersistenceProviderPackageManager.getInstance().getEntityDirect(pp.getPersistenceProviderPackageName());
			try {
				ppName = pp.getName();
				dataSearcher = ppp.getDataSearchProvider(ppName);
				if (dataSearcher != null) {
					results.addAll(dataSearcher.queryDataElements(provider, maxItems, dataTags, sources, sourceTags, startDate, endDate));
				}
			}
			catch (Exception e) {
				_logger.warn("Error searching data with persistence provider: " + ppName, e);
			}
		}

		return results;
	}

	@Override
	public List<TagElement> searchVocabularyTerms(String term, BrilabexRelationshipTypes vocabularyType, int maxItems) {

		List<TagElement> tagElements = new ArrayList<>();

		ITagSearchProvider tagSearcher;
		PersistenceProviderPackage ppp;
		PersistenceProvider pp;
		String ppName = null;

		for (RootEntity entity : _persistenceProviderManager.getEntityCollection().getOrderedList()) {
			pp = (PersistenceProvider) entity;
			ppp = PersistenceProviderPackageManager.getInstance().getEntityDirect(pp.getPersistenceProviderPackageName());
			try {
				ppName = pp.getName();
				// Tag searchers come from the same per-provider packages as data searchers; the
				// merged list is neither de-duplicated nor limited to maxItems here.
				tagSearcher = ppp.getTagSearchProvider(ppName);

				if(tagSearcher != null)
					tagElements.addAll(tagSearcher.searchVocabularyTerms(term, vocabularyType, maxItems));
			}
			catch (Exception e) {
				_logger.warn("Error searching tags with persistence provider: " + ppName, e);
			}
		}

		return tagElements;
	}

	@Override
	public InfoTable findTerm(String term, BrilabexRelationshipTypes vocabularyType, int maxItems) throws ModelAccessException {

		InfoTable it;
		try {
			// Starts from an empty table built from the VocabularyTermList data shape so all
			// providers' rows land in one shape; if it cannot be built the call fails with a
			// ModelAccessException before any provider is asked.
			it = InfoTableInstanceFactory.createInfoTableFromDataShape("VocabularyTermList");
		}
		catch (Exception e1) {
			throw new ModelAccessException(null, e1.getMessage(), e1);
		}

		ITagSearchProvider tagSearcher;
		PersistenceProviderPackage ppp;
		PersistenceProvider pp;
		String ppName = null;

		for (RootEntity entity : _persistenceProviderManager.getEntityCollection().getOrderedList()) {
			pp = (PersistenceProvider) entity;
			ppp = PersistenceProviderPackageManager.getInstance().getEntityDirect(pp.getPersistenceProviderPackageName());
			try {
				ppName = pp.getName();
				tagSearcher = ppp.getTagSearchProvider(ppName);

				if(tagSearcher != null) {
					// Appends this provider's rows to the shared table; a provider whose findTerm
					// throws adds nothing, but rows from earlier providers remain.
					it.addRowsFrom(tagSearcher.findTerm(term, vocabularyType, maxItems), false);
				}

			}
			catch (Exception e) {
				_logger.warn("Error finding terms with persistence provider: " + ppName, e);
			}
		}

		return it;
	}

	@Override
	public <T extends Comparable<T>> SqlResultSetIteratorWithCount<ValueCollection> searchCharacteristics(BaseIdToken<T> id, Set<BrilabexRelationshipTypes> characteristic, ModelSearchCriteria criteria, DataShapeDefinition resultDefinition, long offset, long limit) throws ModelAccessException {
		// Paging by offset and limit, with the criteria's filter, sort and distinct flag, is
		// handled by the model searcher alone; persistence providers are not consulted.
		return _activeModelSearcher.searchCharacteristics(id, characteristic, criteria, resultDefinition, offset, limit);
	}
}
