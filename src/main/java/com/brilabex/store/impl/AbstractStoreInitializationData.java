/*
 * Holds the three maps a store is initialized from; each is rejected if null at construction and
 * then returned as the same reference, so later changes to a map show through its getter.
 */
package com.brilabex.store.impl;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.store.IStoreInitializationData;

import java.util.Map;

public abstract class AbstractStoreInitializationData<T> implements IStoreInitializationData<T> {

  private final Map<String, T> shallowEffectivesByThingName;
  private final Map<String, String> thingTemplateNamesByThingName;
  private final Map<String, T> effectivesByThingTemplateName;

  /**
   * The maps are kept without copying, so the caller and this object share them; empty maps are
   * accepted.
   */
  public AbstractStoreInitializationData(Map<String, T> shallowEffectivesByThingName,
    Map<String, String> thingTemplateNamesByThingName, Map<String, T> effectivesByThingTemplateName) {

    ArgumentValidator.checkNotNull(shallowEffectivesByThingName, "Argument [shallowEffectivesByThingName] can not be null.");
    ArgumentValidator.checkNotNull(thingTemplateNamesByThingName, "Argument [thingTemplateNamesByThingName] can not be null.");
    ArgumentValidator.checkNotNull(effectivesByThingTemplateName, "Argument [effectivesByThingTemplateName] can not be null.");
    this.shallowEffectivesByThingName = shallowEffectivesByThingName;
    this.thingTemplateNamesByThingName = thingTemplateNamesByThingName;
    this.effectivesByThingTemplateName = effectivesByThingTemplateName;
  }

  @Override
  public final Map<String, T> getShallowEffectivesByThingName() {
    return shallowEffectivesByThingName;
  }

  /**
   * Unlike the other two getters this one is not final, so a subclass may override it.
   */
  @Override
  public Map<String, String> getThingTemplateNamesByThingName() {
    return thingTemplateNamesByThingName;
  }

  @Override
  public final Map<String, T> getEffectivesByThingTemplateName() {
    return effectivesByThingTemplateName;
  }

}
