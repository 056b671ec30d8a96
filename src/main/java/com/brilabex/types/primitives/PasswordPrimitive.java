/*
 * Holds a password as plaintext in memory, encrypting it on the way out and decrypting it on the
 * way in through a SecureData class loaded by name. The serialized value, both JSON paths,
 * convertToXML and writeToStream all call getEncryptedValue. Every static reader
 * (convertFromObject, convertFromXML and readFromStream) calls getDecryptedValue, so text written
 * by one path can be read back by another. When the class cannot be loaded, both directions pass
 * the text through unchanged. getValue and getStringValue return plaintext, and toXML can also
 * write plaintext when the options ask for a universal password.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import java.lang.reflect.Method;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PasswordPrimitive implements IPrimitiveType<PasswordPrimitive, String>, Cloneable 
{
	private String _value = "";

	public PasswordPrimitive()
	{
	}

	public PasswordPrimitive(String value)
	{
		setValue(value);
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.PASSWORD;
	}

	public String getValue()
	{
		return _value;
	}

	public String getStringValue()
	{
		return _value;
	}

	public void setValue(String value)
	{
		// A null value fails here with NullPointerException.
		_value = new String(value);
	}

	public Object getSerializedValue() throws Exception
	{
		return getEncryptedValue();
	}
	
	// The encryption class is optional; without it values pass through unencrypted
	protected static Class getSecureDataInstance()
	{
	    try
	    {
	        // The lookup runs on every call. Any Throwable, including a missing class or a linkage
	        // error, yields null and therefore pass-through.
	        return Class.forName("com.brilabex.security.encryption.SecureData");
	    }
	    catch(Throwable t)
	    {
	        return null;
	    }
	}

	public String getEncryptedValue() throws Exception
    {
        String encryptedValue = "";
	    Class klass = getSecureDataInstance();
	    if(klass != null)
	    {
	        try
	        {
	            // When the class is present, an empty or null value returns "" without calling the
	            // encryptor.
	            if (!StringUtilities.isNullOrEmpty(this._value))
	            {
	                // The method must be static and take one String parameter, because invoke
	                // passes null as the target.
	                Method m = klass.getDeclaredMethod("encryptBase64Shared", String.class);
	                encryptedValue = (String)m.invoke(null, this._value);
	            }
	        }
	        catch(Exception e)
	        {
	            // Only the message text is carried into the new exception; no cause is attached.
	            throw new Exception(e.getMessage());
	        }   
	    }
	    else
	    {
	        encryptedValue = this._value;
	    }
	    return encryptedValue;
    }

	public static String getDecryptedValue(String encryptedValue) throws Exception
    {	    
        String decryptedValue = "";
	    
	    Class klass = getSecureDataInstance();
	    if(klass != null)
	    {
	        try
	        {
	            if (!StringUtilities.isNullOrEmpty(encryptedValue))
	            {
	                Method m = klass.getDeclaredMethod("decryptBase64Shared", String.class);
	                decryptedValue = (String)m.invoke(null, encryptedValue);
	            }
	        }
	        catch(Exception e)
	        {
	            String msg = "Decrypt ERROR: " + e.getMessage();
	            // Prefixes the message and keeps the original exception as the cause.
	            throw new Exception(msg, e);
	        }
	    }
	    else
	    {
	        decryptedValue = encryptedValue;	        
	    }
	    return decryptedValue;
    }

	public Object getJSONSerializedValue() throws Exception
	{
		return getEncryptedValue();
	}

	public void writeToGenerator(JsonGenerator generator) throws Exception
	{
		generator.writeString(getEncryptedValue());
	}

	public int compareTo(Object value)
	{
		// Compares the plaintext case-sensitively; the argument must be a raw String.
		return getValue().compareTo((String)value);
	}

	public int compare(PasswordPrimitive v1, PasswordPrimitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}

	public Node convertToXML(Element parent) throws DOMException, Exception
	{
		Document doc = parent.getOwnerDocument();

		return doc.createCDATASection(getEncryptedValue());
	}

	/**
	 * A universal password is written as it is, so that a platform with another key reads it
	 * (BaseTypes.ConvertXMLToPrimitive); stripped of secrets it is written empty.
	 */
	public Node toXML(Element parent, SerializationOptions options) throws Exception
	{
		if (options.isUniversalPassword())
			return parent.getOwnerDocument().createCDATASection(options.mustStripSecrets() ? "" : _value);
		// Without the universal option the secret-stripping flag is not consulted, and the
		// encrypted form is written.
		return convertToXML(parent);
	}

	public static PasswordPrimitive convertFromObject(Object data) throws Exception
	{
		if (data instanceof String)
		{
			// A String is taken as already encrypted and is decrypted before it is stored, so
			// plaintext is stored as given only through the constructor or setValue.
			return new PasswordPrimitive(getDecryptedValue((String)data));
		}
		else if (data instanceof Document)
		{
			return PasswordPrimitive.convertFromXML(((Document)data).getDocumentElement());
		}
		else
		{
			// Other objects are decrypted from their toString text; a null argument throws
			// NullPointerException.
			return new PasswordPrimitive(getDecryptedValue(data.toString()));
		}
	}

	public PasswordPrimitive clone()
	{
		PasswordPrimitive object = new PasswordPrimitive();
		object.setValue(new String(this._value));
		return object;
	}

	public static PasswordPrimitive convertFromXML(Element content) throws Exception
	{
		return new PasswordPrimitive(getDecryptedValue(XMLUtilities.getNodeValue(content)));
	}

	public static PasswordPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		// Reads the encrypted UTF-8 text that writeToStream writes and decrypts it.
		return new PasswordPrimitive(getDecryptedValue(dis.readUTF8()));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		dos.writeUTF8(getEncryptedValue());
	}

}
