/*
 * Holds index definitions keyed by string, using plain HashMap behaviour.
 */
package com.brilabex.datatables;

import java.util.HashMap;

/**
 * Adds no members of its own and cannot be subclassed.
 */
public final class DataTableIndexDefinitionCollection extends HashMap<String, DataTableIndexDefinition> {
}
