/*
 * Maps each BaseTypes value to a shared handler singleton: fourteen name and text types to the
 * string handler, INTEGER and LONG to the long handler, NUMBER, BOOLEAN and DATETIME to their own,
 * and everything else to the generic handler. At class load it runs this mapping over all
 * BaseTypes values to collect the indexed column names. The protected getters let a subclass swap
 * the handler for one group without rewriting the switch.
 */
package com.brilabex.persistence.common.sql.properties;

import com.brilabex.types.BaseTypes;

import java.util.HashSet;
import java.util.Set;

public class DefaultPropertyHandlerFactory implements IPropertyHandlerFactory {
	
	/**
	 * Filled once in the static block using this class's own mapping, not any subclass overrides;
	 * the HashSet drops duplicates, so the fourteen string-mapped types add value_string only
	 * once.
	 */
	public static final Set<String> ALL_INDEX_COLUMN_NAMES;
	
	static {
		ALL_INDEX_COLUMN_NAMES = new HashSet<String>();
		for (BaseTypes baseType : BaseTypes.values()) {
			DefaultPropertyHandlerFactory fac = new DefaultPropertyHandlerFactory();
			IPropertyHandler handler = fac.getHandler(baseType);
			// The generic handler is skipped because its index column name is null, which would
			// otherwise put a null entry in the set.
			if (!(handler instanceof GenericPropertyHandler)) {
				String indexedColumnName = handler.getIndexedColumnName();
				ALL_INDEX_COLUMN_NAMES.add(indexedColumnName);
			}
		}
	}

	@Override
	public IPropertyHandler getHandler(BaseTypes baseType) {
		IPropertyHandler rtn;
		// INTEGER shares the long handler, which widens IntegerPrimitive values to long.
		switch(baseType) {
		case DASHBOARDNAME:
		case GROUPNAME:
		case GUID:
		case HYPERLINK:
		case MASHUPNAME:
		case MENUNAME:
		case NOTIFICATIONCONTENTNAME:
		case NOTIFICATIONDEFINITIONNAME:
		case STRING:
		case STYLETHEMENAME:
		case TEXT:
		case THINGGROUPNAME:
		case THINGNAME:
		case USERNAME:
			rtn = getStringHandler();
			break;
		case INTEGER:
		case LONG:
			rtn = getLongHandler();
			break;
		case NUMBER:
			rtn = getNumberHandler();
			break;
		case BOOLEAN:
			rtn = getBooleanHandler();
			break;
		case DATETIME:
			rtn = getDateTimeHandler();
			break;
		default:
			rtn = getGenericHandler();
		}
		return rtn;
	}

	protected IPropertyHandler getStringHandler() {
		return StringPropertyHandler.getInstance();
	}

	protected IPropertyHandler getLongHandler() {
		return LongPropertyHandler.getInstance();
	}

	protected IPropertyHandler getNumberHandler() {
		return NumberPropertyHandler.getInstance();
	}

	protected IPropertyHandler getBooleanHandler() {
		return BooleanPropertyHandler.getInstance();
	}

	protected IPropertyHandler getDateTimeHandler() {
		return DateTimePropertyHandler.getInstance();
	}
	
	protected IPropertyHandler getGenericHandler() {
		return GenericPropertyHandler.getInstance();
	}

}
