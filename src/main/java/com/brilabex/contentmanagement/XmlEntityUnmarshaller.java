package com.brilabex.contentmanagement;

import com.brilabex.common.utils.ResourceLoader;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.system.managers.BaseManager;

import java.io.File;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads entity collections and export metadata from one DOM document. The root element carries the
 * metadata as attributes and holds one child element per collection.
 */
public class XmlEntityUnmarshaller implements IEntityUnmarshaller
{
    private Document _docEntities;

    /**
     *
     * @param doc
     *            DOM document
     * @throws Exception
     */
    public XmlEntityUnmarshaller(Document doc) throws Exception
    {
        _docEntities = doc;
    }

    /**
     *
     * @param entityFilePath
     *            Full path to the exported entity file
     * @throws Exception
     */
    public XmlEntityUnmarshaller(String entityFilePath) throws Exception
    {
        // The file is parsed once here. All later reads use only the in-memory document.
        _docEntities = XMLUtilities.getDocument(new File(entityFilePath));
    }

    public XmlEntityUnmarshaller(InputStream entityInputStream) throws Exception
    {
        _docEntities = XMLUtilities.createDocumentFromStream(entityInputStream);
    }

    /**
     * This is used to load a resource asXML from the jar file path
     *
     * @param classObject
     * @param path
     * @throws Exception
     */
    public XmlEntityUnmarshaller(Object classObject, String path) throws Exception
    {
        _docEntities = ResourceLoader.loadResourceAsXML(classObject, path);
    }

    /**
     * Releases the parsed document once it is no longer needed
     */
    @Override
    public void close()
    {
        // After this, every getter dereferences a null document and throws NullPointerException.
        // Call it only after all reads are done.
        _docEntities = null;
    }

    /**
     * Retrieves the specified EntityCollection from the export document
     *
     * @param collectionName
     *            The name of the collection to marshal
     * @param manager
     *            The manager that controls the entity type represented by this collection
     * @return The resulting entity collection
     */
    @Override
    public CompletableFuture<RootEntityCollection> getRootEntityCollectionByName(String collectionName, BaseManager manager)
    {
        CompletableFuture<RootEntityCollection> result = null;

        // Retrieve the element for the requested collection name
        Element eCollection = XMLUtilities.getChildElementByTagName(_docEntities.getDocumentElement(), collectionName);

        // Retrieve the serialization options for this document
        SerializationOptions options = getSerializationOptions();

        // Call the entity collections fromXML method to deserialize from the XML represented by the
        // element
        if(eCollection != null)
        {
            // The returned future may complete later. It is passed back as is, without waiting.
            result = RootEntityCollection.fromXML(manager, eCollection, options);
        }
        else
        {
            // A collection that is absent from the document is not an error. It gives a future
            // already completed with null, so callers must check the value for null.
            result = CompletableFuture.completedFuture(null);
        }

        return result;
    }

    /*
     *  (non-Javadoc)
     * @see com.brilabex.contentmanagement.IEntityUnmarshaller#getUniversal()
     */
    @Override
    public Set<SerializationOptions.UniversalOption> getUniversal()
    {
        // When the universal attribute is absent, an empty string is passed to the deserializer
        // unchanged.
        String universal = "";

        Element rootElement = _docEntities.getDocumentElement();
        if (rootElement != null)
        {
            NamedNodeMap attributes = rootElement.getAttributes();
            if (attributes != null)
            {
                Node universalNode = attributes.getNamedItem("universal");
                if (universalNode != null)
                {
                    universal = universalNode.getNodeValue();
                }
            }
        }

        return SerializationUtilities.getDeserializedUniversalOptions(universal);
    }

    /**
     * Retrieves the major version as represented by the serialized metadata
     *
     * @return The major version from the serialized metadata
     */
    @Override
    public String getMajorVersion()
    {
        return getVersionValue("majorVersion");
    }

    /**
     * Retrieves the minor version as represented by the serialized metadata
     *
     * @return The minor version from the serialized metadata
     */
    @Override
    public String getMinorVersion()
    {
        return getVersionValue("minorVersion");
    }

    /**
     * Retrieves the revision version as represented by the serialized metadata
     *
     * @return The revision version from the serialized metadata
     */
    @Override
    public String getRevisionVersion()
    {
        return getVersionValue("revision");
    }

    /**
     * Retrieves the build version as represented by the serialized metadata
     *
     * @return The build version from the serialized metadata
     */
    @Override
    public String getBuildVersion()
    {
        return getVersionValue("build");
    }

    /**
     * Retrieves the model persistence provider package name as represented by the serialized
     * metadata
     *
     * @return The model persistence provider package name from the serialized metadata
     */
    @Override
    public String getModelPersistenceProviderPackageName()
    {
        // A missing attribute returns "-1" here too, the same marker used for version numbers, not
        // null.
        return getVersionValue("modelPersistenceProviderPackage");
    }

    /**
     * Utility method for retrieving the value of the specified version attribute of the root element
     *
     * @param versionType
     *            The XML attribute to retrieve
     * @return The value of the version attribute, or "-1" if it is absent
     */
    private String getVersionValue(String versionType)
    {
        // "-1" marks an absent attribute. An attribute that is present but empty returns ""
        // instead.
        String build = "-1";

        Element rootElement = _docEntities.getDocumentElement();
        if (rootElement != null)
        {
            NamedNodeMap attributes = rootElement.getAttributes();
            if (attributes != null)
            {
                Node buildNode = attributes.getNamedItem(versionType);
                if (buildNode != null)
                {
                    build = buildNode.getNodeValue();
                }
            }
        }

        return build;
    }
}
