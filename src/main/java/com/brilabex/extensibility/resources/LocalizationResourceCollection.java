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
 * This class is used to represent the XML collection of localization resource files.
 */
public final class LocalizationResourceCollection extends FileResourceCollection {
    public static final String CollectionName = "LocalizationResources";
    private static Logger _logger = LogUtilities.getInstance()
            .getApplicationLogger(UIResourceCollection.class);

    /**
     * Creates a LocalizationResourceCollection from an XMLElement of extension.xml file
     *
     * @param e XMLElement containing the localization file descriptions
     */
    public static LocalizationResourceCollection fromXML(Element e) throws Exception {
        LocalizationResourceCollection collection = new LocalizationResourceCollection();
        collection.setFileResources(FileResourceList.fromXML(e, CollectionName));
        return collection;
    }

    /**
     * Creates a LocalizationResourceCollection from an JSONArray of extension.json file
     *
     * @param jsonCollection LocalizationResources JSONArray containing the localization file
     *                       descriptions
     */
    public static LocalizationResourceCollection fromJSON(JSONArray jsonCollection) throws Exception {
        LocalizationResourceCollection collection = new LocalizationResourceCollection();
        collection.setFileResources(FileResourceList.fromJSON(jsonCollection));
        return collection;
    }

    /**
     * Generates a json representation of the LocalizationResourceCollection
     *
     * @return JSONArray containing the localization file descriptions
     */
    public JSONArray toJSON() throws Exception {
        return getFileResources().toJSON();
    }

    /**
     * This function is called as part of the deployment of the extension.  It should copy the
     * relevant .properties LocalizationResources from the jar into the web application.
     *
     * @param from Location within jar file to find FileResources
     * @param to Deployment folder to copy FileResources into
     */
    @Override
    public void deploy(String from, String to) throws IOException, ValidationException {
        File fromLocation = new SafeFile(from);
        File toLocation = new SafeFile(to);
        for (FileResource fr : getFileResources()) {
            String localizationFileName = fr.getFile();

            if (_logger.isDebugEnabled()) {
                _logger.debug("Deploying localization resource [{}] [from: {}, to: {}]", localizationFileName, from, to);
            }

            // An entry that escapes the source folder throws here and ends deployment. Entries
            // already copied stay in place.
            File file = resolveInside(fromLocation, localizationFileName);
            if (file.isDirectory()) {
                // A directory entry copies only that directory into the matching path of the
                // target folder.
                FileUtils.copyDirectory(file, resolveInside(toLocation, localizationFileName));
            } else {
                // The target path gets the same containment check against the deployment folder.
                File toFile = resolveInside(toLocation, localizationFileName);

                // TODO: Error Handling
                FileUtils.copyFile(file, toFile);
            }
        }
    }

    /**
     * This function is called as part of the undeployment of the extension.  It should delete the
     * relevant .properties LocalizationResources from the web application and any other deployed
     * artifacts.
     *
     * @param from Deployment folder to remove FileResources from
     */
    @Override
    @SuppressWarnings("PMD")
    public void undeploy(String from) throws IOException {
        File fromLocation = new File(from);
        for (FileResource fr : getFileResources()) {
            String localizationFileName = fr.getFile();
            if (_logger.isDebugEnabled()) {
                _logger.debug("Undeploying localization resource [{}] [from: {}]", localizationFileName, from);
            }

            // Any failure for one entry, including a path outside the folder, is logged and the
            // loop moves on. One bad entry never stops removal of the rest.
            try {
                File file = resolveInside(fromLocation, localizationFileName);
                if (file.exists()) {
                    if(file.isDirectory()) {
                        FileUtils.deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                } else {
                    // A missing file only draws a warning, so undeploying a second time does not
                    // fail.
                    _logger.warn(localizationFileName + " no longer exists for undeploy. Continuing with extension removal.");
                }
            } catch (IOException x) {
                // There was an error removing the file.
                _logger.error("Unable to remove localization FileResource [resource: {}].  Resource will be removed/re-deployed when server is restarted", localizationFileName);
            } catch (Exception err) {
                _logger.error("Unable to remove localization FileResource [resource: {}].  Resource will be removed/re-deployed when server is restarted", localizationFileName);
            }
        }
    }

    /**
     * Resolves name against base and rejects any result whose canonical path lies outside base.
     * With base "/ext/res", "a/b.properties" passes, but "../x.properties" canonicalizes to
     * "/ext/x.properties" and throws. Path.startsWith compares whole name elements, so "/ext/resX"
     * does not count as inside "/ext/res". The returned file is the uncanonicalized one.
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
