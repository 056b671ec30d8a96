/*
 * Maps a content type, file extension or short format name to a marshaller factory, with one
 * method for entity marshalling and one for data marshalling. An empty string selects the Smile
 * factories in both, and unrecognised names throw an Exception.
 */
package com.brilabex.contentmanagement;

public class MarshallerFactoryProducer {
	
	public static IEntityMarshallerFactory getEntityMarshallerFactory(String type) throws Exception {
		// Matching is exact and case-sensitive, so "XML" falls to the default and throws; a null
		// type throws NullPointerException from the string switch.
		switch(type) {
	         case "application/xml":
	         case "text/xml":	
	         case "xml":
	         case ".xml":
	        	 	return new XmlEntityMarshallerFactory();
	         case "application/octet-stream":
	         case "octet-stream":
	         case "binary":
	         case ".twx":
	         case "twx":
	         case "":
	        	 	return new SmileEntityMarshallerFactory();
	         default: 
	            throw new Exception("Unsupported Data Marsheller type: "+type);
	      }
	}
	
	public static IDataMarshallerFactory getDataMarshallerFactory(String type) throws Exception {
		switch(type) {
	         case "xml":
	        	 case ".xml":
	         case "text/xml":	
	        	 	// XML names are recognised but refused for data marshalling, with the same
	        	 	// message as an unknown type; "application/xml" is not listed and reaches the
	        	 	// default instead.
	        	 	throw new Exception("Unsupported Data Marsheller type: "+type);
	         case "json":
	         case ".json":
	         case "application/json":
	        	 	return new JSONDataMarshallerFactory();
	         case "application/octet-stream":
	         case "octet-stream":
	         case "binary":
	         case ".twx":
	         case "twx":
	         case "":
	        	 	return new SmileDataMarshallerFactory();
	         default: 
	            throw new Exception("Unsupported Data Marsheller type: "+type);
	      }
	}
	
}
