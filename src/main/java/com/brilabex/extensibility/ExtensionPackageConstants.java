package com.brilabex.extensibility;

import com.brilabex.system.ApplicationContext;

import java.io.File;

public final class ExtensionPackageConstants {

    /**
     * Shared by the jar deployment path under WEB-INF, the webapp extension root and the UI
     * resource root under Common, so changing it moves all three.
     */
    public static final String DIR_EXTENSIONS = "extensions";

    /**
     * The folder, under Configuration/Extensions, into which ExtensionPackages are uploaded awaiting server restart and installation.
     */
    private static final String DIR_EXTENSION_UPGRADEQUEUE = "upgradequeue";

    /**
     * The directory into which ExtensionPackage temporary files should be placed.
     */
    private static final String DIR_EXTENSION_TEMP = "temp";

    /**
     * The WEB-INF folder of the webapp
     */
    private static final String DIR_WEBINF = "WEB-INF";

    /**
     * The location where JAR packages distributed with extension packages should be extracted
     */
    private static final String DIR_WEBINF_LIB = "lib";

    /**
     * The directory at the root of the webapp directory
     */
    private static final String DIR_WEBAPP_ROOT = "/";

    /**
     * The directory, within the resources directory, into which resources common to Composer and Runtime should be extracted.
     */
    public static final String DIR_COMMON = "Common";

    /**
     * The directory, within the resources directory, into which the Composer should be extracted.
     */
    private static final String DIR_COMPOSER = "Builder";

    /**
     * The directory, within the resources directory, into which the Runtime should be extracted.
     */
    private static final String DIR_RUNTIME = "Runtime";

    /**
     * The directory, within the resources directory, into which the common CSS should be extracted.
     */
    private static final String DIR_CSS = "css";

    /**
     * The directory within an ExtensionPackage into which embedded JAR packages are placed.
     */
    public static final String DIR_PACKAGE_LIB = "lib";

    /**
     * The directory within an ExtensionPackage into which embedded UI extensions are placed.
     */
    public static final String DIR_PACKAGE_UI = "ui";

    /**
     * The directory within an ExtensionPackage into which embedded webapp resources are placed.
     */
    public static final String DIR_PACKAGE_WEBAPP = "webapp";

    /**
     * The directory within an ExtensionPackage into which embedded localization resources are placed.
     */
    public static final String DIR_PACKAGE_LOCALIZATION = "Localization";

    /**
     * The directory within an ExtensionPackage into which embedded common UI resources are placed.
     */
    public static final String DIR_PACKAGE_COMMON = "common";

    /**
     * the registration file within the ui directory of extension resources
     */
    private static final String UI_REGISTRATION_FILE = "index.html";

    /**
     * The prefix for combined depenency files
     */
    public static final String COMBINED_FILE_PREFIX = "CombinedExtensions";

    /**
     * The separator used to separate items in the "dependson" metadata field
     */
    public static final String DEPENDSON_SEPARATOR = ",";

    /**
     * The DataShape that describes ExtensionDependencyDetails
     */
    public static final String EXTENSION_DEPENDENCY_DATASHAPE = "ExtensionDependencyDetails";

    /**
     * Markers that wrap the segment where the server injects extension metadata javascript
     */
    public static final String BEGIN_EXTENSION_SCRIPT_MARKER = "BEGIN_EXTENSION_SCRIPTS";
    /**
     * Each END marker closes the segment opened by its BEGIN counterpart, so the two values of a
     * pair must change together.
     */
    public static final String END_EXTENSION_SCRIPT_MARKER = "END_EXTENSION_SCRIPTS";

    /**
     * Markers that wrap the segment where the server injects extension required css
     */
    public static final String BEGIN_EXTENSION_CSS_MARKER = "BEGIN_EXTENSION_CSS";
    public static final String END_EXTENSION_CSS_MARKER = "END_EXTENSION_CSS";

    /**
     * Markers used for CSS in optimized builds
     */
    public static final String BEGIN_OPTIMIZED_CSS_MARKER = "BEGIN_OPTIMIZED_CSS";
    public static final String END_OPTIMIZED_CSS_MARKER = "END_OPTIMIZED_CSS";

    /**
     * Markers used for javascript in optimized builds
     */
    public static final String BEGIN_OPTIMIZED_JS_MARKER = "BEGIN_OPTIMIZED_JS";
    public static final String END_OPTIMIZED_JS_MARKER = "END_OPTIMIZED_JS";

    /**
     * The extension separator
     */
    public static final String EXT_DELIMITER = ".";

    /**
     * The java archive extension
     */
    static final String JAR_EXT = ".jar";

    /**
     * The zip file extension
     */
    public static final String ZIP_EXT = ".zip";

    /**
     * The javascript extension
     */
    public static final String JS_EXT = ".js";

    /**
     * the CSS extension
     */
    public static final String CSS_EXT = ".css";

    /**
     * The location where optimized javascript builds are discovered
     */
    private static final String JS_DIR = "js";

    /**
     * The location where optimized css builds are discovered
     */
    private static final String CSS_DIR = "css";

    /**
     * The name of the metadata file in extension packages.
     */
    public static final String PKG_METADATA = "metadata.xml";

    /**
     * The error message to instruct users to goes and look at the app log file for the reason behind an error
     */
    public static final String ERROR_MESSAGE = "Please check Application logs for more details.";

    private ExtensionPackageConstants() {
        // this is here to prevent this class from being inadvertently instantiated.
    }

    /**
     * Retrieve the name of the directory where jar resources are to be deployed.
     *
     * @return the name of the directory, relative to the root of the webapp, into which extension JARs should be deployed.
     */
    private static String getRelativeJarDeploymentLocation() {
        // With "/" as the separator this gives "WEB-INF/extensions", relative to the webapp root.
        return DIR_WEBINF + File.separator + DIR_EXTENSIONS;
    }

    /**
     * Retrieve the absolute path of the directory where jar resources are to be deployed.
     *
     * @return the absolute path of the location into which JARs encountered in ExtensionPackages should be deployed.
     */
    public static String getJarResourceDeploymentLocation() {
        final String location = getRelativeJarDeploymentLocation();
        return ApplicationContext.getInstance().getResourcePath(location);
    }

    /**
     * Retrieve the extensions directory of the application.
     *
     * @return the absolute path of the location into which ExtensionPackages should be deployed.
     */
    public static String getExtensionPackageRootLocation() {
        return ApplicationContext.getInstance().getExtensionsDirectory();
    }

    /**
     * Retrieve the directory to which newly uploaded ExtensionPackages should be deposited.
     *
     * @return the absolute path of the upgrade queue directory into which ExtensionPackages should be placed.
     */
    public static String getExtensionPackageUpgradeQueueLocation() {
        // Example: with an extensions directory of "/data/Extensions" this yields
        // "/data/Extensions/upgradequeue" where the separator is "/". The directory is only named
        // here, not created.
        return getExtensionPackageRootLocation() + File.separator + DIR_EXTENSION_UPGRADEQUEUE;
    }

    /**
     * Retrieve the directory intended for use by ExtensionPackage processing as a temporary working area.
     *
     * @return the absolute path to the directory into which ExtensionPackages temporary working files should be placed.
     */
    public static String getExtensionPackageTempWorkingLocation() {
        // Sits beside the upgrade queue under the same root, e.g. "/data/Extensions/temp".
        return getExtensionPackageRootLocation() + File.separator + DIR_EXTENSION_TEMP;
    }

    /**
     * Retrieve the absolute path of the WEB-INF/lib directory into which JAR packages distributed with the ExtensionPackage should be deployed.
     *
     * @return the absolute path to WEB-INF/lib
     */
    public static String getWebInfLibLocation() {
        // Distinct from DIR_PACKAGE_LIB. Both are "lib", but this one lies under the webapp's
        // WEB-INF, while the other names a folder inside a package.
        final String location = DIR_WEBINF + File.separator + DIR_WEBINF_LIB;
        return ApplicationContext.getInstance().getResourcePath(location);
    }

    /**
     * Retrieve the location of the root of the web application.
     *
     * @return the absolute path of the root of the web application.
     */
    public static String getWebRootLocation() {
        // DIR_WEBAPP_ROOT is "/", so this resolves the webapp root itself.
        return ApplicationContext.getInstance().getResourcePath(ExtensionPackageConstants.DIR_WEBAPP_ROOT);
    }

    /**
     * Retrieve the location of the common extensions location within the webapp directory.
     *
     * @return the qualified path of the directory within the web application tree that corresponds to the "extensions" directory.
     */
    public static String getExtensionRootLocation() {
        return ApplicationContext.getInstance().getResourcePath(DIR_WEBAPP_ROOT + DIR_EXTENSIONS);
    }

    /**
     * Retrieve the full path of a directory drawn from the static resource directory.
     *
     * @param subDirectory
     *            the static resource directory from which the full path should be computed
     *
     * @return the qualified path of the static resource directory
     *
     * @see ApplicationContext#getResourcePath(String)
     */
    private static String getWebLocation(String subDirectory) {
        // Outside internal development mode the system property is ignored.
        if (ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE) {
            // In internal development mode, built extension files may live under an alternate root given by a system property.
            final String artificialRootDirectory = System.getProperty("BRILABEX_EXTENSION_ROOT");

            // The property value is prefixed as-is, with no separator added, so it must end in a
            // path separator: "/build/ext/" plus "Common" gives "/build/ext/Common".
            if (artificialRootDirectory != null) {
                return artificialRootDirectory + subDirectory;
            } else {
                return ApplicationContext.getInstance().getResourcePath(subDirectory);
            }
        }

        return ApplicationContext.getInstance().getResourcePath(subDirectory);
    }

    /**
     * Retrieve the qualified path of the static resource directory corresponding to Common.
     *
     * @return the qualified path
     *
     * @see ApplicationContext#getResourcePath(String)
     */
    public static String getCommonWebLocation() {
        // Common, Builder and Runtime all pass through getWebLocation, so the development override
        // moves every UI path derived from them.
        return getWebLocation(DIR_COMMON);
    }

    /**
     * Retrieve the qualified path of the static resource directory corresponding to Composer.
     *
     * @return the qualified path
     *
     * @see ApplicationContext#getResourcePath(String)
     */
    private static String getComposerWebLocation() {
        return getWebLocation(DIR_COMPOSER);
    }

    /**
     * Retrieve the qualified path of the static resource directory corresponding to Runtime.
     *
     * @return the qualified path
     *
     * @see ApplicationContext#getResourcePath(String)
     */
    private static String getRuntimeWebLocation() {
        return getWebLocation(DIR_RUNTIME);
    }

    /**
     * Retrieve the qualified path of the initialization file within Composer to be used as the target for JavaScript injection.
     *
     * @return the qualified path of the initialization file in Composer.
     */
    public static String getComposerRegistrationFileName() {
        // The path ends in Builder/index.html, the file targeted for JavaScript injection in
        // Composer.
        return getComposerWebLocation() + File.separator + UI_REGISTRATION_FILE;
    }

    /**
     * Retrieve the qualified path of the directory within Composer containing optimized javascript.
     *
     * @return the qualified path of the js directory in Composer
     *
     * @see #getComposerWebLocation()
     */
    public static String getComposerJSDir() {
        // JS_DIR and CSS_DIR are appended under Builder here and under Runtime in the matching
        // runtime methods, so both must keep the same layout.
        return getComposerWebLocation() + File.separator + JS_DIR;
    }

    /**
     * Retrieve the qualified path of the directory within the Runtime containing optimized javascript.
     *
     * @return the qualified path of the js directory in the Runtime
     *
     * @see #getRuntimeWebLocation()
     */
    public static String getRuntimeJSDir() {
        return getRuntimeWebLocation() + File.separator + JS_DIR;
    }

    /**
     * Retrieve the qualified path of the directory within Composer containing optimized CSS.
     *
     * @return the qualified path of the css directory in Composer
     *
     * @see #getComposerWebLocation()
     */
    public static String getComposerCSSDir() {
        return getComposerWebLocation() + File.separator + CSS_DIR;
    }

    /**
     * Retrieve the qualified path of the directory within the Runtime containing optimized CSS.
     *
     * @return the qualified path of the css directory in the Runtime
     *
     * @see #getRuntimeWebLocation()
     */
    public static String getRuntimeCSSDir() {
        return getRuntimeWebLocation() + File.separator + CSS_DIR;
    }

    /**
     * Retrieve the qualified path of the initialization file within Runtime to be used as the target for JavaScript injection.
     *
     * @return the qualified path of the initialization file in Runtime
     *
     * @see #getRuntimeWebLocation()
     */
    public static String getRuntimeRegistrationFileName() {
        return getRuntimeWebLocation() + File.separator + UI_REGISTRATION_FILE;
    }

    /**
     * Retrieve the qualified path of the directory from within Common into which all UI resources from all ExtensionPackages are placed.
     *
     * @return the qualified path to the root of the UI extensions directory
     *
     * @see ApplicationContext#getResourcePath(String)
     */
    public static String getUIResourceDeploymentRootLocation() {
        // Gives Common/extensions under the resolved Common location; getUIStylesRootLocation
        // appends css below it.
        return getCommonWebLocation() + File.separator + DIR_EXTENSIONS;
    }

    /**
     * Retrieve the UI directory from within Common where stylesheets are to be placed.
     *
     * @return the qualified path to the root of the common ui styles directory
     *
     * @see ApplicationContext#getResourcePath(String)
     */
    public static String getUIStylesRootLocation() {
        return getUIResourceDeploymentRootLocation() + File.separator + DIR_CSS;
    }

    /**
     * Resolves against the webapp through getResourcePath; nothing checks that the location
     * exists.
     */
    public static String makeLocationAbsolute(String relativeLocation) {
        return ApplicationContext.getInstance().getResourcePath(relativeLocation);
    }

    /**
     * Retrieve the qualified file path of the Extension Category snippet file.
     *
     * @return qualified file path
     */
    public static String getExtensionCategorySnippetFilePath() {
        // Example: the Builder location followed by resources, snippets and
        // ext-category-snippet-template.txt, joined with the platform separator.
        return getComposerWebLocation() + File.separator + "resources" + File.separator + "snippets" + File.separator
                + "ext-category-snippet-template.txt";
    }
}
