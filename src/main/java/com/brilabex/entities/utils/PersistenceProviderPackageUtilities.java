/*
 * Builds a live persistence provider package from a definition object. It confirms by name that
 * the definition's class implements IPersistenceProviderPackage, then loads and instantiates that
 * class and copies the entity content, class name and configuration table definitions onto the new
 * instance. Any failure along the way is logged and rethrown as a plain Exception carrying only
 * the original message.
 */
package com.brilabex.entities.utils;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IPersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.security.reflection.SecurityReflectionUtilities;

import org.slf4j.Logger;

/**
 * Creates persistence provider package instances from their class names.
 */
public class PersistenceProviderPackageUtilities {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(PersistenceProviderPackageUtilities.class);

    /**
     * Any Throwable is caught here, including the ClassNotFoundException thrown for an invalid
     * class name. It is logged and replaced by an Exception that keeps only the message, not the
     * cause.
     */
    public static PersistenceProviderPackage createInstance(PersistenceProviderPackage source) throws Exception {
        try {
            String sourceClassName = source.getClassName();
            // The check works on the class name, so a class that fails it is never loaded or
            // initialized by Class.forName below.
            boolean classImplementsInterface = SecurityReflectionUtilities.checkClassImplementsInterface(sourceClassName, IPersistenceProviderPackage.class.getName());
            if (!classImplementsInterface) {
                logger.warn("PersistenceProviderPackageClassName [{}] was not of type IPersistenceProviderPackage", sourceClassName);
                throw new ClassNotFoundException("PersistenceProviderPackage ClassName is invalid");
            }

            Class<?> persistenceProviderPackageClass = Class.forName(source.getClassName());
            // Needs an accessible no-argument constructor. The cast to the concrete
            // PersistenceProviderPackage class can still fail for a class that only implements the
            // interface.
            PersistenceProviderPackage persistenceProviderPackage = (PersistenceProviderPackage) persistenceProviderPackageClass.newInstance();

            assignPersistenceProviderPackageDefinition(source, persistenceProviderPackage);
            return persistenceProviderPackage;
        } catch (Throwable eCreate) {
            logger.warn("Unable to create PersistenceProviderPackage instance from class name: {}", source.getClassName());
            throw new Exception(eCreate.getMessage());
        }
    }

    private static void assignPersistenceProviderPackageDefinition(PersistenceProviderPackage from, PersistenceProviderPackage to) throws Exception {
        // Generic entity content is transferred first, then the two package-specific fields are
        // set on top of it.
        EntityUtilities.transferEntityContent(from, to);

        to.setClassName(from.getClassName());
        to.setConfigurationTableDefinitions(from.getConfigurationTableDefinitions());
    }
}
