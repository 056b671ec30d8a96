package com.brilabex.connectors.http.swagger;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.BaseTypes;

/**
 * This class is used as a utility class for mapping swagger types to BrilaBex base types.
 */
public class SwaggerTwxTypeMap {

    /**
     * Mapping swagger and BrilaBex types.
     * Some swagger types require a format
     */
    public static String getBaseType(String type, String format) {
        // A null or empty type maps to STRING, as does any type not listed below.
        if (StringUtilities.isNonEmpty(type)) {
            switch (type.toLowerCase()) {
                case "string":
                    // Formats are compared case-insensitively. Only date, date-time and datetime give
                    // DATETIME, and password gives PASSWORD. Any other format stays STRING.
                    if (StringUtilities.isNonEmpty(format)) {
                        switch (format.toLowerCase()) {
                            case "date":
                            case "date-time":
                            case "datetime":
                                return BaseTypes.DATETIME.name();
                            case "password":
                                return BaseTypes.PASSWORD.name();
                            default:
                                return BaseTypes.STRING.name();
                        }
                    }
                    return BaseTypes.STRING.name();
                case "integer":
                    // Only int64 widens to LONG. A missing, empty or unknown format stays INTEGER.
                    if(format == null) {
                        return BaseTypes.INTEGER.name();
                    }
                    switch (format.toLowerCase()) {
                        case "int32":
                            return BaseTypes.INTEGER.name();
                        case "int64":
                            return BaseTypes.LONG.name();
                        default:
                            return BaseTypes.INTEGER.name();
                    }
                // The format is ignored here, so float and double both become NUMBER.
                case "double":
                case "number":
                case "float":
                    return BaseTypes.NUMBER.name();
                case "boolean":
                    return BaseTypes.BOOLEAN.name();
                // Arrays and files both become INFOTABLE.
                case "array":
                case "file":
                    return BaseTypes.INFOTABLE.name();
                default:
                    return BaseTypes.STRING.name();
            }
        }
        return BaseTypes.STRING.name();
    }

}
