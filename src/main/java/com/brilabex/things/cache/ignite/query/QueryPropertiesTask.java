package com.brilabex.things.cache.ignite.query;

import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.things.cache.ignite.filter.IgniteFilter;
import com.brilabex.things.cache.ignite.sort.IgniteSort;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteException;
import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.affinity.AffinityKey;
import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.ComputeJobAdapter;
import org.apache.ignite.compute.ComputeJobResult;
import org.apache.ignite.compute.ComputeTaskSplitAdapter;
import org.apache.ignite.resources.IgniteInstanceResource;

/**
 * Runs a property query on the Ignite property value cache: reads the cached values of the
 * given properties of every given thing, then filters, sorts and pages the rows. The result map
 * holds "data", a list of (thing name, values) rows with values aligned to the argument's
 * fieldIndex, and "count", the number of rows that passed the filter before paging. In a row, a
 * null slot is a property that is not cached and a {@link NullValue} one cached as null.
 */
public class QueryPropertiesTask extends ComputeTaskSplitAdapter<QueryPropertiesArgs, Map<String, Object>> {
	private static final long serialVersionUID = 1L;

	private static final String DATA = "data";
	private static final String COUNT = "count";

	/* Field of the cached "VTQ" binary objects that holds the value bytes (see IgnitePropertyValueCache) */
	private static final String VALUE_FIELD = "value";

	@Override
	protected Collection<? extends ComputeJob> split(int gridSize, QueryPropertiesArgs args) {
		// One job does the whole query whatever the grid size, and cache.getAll reaches entries
		// held on other nodes.
		return Collections.singletonList(new QueryPropertiesJob(args));
	}

	@Override
	public Map<String, Object> reduce(List<ComputeJobResult> results) {
		// split makes exactly one job, so its result is the whole answer.
		return results.get(0).getData();
	}

	private static class QueryPropertiesJob extends ComputeJobAdapter {
		private static final long serialVersionUID = 1L;

		/**
		 * Injected on the node where the job runs. The field is transient because the instance is
		 * not sent with the job.
		 */
		@IgniteInstanceResource
		private transient Ignite ignite;

		private final QueryPropertiesArgs args;

		QueryPropertiesJob(QueryPropertiesArgs args) {
			this.args = args;
		}

		@Override
		public Object execute() {
			Map<String, Integer> fieldIndex = args.getFieldIndex();
			List<IPrimitiveType<?, ?>> defaults = args.getDefaults();
			// withKeepBinary leaves the cached values as BinaryObject, so only the value bytes
			// field is read from them.
			IgniteCache<AffinityKey<Tuple2<String, String>>, BinaryObject> cache = ignite.<AffinityKey<Tuple2<String, String>>, BinaryObject>cache(args.getCacheName()).withKeepBinary();

			// every requested thing gets a row, so it can match the filter with nothing cached
			Map<String, IPrimitiveType<?, ?>[]> rows = new HashMap<>();
			Set<AffinityKey<Tuple2<String, String>>> keys = new HashSet<>();
			for (String thingName : args.getThingNames()) {
				rows.put(thingName, new IPrimitiveType<?, ?>[fieldIndex.size()]);
				for (String propertyName : fieldIndex.keySet()) {
					// The thing name is the affinity part, so all keys of one thing map to the
					// same node.
					keys.add(new AffinityKey<>(new Tuple2<>(thingName, propertyName), thingName));
				}
			}

			for (Map.Entry<AffinityKey<Tuple2<String, String>>, BinaryObject> entry : cache.getAll(keys).entrySet()) {
				// keys come back in binary form because the cache keeps binary
				Object rawKey = entry.getKey();
				@SuppressWarnings("unchecked")
				AffinityKey<Tuple2<String, String>> key = rawKey instanceof BinaryObject
						? ((BinaryObject) rawKey).<AffinityKey<Tuple2<String, String>>>deserialize()
						: (AffinityKey<Tuple2<String, String>>) rawKey;
				IPrimitiveType<?, ?> value = readValue(entry.getValue());
				// Every returned key was requested, so both lookups hit. A value that reads as
				// null becomes a NullValue, which keeps it apart from a never-cached slot, which
				// stays null.
				rows.get(key.key()._1)[fieldIndex.get(key.key()._2)] = value == null ? new NullValue() : value;
			}

			IgniteFilter filter = args.getFilter();
			List<Tuple2<String, IPrimitiveType<?, ?>[]>> filtered = new ArrayList<>();
			for (Map.Entry<String, IPrimitiveType<?, ?>[]> row : rows.entrySet()) {
				// The filter sees raw rows, with null slots for uncached properties, and gets
				// defaults to fill them.
				if (filter == null || filter.evaluate(fieldIndex, defaults, row.getValue())) {
					filtered.add(new Tuple2<>(row.getKey(), row.getValue()));
				}
			}

			IgniteSort sort = args.getSort();
			int limit = args.getLimit();
			int offset = args.getOffset();
			// Only the first limit + offset rows are kept after sorting, then the page from
			// offset is cut out of them; a negative offset keeps all the kept rows.
			List<Tuple2<String, IPrimitiveType<?, ?>[]>> page = filtered.stream()
					.sorted((row1, row2) -> sort == null ? 0 : sort.compare(fieldIndex, defaults, row1._1, row1._2, row2._1, row2._2))
					.limit(limit + offset)
					.collect(Collectors.toList());
			if (offset >= 0) {
				// The end is clipped to the kept rows. For example, 5 kept rows with offset 8 and
				// limit 10 give to = 5, which is below offset, so the page is empty.
				int to = Math.min(offset + limit, page.size());
				// The page is copied rather than kept as a subList view of the larger list.
				page = to < offset ? new ArrayList<>() : new ArrayList<>(page.subList(offset, to));
			}

			Map<String, Object> result = new HashMap<>();
			result.put(DATA, page);
			result.put(COUNT, filtered.size());
			return result;
		}

		private static IPrimitiveType<?, ?> readValue(BinaryObject vtq) {
			byte[] bytes = vtq.<byte[]>field(VALUE_FIELD);
			try {
				return BaseTypes.ReadPrimitiveFromByteArray(bytes,
						new SerializationOptions(new SerializationOption[] { SerializationOptions.ModeOption.IMPORT, SerializationOptions.BinarySerializationOption.INCLUDE_ORDINAL, SerializationOptions.SecurityOption.BYPASS_DECRYPT_TEST }));
			} catch (Exception e) {
				// Any read failure fails the job as an IgniteException rather than leaving a slot
				// empty.
				throw new IgniteException(e);
			}
		}
	}
}
