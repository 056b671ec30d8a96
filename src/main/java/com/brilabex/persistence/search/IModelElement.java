/*
 * Extends the element contract for model items with aspects by base type, a last-modified time and
 * the RootEntity behind them; getAspects may throw.
 */
package com.brilabex.persistence.search;

import com.brilabex.entities.RootEntity;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;

import org.joda.time.DateTime;

public interface IModelElement extends IElement {
  public AspectCollection getAspects(BaseTypes base) throws Exception;

  public String getDescription();

  public DateTime getLastModifiedDate();

  public RootEntity get();
}
