package com.brilabex.store;

import java.util.Map;

/**
 * Effectives are keyed both by thing name and by thing template name, with a separate map linking
 * each thing to its template.
 */
public interface IStoreInitializationData<T> {

  Map<String, T> getShallowEffectivesByThingName(); // may not be null

  Map<String, String> getThingTemplateNamesByThingName(); // may not be null

  Map<String, T> getEffectivesByThingTemplateName(); // may not be null

}
