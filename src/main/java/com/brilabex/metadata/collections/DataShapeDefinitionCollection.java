package com.brilabex.metadata.collections;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.collections.NamedObjectCollection;

/**
 * Data shape definitions keyed by data shape name.
 */
public class DataShapeDefinitionCollection extends NamedObjectCollection<DataShapeDefinition>
{
}
