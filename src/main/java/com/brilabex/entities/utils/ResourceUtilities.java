/*
 * Instantiates a resource from a definition object: it loads the class named in the definition,
 * creates it with its no-argument constructor, and copies entity content, class name and
 * configuration table definitions onto the new instance. Any failure is logged and rethrown as a
 * plain Exception with only the original message.
 */
package com.brilabex.entities.utils;

import com.brilabex.logging.LogUtilities;
import com.brilabex.resources.Resource;

import org.slf4j.Logger;

public final class ResourceUtilities {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ResourceUtilities.class);

    private ResourceUtilities() {
    }

    public static Resource createResourceInstance(Resource resourceDefinition) throws Exception {
        Resource resource = null;

        try {
            Class c = Class.forName(resourceDefinition.getClassName());
            // The instance is constructed before the cast, so a class that is not a Resource fails
            // only after its constructor has run.
            resource = (Resource) c.newInstance();
            assignResourceDefinition(resourceDefinition, resource);
            return resource;
        } catch (Throwable eCreate) {
            _logger.error("Unable To Create Resource Instance From Class: " + resourceDefinition.getClassName());
            resource = null;
            throw new Exception(eCreate.getMessage());
        }
    }

    private static void assignResourceDefinition(Resource from, Resource to) {
        // Generic entity content is transferred first, then the class name and configuration table
        // definitions are set on the new resource.
        EntityUtilities.transferEntityContent(from, to);

        to.setClassName(from.getClassName());
        to.setConfigurationTableDefinitions(from.getConfigurationTableDefinitions());
    }

}
