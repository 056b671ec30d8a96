/*
 * A set of row numbers that share one key in PrimaryIndex.
 */
package com.brilabex.types.collections;

import java.util.HashSet;

public final class RowIndices extends HashSet<Integer>
{

}
