/*
 * Keeps property values as VTQ in a JSR-107 cache keyed by (thing name, property name) pairs, and
 * serves single and bulk reads, writes and removals plus a query over many things. Bulk calls
 * collect their keys in a TreeMap or TreeSet ordered by PropertyKeyComparator before reaching the
 * cache. The query fetches every requested key in one getAll, fills missing values with defaults,
 * then filters, sorts and pages the things. It returns both the page and the match count.
 * Conditional insertion runs its existence check and write inside one cache invoke call.
 */
package com.brilabex.things.cache.jsr107;

import com.brilabex.cache.values.Tuple2;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.cache.Cache;
import javax.cache.processor.EntryProcessorException;
import javax.cache.processor.MutableEntry;

import org.apache.ignite.cache.CacheEntryProcessor;

public class Jsr107PropertyValueCache implements PropertyValueCache {
    private final Cache<Tuple2<String, String>, VTQ> cache;

    /**
     * Orders keys by thing name, then by property name, so (a, z) comes before (b, a); both parts
     * of a key are expected to be non-null.
     */
    private class PropertyKeyComparator implements Comparator<Tuple2<String, String>> {
        @Override
        public int compare(Tuple2<String, String> o1, Tuple2<String, String> o2) {
            int result = o1._1.compareTo(o2._1);

            return result == 0 ? o1._2.compareTo(o2._2) : result;
        }
    }

    private final PropertyKeyComparator propertyKeyComparator = new PropertyKeyComparator();

    public Jsr107PropertyValueCache(Cache<Tuple2<String, String>, VTQ> cache) {
        this.cache = cache;
    }

    @Override
    public VTQ setAndGetPropertyValue(String thingName, String propertyName, VTQ value, boolean forceOverwriteCurrentValue) {
        Tuple2<String, String> key = getKey(thingName, propertyName);
        VTQ oldValue = cache.get(key);

        // Nothing is written when no value is cached yet; the method then returns null, so it only
        // ever updates existing entries.
        if(oldValue == null) {
            return null;
        }

        // The new value wins when forced or when the cached time is strictly earlier; with equal
        // times the cached value stays. The old value is returned either way.
        if(forceOverwriteCurrentValue || oldValue.getTime().compareTo(value.getTime()) < 0) {
            cache.put(key, value);
        }

        return oldValue;
    }

    @Override
    public void put(String thingName, String propertyName, VTQ value) {
        cache.put(getKey(thingName, propertyName), value);
    }

    @Override
    public void putAll(String thingName, Map<String, VTQ> valueMap) {
        // Keys for one thing differ only in property name, so this TreeMap ends up ordered by
        // property name.
        Map<Tuple2<String, String>, VTQ> insertValues = new TreeMap<>(propertyKeyComparator);

        for(Map.Entry<String, VTQ> entry : valueMap.entrySet()) {
            insertValues.put(getKey(thingName, entry.getKey()), entry.getValue());
        }

        cache.putAll(insertValues);
    }

    @Override
    public void putAll(Map<Tuple2<String, String>, VTQ> valueMap) {
        Map<Tuple2<String, String>, VTQ> insertValues = new TreeMap<>(propertyKeyComparator);
        insertValues.putAll(valueMap);
        cache.putAll(insertValues);
    }

    @Override
    public VTQ get(String thingName, String propertyName){
        return cache.get(getKey(thingName, propertyName));
    }

    @Override
    public Map<String, VTQ> getAll(String thingName, Set<String> propertyNames) {
        // Returns an empty map, not null, when none of the properties are cached for the thing.
        Map<String, VTQ> result = this.getAll(Collections.singleton(thingName), propertyNames).get(thingName);

        return result == null ? new HashMap<>() : result;
    }

    @Override
    public Map<String, Map<String, VTQ>> getAll(Set<String> thingNames, Set<String> propertyNames) {

        // Every thing is paired with every property, so 2 things and 3 properties give 6 keys.
        TreeSet<Tuple2<String, String>> propertyKeys = new TreeSet<>(propertyKeyComparator);

        for(String thingName : thingNames) {
            for(String propertyName : propertyNames) {
                propertyKeys.add(getKey(thingName, propertyName));
            }
        }

        // Only keys present in the cache come back, so things with no cached values are absent
        // from the returned map rather than mapped to an empty one.
        Map<Tuple2<String, String>, VTQ> propertyKeyEntries = cache.getAll(propertyKeys);
        Map<String, Map<String, VTQ>> thingNameToPropertyNameMap = new HashMap<>();

        for(Map.Entry<Tuple2<String, String>, VTQ> propertyKeyEntry : propertyKeyEntries.entrySet()) {
            Tuple2<String, String> propertyKey = propertyKeyEntry.getKey();
            String thingName = getThingName(propertyKey);
            String propertyName = getPropertyName(propertyKey);
            Map<String, VTQ> propertyNameToPropertyValueMap = thingNameToPropertyNameMap.get(thingName);

            if(propertyNameToPropertyValueMap == null) {
                propertyNameToPropertyValueMap = new HashMap<>();
                thingNameToPropertyNameMap.put(thingName, propertyNameToPropertyValueMap);
            }

            propertyNameToPropertyValueMap.put(propertyName, propertyKeyEntry.getValue());
        }

        return thingNameToPropertyNameMap;
    }

    @Override
    public Map<String, Object> query(Set<String> thingNames, Collection<PropertyDefinition> propertyDefinitions,
                                    IFilter filter, ISort sort, int limit, int offset) throws Exception {
        Map<String, Object> result = new HashMap<>();
        List<Tuple2<String, Map<String, IPrimitiveType<?, ?>>>> data = new ArrayList<>();
        Set<Tuple2<String, String>> fullPropertyList = new TreeSet<>(new PropertyKeyComparator());
        Map<String, ValueCollection> propertyValuesByThing = new HashMap<>();

        for(String thingName : thingNames) {
            for(PropertyDefinition propertyDefinition : propertyDefinitions) {
                fullPropertyList.add(getKey(thingName, propertyDefinition.getName()));
            }

            // Every requested thing gets a collection here, even one with no cached values, so all
            // of them go through the filter and sort.
            propertyValuesByThing.put(thingName, new ValueCollection());
        }

        Map<Tuple2<String, String>, VTQ> results = cache.getAll(fullPropertyList);

        for(String thingName : thingNames) {
            for(PropertyDefinition propertyDefinition : propertyDefinitions) {
                String propertyName = propertyDefinition.getName();
                VTQ vtq = results.get(getKey(thingName, propertyName));

                // Missing values are filled in so that the filter and sort see every defined
                // property for every thing.
                if(vtq == null){
                    propertyValuesByThing.get(thingName).put(propertyName,
                            propertyDefinition.hasDefaultValue() ? propertyDefinition.getDefaultValue() : BaseTypes.GetDefault(propertyDefinition.getBaseType()));
                    continue;
                }

                // Only getValue of the VTQ is kept; the rest of it takes no part in the query.
                propertyValuesByThing.get(thingName).put(propertyName, vtq.getValue());
            }
        }

        List<Tuple2<String, ValueCollection>> filteredList = filter(propertyValuesByThing, filter);
        List<Tuple2<String, ValueCollection>> sortedAndLimitedList = sortAndLimit(filteredList, sort, limit, offset);

        for(Tuple2<String, ValueCollection> entry : sortedAndLimitedList) {
            Map<String, IPrimitiveType<?, ?>> thingPropertyMap = new HashMap<>();

            data.add(new Tuple2<>(entry._1, thingPropertyMap));

            for(String propertyName : entry._2.keySet()) {
                IPrimitiveType<?, ?> value = entry._2.get(propertyName);

                thingPropertyMap.put(propertyName, value);
            }
        }

        result.put("data", data);
        // The count is taken before paging: 50 matches with limit 10 and offset 20 give 10 rows in
        // data and 50 as count.
        result.put("count", filteredList.size());

        return result;
    }

    @Override
    public void remove(String thingName, String propertyName) {
        cache.remove(getKey(thingName, propertyName));
    }

    @Override
    public void removeAll(String thingName, Set<String> propertyNames) {
        TreeSet<Tuple2<String, String>> propertyKeys = new TreeSet<>(propertyKeyComparator);

        for(String propertyName : propertyNames) {
            propertyKeys.add(getKey(thingName, propertyName));
        }

        cache.removeAll(propertyKeys);
    }

    @Override
    public Tuple2<String, String> getKey(String thingName, String propertyName) {
        return new Tuple2<>(thingName, propertyName);
    }

    private String getThingName(Tuple2<String, String> key) {
        return key._1;
    }

    private String getPropertyName(Tuple2<String, String> key) {
        return key._2;
    }

    private List<Tuple2<String, ValueCollection>> filter(Map<String, ValueCollection> map, IFilter filter) {
        // The filter runs on a parallel stream, so evaluateFilter may be called from several
        // threads at once; a null filter keeps every thing. The order of the resulting list
        // follows the map and is fixed only by the later sort.
        Stream<Map.Entry<String, ValueCollection>> stream = map.entrySet().stream().parallel();

        if(filter != null) {
            stream = stream.filter(entry -> filter.evaluateFilter(entry.getValue()));
        }

        return stream
                .map(entry -> new Tuple2<>(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    private List<Tuple2<String, ValueCollection>> sortAndLimit(List<Tuple2<String, ValueCollection>> list,
                                                               ISort sort,
                                                               int limit, int offset) {
        ISort acutalSort;

        // With no sort given, things are ordered by a SortCollection holding a single
        // GenericSorter built for the "name" field.
        if(sort == null) {
            SortCollection sortCollection = new SortCollection();

            sortCollection.addSort(new GenericSorter("name", true, false));
            acutalSort = sortCollection;
        } else {
            acutalSort = sort;
        }

        // Only the rows up to the end of the requested page are kept, so limit 10 and offset 20
        // keep the first 30 sorted rows. A negative sum of limit and offset makes Stream.limit
        // throw IllegalArgumentException.
        List<Tuple2<String, ValueCollection>> sortedAndLimitedList = list.stream()
                .sorted((t1, t2) -> acutalSort.compare(t1._2, t2._2))
                .limit(limit + offset)
                .collect(Collectors.toList());

        // Cuts out the page. With 25 sorted rows, offset 20 and limit 10, to is clipped from 30 to
        // 25 and rows 20 to 24 remain. With 15 rows, to becomes 15, below the offset, and the list
        // is emptied. A negative offset skips this slicing.
        if (offset >= 0) {
            int to = offset + limit;

            if (to > sortedAndLimitedList.size()) {
                to = sortedAndLimitedList.size();
            }

            if (to < offset) {
                sortedAndLimitedList.clear();
            } else {
                // subList returns a view backed by the collected list.
                sortedAndLimitedList = sortedAndLimitedList.subList(offset, to);
            }
        }

        return sortedAndLimitedList;
    }

    @Override
    public boolean setPropertyValueIfAbsent(String thingName, String propertyName, VTQ newValue) {
        Tuple2<String, String> key = getKey(thingName, propertyName);

        // The existence check and the write both happen inside this one invoke call on the entry,
        // and the processor's Boolean becomes the return value.
        boolean isUpdated = cache.invoke(key, new CacheEntryProcessor<Tuple2<String, String>, VTQ, Boolean>() {
            @Override
            public Boolean process(MutableEntry<Tuple2<String, String>, VTQ> entry, Object... arguments) throws EntryProcessorException {
                // Let's check - if entry absent we'll update it with new value
                // Otherwise don't do anything
                Boolean shouldBeUpdated = !entry.exists();

                if (shouldBeUpdated) {
                    entry.setValue(newValue);
                }

                // True only when the entry was absent and now holds the new value; an existing
                // entry, whatever its value, is left unchanged.
                return shouldBeUpdated;
            }
        });

        return isUpdated;
    }
}
