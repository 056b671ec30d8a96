package com.brilabex.extensibility.utils;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.logging.LogUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.io.input.BOMInputStream;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * These are the utility methods used to update the UI resource registration files and optimized content.
 *
 */
public final class UIResourceUtilities {

    /**
     * Suppresses default constructor
     */
    private UIResourceUtilities() {
    }

    /**
     * The enumerated types of targets that require updating.
     *
     */
    public static enum UITarget {
        Composer, Runtime
    }

    /**
     * The enumerated types for file modification.
     *
     */
    public static enum FileModification {
        Add, Remove
    }

    /**
     * Logger instance.
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(UIResourceUtilities.class);

    /**
     * Returns true if contents is an empty list or a list that contains only the begin and end tokens. This
     * indicates that the file associated with the content does not have any entries.
     *
     * @param contents
     *            the contents of a registration file after removing entries.
     * @param beginToken
     *            beginning string that indicates where to start updating the file
     * @param endToken
     *            ending string that indicates where to the end updating the file
     * @return true if the content holds no entries
     */

    private static boolean fileContentIsEmpty(List<String> contents, String beginToken, String endToken) {
        // This is used on the lines collected for rewriting. True means the file would hold no
        // entries, so it is not written.
        boolean isEmpty = false;
        if (contents.size() == 0) {
            isEmpty = true;
        } else {
            // Here the lines must equal the tokens exactly, while the readers find tokens with
            // contains. So ["BEGIN_OPTIMIZED_JS", "END_OPTIMIZED_JS"] counts as empty, but ["<!--
            // BEGIN_OPTIMIZED_JS -->", "<!-- END_OPTIMIZED_JS -->"] does not.
            if (contents.size() == 2 && contents.contains(beginToken) && contents.contains(endToken)) {
                isEmpty = true;
            }
        }

        return isEmpty;
    }

    /**
     * Updates the JavaScript registration metadata for a target UI application.
     *
     * @param target
     *            the UI target (composer or runtime)
     * @param content
     *            the content to register with the target UI
     *
     * @throws IOException
     *             if an I/O error occurs
     */
    static void updateUIScriptRegistration(UITarget target, UIResourceRegistrationContent content) throws IOException {
        // Identify where the registration files are located
        List<RegistrationIO> io = new ArrayList<RegistrationIO>();
        // A null target matches neither branch, so the list stays empty and the method does
        // nothing.
        if (target == UITarget.Composer) {
            String contentDir = ExtensionPackageConstants.getComposerJSDir();
            File composerRegFile = UIResourceUtilities.getComposerRegistrationFile();
            io.add(new RegistrationIO(composerRegFile, contentDir));
        } else if (target == UITarget.Runtime) {
            File runtimeRegFile = UIResourceUtilities.getRuntimeRegistrationFile();
            String runtimeOptimizedDir = ExtensionPackageConstants.getRuntimeJSDir();
            io.add(new RegistrationIO(runtimeRegFile, runtimeOptimizedDir));
        }

        // Update the content
        for (RegistrationIO regIO : io) {
            String contentDir = regIO.getOptimizedContentDir();
            File registrationFile = regIO.getRegistrationFile();
            File combinedFile = getOptimizedFile(contentDir);

            // Remove any optimized content from the app
            if (combinedFile != null) {
                // Only the first CombinedExtensions.* file found is deleted on each call. The new
                // file gets a fresh timestamped name, so it never overwrites the old one.
                combinedFile.delete();
            }

            // Clean UI registration files
            try {
                // Both regions are emptied before anything is added. Add keeps existing lines and
                // only skips exact duplicates, so stale references to an earlier combined file
                // would otherwise stay.
                cleanRegistrationFile(registrationFile, "BEGIN_OPTIMIZED_JS", "END_OPTIMIZED_JS");
                cleanRegistrationFile(registrationFile, "BEGIN_EXTENSION_SCRIPTS", "END_EXTENSION_SCRIPTS");
            } catch (IOException ioe) {
                _logger.error("Error occurred cleaning the resource registration files.");
                throw ioe;
            }

            try {
                if (content.hasOptimizedContent()) {
                    // The name looks like "CombinedExtensions.<timestamp>.js". It must keep the
                    // CombinedExtensions prefix so that getOptimizedFile finds and deletes it on
                    // the next update.
                    String optimizedFile = generateOptimizedFileName(".js");
                    createOptimizedContent(content, contentDir, optimizedFile);
                    List<String> fileEntry = new ArrayList<String>();
                    fileEntry.add(generateOptimizedJSEntry(optimizedFile, contentDir));
                    modifyTokenizedFile(registrationFile, FileModification.Add, "BEGIN_OPTIMIZED_JS",
                        "END_OPTIMIZED_JS", fileEntry);
                }
                // If there is any external content, add its entries to
                // the File
                if (content.hasExternalContent()) {
                    // External entries go into their own region, separate from the optimized
                    // entry.
                    modifyTokenizedFile(registrationFile, FileModification.Add, "BEGIN_EXTENSION_SCRIPTS",
                        "END_EXTENSION_SCRIPTS", content.getExternalContentEntries());
                }

            } catch (IOException ioe) {
                _logger.error("Error occurred updating the resource registration files.");
                throw ioe;

            }
        }
    }

    /**
     * Updates the CSS registration metadata for a target UI application.
     *
     * @param target
     *            the UI target (composer or runtime)
     * @param content
     *            the content to register with the target UI
     *
     * @throws IOException
     *             if an I/O error occurs
     */
    static void updateUIStyleRegistration(UITarget target, UIResourceRegistrationContent content) throws IOException {
        // Identify where the registration files are located
        List<RegistrationIO> io = new ArrayList<RegistrationIO>();
        // A null target matches neither branch, so the list stays empty and the method does
        // nothing.
        if (target == UITarget.Composer) {
            String contentDir = ExtensionPackageConstants.getComposerCSSDir();
            File composerRegFile = UIResourceUtilities.getComposerRegistrationFile();
            io.add(new RegistrationIO(composerRegFile, contentDir));
        } else if (target == UITarget.Runtime) {
            File runtimeRegFile = UIResourceUtilities.getRuntimeRegistrationFile();
            String runtimeOptimizedDir = ExtensionPackageConstants.getRuntimeCSSDir();
            io.add(new RegistrationIO(runtimeRegFile, runtimeOptimizedDir));
        }

        // Update the content
        for (RegistrationIO regIO : io) {
            String contentDir = regIO.getOptimizedContentDir();
            File registrationFile = regIO.getRegistrationFile();
            File combinedFile = getOptimizedFile(contentDir);

            // Remove any optimized content from the app
            if (combinedFile != null) {
                combinedFile.delete();
            }

            // Clean UI registration files
            try {
                cleanRegistrationFile(registrationFile, "BEGIN_OPTIMIZED_CSS", "END_OPTIMIZED_CSS");
                cleanRegistrationFile(registrationFile, "BEGIN_EXTENSION_CSS", "END_EXTENSION_CSS");
            } catch (IOException ioe) {
                _logger.error("Error occurred cleaning the resource registration files.");
                throw ioe;
            }

            try {
                // The optimized file is written before its entry is added, so the registration
                // never refers to a file that has not been created.
                if (content.hasOptimizedContent()) {
                    String optimizedFile = generateOptimizedFileName(".css");
                    createOptimizedContent(content, contentDir, optimizedFile);
                    List<String> fileEntry = new ArrayList<String>();
                    fileEntry.add(generateOptimizedCSSEntry(optimizedFile, contentDir));
                    modifyTokenizedFile(registrationFile, FileModification.Add, "BEGIN_OPTIMIZED_CSS",
                        "END_OPTIMIZED_CSS", fileEntry);
                }
                // If there is any external content, add its entries to
                // the File
                if (content.hasExternalContent()) {
                    modifyTokenizedFile(registrationFile, FileModification.Add, "BEGIN_EXTENSION_CSS",
                        "END_EXTENSION_CSS", content.getExternalContentEntries());
                }

            } catch (IOException ioe) {
                _logger.error("Error occurred updating the resource registration files.");
                throw ioe;

            }
        }
    }

    /**
     * Given a registration file, FileModification, and entries, either adds/removes lines from the tokenized content.
     * 
     * @param fileToModify
     *            tokenized file to modify
     * @param action
     *            FileModification to determine if the entries are added or removed
     * @param beginToken
     *            beginning string that indicates where to start updating the file
     * @param endToken
     *            ending string that indicates where to the end updating the file
     * @param entries
     *            the lines to add/remove; null removes all entries when removing
     * @throws IOException
     *             if an I/O error occurs
     */
    @SuppressWarnings("resource")
    private static void modifyTokenizedFile(File fileToModify, FileModification action, String beginToken,
        String endToken, List<String> entries) throws IOException {
        BufferedReader reader = null;
        Charset encoding = StandardCharsets.UTF_8; // Default encoding
        List<String> inMemoryFile = new ArrayList<String>();

        // Gather in-memory values for optimized content
        try {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Updating registration file [name: {}]", fileToModify.getAbsoluteFile());
            }

            String currentLine = "";
            // There is no existence check here. A missing file surfaces as the
            // FileNotFoundException thrown by FileInputStream, which is an IOException.
            FileInputStream fis = new FileInputStream(fileToModify);
            // The BOM is detected but not passed on to the reader (include is false). The encoding
            // it names is also used to write the file back.
            BOMInputStream bis = new BOMInputStream(fis, false, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE,
                ByteOrderMark.UTF_16LE);
            if (bis.hasBOM()) {
                // Determine the specific encoding
                ByteOrderMark bom = bis.getBOM();
                // Only UTF-8, UTF-16BE and UTF-16LE marks are recognised. A file without one of
                // them is read and rewritten as UTF-8.
                encoding = Charset.forName(bom.getCharsetName());

                // Log action
                Object[] logParams = new Object[] { bom.toString(), fileToModify.getAbsoluteFile(), encoding.name() };
                // The array fills the three placeholders in order: BOM, file, charset name.
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Byte-Order-Mark (BOM) found [bom: {}, file: {}], using {} encoder to read file",
                        logParams);
                }

            } else {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(
                        "No Byte-Order-Mark (BOM) found [file: {}], using default encoding to read file [encoder: {}]",
                        fileToModify.getAbsoluteFile(), encoding.name());
                }
            }

            // Read file
            InputStreamReader isr = new InputStreamReader(bis, encoding);
            reader = new BufferedReader(isr);
            // Matching uses contains, so any line holding the token text counts as the marker,
            // e.g. "<!-- BEGIN_OPTIMIZED_JS -->". The file must hold the begin token and, after
            // it, the end token.
            while (!(currentLine = reader.readLine()).contains(beginToken)) {
                inMemoryFile.add(currentLine); // store preceding rows
            }
            inMemoryFile.add(currentLine); // store beginning token

            if (action == FileModification.Add) {
                while (!(currentLine = reader.readLine()).contains(endToken)) {
                    // strip existing entries from content that is to be added.
                    if (entries.contains(currentLine)) {
                        entries.remove(currentLine);
                    }
                    inMemoryFile.add(currentLine); // store existing entries
                }

                String endTokenLine = currentLine;
                // New entries go just before the end token, after the lines already kept, and in
                // list order.
                for (String entry : entries) { // add new entries
                    inMemoryFile.add(entry);
                }

                inMemoryFile.add(endTokenLine); // store ending token
            } else if (action == FileModification.Remove) {

                // Remove all entries if entries is null
                boolean removeAll = (entries == null);
                while (!(currentLine = reader.readLine()).contains(endToken)) {
                    if (!removeAll && !entries.contains(currentLine)) {
                        inMemoryFile.add(currentLine); // store remaining
                        // entries
                    }
                }
                inMemoryFile.add(currentLine); // store ending token
            }

            // Lines after the end token
            while ((currentLine = reader.readLine()) != null) {
                // Everything after the end token is copied unchanged.
                inMemoryFile.add(currentLine);
            }

        } catch (IOException ioe) {
            _logger.error(ioe.getMessage());
            throw ioe;
        } finally {
            // Only the reader is closed. Closing it also closes the wrapped streams.
            if (reader != null) {
                reader.close(); // close reader
            }
        }

        // Update registration file
        try {
            // The original is deleted before the new content is written. If only the two token
            // lines remain, nothing is written and the file stays deleted.
            FileUtils.forceDelete(fileToModify); // delete the original registration file
            if (!fileContentIsEmpty(inMemoryFile, beginToken, endToken)) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Writing {} using {} encoding...", fileToModify.getAbsoluteFile(), encoding);
                }

                FileUtils.writeLines(fileToModify, encoding.name(), inMemoryFile);
            }
        } catch (IOException ioe) {
            _logger.error(ioe.getMessage());
            throw ioe;
        }
    }

    /**
     * Gets a handle to the Composer registration file.
     *
     * @return Registration file for Composer.
     */
    private static File getComposerRegistrationFile() {
        return new File(ExtensionPackageConstants.getComposerRegistrationFileName());
    }

    /**
     * Gets a handle to the Runtime registration file.
     *
     * @return Registration file for Runtime.
     */
    private static File getRuntimeRegistrationFile() {
        return new File(ExtensionPackageConstants.getRuntimeRegistrationFileName());
    }

    /**
     * Searches a provided directory for an optimized file.
     *
     * @param searchPath
     *            directory to search for files (not recursive)
     *
     * @return file handle to the first optimized file found in the specified directory
     */
    private static File getOptimizedFile(String searchPath) {
        File f = null;
        String filter = "CombinedExtensions.*";
        FileFilter fileFilter = new WildcardFileFilter(filter);
        File searchDir = new File(searchPath);
        // This is null when searchPath does not exist or is not a directory, and the method then
        // returns null. The order of listFiles is not defined, so "first" is whichever entry the
        // file system returns first.
        File[] files = searchDir.listFiles(fileFilter);
        if (files != null && files.length > 0) {
            f = files[0];
        }

        return f;
    }

    /**
     * Writes the optimized content into a single file
     *
     * @param content
     *            the registration content holding the optimized code
     * @param contentDir
     *            directory to extract the code file to
     * @param optimizedFile
     *            name of the code file with labeled date/time stamp
     *
     * @throws IOException
     *             if an I/O error occurs
     */
    private static void createOptimizedContent(UIResourceRegistrationContent content, String contentDir,
        String optimizedFile) throws IOException {
        try {
            File contentFile = new File(contentDir, optimizedFile);
            if (_logger.isDebugEnabled()) {
                _logger.debug("Creating optimized content [file: {}, encoding: {}]...", optimizedFile,
                    StandardCharsets.UTF_8.name());
            }
            // The content is always written as UTF-8, which matches the charset="UTF-8" in the
            // generated script tag.
            FileUtils.writeStringToFile(contentFile, content.getOptimizedContent().toString(),
                StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            _logger.error(ioe.getMessage());
            _logger.error("Error occurred writing optimized JS resources to file.");
            throw ioe;
        }
    }

    /**
     * Generate a date/time stamped file name used to reference the optimized code file
     *
     * @param ext
     *            file extension (i.e. .js/.css)
     *
     * @return date/time stamped file name
     */
    private static String generateOptimizedFileName(String ext) {
        // The result is "CombinedExtensions." followed by the timestamp and the given extension,
        // which is expected to include its leading dot.
        StringBuilder buffer = new StringBuilder();
        DateTime now = new DateTime();
        String timestamp = DateUtilities.formatDateTimeStamp(now);

        buffer.append("CombinedExtensions");
        buffer.append(".");
        buffer.append(timestamp);
        buffer.append(ext);

        return buffer.toString();
    }

    /**
     * Generate a script entry used to reference the optimized code file in the file to register with UI
     *
     * @param optimizedFileName
     *            name of the optimized JS file
     * @param contentDir
     *            directory the code file is extracted to
     *
     * @return script entry reference
     */
    private static String generateOptimizedJSEntry(String optimizedFileName, String contentDir) {
        StringBuilder buffer = new StringBuilder();

        // Builder directories get an inline script variable
        if (contentDir.contains("Builder")) {
            buffer.append("\t<script>\n");
            buffer.append("\tvar COMBINED_EXT_JS='js/" + optimizedFileName + "';\n");
            buffer.append("\t</script>\n");
        }
        // Otherwise reference the JS file with a script tag
        else {
            buffer.append("\t"); // Tab in for formatting
            buffer.append("<script type = \"text/javascript\" ");
            buffer.append(" charset = \"UTF-8\" ");
            // Only the file name is taken from the written file. The directory part of the
            // reference is always "js/", whatever contentDir is.
            buffer.append("src = \"js/");
            buffer.append(optimizedFileName);
            buffer.append("\"></script>");
        }

        return buffer.toString();
    }

    /**
     * Generate a css entry used to reference the optimized code file in the file to register with UI
     *
     * @param optimizedFileName
     *            name of the optimized CSS file
     * @param contentDir
     *            directory the code file is extracted to
     *
     * @return css entry reference
     */
    private static String generateOptimizedCSSEntry(String optimizedFileName, String contentDir) {
        StringBuilder buffer = new StringBuilder();

        // Builder directories get an inline script variable
        if (contentDir.contains("Builder")) {
            // Builder directories get a script variable holding the CSS path, not a link tag.
            buffer.append("\t<script>\n");
            buffer.append("\tvar COMBINED_EXT_CSS='css/" + optimizedFileName + "';\n");
            buffer.append("\t</script>\n");
        }
        // Otherwise reference the CSS file with a link tag
        else {
            buffer.append("\t"); // Tab in for formatting
            buffer.append("<link type = \"text/css\" ");
            buffer.append("rel = \"stylesheet\" ");
            // Only the file name is taken from the written file. The directory part of the
            // reference is always "css/", whatever contentDir is.
            buffer.append("href = \"css/");
            buffer.append(optimizedFileName);
            buffer.append("\" />");
        }

        return buffer.toString();
    }

    /**
     * Cleans the registration file of previously registered entries between the given tokens
     *
     * @param registrationFile
     *            registration file to clean
     * @param beginToken
     *            beginning string that indicates where to start cleaning the file
     * @param endToken
     *            ending string that indicates where to end cleaning the file
     *
     * @throws IOException
     *             if an I/O error occurs
     */
    @SuppressWarnings("resource")
    private static void cleanRegistrationFile(File registrationFile, String beginToken, String endToken)
        throws IOException {

        BufferedReader reader = null;
        Charset encoding = StandardCharsets.UTF_8; // Default encoding
        List<String> inMemoryFile = new ArrayList<String>();

        // Gather in-memory values for optimized content
        try {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Cleaning registration file [name: {}]", registrationFile.getAbsoluteFile());
            }

            if (registrationFile.exists()) {
                FileInputStream fis = new FileInputStream(registrationFile);
                // The BOM is detected but not passed on to the reader (include is false). The
                // encoding it names is also used to write the file back.
                BOMInputStream bis = new BOMInputStream(fis, false, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE,
                    ByteOrderMark.UTF_16LE);
                if (bis.hasBOM()) {
                    // Determine the specific encoding
                    ByteOrderMark bom = bis.getBOM();
                    encoding = Charset.forName(bom.getCharsetName());

                    // Log action
                    Object[] logParams = new Object[] { bom.toString(), registrationFile.getAbsoluteFile(),
                            encoding.name() };
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Byte-Order-Mark (BOM) found [bom: {}, file: {}], using {} encoder to read file",
                            logParams);
                    }

                } else {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(
                            "No Byte-Order-Mark (BOM) found [file: {}], using default encoding to read file [encoder: {}]",
                            registrationFile.getAbsoluteFile(), encoding.name());
                    }
                }

                // Read file
                InputStreamReader isr = new InputStreamReader(bis, encoding);
                reader = new BufferedReader(isr);
            } else {

                // Cleaning requires the file to exist, unlike modifyTokenizedFile, which fails
                // only when opening the file.
                throw new IOException(String.format("Cannot clean UI registration file [%s] because it does not exist",
                    registrationFile.getAbsolutePath()));

            }

            String currentLine = "";
            while (!(currentLine = reader.readLine()).contains(beginToken)) {
                inMemoryFile.add(currentLine); // store contents
            }
            inMemoryFile.add(currentLine); // begin tag

            // Every line between the tokens is skipped. Only the token lines themselves are kept.
            while (!(currentLine = reader.readLine()).contains(endToken)) {
                // skip previous content between the tokens
            }
            inMemoryFile.add(currentLine); // end tag

            // Lines after the end token
            while ((currentLine = reader.readLine()) != null) {
                inMemoryFile.add(currentLine);
            }
        } catch (IOException ioe) {
            _logger.error(ioe.getMessage());
            throw ioe;
        } finally {
            if (reader != null) {
                reader.close(); // close reader
            }
        }

        // Update registration file
        Path tempRegistrationPath = null;
        try {
            // Nothing is written when only the token lines remain, so the registration file is
            // left as it was on disk.
            if (!fileContentIsEmpty(inMemoryFile, beginToken, endToken)) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Writing {} using {} encoding...", registrationFile.getAbsoluteFile(), encoding);
                }
                // The content goes to a temp file first and is then copied over the registration
                // file. This way the original is replaced only after the full content has been
                // written. The temp file is made in the default temp directory with the
                // registration file name as prefix.
                tempRegistrationPath = Files.createTempFile(registrationFile.getName(), ".tmp");
                FileUtils.writeLines(tempRegistrationPath.toFile(), encoding.name(), inMemoryFile);
                Files.copy(tempRegistrationPath, Paths.get(registrationFile.getPath()),
                    StandardCopyOption.REPLACE_EXISTING);
            }

        } catch (IOException ioe) {
            _logger.error(ioe.getMessage());
            throw ioe;
        } finally {
            if (tempRegistrationPath != null) {
                Files.deleteIfExists(tempRegistrationPath);
            }
        }
    }

}
