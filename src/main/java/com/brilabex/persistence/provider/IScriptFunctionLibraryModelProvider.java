package com.brilabex.persistence.provider;

import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;

/**
 * Method definition of a model provider that stores and retrieves reusable
 * scripts and the associated ScriptLibrary entities from the underlying
 * storage. This provider must cache ScriptLibrary entities if caching is
 * desired, modifications should occur in the cache and then committed. IMPORTANT NOTE: When retrieving, storing,
 * or removing entity references, a transaction ID should not be used. Model entities are distributed to all consuming
 * platform instances - not focused on one tag. As a result, transactions do not make sense for model entity reading/writing.
 * Transaction IDs may be used for any data add/update/remove operations - just not model entities.
 * 
 *
 */
public interface IScriptFunctionLibraryModelProvider extends IRootEntityModelProvider<ScriptFunctionLibrary> {

}
