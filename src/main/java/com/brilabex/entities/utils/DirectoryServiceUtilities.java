/*
 * Turns a stored DirectoryService definition into a working instance of the subclass it names: it
 * first checks that the named class extends DirectoryService, then instantiates it by reflection
 * and copies the definition's settings onto it.
 */
package com.brilabex.entities.utils;

import com.brilabex.logging.LogUtilities;
import com.brilabex.security.directoryservices.DirectoryService;
import com.brilabex.security.reflection.SecurityReflectionUtilities;

import org.slf4j.Logger;

/**
 * Utility class with helper methods for DirectoryService entities
 */
public final class DirectoryServiceUtilities {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DirectoryServiceUtilities.class);
    /**
     * Fully qualified name of the required superclass, passed as a string to the subclass check.
     */
    private static final String CLASSNAME = "com.brilabex.security.directoryservices.DirectoryService";

    private DirectoryServiceUtilities() {
    }

    /**
     * Creates a DirectoryService object from a given DirectoryService entity
     *
     * @param source DirectoryService entity
     * @return DirectoryService object corresponding to the given DirectoryService entity
     * @throws Exception if the class does not extend DirectoryService or cannot be instantiated
     */
    public static DirectoryService createInstance(DirectoryService source) throws Exception {
        DirectoryService directoryService = null;
        try {
            // A false result logs a warning and throws ClassNotFoundException, which the catch
            // below converts like any other failure, so a class that is not a DirectoryService is
            // never instantiated here.
            boolean isDirectoryService = SecurityReflectionUtilities.checkClassExtendsSuperClass(source.getClassName(), CLASSNAME);

            if (!isDirectoryService) {
                _logger.warn("DirectoryService class name [{}] does not extend DirectoryService class", source.getClassName());
                throw new ClassNotFoundException("DirectoryService className is invalid");
            }

            @SuppressWarnings("rawtypes")
            Class c = Class.forName(source.getClassName());
            // Class.newInstance needs an accessible no-argument constructor; without one it
            // throws, and the catch wraps that failure too.
            directoryService = (DirectoryService)c.newInstance();
            assignDirectoryServiceDefinition(source, directoryService);
            return directoryService;
        } catch (Throwable eCreate) {
            _logger.error("Unable To Create DirectoryService Instance From Class: " + source.getClassName());
            directoryService = null;
            throw new Exception(eCreate.getMessage());
        }
    }

    /**
     * Entity content is copied first, then the four service settings; the enabled flag is read
     * through isEnabled.
     */
    private static void assignDirectoryServiceDefinition(DirectoryService from, DirectoryService to) {
        EntityUtilities.transferEntityContent(from, to);
        to.setClassName(from.getClassName());
        to.setEnabled(from.isEnabled());
        to.setPriority(from.getPriority());
        to.setConfigurationTableDefinitions(from.getConfigurationTableDefinitions());
    }
}
