/*
 * Carries the parameters of an audit trail query: a required query and timespan, a maxItems limit
 * and the entity source kept by the QueryCriteria base, plus optional category, user, source ids,
 * offset, sort order and whether ids are returned. Instances come from the constructor or from the
 * nested builder. The builder's setters ignore null, blank or negative input and leave the field
 * at its previous value, and the constructor rejects a missing query or timespan, so a builder
 * that never received them fails at createAuditQueryCriteria.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.Arrays;
import java.util.List;

public final class AuditQueryCriteria extends QueryCriteria {

	private Query query;
	private Timespan timespan;
	private String auditCategory;
	private Long userId;
	private List<Long> sourceIds;
	private boolean oldestFirst;
	private boolean shouldReturnId;
	private long offset;

	public AuditQueryCriteria(Timespan timespan, Query query, boolean oldestFirst, int maxItems, String entityId,
			String auditCategory, long offset, boolean shouldReturnId,Long userId,List<Long> sourceIds) {

		int lowerLimit = 0;
		int upperLimit = Integer.MAX_VALUE;

		// Both null checks run before anything is stored, so a call with a null query or timespan
		// fails without a partly filled object.
		ArgumentValidator.validateNotNull(query, "Query for Audit cannot be null");
		ArgumentValidator.validateNotNull(timespan, "Timespan for Audit cannot be null");
		ArgumentValidator.validateRange(maxItems, lowerLimit, upperLimit, String.format(
				"Maximum number of items (maxItems) to be returned should be greater than %s and lower than %s",
				lowerLimit, upperLimit));

		this.query = query;
		this.timespan = timespan;
		this.auditCategory = auditCategory;
		this.oldestFirst = oldestFirst;
		this.shouldReturnId = shouldReturnId;
		this.offset = offset;
		this.userId = userId;
		this.sourceIds = sourceIds;
		// maxItems and the entity id are stored through the base class setters rather than in
		// fields of this class.
		setMaxItems(maxItems);
		setSource(entityId);
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public Query getQuery() {
		return query;
	}

	public Timespan getTimespan() {
		return timespan;
	}

	public boolean isOldestFirst() {
		return oldestFirst;
	}

	public boolean isIdReturned() {
		return shouldReturnId;
	}

	public String getAuditCategory() {
		return auditCategory;
	}

	public Long getUserId() {
		return userId;
	}

	public List<Long> getSourceIds() {
		return sourceIds;
	}

	public static class AuditQueryCriteriaBuilder {

		private Timespan timespan;
		private Query query;
		private boolean oldestFirst;
		private int maxItems;
		private String entityId;
		private String auditCategory;
		private Long userId;

		private long offset;
		private boolean returnId;
		private List<Long> sourceIds;

		public AuditQueryCriteriaBuilder() {
			// Intentionally empty
		}

		public AuditQueryCriteriaBuilder withTimespan(Timespan timespan) {
			// A null argument keeps the previous value, which is null if never set, and the
			// constructor then rejects it.
			if (timespan != null) {
				this.timespan = timespan;
			}
			return this;
		}

		public AuditQueryCriteriaBuilder withQuery(Query query) {
			if (query != null) {
				this.query = query;
			}
			return this;
		}

		public AuditQueryCriteriaBuilder withOldestFirst(boolean oldestFirst) {
			this.oldestFirst = oldestFirst;
			return this;
		}

		public AuditQueryCriteriaBuilder withMaxItems(int maxItems) {
			int lowerLimit = 0;
			int upperLimit = Integer.MAX_VALUE;

			// Validated here as well as in the constructor, so an out-of-range value fails at this
			// call rather than at build time.
			ArgumentValidator.validateRange(maxItems, lowerLimit, upperLimit,
					String.format("Maximum number of items(maxItems) to be returned should be greater than %s and lower than %s",
							lowerLimit, upperLimit));

			this.maxItems = maxItems;
			return this;
		}

		public AuditQueryCriteriaBuilder withEntityId(String entityId) {
			if (StringUtilities.isNotBlank(entityId)) {
				this.entityId = entityId;
			}
			return this;
		}

		public AuditQueryCriteriaBuilder withAuditCategory(String auditCategory) {
			if (StringUtilities.isNotBlank(auditCategory))
				this.auditCategory = auditCategory;
			return this;
		}

		public AuditQueryCriteriaBuilder withOffset(long offset) {
			// Negative offsets are ignored, so withOffset(-5) leaves the offset at its previous
			// value, 0 if never set.
			if (offset >= 0)
				this.offset = offset;
			return this;
		}

		public AuditQueryCriteriaBuilder withReturnedId(boolean returnId) {
			this.returnId = returnId;
			return this;
		}

		public AuditQueryCriteriaBuilder withSourceIds(Long... sourceIds) {
			// Arrays.asList returns a fixed-size list backed by the argument array; with no
			// arguments the list is empty.
			this.sourceIds = Arrays.asList(sourceIds);
			return this;
		}

		public AuditQueryCriteriaBuilder withUserId(Long userId) {
			this.userId = userId;
			return this;
		}

		public AuditQueryCriteria createAuditQueryCriteria() {
			return new AuditQueryCriteria(this.timespan, this.query, this.oldestFirst, this.maxItems, this.entityId,
					this.auditCategory, this.offset, this.returnId,this.userId,this.sourceIds);
		}
	}
}
