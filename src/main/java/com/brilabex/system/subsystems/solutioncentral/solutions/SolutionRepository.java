/*
 * Maps solution identities to folders inside a named file repository, PackagedSolutions or
 * DownloadedSolutions, and reads, writes, sizes, checks and deletes files in those folders. Every
 * path is built by getSolutionDirRelativePath, which turns group id dots into nested folders and
 * then appends artifact id and version. checkSumMatch compares the text of a stored ".sha" file
 * beside an artifact with a freshly computed SHA256 checksum of that artifact.
 */
package com.brilabex.system.subsystems.solutioncentral.solutions;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.things.repository.FileRepositoryThing;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class SolutionRepository {

    /**
     * The constructor only sets this repository's name from the chosen enum value.
     */
    private FileRepositoryThing solutionRepository = new FileRepositoryThing();

    public enum Repository {
        PACKAGED_SOLUTIONS("PackagedSolutions"),
        DOWNLOADED_SOLUTIONS("DownloadedSolutions");

        private String name;

        public String getName() {
            return name;
        }

        Repository(String value) {
            name = value;
        }
    }

    public SolutionRepository(Repository repository) {
        solutionRepository.setName(repository.getName());
    }

    public SafeFile getSolutionDir(SolutionIdentity solutionIdentity) throws ValidationException, IOException {
        String dirPath = getSolutionDirRelativePath(solutionIdentity);
        // Resolves the relative solution path as a child of the repository's root path, passing no
        // validation options.
        return new SafeFile(solutionRepository.getRootPath(), new ValidationOption[0]).getChild(dirPath);
    }

    public void createSolutionDir(SolutionIdentity solutionIdentity) throws ValidationException, IOException {
        getSolutionDir(solutionIdentity).mkdirs();
    }

    public boolean checkSumMatch(SolutionIdentity solutionIdentity, String artifactName) throws Exception {
        // Example: "core-1.0.zip" becomes "core-1.0", so the expected checksum is read from
        // "core-1.0.sha" in the same folder.
        String artifactNameWithoutExtension = getArtifactNameWithoutExtension(artifactName);
        String artifactSHAName = artifactNameWithoutExtension + ".sha";
        // readFile turns any read failure into an exception, so a missing ".sha" file makes this
        // method throw rather than return false.
        String originalCheckSum = StringUtilities.byteArrayToString(readFile(solutionIdentity, artifactSHAName));
        String artifactPath = getSolutionDirRelativePath(solutionIdentity) + '/' + artifactName;
        String downloadedFileChecksum = solutionRepository.computeChecksum(artifactPath, "SHA256");
        if (StringUtilities.areEquivalent(downloadedFileChecksum, originalCheckSum)) {
            return true;
        }
        return false;
    }

    public static String getArtifactNameWithoutExtension(String artifactName) {
        return FilenameUtils.removeExtension(artifactName);
    }

    public String getFileCheckSum(SolutionIdentity solutionIdentity, String fileName, String checksumAlgorithm) throws Exception {
        String path = getSolutionDirRelativePath(solutionIdentity) + '/' + fileName;
        return solutionRepository.computeChecksum(path, checksumAlgorithm);
    }

    public byte[] readFile(SolutionIdentity solutionIdentity, String fileName) throws Exception {
        try {
            String path = getSolutionDirRelativePath(solutionIdentity) + '/' + fileName;
            return solutionRepository.LoadBinary(path);
        } catch (Exception e) {
            // Callers receive only this message; the cause is not attached.
            throw new Exception("Could not read File");
        }
    }

    public void writeFile(SolutionIdentity solutionIdentity, String fileName, byte[] data) throws Exception {
        String path = getSolutionDirRelativePath(solutionIdentity) + '/' + fileName;
        solutionRepository.CreateBinaryFile(path, data, true);
    }

    public void deleteFolder(SolutionIdentity solutionIdentity) throws Exception {
        String path = getSolutionDirRelativePath(solutionIdentity);
        solutionRepository.DeleteFolder(path);
    }

    public boolean fileExists(SolutionIdentity solutionIdentity, String fileName) throws ValidationException, IOException {
        String path = getSolutionDirRelativePath(solutionIdentity) + '/' + fileName;
        return solutionRepository.fileExists(path);
    }

    public long getFileSize(SolutionIdentity solutionIdentity, String fileName) throws Exception {
        try {
            String path = getSolutionDirRelativePath(solutionIdentity) + '/' + fileName;
            return solutionRepository.getFileSize(path);
        } catch (Exception e) {
            // Any failure, not only a missing file, is reported with this "not found" message.
            throw new Exception("File " + fileName + " not found in repository");
        }
    }

    public FileRepositoryThing getRepository() {
        return solutionRepository;
    }

    public String getSolutionDirRelativePath(SolutionIdentity solutionIdentity) {
        // The regex escapes the dot so it matches a literal dot; e.g. group "com.x.y", artifact
        // "core", version "1.0" give "/com/x/y/core/1.0".
        String groupIdPath = solutionIdentity.getGroupId().replaceAll("\\.", "/");
        String solutionPath = '/' + groupIdPath + '/' + solutionIdentity.getArtifactId() + '/'
                              + solutionIdentity.getVersion();
        return solutionPath;
    }

}
