/*
 * Runs an ISearchRequest in several result shapes: full or partial rows as ValueCollections, thing
 * names only, or a count of property VTQs. interrogate takes the same request and returns nothing,
 * and no method declares a checked exception.
 */
package com.brilabex.persistence.provider;

import com.brilabex.persistence.search2.ISearchRequest;
import com.brilabex.types.collections.ValueCollection;

import java.util.List;

public interface IModelAndIndexedPropertySearchProvider {
	
	void interrogate(ISearchRequest searchRequest);
	
	List<ValueCollection> searchFull(ISearchRequest searchRequest);
	
	List<ValueCollection> searchForPartialResult(ISearchRequest searchRequest);
	
	List<String> searchForThingNames(ISearchRequest searchRequest);
	
	long getPropertyVTQCounts(ISearchRequest searchRequest);
	
	

}
