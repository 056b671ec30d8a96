/*
 * Stores VTQ values per thing and property in an Ignite cache that keeps entries in binary form.
 * Each entry key is an AffinityKey wrapping a (thingName, propertyName) tuple, with the thing name
 * as affinity, so one thing's properties share a partition. VTQs go through toBinaryObject and
 * fromBinaryObject, which use a binary object with time, quality and value fields. Conditional
 * writes run as entry processors through invoke, so the read, compare and write happen together on
 * the entry. Bulk calls gather keys in collections sorted by PropertyKeyComparator. query hands
 * filtering, sorting and paging to QueryPropertiesTask and maps its positional arrays back to
 * property names.
 */
package com.brilabex.things.cache.ignite;

import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.things.cache.ignite.filter.IgniteAlwaysTrueFilter;
import com.brilabex.things.cache.ignite.filter.IgniteFilter;
import com.brilabex.things.cache.ignite.filter.IgniteFilterTransformer;
import com.brilabex.things.cache.ignite.query.NullValue;
import com.brilabex.things.cache.ignite.query.QueryPropertiesArgs;
import com.brilabex.things.cache.ignite.query.QueryPropertiesTask;
import com.brilabex.things.cache.ignite.sort.IgniteGenericSort;
import com.brilabex.things.cache.ignite.sort.IgniteSort;
import com.brilabex.things.cache.ignite.sort.IgniteSortTransformer;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.ISort;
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

import javax.cache.Cache;
import javax.cache.processor.EntryProcessorException;
import javax.cache.processor.MutableEntry;

import org.apache.ignite.IgniteBinary;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.binary.BinaryObjectBuilder;
import org.apache.ignite.binary.BinaryObjectException;
import org.apache.ignite.cache.CacheEntryProcessor;
import org.apache.ignite.cache.affinity.AffinityKey;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class IgnitePropertyValueCache implements PropertyValueCache {
	/* Ignite instance name */
	private static final String IGNITE_INSTANCE_NAME = "twx-core-server";
	
	/* Ignite cache instance */
	private final IgniteCache<AffinityKey<Tuple2<String, String>>, BinaryObject> igniteCache;
	
	/* Field names used for marshalling values between VTQ and BinaryObject */
	private static class VTQBinaryObjectFields {
		/**
		 * These field names are shared by toBinaryObject, fromBinaryObject and the timestamp check
		 * in setAndGetPropertyValue; renaming one breaks reading entries already stored.
		 */
		private static final String VALUE = "value";
		private static final String TIME = "time";
		private static final String QUALITY = "quality";
	}
	
	/**
	 * Orders keys by thing name, then by property name; for example ("pump1","flow") comes before
	 * ("pump1","temp"), which comes before ("pump2","flow"). The affinity part is not compared,
	 * and a TreeMap or TreeSet built with this comparator treats keys with equal tuples as one
	 * entry. A null name makes compareTo throw NullPointerException.
	 */
	private static class PropertyKeyComparator implements Comparator<AffinityKey<Tuple2<String, String>>> {

		@Override
		public int compare(AffinityKey<Tuple2<String, String>> o1,
				AffinityKey<Tuple2<String, String>> o2) {
			Tuple2<String, String> t1 = o1.key();
			Tuple2<String, String> t2 = o2.key();
			
			int result = t1._1.compareTo(t2._1);
			
			return result == 0 ? t1._2.compareTo(t2._2) : result;
		}
		
	}
	
	/**
	 * One stateless comparator instance, reused by every sorted map and set built in the bulk
	 * methods.
	 */
	private final PropertyKeyComparator propertyKeyComparator = new PropertyKeyComparator();

	/**
	 * Creates a new instance of the Apache Ignite
	 * implementation of the PropertyValueCache
	 * 
	 * @param cache
	 *            An Ignite <code>Cache</code> implementation
	 */
	@SuppressWarnings("unchecked")
	public IgnitePropertyValueCache(
			Cache<AffinityKey<Tuple2<String, String>>, BinaryObject> cache) {
		// The cast needs the supplied cache to be an IgniteCache, or a ClassCastException is
		// thrown. withKeepBinary makes values, and keys, stay BinaryObject instead of being
		// deserialized; this is why the entry processors receive BinaryObject values and why
		// getAll deserializes the returned keys.
		this.igniteCache = ((IgniteCache<AffinityKey<Tuple2<String, String>>, BinaryObject>) cache)
				.withKeepBinary();
	}

	/**
	 * The timestamp and binary value are built on the caller side and passed as invoke arguments.
	 * If the key has no entry, nothing is written and null is returned, so only put, putAll or
	 * setPropertyValueIfAbsent create entries. The old VTQ is returned whether or not it was
	 * replaced. With old time 1000 and new time 2000, the value is written and the 1000 VTQ is
	 * returned. With old time 2000 and new time 1000, it is not written unless forced, yet the
	 * 2000 VTQ is still returned. Equal times are not written unless forced, since the test is
	 * strict.
	 */
	@Override
	public VTQ setAndGetPropertyValue(String thingName, String key, final VTQ newVTQ,
			final boolean forceOverwriteCurrentValue) {
		// insert params
		final Object[] params = new Object[] { newVTQ.getTime().getMillis(),
				this.toBinaryObject(newVTQ), forceOverwriteCurrentValue, null };

		// The processor's result type is Object, so it is cast to BinaryObject; a null result
		// stays null through fromBinaryObject.
		VTQ result = fromBinaryObject((BinaryObject) this.igniteCache.invoke(
				this.getAffinityKey(this.getKey(thingName, key), thingName),
				new CacheEntryProcessor<AffinityKey<Tuple2<String, String>>, BinaryObject, Object>() {
					@Override
					public Object process(
							MutableEntry<AffinityKey<Tuple2<String, String>>, BinaryObject> entry,
							Object... params)
							throws EntryProcessorException {
						// get parameter values
						try {
							// Arguments are read by position: 0 is the new time in millis, 1 the
							// new binary value and 2 the force flag. This order must match the
							// params array built above.
							long newTimestamp = (long) params[0];
							BinaryObject newValue = (BinaryObject) params[1];
							boolean forceOverwriteCurrentValue = (boolean) params[2];
	
							long oldTimestamp;
							BinaryObjectBuilder bldr = null;
							BinaryObject oldValue;
	
							// get the old value and timestamp
							if (entry.exists()) {
								// Cloned before any setValue, so the returned object still shows
								// the state before the write.
								oldValue = entry.getValue().clone();
								bldr = entry.getValue().toBuilder();
								// TIME holds the epoch millis written by toBinaryObject.
								oldTimestamp = bldr
										.<Long> getField(VTQBinaryObjectFields.TIME);
							} else {
								// return nothing - no old value, not inserted
								// into cache
								return null;
							}
	
							// apply old and new to cache, return old value
							if (forceOverwriteCurrentValue
									|| oldTimestamp < newTimestamp) {
								// set value
								entry.setValue(newValue);
							}
	
							return oldValue;
						} catch (Exception ex) {
							// Any failure in the processor, such as a bad cast of an argument, is
							// wrapped unchecked; per JSR 107, invoke then reports it as an
							// EntryProcessorException.
							throw new RuntimeException(ex);
						}
					}
				}, params));

		return result;
	}
	
	/**
	 * Create-only write. The existence check and the write run in one entry processor, so of two
	 * concurrent callers at most one sees the entry as absent and writes. An existing entry is
	 * never touched, whatever its timestamp.
	 */
	@Override
	public boolean setPropertyValueIfAbsent(String thingName,
			String propertyName, VTQ newValue) {
		// Marshalled before invoke, so the processor only stores the ready binary value.
		final Object[] params = new Object[] {
				this.toBinaryObject(newValue)
		};
		
		AffinityKey<Tuple2<String, String>> key = 
				this.getAffinityKey(
						this.getKey(thingName, propertyName),
						thingName);

		boolean isUpdated = this.igniteCache.invoke(key,
				new CacheEntryProcessor<AffinityKey<Tuple2<String, String>>, BinaryObject, Boolean>(){

					@Override
					public Boolean process(MutableEntry<AffinityKey<Tuple2<String,String>>, BinaryObject> entry,
							Object... arguments) throws EntryProcessorException {
						// get the new value
							BinaryObject value = (BinaryObject) arguments[0];
						
						// only set the value if there is no existing entry
						boolean shouldBeUpdated = !entry.exists();
				
						if(shouldBeUpdated){
							entry.setValue(value);
						}
		
						// True only when this call created the entry.
						return shouldBeUpdated;
					}
					
				}, params);
		
		return isUpdated;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void put(String thingName, String key, VTQ vtq) {
		// Unconditional overwrite with no timestamp check; it creates the entry if it is missing.
		this.igniteCache.put(this.getAffinityKey(
				this.getKey(thingName, key), thingName),
				this.toBinaryObject(vtq));
	}
	
	@Override
	public void putAll(String thingName, Map<String, VTQ> values) {
		// Sorted by PropertyKeyComparator, so each bulk put hands Ignite its keys in the same
		// thing-then-property order.
		Map<AffinityKey<Tuple2<String, String>>, BinaryObject> insertValues = new TreeMap<>(this.propertyKeyComparator);

		for (Map.Entry<String, VTQ> entry : values.entrySet()) {
			insertValues.put(this.getAffinityKey(this.getKey(thingName, entry.getKey()), thingName),
					this.toBinaryObject(entry.getValue()));
		}

		this.igniteCache.putAll(insertValues);
	}

	/**
	 * The affinity comes from each tuple's first element. Tuples built with getKey therefore land
	 * beside the entries written by the single-thing methods.
	 */
	@Override
	public void putAll(Map<Tuple2<String, String>, VTQ> map) {
		Map<AffinityKey<Tuple2<String, String>>, BinaryObject> insertMap = new TreeMap<AffinityKey<Tuple2<String, String>>, BinaryObject>(this.propertyKeyComparator);

		for (Map.Entry<Tuple2<String, String>, VTQ> entry : map.entrySet()) {
			insertMap.put(this.getAffinityKey(entry.getKey(), this.getThingName(entry.getKey())), this.toBinaryObject(entry.getValue()));
		}
		
		this.igniteCache.putAll(insertMap);
	}

	@Override
	public VTQ get(String thingName, String key) {
		// retrieve the value and marshall to VTQ
		return fromBinaryObject(this.igniteCache.get(this.getAffinityKey(
				this.getKey(thingName, key), thingName)));
	}

	@Override
	public Map<String, VTQ> getAll(String thingName, Set<String> keys) {
		// Delegates with a single thing. The nested result has no entry for a thing when none of
		// its requested properties are cached, hence the null check below.
		Map<String, VTQ> result = this.getAll(
				Collections.singleton(thingName),
				keys
				).get(thingName);
		
		// Callers always get a map; it is empty when nothing was found.
		return result == null ? new HashMap<String, VTQ>() : result;
	}
	
	/**
	 * Builds the cross product of keys: 2 things and 3 properties give 6 keys, fetched in one
	 * getAll call. Keys with no entry are absent from Ignite's result, so inner maps hold only
	 * cached properties, and a thing with none of them gets no inner map at all.
	 */
	@Override
	public Map<String, Map<String, VTQ>> getAll(Set<String> thingNames, Set<String> propertyNames) {
		TreeSet<AffinityKey<Tuple2<String, String>>> propertyKeys 
			= new TreeSet<AffinityKey<Tuple2<String, String>>>(this.propertyKeyComparator);
		
		// create a list of all keys
		for(String thingName : thingNames){
			for(String propertyName : propertyNames){
				// generate a thing / property unique key for the cache
				// and add it to the list
				propertyKeys.add(this.getAffinityKey(
									this.getKey(thingName, propertyName),
									thingName));
			}
		}

		// get all of the values
		Map<AffinityKey<Tuple2<String, String>>, BinaryObject> propertyKeyEntries = this.igniteCache.getAll(propertyKeys);
		
		// thingName -> propertyName -> <value, quality, timestamp>
		Map<String, Map<String, VTQ>> thingNameToPropertyNameMap = new HashMap<>();
		
		for(Map.Entry<AffinityKey<Tuple2<String, String>>, BinaryObject> propertyKeyEntry : propertyKeyEntries.entrySet()){
			// keys are returned in binary form because the cache keeps binary
			AffinityKey<Tuple2<String, String>> propertyKey = ((BinaryObject) propertyKeyEntry.getKey()).deserialize();
			// The tuple is split back by position: the first element is the thing, the second the
			// property.
			String thingName = this.getThingName(propertyKey.key());
			String propertyName = this.getPropertyName(propertyKey.key());
			
			// get the value map
			Map<String, VTQ> propertyNameToPropertyValueMap = thingNameToPropertyNameMap.get(thingName);
			
			// The inner map is created the first time a property of this thing appears.
			if(propertyNameToPropertyValueMap == null){
				propertyNameToPropertyValueMap = new HashMap<>();
				thingNameToPropertyNameMap.put(thingName, propertyNameToPropertyValueMap);
			}
			
			// add the entry
			propertyNameToPropertyValueMap.put(propertyName, fromBinaryObject(propertyKeyEntry.getValue()));
		}
		
		return thingNameToPropertyNameMap;
	}

	/**
	 * The returned map holds two entries. "data" is a list of (thing name, property map) pairs in
	 * the order the task returned them. "count" is passed through unchanged from the task. With no
	 * filter every entry is accepted; with no sort a generic sort on the field "name" is used.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> query(Set<String> thingNames,
			Collection<PropertyDefinition> propertyDefinitions,
			IFilter filter, 
			ISort sort,
			int limit,
			int offset) throws Exception {
		final Map<String, Object> result = new HashMap<String, Object>();
		
		// process filter and sort conditions
		IgniteFilter igniteFilter = null;
		IgniteSort igniteSort = null;
		String dataString = "data";
		String countString = "count";
		
		if(filter == null){
			igniteFilter = new IgniteAlwaysTrueFilter();
		} else {
			igniteFilter = filter.transform(IgniteFilterTransformer
					.getInstance());
		}
		
		if(sort == null){
			igniteSort = new IgniteGenericSort("name", true, false);
		} else {
			igniteSort = sort.transform(IgniteSortTransformer.getInstance());
		}

		// create a list of properties
		List<PropertyDefinition> propertyDefinitionsClone = new ArrayList<>();
		// Copied to a list so that each property definition has a fixed position. Index i in
		// fieldIndex, in defaults and in each row array from the task all refer to the same
		// definition.
		propertyDefinitionsClone.addAll(propertyDefinitions);
		
		// create the metadata needed to transform values for the compute
		Map<String, Integer> fieldIndex = new HashMap<>();
		// A definition's own default is used when it has one; otherwise BaseTypes supplies the
		// default for its base type. For example, [temp, status] gives fieldIndex {temp:0,
		// status:1} and two defaults in that order.
		List<IPrimitiveType<?,?>> defaults = new ArrayList<IPrimitiveType<?,?>>();
		for (int index = 0; index < propertyDefinitionsClone.size(); index++) {
			PropertyDefinition propertyDefinition = propertyDefinitionsClone
					.get(index);
			BaseTypes baseType = propertyDefinition.getBaseType();
			
			// add the field index mapping
			fieldIndex.put(propertyDefinition.getName(), index);
			
			// add the default value
			defaults
					.add(propertyDefinition.hasDefaultValue() ? propertyDefinition.getDefaultValue() : BaseTypes.GetDefault(baseType));
		}
		
		// assemble args
		QueryPropertiesArgs queryPropertiesArgs = new QueryPropertiesArgs(
				this.igniteCache.getName(),
				thingNames,
				fieldIndex,
				defaults,
				igniteFilter,
				igniteSort,
				limit,
				offset);
		
		// run query
		final Map<String, Object> computeMapResult = Ignition.ignite(IGNITE_INSTANCE_NAME)
				.compute().<QueryPropertiesArgs, Map<String, Object>> execute(
						QueryPropertiesTask.class, queryPropertiesArgs);
		
		// add the list of items
		List<Tuple2<String, IPrimitiveType<?,?>[]>> computeResult = (List<Tuple2<String, IPrimitiveType<?,?>[]>>) computeMapResult.get(dataString);

		// transform back into the real values
		List<Tuple2<String, Map<String, IPrimitiveType<?,?>>>> data = new ArrayList<>();
		
		// Each row pairs a thing name with an array aligned to propertyDefinitionsClone. A null
		// slot is skipped, so that property is left out of the map. A NullValue slot is kept as
		// the key mapped to null. For example, ("pump1", [v, null, NullValue]) becomes {first: v,
		// third: null}.
		for(Tuple2<String, IPrimitiveType<?,?>[]> entry : computeResult){
			Map<String, IPrimitiveType<?,?>> thingPropertyMap = new HashMap<>();
			// The pair is added before its map is filled. The map is shared by reference, so the
			// later puts still show up in data.
			data.add(new Tuple2<String, Map<String, IPrimitiveType<?,?>>>(entry._1, thingPropertyMap));
			
			for(int index = 0; index < entry._2.length; index++){
				// transform the data
				IPrimitiveType<?,?> temporaryValue = entry._2[index];
				
				if(temporaryValue == null){
					continue;
				}
				
				thingPropertyMap.put(
							propertyDefinitionsClone.get(index).getName(),
							temporaryValue instanceof NullValue ? null : temporaryValue);
			}
		}

		// add sorted and filtered and limited and offset entries
		result.put(dataString, data);
		// add the total count
		result.put(countString, computeMapResult.get(countString));
		
		return result;
	}
	
	@Override
	public void remove(String thingName, String key) {
		this.igniteCache.remove(this.getAffinityKey(
				this.getKey(thingName, key), thingName));
	}

	/**
	 * The keys are sorted the same way as in the bulk puts. Property names with no entry are
	 * passed along like the rest.
	 */
	@Override
	public void removeAll(String thingName, Set<String> keys) {
		TreeSet<AffinityKey<Tuple2<String, String>>> propertyKeys = new TreeSet<AffinityKey<Tuple2<String, String>>>(this.propertyKeyComparator);

		// create a list of the affinity keys to remove
		for (String key : keys) {
			propertyKeys.add(this.getAffinityKey(this.getKey(thingName, key), thingName));
		}
		
		this.igniteCache.removeAll(propertyKeys);
	}

	/**
	 * Get the key used to identify elements stored in this cache
	 * 
	 * @return The key or keys used to identify the record
	 */
	@Override
	public Tuple2<String, String> getKey(final String thingName,
			final String propertyName) {
		// This plain tuple identifies the record; getAffinityKey adds the affinity wrapper when
		// the cache is accessed.
		return new Tuple2<String, String>(thingName, propertyName);
	}
	
	/**
	 * The thing name is used as the affinity key, which Ignite uses to place the entry in a
	 * partition.
	 */
	private AffinityKey<Tuple2<String, String>> getAffinityKey(Tuple2<String, String> key, String affinityKey){
		return new AffinityKey<Tuple2<String,String>>(key, affinityKey);
	}

	/**
	 * Marshalls the <b>VTQ</b> entity into a <b>BinaryObject</b>
	 * 
	 * @param vtq
	 *            The <b>VTQ</b> entity to marshall
	 * 
	 * @return The <b>BinaryObject</b>
	 * 
	 */
	private BinaryObject toBinaryObject(VTQ vtq) throws BinaryObjectException {
		byte[] value;

		try {
			// Written in EXPORT mode with INCLUDE_ORDINAL; fromBinaryObject reads the bytes back
			// with IMPORT and INCLUDE_ORDINAL, so the two option sets must stay paired.
			value = BaseTypes.WritePrimitiveToByteArray(
					vtq.getValue(),
					new SerializationOptions(new SerializationOption[] { SerializationOptions.ModeOption.EXPORT, SerializationOptions.BinarySerializationOption.INCLUDE_ORDINAL }));
		} catch (Exception e) {
			// Serialization failures become unchecked, so put, putAll and the conditional writes
			// throw RuntimeException.
			throw new RuntimeException(e);
		}

		// Build the VTQ for the cache
		IgniteBinary igniteBinary = Ignition.ignite(IGNITE_INSTANCE_NAME).binary();
		// The binary type "VTQ" has three fields: time as long millis, quality as its string form,
		// and value as serialized bytes.
		BinaryObjectBuilder binaryObjectBuilder = igniteBinary.builder("VTQ");
		binaryObjectBuilder.setField(VTQBinaryObjectFields.TIME, vtq.getTime().getMillis());
		// Read back with QualityStatus.valueOf, so this string must match a constant name accepted
		// by valueOf.
		binaryObjectBuilder.setField(VTQBinaryObjectFields.QUALITY, vtq.getQuality().toString());
		binaryObjectBuilder.setField(VTQBinaryObjectFields.VALUE, value);
		return binaryObjectBuilder.build();
	}

	/**
	 * Marshalls a <b>BinaryObject</b> entity into a <b>VTQ</b>
	 * 
	 * @param binaryObject
	 *            The <b>BinaryObject</b> to read
	 * 
	 * @return The <b>VTQ</b> entity
	 * 
	 */
	private VTQ fromBinaryObject(BinaryObject binaryObject) {
		// Null is returned for a cache miss, which get and setAndGetPropertyValue pass on to their
		// callers.
		if (binaryObject == null)
			return null;

		// get the VTQ information
		VTQ vtq = new VTQ();
		// The time is rebuilt in UTC from the stored millis; the instant is kept but the original
		// time zone is not.
		vtq.setTime(new DateTime(binaryObject.<Long> field(VTQBinaryObjectFields.TIME), DateTimeZone.UTC));
		vtq.setQuality(QualityStatus.valueOf(binaryObject.<String> field(VTQBinaryObjectFields.QUALITY)));

		// get the value - read the binary bits
		byte[] bytes = binaryObject.<byte[]> field(VTQBinaryObjectFields.VALUE);
		IPrimitiveType<?, ?> value;

		try {
			value = BaseTypes.ReadPrimitiveFromByteArray(
					bytes,
					new SerializationOptions(new SerializationOption[] { SerializationOptions.ModeOption.IMPORT, SerializationOptions.BinarySerializationOption.INCLUDE_ORDINAL, SerializationOptions.SecurityOption.BYPASS_DECRYPT_TEST }));
		} catch (Exception e) {
			// Deserialization failures reach callers of get, getAll and setAndGetPropertyValue as
			// RuntimeException.
			throw new RuntimeException(e);
		}

		vtq.setValue(value);

		// return the entity
		return vtq;
	}
	
	/**
	 * The first tuple element is the thing, as getKey places it.
	 */
	private String getThingName(Tuple2<String,String> key){
		return key._1;
	}
	
	/**
	 * The second tuple element is the property, as getKey places it.
	 */
	private String getPropertyName(Tuple2<String,String> key){
		return key._2;
	}
}
