/*
 * Pivots per-property value stream entries into multi-property rows, one per distinct timestamp in
 * ascending order. Each entry is reshaped so its value sits under its property name, merged by
 * millisecond into a TreeMap, and the merged rows are then walked in order; each row starts as a
 * copy of the previous one, so a property absent at a timestamp keeps its last known value. Only
 * rows the optional filter accepts are returned.
 */
package com.brilabex.valuestreams;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;

public class ValueStreamCombiner
{
    /**
     * Throws only for a null map; an empty map or empty lists give an empty result, and a null
     * filter keeps every row.
     */
    public static List<MultiPropertyValueStreamEntry> combine(Map<String, List<ValueStreamEntry>> dataMaps, IFilter filters) throws Exception
    {
        if (null == dataMaps)
        {
            throw new Exception("ValueStreamCombiner can not combine a null data map!");
        }

        List<MultiPropertyValueStreamEntry> result = new ArrayList<MultiPropertyValueStreamEntry>();
        // Keyed by epoch millis so iteration runs in ascending time and entries of different
        // properties at the same instant share one row.
        TreeMap<Long, ValueCollection> newRows = new TreeMap<Long, ValueCollection>();

        // Merge the entries of all properties into one row per timestamp
        for (String propertyName : dataMaps.keySet())
        {
            for (ValueStreamEntry valueStreamEntry : dataMaps.get(propertyName))
            {
                ValueCollection oldValueCollection = valueStreamEntry.toValueCollection();
                ValueCollection newValueCollection = new ValueCollection();

                for(Map.Entry<String, IPrimitiveType> entry : oldValueCollection.entrySet())
                {
                    // The name column is dropped because the property name itself becomes the
                    // column key.
                    if (entry.getKey().equals("name"))
                        continue;
                    if (entry.getKey().equals("value"))
                    {
                        // The stored value is the VariantPrimitive from toValueCollection;
                        // getValue() unwraps it, so an entry of property temp holding 21.5 becomes
                        // column temp = 21.5.
                        newValueCollection.put(propertyName, (IPrimitiveType)entry.getValue().getValue());
                    }
                    else
                    {
                        // Timestamp, id and source columns are kept; when two properties share a
                        // timestamp, the putAll below lets the later property's id and source
                        // overwrite the earlier ones.
                        newValueCollection.put(entry.getKey(), entry.getValue());
                    }
                }

                if (!newRows.containsKey(valueStreamEntry.getTimestamp().getMillis()))
                {
                    newRows.put(valueStreamEntry.getTimestamp().getMillis(), newValueCollection);
                }
                else
                {
                    newRows.get(valueStreamEntry.getTimestamp().getMillis()).putAll(newValueCollection);
                }
            }
        }

        if(newRows.size() > 0)
        {
            MultiPropertyValueStreamEntry multiPropertyValueStreamEntry = new MultiPropertyValueStreamEntry();

            for(Map.Entry<Long, ValueCollection> entry : newRows.entrySet())
            {
                // True from the second row on: the first row finds the accumulator empty and takes
                // the else branch, and since TreeMap keys are distinct each later key differs from
                // the held timestamp.
                if (multiPropertyValueStreamEntry.getValueCollection().size() > 0 && multiPropertyValueStreamEntry.getTimestamp().getMillis() != entry.getKey().longValue())
                {
                    // The filter sees the complete row, including values carried forward from
                    // earlier timestamps.
                    if(filters == null || filters.evaluateFilter(multiPropertyValueStreamEntry.getValueCollection()))
                    {
                        result.add(multiPropertyValueStreamEntry);
                    }

                    // The next row starts from the previous row's values
                    multiPropertyValueStreamEntry = new MultiPropertyValueStreamEntry(multiPropertyValueStreamEntry);
                    // For rows t1 {a=1} and t2 {b=2}, this emits t1 {a=1} and then t2 {a=1, b=2}.
                    multiPropertyValueStreamEntry.setTimestamp(new DateTime(entry.getKey().longValue()));
                    multiPropertyValueStreamEntry.getValueCollection().putAll(entry.getValue());
                }
                else
                {
                    multiPropertyValueStreamEntry.setTimestamp(new DateTime(entry.getKey().longValue()));
                    multiPropertyValueStreamEntry.getValueCollection().putAll(entry.getValue());
                }
            }

            // A row is only emitted when a later timestamp arrives, so the last row is emitted
            // here under the same filter.
            if (multiPropertyValueStreamEntry.getValueCollection().size() > 0)
            {
                if(filters == null || filters.evaluateFilter(multiPropertyValueStreamEntry.getValueCollection()))
                {
                    result.add(multiPropertyValueStreamEntry);
                }
            }
        }

        return result;
    }
}
