package com.brilabex.common.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;

import org.json.JSONObject;
import org.w3c.dom.Document;

/** Provides utility methods for loading resources */
public final class ResourceLoader 
{   
    /**
     * Creates a new instance of the <code>ResourceLoader</code> class. 
     */
    private ResourceLoader()
    {
        
    }
    
	/**
	 * Loads a file from a resource and returns an input stream for that resource.
	 * @param source The class loading the file.
	 * @param path The file path.  
	 * @return The input stream representing the file.
	 * @throws Exception if the file cannot be loaded.
	 */
    public static InputStream loadResourceAsStream(Object source, String path) throws Exception
    {
        try
        {
            // The path is resolved against the runtime class of source: relative to its package,
            // or from the classpath root with a leading "/". A missing resource returns null
            // instead of throwing.
            return source.getClass().getResourceAsStream(path);
        } 
        catch (Exception e) 
        {
            // The original cause is not attached; only the path appears in the new exception.
            throw new Exception("Unable to load resource [" + path + "]");
        }
    }

    /**
     * Loads a file from a resource and returns that resource as a string. 
     * @param source The class loading the file.
     * @param path The file path.
     * @return The string representing the file.
     * @throws Exception if the file cannot be loaded.
     */
    public static String loadResourceAsString(Object source, String path) throws Exception
    {
        try
        {
            final InputStream is = source.getClass().getResourceAsStream(path);
            
            // For a missing resource the stream is null, reading it fails, and that failure is
            // reported as "Unable to load resource".
            return StreamUtilities.readStreamToString(is);
        }
        catch (Exception e)
        {
            throw new Exception("Unable to load resource [" + path + "]");
        }
    }

    /**
     * As loadResourceAsString(Object, String), with the text decoded in the given character set
     * (e.g. "UTF8") instead of the platform default.
     */
    public static String loadResourceAsString(Object source, String path, String charsetName) throws Exception
    {
        try
        {
            final InputStream is = source.getClass().getResourceAsStream(path);
            return new String(StreamUtilities.readStreamToByteArray(is), charsetName);
        }
        catch (Exception e)
        {
            throw new Exception("Unable to load resource [" + path + "]");
        }
    }

    /**
     * Loads a JSON file from a resource and returns that JSON file as a {@link JSONObject}.
     * @param source The class loading the file.
     * @param path The file path.
     * @return The JSON file.
     * @throws Exception if the JSON file cannot be loaded.
     */
    public static JSONObject loadResourceAsJSON(Object source, String path) throws Exception
        {
            try
            {
                final InputStream is = source.getClass().getResourceAsStream(path);
                
                // A parse failure is rewrapped with the same message as a missing resource.
                return JSONUtilities.readJSON( StreamUtilities.readStreamToString(is) );
            }
            catch (Exception e)
            {
                throw new Exception("Unable to load resource [" + path + "]");
            }
        }
    
    /**
     * Loads a JSON file from a resource and returns the file as a {@code JsonNode}.
     * @param source The class loading the file.
     * @param path The file path.
     * @return The {@code JsonNode} representing the file.
     * @throws Exception if the JSON file cannot be loaded.
     */
    public static JsonNode loadResourceAsJsonNode(Object source, String path) throws Exception
    {
        try
        {
            final InputStream is = source.getClass().getResourceAsStream(path);
            
            return JSONUtilities.getObjectMapper().readTree( is );
        }
        catch (Exception e)
        {
            throw new Exception("Unable to load resource [" + path + "]");
        }
    }
    
    /**
     * Loads a file from a resource and returns that resource as a {@link Document}.
     * @param source The class loading the file.
     * @param path The file path.
     * @return The document representing the loaded file.
     * @throws Exception if the file cannot be loaded.
     */
    public static Document loadResourceAsXML(Object source, String path) throws Exception
    {
        // This call is not wrapped, so XML parsing errors reach the caller with their own message.
        return XMLUtilities.getDocument( loadResourceAsStream(source, path) ); 
    }
}
