/*
 * Builds an in-memory DOM document whose root Entities element carries fixed version attributes
 * and the model persistence provider package. Under the root goes one element per entity manager,
 * holding only system or editable-system entities. Each entity is serialized to XML with its tags
 * attribute and configurationChanges child removed. Nothing is written to disk; the caller
 * receives the document.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.BrilaBexPersistenceHandler;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ExportSystemContent {

    private static final String ROOT_ELEMENT = "Entities";

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Export.class);

    /**
     * <p>
     * Exports system objects (<code>BrilaBexEntityManager</code> entities).
     * </p>
     * 
     * @param options
     *            <code>SerializationOptions</code> to be applied during export.
     * 
     * @return A <code>Document</code> containing all the system objects.
     * 
     * @throws Exception
     */
    public final Document exportSystemObjects(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        // Create a document
        Document doc = XMLUtilities.createDocument();

        // Create the root element
        Element rootElement = doc.createElement(ROOT_ELEMENT);
        // These attribute values are written literally into every export.
        rootElement.setAttribute("schemaVersion", Integer.toString(1130));
        rootElement.setAttribute("majorVersion", "9");
        rootElement.setAttribute("minorVersion", "3");
        rootElement.setAttribute("revision", "0");
        rootElement.setAttribute("build", "b20");
        rootElement.setAttribute("modelPersistenceProviderPackage", BrilaBexPersistenceHandler.getInstance()
                .getModelPersistenceProviderPackageName());
        doc.appendChild(rootElement);

        // now loop over all of the entity managers, serializing their content in
        // sequence
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getEntityManagers().values()) {
            _logger.info("*** Exporting " + manager.getCollectionType().name());
            // Every manager gets a collection element, even when none of its entities qualifies.
            exportCollectionSubset(doc, rootElement, manager, options);
        }

        // All done
        return doc;
    }

    private final Element exportCollectionSubset(Document doc, Element rootElement, BaseManager manager,
            SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNull(rootElement, "Argument [rootElement] can not be null.");
        ArgumentValidator.validateNotNull(manager, "Argument [manager] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        // Create a new collection element
        Element collectionElement = doc.createElement(manager.getCollectionType().name());
        rootElement.appendChild(collectionElement);

        // now loop over all of the entities, slurping them in via readEntity() in
        // order to be sure they're "real"
        RootEntity rootEntity = null;
        Element entityElement = null;
        for (String entityName : manager.getEntityCollection().keySet()) {
            if (manager.isVisible(entityName) && !manager.isEphemeral(entityName)) {
                // read the managed entity
                rootEntity = manager.readEntity(entityName, false);
                // An entity is kept if it is either a system object or an editable system object.
                if (!rootEntity.isSystemObject() && !rootEntity.isEditableSystemObject())
                    continue;
                Export.optionallyRemoveStreamProcessingAspect(rootEntity);
                // The serialization result is awaited for at most 30 units of
                // SerializationUtilities.DEFAULT_UNIT; any failure or timeout there propagates and
                // ends the whole export.
                entityElement = rootEntity.toXML(doc, manager.getEntityType().name(), options).get(30L, SerializationUtilities.DEFAULT_UNIT);
                // remove tags
                try {
                    // Errors while removing the tags are ignored, so the entity is still appended.
                    entityElement.removeAttribute("tags");
                } catch (Exception ex) {
                }
                try {
                    // A missing configurationChanges child simply leaves the element unchanged;
                    // errors are ignored in the same way.
                    Element configChanges = XMLUtilities.getChildElementByTagName(entityElement, "configurationChanges");
                    if (configChanges != null) {
                        entityElement.removeChild(configChanges);
                    }
                } catch (Exception ex) {
                }
                // add it to the collection
                collectionElement.appendChild(entityElement);
            }
        }
        return collectionElement;
    }

}
