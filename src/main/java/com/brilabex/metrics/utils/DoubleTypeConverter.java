/*
 * Converts boxed numbers, booleans, numeric strings and platform primitive wrappers into a Double,
 * giving null whenever the input is null, cannot be parsed or has a type it does not handle. The
 * Object overload picks a typed overload by runtime type, and the IPrimitiveType overload picks
 * one by the primitive's declared base type, so both end in the same typed conversions.
 */
package com.brilabex.metrics.utils;

import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

public class DoubleTypeConverter {

	public static Double convert(Double valueAsDouble) {
		return valueAsDouble;
	}

	public static Double convert(Integer valueAsInteger) {
		if (valueAsInteger == null) {
			return null;
		}
		return valueAsInteger.doubleValue();
	}

	public static Double convert(Long valueAsLong) {
		if (valueAsLong == null) {
			return null;
		}
		return valueAsLong.doubleValue();
	}

	public static Double convert(Boolean valueAsBoolean) {
		if (valueAsBoolean == null) {
			return null;
		}
		// Booleans become 1.0 for true and 0.0 for false, so they can be summed or averaged like
		// numbers.
		return (valueAsBoolean ? 1.0 : 0.0);
	}

	public static Double convert(String valueAsString) {
	    if (valueAsString == null) {
	        return null;
	    }
	    try {
	        // Double.valueOf accepts decimal and exponent forms, such as "2.5e3" giving 2500.0;
	        // text it cannot parse gives null instead of an exception.
	        return Double.valueOf(valueAsString);
	    }
	    catch (NumberFormatException numberFormatException) {
	        return null;
	    }
	}

	public static Double convert(IPrimitiveType primitive) {
		// A primitive whose value is null gives null without its base type being read; the
		// primitive itself must be non-null.
		Object value = primitive.getValue();
		if (value != null) {
			BaseTypes baseType = primitive.getBaseType();
			// Each cast assumes the stored value matches the declared base type, and a mismatch
			// raises ClassCastException; any other base type falls through to null.
			switch (baseType) {
				case BOOLEAN:
					return convert((Boolean) value);
				case INTEGER:
					return convert((Integer) value);
				case LONG:
					return convert((Long) value);
                case NUMBER:
                    return convert((Double) value);
                case STRING:
                    return convert((String) value);
				default:
                    break;
			}
		}
		return null;
	}

	public static Double convert(Object value) {
	    // A null value matches none of these instanceof tests and ends at null, as do types not
	    // listed here, such as Float.
	    if (value instanceof Double) {
	        return convert((Double) value);
	    }
	    else if (value instanceof IPrimitiveType) {
			return convert((IPrimitiveType) value);
		}
		else if (value instanceof Boolean) {
			return convert((Boolean) value);
		}
		else if (value instanceof Integer) {
			return convert((Integer) value);
		}
		else if (value instanceof Long) {
			return convert((Long) value);
		}
        else if (value instanceof String) {
            return convert((String) value);
        }
		return null;
	}
}
