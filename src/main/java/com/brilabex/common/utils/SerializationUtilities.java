package com.brilabex.common.utils;

import com.brilabex.metadata.ICategorizedObject;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.INamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.constants.Aspects;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A collection of helper methods related to the serialization of entity properties such as aspects, names, and categories 
 * between XML and JSON format. 
 *
 */
public final class SerializationUtilities
{
    /**
     * The time unit of the bounded waits on serialization futures (e.g. get(30, DEFAULT_UNIT)).
     */
    public static final TimeUnit DEFAULT_UNIT = TimeUnit.SECONDS;

    /**
     * Separator of the flags in the "universal" header of an export file.
     */
    private static final String UNIVERSAL_FLAG_SEPARATOR = ";";

    /**
     * Creates a new instance of the <code>SerializationUtilities</code> class. 
     */
    private SerializationUtilities()
    {
        
    }
    
    /**
     * Writes the aspects of a given entity to an XML element. 
     * @param element The XML element to write aspects to.
     * @param entity The entity providing aspect information.
     */
    public static void writeAspectsToXML( Element element, IAspectContainer entity )
    {
        for( String aspectName : entity.getAspects().keySet())
        {
            // Every value is written as a string under a qualified "aspect" name;
            // readAspectsFromXML converts it back by aspect type.
            element.setAttribute(Aspects.createQualifiedName( "aspect", aspectName ), entity.getAspects().getPrimitive(aspectName).getStringValue() );
        }
    }
    
    /**
     * Writes the aspects of a given entity into a JSON object. 
     * @param jsonObject The JSON object to write aspects to.
     * @param entity The entity providing aspect information.
     * @throws Exception if the method throws an error.
     */
    public static void writeAspectsToJSON( JSONObject jsonObject, IAspectContainer entity ) throws Exception
    {
        jsonObject.put("aspects", entity.getAspects().toJSON() );
    }
    
    /**
     * Reads the aspects of an XML element into a given entity, converting type specific aspects to the given base type.
     * @param element The XML element providing the aspect information.
     * @param entity The entity that receives the aspects.
     * @param baseType The base type used for type specific aspects.
     * @throws Exception if an aspect value cannot be converted.
     */
    public static void readAspectsFromXML( Element element, IAspectContainer entity, BaseTypes baseType ) throws Exception
    {
        // Existing aspects are replaced, not merged. An element with no aspect attributes leaves
        // an empty collection.
        entity.setAspects( new AspectCollection() );

        NamedNodeMap attributes = element.getAttributes();
        for( int i=0; i<attributes.getLength(); i++ )
        {
            Node node = attributes.item(i);
            
            String propName = node.getNodeName();
            
            // Any attribute whose name begins with "aspect" is taken. The second part of the split
            // name is used as the aspect name, so it must be present.
            if( propName.startsWith( "aspect") )
            {
                String parts[] = Aspects.splitQualifiedName( propName );                
                String aspect = parts[1];
                
                Object oValue = element.getAttribute( propName );

                // Type specific aspects take the caller's base type, and every other aspect takes
                // its own registered type.
                if ( Aspects.isTypeSpecific(aspect))
                    entity.getAspects().put( aspect, BaseTypes.ConvertToPrimitive(oValue, baseType) );
                else
                    entity.getAspects().put( aspect, BaseTypes.ConvertToPrimitive(oValue, Aspects.getAspectType(aspect)) );
            }
        }            
    }
    
    /**
     * Reads the aspects of a JSON object into a given entity. 
     * @param jsonObject The JSON object providing aspect information.
     * @param entity The entity that receives the aspects.
     * @param baseType The base type used for type specific aspects.
     * @throws Exception if the method throws an error.
     */
    public static void readAspectsFromJSON( JSONObject jsonObject, IAspectContainer entity, BaseTypes baseType ) throws Exception
    {
        // An empty collection is set first, so a missing or non-object "aspects" entry still
        // replaces the entity's previous aspects.
        entity.setAspects( new AspectCollection() );
        
        JSONObject jsonAspects = jsonObject.optJSONObject("aspects");
        
        if ( jsonAspects != null )
            entity.setAspects( AspectCollection.fromJSON(jsonAspects, baseType) );
    }

    /**
     * Reads the aspects of an XML element into a given entity.
     * @param element The XML element providing the aspect information.
     * @param entity The entity that receives the aspects.
     * @throws Exception if the method throws an error.
     */
    public static void readAspectsFromXML( Element element, IAspectContainer entity ) throws Exception
    {
        // Type specific aspects default to STRING when no base type is given.
        readAspectsFromXML(element, entity, BaseTypes.STRING);
    }

    /**
     * Reads the aspects of a JSON object into a given entity.
     * @param jsonObject The JSON object providing aspect information.
     * @param entity The entity that receives the aspects.
     * @throws Exception if the method throws an error.
     */
    public static void readAspectsFromJSON( JSONObject jsonObject, IAspectContainer entity ) throws Exception
    {
        // Type specific aspects default to STRING when no base type is given.
        readAspectsFromJSON(jsonObject, entity, BaseTypes.STRING);
    }
    
    /**
     * Writes the aspects of a given entity to an XML element; the options do not change how
     * aspects are written.
     */
    public static void writeAspectsToXML( Element element, IAspectContainer entity, SerializationOptions options )
    {
        writeAspectsToXML(element, entity);
    }

    /**
     * Writes the aspects of a given entity into a JSON object; the options do not change how
     * aspects are written.
     */
    public static void writeAspectsToJSON( JSONObject jsonObject, IAspectContainer entity, SerializationOptions options ) throws Exception
    {
        writeAspectsToJSON(jsonObject, entity);
    }

    /**
     * Reads the aspects of an XML element into a given entity (type specific aspects as STRING);
     * the options do not change how aspects are read.
     */
    public static void readAspectsFromXML( Element element, IAspectContainer entity, SerializationOptions options ) throws Exception
    {
        readAspectsFromXML(element, entity);
    }

    /**
     * Reads the aspects of an XML element into a given entity; the options do not change how
     * aspects are read.
     */
    public static void readAspectsFromXML( Element element, IAspectContainer entity, BaseTypes baseType, SerializationOptions options ) throws Exception
    {
        readAspectsFromXML(element, entity, baseType);
    }

    /**
     * Reads the aspects of a JSON object into a given entity (type specific aspects as STRING);
     * the options do not change how aspects are read.
     */
    public static void readAspectsFromJSON( JSONObject jsonObject, IAspectContainer entity, SerializationOptions options ) throws Exception
    {
        readAspectsFromJSON(jsonObject, entity);
    }

    /**
     * Reads the aspects of a JSON object into a given entity; the options do not change how
     * aspects are read.
     */
    public static void readAspectsFromJSON( JSONObject jsonObject, IAspectContainer entity, BaseTypes baseType, SerializationOptions options ) throws Exception
    {
        readAspectsFromJSON(jsonObject, entity, baseType);
    }

    /**
     * Writes object name and description to an XML element. 
     *
     * @param element The XML element to write object name and description to.
     * @param entity The entity object with name and description properties.
     */
    public static void writeNameToXML( Element element, INamedObject entity )
    {
        element.setAttribute( "name", entity.getName() );
        element.setAttribute( "description", entity.getDescription() );
    }
    
    /**
     * Gets the name and description values from an XML elment and sets them 
     * as values of an entity.
     * @param element The XML element providing name and description values.
     * @param entity The entity to apply name and description values to. 
     */
    public static void readNameFromXML( Element element, INamedObject entity )
    {
        // The name is trimmed, but the description is stored as read.
        entity.setName( element.getAttribute( "name" ).trim() );
        
        String sDescription = element.getAttribute("description");
        if ( sDescription != null )
            entity.setDescription( sDescription );
    }
    
    /**
     * Writes an object category value to an XML element. 
     * @param element The XML element to write to.
     * @param entity The object with category designations.
     */
    public static void writeCategoryToXML( Element element, ICategorizedObject entity )
    {
        element.setAttribute( "category", entity.getCategory() );
    }
    
    /**
     * Gets a category value from an XML element and applies it to an object of type ICategorizedObject.
     * @param element The XML element providing category information.
     * @param entity The object that will  receive the category value.
     */
    public static void readCategoryFromXML( Element element, ICategorizedObject entity )
    {
        String sCategory = element.getAttribute("category");
        if ( sCategory != null )
            entity.setCategory( sCategory );            
            
    }
    
    /**
     * Writes object name and description to a JSON object. 
     * @param jsonObject The JSON object to write to.
     * @param entity The object providing name information.
     * @throws Exception if the method throws an error.
     */
    public static void writeNameToJSON( JSONObject jsonObject, INamedObject entity ) throws Exception
    {
        jsonObject.put( "name", entity.getName() );
        jsonObject.put( "description", entity.getDescription() );

    }
    
    /**
     * Writes object name and description to a JSON object; the options do not change what is
     * written.
     */
    public static void writeNameToJSON( JSONObject jsonObject, INamedObject entity, SerializationOptions options ) throws Exception
    {
        writeNameToJSON(jsonObject, entity);
    }

    /**
     * Reads object name and description from a JSON object. 
     * @param jsonObject The JSON object to read from.
     * @param entity The object that receives the name information.
     * @throws Exception if the method throws an error.
     */
    public static void readNameFromJSON( JSONObject jsonObject, INamedObject entity ) throws Exception
    {
        // A missing name becomes "" after optString. The name is trimmed and the description is
        // not, which matches the XML reader.
        entity.setName( jsonObject.optString( "name" ).trim() );
        entity.setDescription( jsonObject.optString( "description", "" ) );
    }
    
    /**
     * Writes an object category value to a JSON object. 
     * @param jsonObject The JSON object to write to.
     * @param entity The object providing category information.
     * @throws Exception if the method throws an error.
     */
    public static void writeCategoryToJSON( JSONObject jsonObject, ICategorizedObject entity ) throws Exception
    {
        jsonObject.put( "category", entity.getCategory() );
    }
        
    /**
     * Gets a category value from a JSON object and applies it to an object of type ICategorizedObject.
     * @param jsonObject The JSON object providing category information.
     * @param entity The object that will receive the category value.
     * @throws Exception if the method throws an error.
     */
    public static void readCategoryFromJSON( JSONObject jsonObject, ICategorizedObject entity ) throws Exception
    {
        // The category is trimmed here, but readCategoryFromXML stores it untrimmed.
        entity.setCategory( jsonObject.optString( "category", "" ).trim() );
    }
    
    /**
     * Creates a future already completed with the given failure, for the asynchronous readers
     * and writers that fail before producing their result.
     * @param e The failure.
     * @return A future that completes exceptionally with e.
     */
    public static <T> CompletableFuture<T> createExceptionalFuture(Throwable e)
    {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(e);
        return future;
    }

    /**
     * Writes the universal options of a set of serialization options as the value of the
     * "universal" header: their flag names separated by ';' (empty when there are none).
     * @param options The serialization options of the export.
     * @return The header value.
     */
    public static String getSerializedUniversalOptions(SerializationOptions options)
    {
        StringBuilder sb = new StringBuilder();
        for( SerializationOptions.UniversalOption option : SerializationOptions.UniversalOption.values() )
        {
            if ( options.getOptions().contains(option) )
            {
                if ( sb.length() > 0 )
                    sb.append(UNIVERSAL_FLAG_SEPARATOR);
                sb.append(option.getSerializedFlagName());
            }
        }
        return sb.toString();
    }

    /**
     * Reads the value of a "universal" header back into universal options. Flags are separated
     * by ';', matched ignoring case and surrounding whitespace; unknown flags are ignored.
     * @param universal The header value (may be null or empty).
     * @return The universal options found.
     */
    public static Set<SerializationOptions.UniversalOption> getDeserializedUniversalOptions(String universal)
    {
        Set<SerializationOptions.UniversalOption> options = EnumSet.noneOf(SerializationOptions.UniversalOption.class);
        if ( universal == null )
            return options;
        for( String flag : universal.split(UNIVERSAL_FLAG_SEPARATOR) )
        {
            for( SerializationOptions.UniversalOption option : SerializationOptions.UniversalOption.values() )
            {
                if ( option.getSerializedFlagName().equalsIgnoreCase(flag.trim()) )
                    options.add(option);
            }
        }
        return options;
    }
    
}
