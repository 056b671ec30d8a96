/*
 * Renders an InfoTable as delimited text: an optional header row of quoted field names, then one
 * line per row with cells in field-ordinal order. Field and decimal delimiters come from runtime
 * localization tokens, falling back to comma and period. Each cell is formatted by its field's
 * declared base type, so numbers, integers, longs and dates are written unquoted, while passwords,
 * strings and other types are quoted with inner quotes doubled. The stream entry points wrap the
 * stream in a UTF-8 writer and delegate to the writer path.
 */
package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.resources.localization.RuntimeLocalizationFunctions;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class InfoTableCSVConverter implements IInfoTableSerializer {

	// Parameter name read from the caller's collection; its value, parsed as a boolean, turns the
	// header row on or off.
	public static final String HEADING = "Heading";
	private static final String FIELD_SEPARATOR = ",";
	private static final String DECIMAL_SEPARATOR = ".";
	private static final char STRING_SEPARATOR = '"';
	// Written before a quoted string in Excel mode, so abc is emitted as ="abc" and a spreadsheet
	// keeps the text as is instead of reformatting it.
	private static final char PREVENT_AUTOFORMATTING_STRINGS = '=';
	private static final String CSV_FIELD_TOKEN = "csvFieldDelimiter";
	private static final String CSV_DECIMAL_TOKEN = "csvDecimalDelimiter";
	
    // Builds an options object from no options and delegates to the four-argument form.
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8,4})
	public void toStream(OutputStream os, InfoTable it, NamedValueCollection parameters) throws Exception {
    	SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
    	toStream(os, it, parameters, options);
    }

    @Override
	public final void toStream(OutputStream os, InfoTable it, NamedValueCollection parameters, SerializationOptions options) throws Exception {
    	ArgumentValidator.validateNotNull(os, "Argument [stream] can not be null.");
    	ArgumentValidator.validateNotNull(it, "Argument [it] can not be null.");
    	ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

    	OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
    	toWriter(writer, it, parameters, options);
    	// Flushing pushes characters still held by the encoder out to os; the writer is not
    	// closed, so os stays open for the caller.
    	writer.flush();
    }
    
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8,4})
    public void toWriter(Writer writer, InfoTable it, NamedValueCollection parameters) throws Exception {
    	SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
    	toWriter(writer, it, parameters, options);
    }

	@SuppressWarnings("deprecation")
	@Override
	public final void toWriter(Writer writer, InfoTable it, NamedValueCollection parameters, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(writer, "Argument [writer] can not be null.");
    	ArgumentValidator.validateNotNull(it, "Argument [it] can not be null.");
    	ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// These defaults remain when localization fails or returns nothing usable.
		String fieldSeparator = FIELD_SEPARATOR;
		String decimalSeparator = DECIMAL_SEPARATOR;
		
		//Get the field and decimal delimters
		try {
			
			fieldSeparator = RuntimeLocalizationFunctions.getEffectiveToken(CSV_FIELD_TOKEN);
			// A null or "???" result is treated as unresolved and replaced by the default comma;
			// the decimal token below is handled the same way.
			if(fieldSeparator == null || fieldSeparator.equals("???")){
				fieldSeparator = FIELD_SEPARATOR;
			}
			decimalSeparator = RuntimeLocalizationFunctions.getEffectiveToken(CSV_DECIMAL_TOKEN);
			if(decimalSeparator == null || decimalSeparator.equals("???")){
				decimalSeparator = DECIMAL_SEPARATOR;
			}
			
		} catch (Exception e) {
			fieldSeparator = FIELD_SEPARATOR;
			decimalSeparator = DECIMAL_SEPARATOR;
		}

		// Headers default to on, including when parameters is null or has no Heading entry.
		boolean useHeaders = true;
		if( parameters != null  ) {
			Object param = parameters.get(HEADING);
			if( param != null ) {
				try {
					// parseBoolean yields true only for "true" in any letter case, so "yes" or "1"
					// turn headers off.
					useHeaders = Boolean.parseBoolean(param.toString());
				} catch( Exception ex ) { 
				}
			}
		}
		
		boolean isFirst = true;
        PrintWriter pw = new PrintWriter(writer);
        // The same ordered list drives both the header and every row, which keeps columns aligned.
        ArrayList<FieldDefinition> fdOrder = getOrderedFields(it);
		if( useHeaders ) {
			for(FieldDefinition fieldDefinition : fdOrder) {
				if (isFirst) {
					isFirst = false;
				} else {
					writeSeparator(pw, fieldSeparator);
				}
				writeString(pw, fieldDefinition.getName());
			}
			writeLineEnd(pw);
		}
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		for(ValueCollection row : it.getRows()) {
			isFirst = true;
			for(FieldDefinition fieldDefinition : fdOrder) {
				if (isFirst) {
					isFirst = false;
				} else {
					writeSeparator(pw, fieldSeparator);
				}
				// A missing value leaves an empty cell, but its separator is still written, so
				// later columns do not shift.
				IPrimitiveType<?,?> value = (IPrimitiveType<?,?>) row.get(fieldDefinition.getName());
				BaseTypes fdBaseType = fieldDefinition.getBaseType();
				if (value != null) {
					// The cast is chosen from the field's declared base type, not from the value's
					// runtime class.
					if(fdBaseType == BaseTypes.NUMBER) {
						writeNumber(pw, ((NumberPrimitive)value).getValue(), decimalSeparator);
					} else if(fdBaseType == BaseTypes.INTEGER) {
						writeInteger(pw, ((IntegerPrimitive)value).getValue());
					} else if(fdBaseType == BaseTypes.LONG) {
                        writeLong(pw, ((LongPrimitive)value).getValue());
					} else if(fdBaseType == BaseTypes.DATETIME) {
						writeDate(pw, ((DatetimePrimitive)value).getValue(), formatter);
					} else if (fdBaseType == BaseTypes.PASSWORD) {
						PasswordPrimitive passwordPrimitive = (PasswordPrimitive)value;
						String passwordValue;
						// With the universal-password option the plain string value is written;
						// otherwise the encrypted value is written.
						if (options.isUniversalPassword()) {
							passwordValue = passwordPrimitive.getStringValue();
						}else{
							passwordValue = passwordPrimitive.getEncryptedValue();
						}
						writeString(pw, passwordValue);
					} else if(fdBaseType == BaseTypes.STRING && options.isExportCsvForExcel()) {
						String strValue = value.getStringValue();
						//Write the string prevention char
						if(strValue != null && !strValue.contains(fieldSeparator)) {
							// This goes straight to writer, but a PrintWriter built on a Writer
							// adds no buffer of its own, so the prefix still lands before the
							// quoted value.
							writer.append(PREVENT_AUTOFORMATTING_STRINGS);
						}
						writeString(pw, strValue);
					}else {
						writeString(pw, value.getStringValue());
					}
				
				}
			}
			writeLineEnd(pw);
		}
	}

	/*
	 * @param writer Write a line break to this writer
	 */
	private void writeLineEnd(PrintWriter writer) {
        // println emits the platform line separator, so line endings depend on the system running
        // this code.
        writer.println();
	}

	/*
	 * @param writer Writes the field separator to this writer
	 */
	private void writeSeparator(PrintWriter writer, String fieldSeparator) {
        writer.append(fieldSeparator);
	}

	/*
	 * Write a string value to the writer. This method encloses its parameter
	 * value in quotes. The quote character " encountered within the String
	 * should be escaped with another quote character, since this is the
	 * specification for this type of data.
	 */
	private void writeString(PrintWriter writer, String value) {
        // Only quotes are doubled, so a"b becomes "a""b"; embedded separators and line breaks stay
        // inside the enclosing quotes.
        writer.append(STRING_SEPARATOR);

		int length = value.length();
		int charPos = 0;
		for (charPos = 0; charPos < length; charPos++) {
			char charValue = value.charAt(charPos);
			if (charValue == STRING_SEPARATOR) {
				writer.print(charValue);
			}
            writer.print(charValue);
		}

        writer.append(STRING_SEPARATOR);
	}

	/*
	 * @param value Output a numeric value
	 */
	private void writeNumber(PrintWriter writer, Double value, String decimalSeparator) {
		// Double.toString gives forms like 3.5 or 1.0E10; the period is replaced only when the
		// localized separator differs, so 3.5 with a comma becomes 3,5.
		String stringValue = value.toString();
		if( !DECIMAL_SEPARATOR.equals(decimalSeparator)  ) {
			stringValue = stringValue.replace(DECIMAL_SEPARATOR, decimalSeparator);
		}
		writer.print(stringValue);
	}

	/*
	 * @param value Output an integer value
	 */
	private void writeInteger(PrintWriter writer, Integer value) {
        writer.print(value);
	}
	
    /*
     * @param value Output a long value
     */
    private void writeLong(PrintWriter writer, Long value) {
        writer.print(value);
    }

	/*
	 * Outputs a date in the given formatter's format
	 */
	private void writeDate(PrintWriter writer, DateTime value, DateTimeFormatter formatter) {
		String formatted = formatter.print(value);
        writer.print(formatted);
	}
	
	// Column order for the whole output is the data shape's fields sorted by ordinal.
	private ArrayList<FieldDefinition> getOrderedFields(InfoTable it) {
        return it.getDataShape().getFields().getOrderedFieldsByOrdinal();
	}

}
