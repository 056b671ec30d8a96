/*
 * Mutable holder of one token's localized value, usage text and translation context, which
 * LocalizationTable builds from table rows and saves.
 */
package com.brilabex.localization;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since={6, 6})
class LocalizationTableEntry {
	private String _value;
	private String _usage;
	private String _context;
	
	LocalizationTableEntry(String aValue, String aUsage, String aContext) {
		this._value = aValue;
		this._usage = aUsage;
		this._context = aContext;
	}

	String value() {
		return this._value;
	}

	void value(String newValue) {
		this._value = newValue;
	}

	// Usage and context read back as empty strings when null; value is returned exactly as stored.
	String usage() {
		if(this._usage == null)
			return "";
		return this._usage;
	}
	
	void usage(String newUsage) {
		this._usage = newUsage;
	}

	String context() {
		if(this._context == null)
			return "";
		return this._context;
	}
	
	void context(String newContext) {
		this._context = newContext;
	}
}
