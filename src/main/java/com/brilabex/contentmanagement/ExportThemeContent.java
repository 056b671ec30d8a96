/*
 * Builds an in-memory DOM document in the same layout as the system-content export, with an
 * Entities root, fixed version attributes and one element per entity manager. Each manager's
 * element holds only entities that are theme objects but not system objects. Unlike the system
 * export, the tags attribute and configurationChanges child are kept.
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

public class ExportThemeContent {

    private static final String ROOT_ELEMENT = "Entities";

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Export.class);

    public Document exportThemeObjects(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        // Create a document
        Document doc = XMLUtilities.createDocument();

        // Create the root element
        Element rootElement = doc.createElement(ROOT_ELEMENT);
        // These attribute values are written literally, matching the system-content export.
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
            // Every manager yields a collection element, even an empty one.
            exportCollectionSubset(doc, rootElement, manager, options);
        }

        // All done
        return doc;
    }

    /**
     * Unlike the system-content version, the arguments are not validated here; its only caller
     * supplies a document and root it just created.
     */
    private final Element exportCollectionSubset(Document doc, Element rootElement, BaseManager manager,
            SerializationOptions options) throws Exception {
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
                // A theme entity that is also a system object is excluded, leaving it to the
                // system-content export.
                if (!rootEntity.isThemeObject() || rootEntity.isSystemObject()) {
                    continue;
                }
                Export.optionallyRemoveStreamProcessingAspect(rootEntity);
                // The serialization result is awaited for at most 30 units of DEFAULT_UNIT; any
                // failure or timeout aborts the whole document.
                entityElement = rootEntity.toXML(doc, manager.getEntityType().name(), options).get(30, SerializationUtilities.DEFAULT_UNIT);
                collectionElement.appendChild(entityElement);
            }
        }
        return collectionElement;
    }

}
