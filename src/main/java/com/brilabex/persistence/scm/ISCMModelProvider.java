package com.brilabex.persistence.scm;

import com.brilabex.persistence.provider.IModelProvider;

/*
 * Represents an object that is passed into the SCM model calls
 */
public interface ISCMModelProvider extends IModelProvider
{
}
