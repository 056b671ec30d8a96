package com.brilabex.dsl.functions;

import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.dsl.utils.ValueConverter;
import com.brilabex.security.SecurityManagerBootstrapper;
import com.brilabex.security.authentication.AuthenticationUtilities;
import com.brilabex.security.encryption.SecureInternal;
import com.brilabex.security.encryption.SecureString;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * EncryptionFunctions incapsulates functions used to encrypt/decrypt entities and manipulate 
 * values for the JavaScript runtime
 */
public final class EncryptionFunctions {
	
	/**
	 * Static holder for encryption and base64 callbacks. Unlike the date functions, arguments are
	 * not passed through DSLConverter; each is read with toString, and a null argument returns
	 * null.
	 */
	private EncryptionFunctions() {}
	
	/**
	 * Encrypt a string value using Brilabex's internal encryption
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	The encrypted value of the supplied string
	 * @throws Exception
	 */
	public static Object encryptString(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in encryptString");
		
		if(args[0] == null)
			return null;
		
		return SecureInternal.encrypt(args[0].toString());
	}
	
	/**
	 * Encrypts a given String for a potential PropertyValue.
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	Encrypted string
	 * @throws Exception
	 */
	public static Object encryptPropertyValue(Context cx, Scriptable thisObj, Object [] args, Function funObj) 
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in encryptPropertyValue");
		
		if(args[0] == null)
			return null;
		
		// The string is passed to the encoder as UTF-8.
		return SecurityManagerBootstrapper.getInstance().encode(args[0].toString(), StandardCharsets.UTF_8);
	}
	
	/**
	 * Encrypt the given String value with a provided key and return as a String
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	String containing the encrypted string 
	 * @throws Exception
	 */
	public static Object encryptStringWithKey(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in encryptStringWithKey");
		
		if(args[0] == null)
			return null;
		// If either argument is null, the call returns null before any validation runs.
		if(args[1] == null)
			return null;
		
		// validate 1st argument
		StringUtilities.validateHexString(args[0].toString(), 56);
		// The validateHexString check on the first argument runs before SecureString is called, so
		// a value that fails it is never encrypted.
		return SecureString.encrypt(args[0].toString(), args[1].toString());
	}
	
	/**
	 * Using the provided key, decrypt a string encrypted using encryptStringWithKey...
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	String containing the decrypted string 
	 * @throws Exception
	 */
	public static Object decryptStringWithkey(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in decryptStringWithkey");
		
		if(args[0] == null)
			return null;
		if(args[1] == null)
			return null;
		
		// validate 1st argument
		StringUtilities.validateHexString(args[0].toString(), 56);
		// Arguments are passed in the same positions as in encryptStringWithKey, so a value
		// produced there decrypts here when given the same first argument.
		return SecureString.decrypt(args[0].toString(), args[1].toString());
	}
	
	/**
	 * Base64 encode a String value and return it as a String
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	String containing the base64 encoded string
	 * @throws Exception
	 */
	public static Object base64EncodeString(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in base64EncodeString");
		
		if(args[0] == null)
			return null;
		
		Base64Encoder encoder = new Base64Encoder(args[0].toString());
		return encoder.processString();
	}
	
	/**
	 * Base64 decode a String value and return it as a string
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	String containing the base64 decoded string
	 * @throws Exception
	 */
	public static Object base64DecodeString(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in base64DecodeString");
		
		if(args[0] == null)
			return null;
		
		Base64Decoder decoder = new Base64Decoder(args[0].toString());
		return decoder.processString();
	}
	
	/**
	 * Base64 encode a byte array and return it as a string
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	String containing the encoded content in base64
	 * @throws Exception
	 */
	public static Object base64EncodeBytes(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in base64EncodeBytes");
		
		if(args[0] == null)
			return null;
		
		// check that we got a JSON object (which has an array member in it)
		if(!(args[0] instanceof NativeObject))
			throw new Exception("Invalid Argument Type (not a JSON object) in base64EncodeBytes");
		
		// The argument must be a script object shaped like { array: [...] }. This is the shape
		// base64DecodeBytes returns, so the two functions round-trip.
		JSONObject jsonObject = ValueConverter.NativeObjectToJSON((NativeObject)args[0], thisObj);
		// optJSONArray yields null both when the member is missing and when it is not an array.
		JSONArray array = jsonObject.optJSONArray("array");
		
		if(array == null)
			throw new Exception("Invalid Argument Type (no array member found in the JSON object) in base64EncodeBytes");
		
		int nItems = array.length();
		byte [] bytes = new byte[nItems];
		try {
			for(int i = 0; i < nItems; i++) {
				Integer value = array.getInt(i);
				// Each element must fall in the signed byte range -128..127, so 255 fails and has
				// to be given as -1. Any bad element aborts the whole call, and the rethrown
				// message does not carry the original cause.
				bytes[i] = Byte.valueOf(value.toString());
			}
		}
		catch(Exception ex) {
			throw new Exception("Unable to convert array members into byte values in base64EncodeBytes");
		}
		
		Base64Encoder encoder = new Base64Encoder(bytes);
		return encoder.processString();
	}
	
	/**
	 * Base64 decode a String value and return the bytes
	 * 
	 * @param cx
	 * 	Java Reference to the Context object
	 * @param thisObj
	 * 	scriptable object
	 * @param args
	 * 	array of objects representing function arguments
	 * @param funObj
	 * 	Function object
	 * @return
	 * 	JSON object with an array member containing the base64 decoded bytes
	 * @throws Exception
	 */
	public static Object base64DecodeBytes(Context cx, Scriptable thisObj, Object [] args, Function funObj)
	throws Exception {
		
		// validate the user is authorized
		AuthenticationUtilities.validateUserSecurityContext();
		
		// check # of arguments
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in base64DecodeBytes");
		
		if(args[0] == null)
			return null;
		
		Base64Decoder decoder = new Base64Decoder(args[0].toString());
		byte [] bytes = decoder.processBytes();
		
		// we return a json object with an array member containing bytes
		JSONObject jsonObject = JSONUtilities.createJSON();
		JSONArray jsonArray = JSONUtilities.createJSONArray();
		
		jsonObject.put("array", jsonArray);
		
		// Bytes are written as signed values, so a byte of 255 appears as -1. These are the same
		// values base64EncodeBytes accepts.
		for(int i = 0; i < bytes.length; i++) 
			jsonArray.put(bytes[i]);

		return jsonObject;
	}
}
