package com.brilabex.persistence.provider;

import com.brilabex.resources.Resource;

/**
 * Provides methods for getting and setting resource candidate packages into the
 * underlying storage mechanism/repository.
 * 
 * 
 */
public interface IResourceModelProvider extends IRootEntityModelProvider<Resource> {

}
