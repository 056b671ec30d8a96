package com.brilabex.extensibility.resources;

import com.brilabex.extensibility.utils.UIResourceUtilities.UITarget;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * This class is used to represent the XML collection of UI Resource files.
 */
public final class UIResourceCollection extends FileResourceCollection {
    public static final String CollectionName = "UIResources";
    private static Logger _logger = LogUtilities.getInstance()
            .getApplicationLogger(UIResourceCollection.class);

    /**
     * Creates a UIResourceCollection from an XMLElement of extension.xml file
     *
     * @param e XMLElement containing the UI file descriptions
     */
    public static UIResourceCollection fromXML(Element e) throws Exception {
        UIResourceCollection collection = new UIResourceCollection();
        collection.setFileResources(FileResourceList.fromXML(e, CollectionName));
        return collection;
    }

    /**
     * Creates a UIResourceCollection from an JSONArray of extension.json file
     *
     * @param jsonCollection JSONArray containing the UI file descriptions
     */
    public static UIResourceCollection fromJSON(JSONArray jsonCollection) throws Exception {
        UIResourceCollection collection = new UIResourceCollection();
        collection.setFileResources(FileResourceList.fromJSON(jsonCollection));
        return collection;
    }

    /**
     * Generates a json representation of the UIResourceCollection
     *
     * @return JSONArray containing the UI file descriptions
     */
    public JSONArray toJSON() throws Exception {
        return getFileResources().toJSON();
    }

    /**
     * This function is called as part of the deployment of the extension.  It should copy the
     * relevant UIResources from the jar into the web application.
     *
     * @param from Location within jar file to find FileResources
     * @param to Deployment folder to copy FileResources into
     */
    @Override
    public void deploy(String from, String to) throws IOException, ValidationException {
        File fromLocation = new SafeFile(from);
        File toLocation = new SafeFile(to);

        // TODO: Error Handling
        if (_logger.isDebugEnabled()) {
            _logger.debug("Deploying UI Resources [from: {}, to: {}]", from, to);
        }
        // Copies the whole source folder whatever the listed resources are. The entries play no
        // part in deployment.
        FileUtils.copyDirectory(fromLocation, toLocation);
    }

    /**
     * This function is called as part of the undeployment of the extension.  It should delete the
     * relevant UIResources from the web application and any other deployed artifacts.
     *
     * @param from Deployment folder to remove FileResources from
     */
    @Override
    public void undeploy(String from) throws IOException, ValidationException {
        // Undeploy removes the entire folder rather than individual entries.
        File fromLocation = new SafeFile(from);
        try {
            // A failed delete is only logged as a warning. The exception never reaches the caller.
            FileUtils.deleteDirectory(fromLocation);
        } catch (IOException x) {
            // There was an error removing the file.
            if(_logger.isWarnEnabled()) {
                _logger.warn("Error trying to remove UI Resource directory [location: {}] - {}", from, x.getMessage());
            }
        }

    }

    public UIResourceRegistrationContent generateRegistrationContent(FileResourceType type,
            UITarget uiTarget,
            String relativePath) throws Exception {
        UIResourceRegistrationContent registrationContent = new UIResourceRegistrationContent();
        for (FileResource fr : getFileResources()) {
            try {
                // Only process the file resource if it has the correct type and target
                if (fr.getType().equals(type) && ((uiTarget.equals(UITarget.Composer) && fr.isDevelopment()) || uiTarget
                        .equals(UITarget.Runtime) && fr.isRuntime())) {
                    UIResourceRegistrationContent fileContent = fr.generateRegistrationContent(relativePath);
                    // Contents are appended in list order, and duplicates are kept.
                    registrationContent.addContent(fileContent);
                }
            } catch (IOException ioe) {
                _logger.error(ioe.getMessage());
                _logger.error("Error processing " + fr.getFile() + ". Please check file content and "
                        + "file " + "name for errors.");
                // The IOException is logged and rethrown, so the content gathered so far is
                // discarded. Other exceptions pass through unlogged.
                throw ioe;
            }
        }
        return registrationContent;
    }
}
