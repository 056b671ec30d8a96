/*
 * Holds one immutable reading: a value for a named property of a named thing at a timestamp,
 * tagged with an OpType. Instances come from the public constructor or from the nested Builder,
 * whose build() passes its fields to that constructor, so both paths share its non-null checks on
 * timestamp and value. Ordering sorts by timestamp, then thing name, then property name, while
 * equality and hashing cover all five fields.
 */
package com.brilabex.system.subsystems.eventprocessing;

import java.io.Serializable;
import java.util.Objects;

public class ThingPropertyValue implements Serializable, Comparable<ThingPropertyValue> {

	private static final long serialVersionUID = 1L;

	/**
	 * The opType values operator types
	 */
	public enum OpType {
		CATEGORICAL,
		BOOLEAN,
		ORDINAL,
		CONTINUOUS,
		INFORMATIONAL,
		TEMPORAL,
		ENTITY_ID,
		UNKNOWN
	}

	private final String thingName;
	private final String propertyName;
	private final Long timestamp;
	private final Object value;
	private final OpType opType;

	/**
	 * Leaves every field null and skips the public constructor's checks; compareTo on such an
	 * instance throws NullPointerException on its timestamp.
	 */
	ThingPropertyValue() {
		this.thingName = null;
		this.propertyName = null;
		this.timestamp = null;
		this.value = null;
		this.opType = null;
	}

	/**
	 * Constructor. The timestamp and value must not be null.
	 */
	public ThingPropertyValue(String thingName, String propertyName, Long timestamp, Object value, OpType opType) {
		// Only timestamp and value are checked; thingName, propertyName and opType may stay null,
		// which compareTo and equals both tolerate.
		Objects.requireNonNull(timestamp);
		Objects.requireNonNull(value);

		this.thingName = thingName;
		this.propertyName = propertyName;
		this.timestamp = timestamp;
		this.value = value;
		this.opType = opType;
	}

	public String getThingName() {
		return thingName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public int compareTo(ThingPropertyValue thingPropertyValue) {
		// Names are compared only when timestamps are equal. value and opType take no part, so two
		// instances that differ only there compare as 0 although equals returns false.
		int comparison = this.timestamp.compareTo(thingPropertyValue.timestamp);
		if (comparison == 0) {
			// A null name is read as the empty string, so null and "" tie and null sorts first:
			// with equal timestamps, null against "a" compares "" with "a" and gives a negative
			// result.
			String currentThingName = (this.thingName == null) ? "" : this.thingName;
			String otherThingName = (thingPropertyValue.thingName == null) ? "" : thingPropertyValue.thingName;
			comparison = currentThingName.compareTo(otherThingName);
		}

		if (comparison == 0) {
			String currentPropertyName = (this.propertyName == null) ? "" : this.propertyName;
			String otherPropertyName = (thingPropertyValue.propertyName == null) ? "" : thingPropertyValue.propertyName;
			comparison = currentPropertyName.compareTo(otherPropertyName);
		}

		return comparison;
	}

	@Override
	public int hashCode() {
		// Mixes the same five fields that equals compares, so equal instances give equal hashes;
		// Objects.hashCode maps a null field to 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + Objects.hashCode(thingName);
		result = prime * result + Objects.hashCode(propertyName);
		result = prime * result + Objects.hashCode(timestamp);
		result = prime * result + Objects.hashCode(value);
		result = prime * result + Objects.hashCode(opType);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		ThingPropertyValue other = (ThingPropertyValue) obj;

		if (!Objects.equals(this.thingName, other.thingName)) {
			return false;
		}
		if (!Objects.equals(this.propertyName, other.propertyName)) {
			return false;
		}
		if (!Objects.equals(this.timestamp, other.timestamp)) {
			return false;
		}
		if (!Objects.equals(this.value, other.value)) {
			return false;
		}
		if (!Objects.equals(this.opType, other.opType)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ThingPropertyValue [thingName=" + this.thingName + ", propertyName=" + this.propertyName
				+ ", timestamp=" + this.timestamp + ", opType=" + this.opType + ", value=" + this.value + "]";
	}


	public static Builder builder(ThingPropertyValue thingValue) {
		return new Builder(thingValue);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private String thingName;
		private String propertyName;
		private Long timestamp;
		private Object value;
		private OpType opType;

		private Builder() {
			super();
		}

		/**
		 * Copies every field, so a later value(long), value(double) or value(boolean) call keeps
		 * the copied opType unless it was null.
		 */
		private Builder(ThingPropertyValue value) {
			this.thingName = value.thingName;
			this.propertyName = value.propertyName;
			this.timestamp = value.timestamp;
			this.value = value.value;
			this.opType = value.opType;
		}

		public Builder thingName(String thingName) {
			this.thingName = thingName;
			return this;
		}

		public Builder propertyName(String propertyName) {
			this.propertyName = propertyName;
			return this;
		}

		public Builder timestamp(Long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public Builder timestamp(long timestamp) {
			return timestamp(Long.valueOf(timestamp));
		}

		public Builder value(Object value) {
			this.value = value;
			return this;
		}

		/**
		 * Sets a default opType only when none is set yet, so order matters: builder().value(true)
		 * gives BOOLEAN, but builder().value(3L).value(true) keeps CONTINUOUS, and a later
		 * opType(...) call overrides either.
		 */
		public Builder value(long value) {
			if (this.opType == null) {
				opType(OpType.CONTINUOUS);
			}
			return value(Long.valueOf(value));
		}

		public Builder value(double value) {
			if (this.opType == null) {
				opType(OpType.CONTINUOUS);
			}
			return value(Double.valueOf(value));
		}

		public Builder value(boolean value) {
			if (this.opType == null) {
				opType(OpType.BOOLEAN);
			}
			return value(Boolean.valueOf(value));
		}

		public Builder opType(OpType opType) {
			this.opType = opType;
			return this;
		}

		/**
		 * Throws NullPointerException when timestamp or value was never set; each call makes a new
		 * instance from the builder's current fields.
		 */
		public ThingPropertyValue build() {
			return new ThingPropertyValue(this.thingName, this.propertyName, this.timestamp, this.value, this.opType);
		}
	}
}
