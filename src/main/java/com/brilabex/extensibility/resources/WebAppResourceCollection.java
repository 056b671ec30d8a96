package com.brilabex.extensibility.resources;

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
 * This class is used to represent the XML collection of webapp resource files.
 */
public final class WebAppResourceCollection extends FileResourceCollection {
    public static final String CollectionName = "WebAppResources";
    private static Logger _logger = LogUtilities.getInstance()
            .getApplicationLogger(UIResourceCollection.class);

    /**
     * Creates a WebAppResourceCollection from an XMLElement of extension.xml file
     *
     * @param e XMLElement containing the webapp resource descriptions
     */
    public static WebAppResourceCollection fromXML(Element e) throws Exception {
        WebAppResourceCollection collection = new WebAppResourceCollection();
        collection.setFileResources(FileResourceList.fromXML(e, CollectionName));
        return collection;
    }

    /**
     * Creates a WebAppResourceCollection from an JSONArray of extension.json file
     *
     * @param jsonCollection WebAppResources JSONArray containing the webapp file
     *                       descriptions
     */
    public static WebAppResourceCollection fromJSON(JSONArray jsonCollection) throws Exception {
        WebAppResourceCollection collection = new WebAppResourceCollection();
        collection.setFileResources(FileResourceList.fromJSON(jsonCollection));
        return collection;
    }

    /**
     * Generates a json representation of the WebAppResourceCollection
     *
     * @return JSONArray containing the webapp resource descriptions
     */
    public JSONArray toJSON() throws Exception {
        return getFileResources().toJSON();
    }

    /**
     * This function is called as part of the deployment of the extension.  It should copy the
     * relevant webapp resources from the jar into the web application.
     *
     * @param from Location within jar file to find FileResources
     * @param to Deployment folder to copy FileResources into
     */
    @Override
    public void deploy(String from, String to) throws IOException, ValidationException {
        File fromLocation = new SafeFile(from);
        File toLocation = new SafeFile(to);
        for (FileResource fr : getFileResources()) {
            String webappName = fr.getFile();

            if (_logger.isDebugEnabled()) {
                _logger.debug("Deploying webapp resource [{}] [from: {}, to: {}]", webappName, from, to);
            }

            // A name that escapes the source folder throws here and stops deployment. Entries
            // copied earlier remain.
            File file = resolveInside(fromLocation, webappName);
            if (file.isDirectory()) {
                // A directory entry copies only that directory into the matching path of the
                // target folder.
                FileUtils.copyDirectory(file, resolveInside(toLocation, webappName));
            } else {
                // The destination is checked the same way against the deployment folder.
                File toFile = resolveInside(toLocation, webappName);

                // TODO: Error Handling
                FileUtils.copyFile(file, toFile);
            }
        }
    }

    /**
     * This function is called as part of the undeployment of the extension.  It should delete the
     * relevant WebAppResources from the web application and any other deployed
     * artifacts.
     *
     * @param from Deployment folder to remove FileResources from
     */
    @Override
    public void undeploy(String from) throws IOException {
        File fromLocation = new File(from);
        for (FileResource fr : getFileResources()) {
            String webappName = fr.getFile();
            _logger.debug("Undeploying webapp resource [{}] [from: {}]", webappName, from);

            // Any failure for one entry, including a path outside the folder, is logged and the
            // loop continues. Passing the exception last to the logger records its stack trace.
            try {
                File file = resolveInside(fromLocation, webappName);
                if (file.exists()) {
                    if(file.isDirectory()) {
                        FileUtils.deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                } else {
                    // A missing resource only draws a warning, so undeploying twice does not fail.
                    _logger.warn("{} no longer exists for undeploy. Continuing with extension removal.", webappName);
                }
            } catch (Exception x) {
                // There was an error removing the file.
                _logger.error("Unable to remove WebApp FileResource [resource: {}].  Resource will be removed/re-deployed when server is restarted",
                        webappName, x);
            }
        }
    }

    /**
     * Resolves name against base and throws if the canonical result leaves base. With base
     * "/app/web", "../x.war" canonicalizes to "/app/x.war" and is rejected. The comparison is by
     * whole path elements, and the uncanonicalized file is returned.
     */
    private static File resolveInside(File base, String name) throws IOException {
        // Appending "." makes the canonical form of base itself the prefix to compare against.
        File root = new File(base, ".").getCanonicalFile();
        File file = new File(base, name);
        if (!file.getCanonicalFile().toPath().startsWith(root.toPath())) {
            throw new IOException("Resource path is outside of the resource folder: " + name);
        }
        return file;
    }
}
