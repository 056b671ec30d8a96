/*
 * Singleton handler for DatetimePrimitive values, stored as SQL TIMESTAMP and indexed in
 * value_timestamp.
 */
package com.brilabex.persistence.common.sql.properties;

import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;

import java.sql.Timestamp;

import org.joda.time.DateTime;

public class DateTimePropertyHandler extends AbstractPropertyHandler {

	private static final String PROPERTY_VTQ_INDEXED_COLUMN_NAME = "value_timestamp";
	private static final DateTimePropertyHandler instance = new DateTimePropertyHandler();
	
	public static DateTimePropertyHandler getInstance() {
		return instance;
	}
	
	protected DateTimePropertyHandler() {
		super(java.sql.Types.TIMESTAMP, true, PROPERTY_VTQ_INDEXED_COLUMN_NAME, DatetimePrimitive.class);
	}
	
	/**
	 * Narrows the return type to Timestamp. The base check returns null for non-datetime
	 * primitives; otherwise the Joda DateTime becomes epoch milliseconds, so its time zone is
	 * dropped and two DateTimes for the same instant in different zones give equal Timestamps.
	 */
	@Override
	public Timestamp getSqlValue(IPrimitiveType<?, ?> primitive) {
		Object value = super.getSqlValue(primitive);
		if(value == null) {
			return null;
		}
		return new Timestamp(((DateTime)value).toInstant().getMillis());
	}
}
