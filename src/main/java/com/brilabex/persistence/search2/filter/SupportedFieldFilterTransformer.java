package com.brilabex.persistence.search2.filter;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.BetweenFilter;
import com.brilabex.types.data.filters.FilterTransformer;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.filters.MissingValueFilter;
import com.brilabex.types.data.filters.NearFilter;
import com.brilabex.types.data.filters.OrFilterCollection;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.filters.SetFilter;
import com.brilabex.types.data.filters.TagFilter;
import com.brilabex.types.primitives.structs.Location;

import java.util.List;
import java.util.Set;

/**
 * Rewrites a filter tree so it keeps only parts on supported fields. A null result means no filter
 * is left. Each removal only widens the match, so the result never excludes a row the original
 * filter matched.
 */
public class SupportedFieldFilterTransformer implements FilterTransformer<IFilter> {

	protected final PropertyDefinitionCollection supportedFieldDefinitions;
	/**
	 * Set on any change and never reset to false, so it covers every transform run on this
	 * instance.
	 */
	protected boolean didTransform = false;

	/**
	 * Creates a filter transformer which restricts the original filter to the subset of filters which filter by supported field names.
	 * @param supportedFieldDefinitions The collection of property definitions that are supported by the filter.
	 */
	public SupportedFieldFilterTransformer(PropertyDefinitionCollection supportedFieldDefinitions) {
		ArgumentValidator.validateNotNull(supportedFieldDefinitions, "Argument [supportedFieldDefinitions] can not be null.");
		this.supportedFieldDefinitions = supportedFieldDefinitions;
	}

	/**
	 * Gets if this transformer call has transformed the filter.
	 * @return true if transformed.
	 */
	public boolean didTransform(){
		return didTransform;
	}

	@Override
	public IFilter and(List<IFilter> filters) {
		//null subfilters are skipped, every other subfilter is transformed and added to the collection
		AndFilterCollection andFilterCollection = null;
		// Null entries are skipped without being counted.
		for(IFilter filter : filters) {
			if (filter != null) {
				if(andFilterCollection == null) {
					andFilterCollection = new AndFilterCollection();
				}
				andFilterCollection.addFilter(filter.transform(this));
			}
		}

		// This happens for an empty list or a list of only nulls.
		if(andFilterCollection == null) {
			//edge case. The compiler should not create an and filter collection with an empty list
			return null;
		}

		// A single remaining term is returned on its own. Dropping terms from an AND only loosens
		// it, so the remaining terms can be kept.
		if(andFilterCollection.getFilters().size() == 1) {
			//we mark transformed since we are removing the logical AND operator
			didTransform = true;
			return andFilterCollection.getFilter(0);
		} else {
			return andFilterCollection;
		}
	}

	@Override
	public IFilter or(List<IFilter> filters) {
		OrFilterCollection orFilterCollection = null;
		for(IFilter filter : filters) {
			if (filter != null) {
				if(orFilterCollection == null) {
					orFilterCollection = new OrFilterCollection();
				}
				orFilterCollection.addFilter(filter.transform(this));
			}
		}

		if(orFilterCollection == null) {
			//edge case. The compiler should not create an or filter collection with an empty list
			return null;
		}

		// Dropping one branch of an OR would narrow its matches, so the OR is kept only if every
		// branch survives. A null entry in the input also makes the counts differ, which discards
		// the whole OR.
		if(orFilterCollection.getFilters().size() == filters.size())  {
			return orFilterCollection;
		} else {
			//we discarded some of the subfilters so we must discard the entire tree
			didTransform = true;
			return null;
		}
	}

	@Override
	public IFilter range(String fieldName, RangeFilter.Type type, Object value, boolean caseSensitive) {
		if(isSupported(fieldName)) {
			return new RangeFilter(fieldName, type, value, caseSensitive);
		} else {
			//field not supported, discard filter
			didTransform = true;
			return null;
		}
	}

	@Override
	public IFilter between(String fieldName, Object from, Object to, boolean inclusive) {
		if(isSupported(fieldName)) {
			return new BetweenFilter(fieldName, from, to, inclusive);
		} else {
			//field not supported, discard filter
			didTransform = true;
			return null;
		}
	}

	@Override
	public IFilter like(String fieldName, String expression, boolean isSQLPattern, boolean inclusive, boolean caseSensitive) {
		// LIKE is kept only for string-typed fields. An unknown field has no definition, so the
		// filter is dropped.
		if(isLikeSupported(fieldName)) {
			return new LikeFilter(fieldName, expression, isSQLPattern, inclusive, caseSensitive);
		} else {
			//field not supported, discard filter
			didTransform = true;
			return null;
		}
	}

	@Override
	public IFilter missingValue(String fieldName, boolean inclusive) {
		if(isSupported(fieldName)) {
			return new MissingValueFilter(fieldName, inclusive);
		} else {
			//field not supported, discard filter
			didTransform = true;
			return null;
		}
	}

	@Override
	public IFilter near(String fieldName, Location anchorLocation, double distance, String units, boolean inclusive) {
		if(isSupported(fieldName)) {
			return  new NearFilter(fieldName, anchorLocation, distance, units, inclusive);
		} else {
			//field not supported, discard filter
			didTransform = true;
			return null;
		}
	}

	@Override
	public IFilter set(String fieldName, Set<Object> matchItems, boolean inclusive, boolean caseSensitive) {
		if(isSupported(fieldName)) {
			return new SetFilter(fieldName, matchItems, inclusive, caseSensitive);
		} else {
			//field not supported, discard filter
			didTransform = true;
			return null;
		}
	}

	@Override
	public IFilter tag(String fieldName, TagCollection tags, boolean inclusive) {
		if(isSupported(fieldName)) {
			return new TagFilter(fieldName, tags, inclusive);
		} else {
			//field not supported, discard filter
			didTransform = true;
			return null;
		}
	}

	@Override
	public IFilter alwaysTrue(){
		//we are always removing always true filters.
		didTransform = true;
		return null;
	}

	@Override
	public IFilter unknown(IFilter filter) {
		//we can not determine what fields this filter filters on so we must remove it
		didTransform = true;
		return null;
	}

	protected boolean isSupported(String fieldName) {
		return supportedFieldDefinitions.containsKey(fieldName);
	}

	protected PropertyDefinition getPropertyDefinition(String fieldName) {
		// Returns null for a missing field name, which isLikeSupported relies on.
		return supportedFieldDefinitions.getOrDefault(fieldName, null);
	}

	protected boolean isLikeSupported(String fieldName) {
		PropertyDefinition def = getPropertyDefinition(fieldName);
		return def != null && BaseTypes.isStringBaseType(def.getBaseType());
	}
}
