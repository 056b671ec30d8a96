/*
 * Turns an ISearchRequest into a string through build(), alongside a list of parameter objects.
 */
package com.brilabex.persistence.provider;

import com.brilabex.persistence.search2.ISearchRequest;

import java.util.List;

public interface IModelAndIndexedPropertySearchBuilder{

	ISearchRequest getSearchRequest();

	List<Object> parameters();
	
	String build() throws Exception;

}
