/*
 * Persists extension package entities through the document-model driver and keeps each extension's
 * ZIP archive in the persistence layer in step with its extracted copy on the local filesystem.
 * Entity reads and writes go through ExtensionPackageDocumentModel, which is obtained from the
 * inherited getDocumentModel methods. Uninstalling is delegated to ExtensionPackageUtilities,
 * while deleteMetadata removes only the model document. Uploading computes a checksum, streams the
 * ZIP to the driver together with it, and then writes the same checksum to a file under the
 * extension's directory in the package root. Refreshing compares that local checksum with the one
 * held by the driver. On any mismatch or read failure it downloads the ZIP to a temporary
 * directory, re-extracts it into the extension location and rewrites the local checksum, so that
 * file is the state shared by the two paths.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.utils.ChecksumUtilities;
import com.brilabex.common.utils.PathComponentEncoder;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.extensibility.ExtensibilityException;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.persistence.provider.IExtensionPackageModelProvider;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.system.configuration.PlatformSettings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class ExtensionPackageDocumentModelProvider extends RootEntityDocumentModelProvider<ExtensionPackage> implements
		IExtensionPackageModelProvider {

	public ExtensionPackageDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
	}

	/**
	 * Looks up the model by id and entity class, fills the entity from stored values, then returns
	 * it with the id reapplied by getEntityObject.
	 */
	@Override
	public ExtensionPackage fromStorage(String id) throws Exception {
		ExtensionPackageDocumentModel model = (ExtensionPackageDocumentModel) getDocumentModel(id,
				ExtensionPackage.class);
		model.readEntity();
		return model.getEntityObject();
	}

	/**
	 * The entity is first written into the model's property map and only then persisted. The
	 * returned key is the model id, which need not equal the package name.
	 */
	@Override
	public String toStorage(ExtensionPackage entity) throws Exception {
		ExtensionPackageDocumentModel model = getExtensionPackageDocumentModel(entity);
		model.writeEntity();
		model.toStorage();

		return model.getId();
	}

	/**
	 * Uninstalling is fully handed to ExtensionPackageUtilities. This method makes no model call
	 * of its own, and deleteMetadata is the separate path that drops the document.
	 */
	@Override
	public void deleteFromStorage(ExtensionPackage entity) throws Exception {

		// Call through to static method to uninstall extension.
		ExtensionPackageUtilities.uninstallExtensionPackage(entity);
	}

	/**
	 * Removes only the model document and its extension metadata, through
	 * ExtensionPackageDocumentModel.deleteEntity.
	 */
	@Override
	public void deleteMetadata(ExtensionPackage entity) throws Exception {

		// Now remove the Entity metadata (ONLY the information in the document model that makes the document distinct).
		ExtensionPackageDocumentModel model = getExtensionPackageDocumentModel(entity);
		model.deleteEntity();
	}

	private ExtensionPackageDocumentModel getExtensionPackageDocumentModel(ExtensionPackage extensionPackage) {
		return (ExtensionPackageDocumentModel) getDocumentModel(extensionPackage);
	}

	/**
	 * The stored ZIP is addressed by package name alone, the same key that
	 * sendExtensionZipToStorage uses.
	 */
	@Override
	public void deleteExtensionZipFromStorage(String extensionPackageName) throws ModelAccessException {
		final IDocumentModelDriver driver = getDriver();
		driver.deleteExtensionFromStorage(extensionPackageName);
	}

	/**
	 * Runs three steps in order: compute the checksum, send the ZIP with it, then write the local
	 * checksum file. A failure in any step is logged and rethrown, and the later steps are
	 * skipped. So the local checksum file is only written after the driver has accepted the
	 * archive.
	 */
	@Override
	public final void sendExtensionZipToStorage(final String extensionPackageName, final File uploadedZipFile)
			throws IOException, ModelAccessException, ValidationException {

		/*
		 * Retrieve the checksum of the ZIP file to be uploaded.
		 */
		String checksum;
		try {
			// The checksum is computed from the file before the upload so the driver can store it
			// alongside the archive; refreshExtensionFromStorage later reads that stored value
			// back.
			checksum = ChecksumUtilities.getFileChecksumAsString(uploadedZipFile.getAbsolutePath());
		} catch (IOException ioEx) {
			if (_logger.isErrorEnabled()) {
				_logger.error("Error occurred while calculating checksum value for ZIP file ["
						+ uploadedZipFile.getAbsolutePath() + "] of Extension [" + extensionPackageName
						+ "] on filesystem: " + ioEx.getMessage());
			}
			throw ioEx;
		}

		/*
		 * Write the contents of the ZIP file of the Extension.
		 */
		final IDocumentModelDriver driver = getDriver();
		// try-with-resources closes the file stream whether the driver call succeeds or throws.
		try (InputStream inputStream = new FileInputStream(uploadedZipFile)) {
			driver.sendExtensionToStorage(extensionPackageName, inputStream, checksum);
		} catch (ModelAccessException maEx) {
			if (_logger.isErrorEnabled()) {
				_logger.error("Error occurred while writing ZIP file [" + uploadedZipFile.getAbsolutePath()
						+ "] of Extension [" + extensionPackageName + "] to persistence layer: " + maEx.getMessage());
			}
			throw maEx;
		} catch (IOException ioEx) {
			if (_logger.isErrorEnabled()) {
				_logger.error("Error occurred while reading ZIP file [" + uploadedZipFile.getAbsolutePath()
						+ "] of Extension [" + extensionPackageName + "] from filesystem: " + ioEx.getMessage());
			}
			throw ioEx;
		}

		/*
		 * Write a checksum file to the Extension's directory.
		 */
		String extensionPackageFileName = PathComponentEncoder.encode(extensionPackageName, "UTF8");
		String checksumDir = new SafeFile(ExtensionPackageConstants.getExtensionPackageRootLocation(),
				new ValidationOption[0]).getChild(extensionPackageFileName).toString();
		String checksumFilePrefix = PathUtilities.concatPaths(checksumDir, extensionPackageFileName);

		try {
			// Both exceptions are logged with the full checksum file name, rebuilt from the same
			// prefix, and then rethrown unchanged.
			ChecksumUtilities.writeChecksumFile(checksumFilePrefix, checksum);
		} catch (NumberFormatException | IOException ex) {
			if (_logger.isErrorEnabled()) {
				String checksumFilename = ChecksumUtilities.buildChecksumFilename(checksumFilePrefix);
				_logger.error("Error occurred while writing checksum file [" + checksumFilename + "] for Extension ["
						+ extensionPackageName + "] to filesystem: " + ex.getMessage());
			}
			throw ex;
		}
	}

	/**
	 * Both arguments are required. A null for either throws IllegalArgumentException before any
	 * file or driver access.
	 */
	@Override
	public final void refreshExtensionFromStorage(final ExtensionPackage extensionPackage,
			final PlatformSettings platformSettings) throws ExtensibilityException, IOException, ModelAccessException,
			ValidationException {

		if (null == extensionPackage) {
			throw new IllegalArgumentException("Parameter [extensionPackage] can not be null.");
		}
		if (null == platformSettings) {
			throw new IllegalArgumentException("Parameter [platformSettings] can not be null.");
		}

		final String extensionPackageName = extensionPackage.getName();

		/*
		 * Compare the persistence layer's checksum with the checksum stored on the filesystem. If they do not match,
		 * perform logic to write the ZIP file on the persistence layer to the filesystem, extract its contents on the
		 * filesystem, and update the filesystem's checksum.
		 */
		boolean refreshExtensionFromPersistenceLayer = true;

		// The local checksum file sits under <root>/<name>/ and is named by buildChecksumFilename
		// from the raw package name.
		String checksumFilename = ChecksumUtilities.buildChecksumFilename(extensionPackageName);
		File checksumFile = new SafeFile(ExtensionPackageConstants.getExtensionPackageRootLocation(),
				new ValidationOption[0]).getChild(extensionPackageName).getChild(checksumFilename);
		String filesystemChecksum = null;
		try {
			// A missing or unreadable file is only logged as a warning. The checksum stays null,
			// which forces a refresh below.
			filesystemChecksum = ChecksumUtilities.readChecksumFileAsString(checksumFile);
		} catch (IOException consume) { /* consume... null check follows. */
			if (_logger.isWarnEnabled()) {
				_logger.warn("Could not find and/or read Extension checksum file ["
						+ checksumFile.getAbsolutePath() + "]: " + consume.getMessage());
			}
		}

		final IDocumentModelDriver modelDriver = getDriver();
		String persistedChecksum = null;
		try {
			// A driver failure is likewise only logged, and the null value forces a refresh.
			persistedChecksum = modelDriver.retrieveExtensionChecksumFromStorage(extensionPackageName);
		} catch (ModelAccessException consume) { /* consume... null check follows. */
			if (_logger.isWarnEnabled()) {
				_logger.warn("could not retrieve/read checksum value for Extension [" + extensionPackageName
						+ "] from the persistence layer: " + consume.getMessage());
			}
		}

		// Only two equal, non-null checksums skip the refresh. For example, persisted "abc" with
		// local "abc" skips it; persisted "abc" with a missing local file, or any null persisted
		// value, refreshes.
		if ((null != persistedChecksum) && persistedChecksum.equals(filesystemChecksum)) {
			refreshExtensionFromPersistenceLayer = false;
		} else {
			/* Log only if info enabled. */
			if (_logger.isInfoEnabled()) {
				/* Build the applicable log message. */
				String msg;
				// The branches are checked in order, so when both checksums are null the message
				// names the missing local file.
				if (null == filesystemChecksum) {
					msg = "Refreshing Extension [" + extensionPackageName
							+ "] from persistence layer because its checksum file ["
							+ checksumFile.getAbsolutePath() + "] could not be found/read.";
				} else if (null == persistedChecksum) { // implies... (null != filesystemChecksum)
					msg = "Refreshing Extension [" + extensionPackageName
							+ "] from persistence layer because its checksum value within the"
							+ " persistence layer could not be found/read.";
				} else { // implies... ((null != filesystemChecksum) && (null != persistedChecksum))
					msg = "Refreshing Extension [" + extensionPackageName
							+ "] from persistence layer because checksum value [" + filesystemChecksum + "] in file ["
							+ checksumFile.getAbsolutePath() + "] does not match checksum value [" + persistedChecksum
							+ "] within persistence layer.";
				}
				_logger.info(msg);
			}
		}

		if (refreshExtensionFromPersistenceLayer) {
			// The timer is only read when debug logging is on. Each later debug step logs the time
			// since the previous step and resets the timer, so the logged times are per-step
			// durations.
			long _forDebugLoggingOnly__timer = 0L;
			if (_logger.isDebugEnabled()) {
				_forDebugLoggingOnly__timer = System.currentTimeMillis();
			}

			/*
			 * The Extension's subdirectory in the temporary ExtensionPackages directory will be used to temporarily
			 * store the ZIP file from the persistence layer being written to the filesystem.
			 */
			SafeFile tempWorkDir = new SafeFile(ExtensionPackageConstants.getExtensionPackageTempWorkingLocation(),
					new ValidationOption[0]);
			File uploadDir = null;

			// The surrounding finally deletes the temporary upload directory whether the download,
			// extraction or checksum write succeeds or throws. deleteQuietly also accepts null,
			// which is what remains if the directory name could not be generated.
			try {
				String uploadDirName = ExtensionPackageUtilities
						.generatePackageUploadDirectoryName(extensionPackageName);
				uploadDir = tempWorkDir.getChild(uploadDirName);
				uploadDir.mkdirs();
				File uploadedZipFile = new SafeFile(uploadDir.getPath(), new ValidationOption[0])
						.getChild(extensionPackageName + ".zip");

				long bytesWritten;
				// The ZIP is downloaded into the temporary upload directory, and the
				// try-with-resources block flushes and closes the buffered stream before
				// extraction reads the file.
				try (BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(uploadedZipFile))) {
					// The code treats a negative count as nothing written. It then skips
					// extraction and the checksum write, leaving only the cleanup in finally.
					bytesWritten = modelDriver.retrieveExtensionFromStorage(extensionPackageName, outputStream);

					if (_logger.isDebugEnabled() && (0L <= bytesWritten)) {
						final long _forDebugLoggingOnly__now = System.currentTimeMillis();
						_logger.debug("The writing of ZIP file of Extension [" + extensionPackageName
								+ "] from persistence layer to filesystem at ["
								+ uploadedZipFile.getAbsolutePath() + "] ([" + bytesWritten + "] bytes) took ["
								+ (_forDebugLoggingOnly__now - _forDebugLoggingOnly__timer)
								+ "] milliseconds.");
						_forDebugLoggingOnly__timer = _forDebugLoggingOnly__now;
					}
				} catch (ModelAccessException ex) {
					if (_logger.isErrorEnabled()) {
						_logger.error("Error occurred while retrieving ZIP file of Extension ["
								+ extensionPackageName + "] from persistence layer: " + ex.getMessage());
					}
					throw ex;
				} catch (IOException ex) {
					if (_logger.isErrorEnabled()) {
						_logger.error("Error occurred while writing ZIP file of Extension ["
								+ extensionPackageName + "] to filesystem at ["
								+ uploadedZipFile.getAbsolutePath() + "]: " + ex.getMessage());
					}
					throw ex;
				}

				/* If the ZIP File of the Extension was successfully written, then extract it and set the checksum. */
				if (0L <= bytesWritten) {
					/* Extract the contents of the ZIP file to the filesystem. */

					final String extensionLocation = platformSettings.getExtensionLocation();
					// The target is <extension location>/<name>. It is deleted first so that files
					// from the previous contents cannot remain beside the newly extracted ones.
					final File extractToDir = new SafeFile(extensionLocation, extensionPackageName,
							new ValidationOption[0]);
					FileUtils.deleteQuietly(extractToDir);

					try {
						ExtensionPackageUtilities.extractExtensionPackages(uploadedZipFile, extractToDir);

						if (_logger.isDebugEnabled()) {
							final long _forDebugLoggingOnly__now = System.currentTimeMillis();
							_logger.debug("Extraction of ZIP file ["
									+ uploadedZipFile.getAbsolutePath() + "] on filesystem for Extension ["
									+ extensionPackageName + "] to directory ["
									+ extractToDir.getAbsolutePath() + "] took ["
									+ (_forDebugLoggingOnly__now - _forDebugLoggingOnly__timer)
									+ "] milliseconds.");
							_forDebugLoggingOnly__timer = _forDebugLoggingOnly__now;
						}
					} catch (ExtensibilityException ex) {
						if (_logger.isErrorEnabled()) {
							_logger.error("Error occurred while unpacking ZIP file ["
									+ uploadedZipFile.getAbsolutePath() + "] of Extension [" + extensionPackageName
									+ "] to filesystem: " + ex.getMessage());
						}
						throw ex;
					}

					/* Write a checksum file to the ExtensionPackages directory. */
					final String checksumFilePrefix = new SafeFile(ExtensionPackageConstants
							.getExtensionPackageRootLocation(), new ValidationOption[0]).getChild(extensionPackageName)
							.getChild(extensionPackageName).toString();
					try {
						ChecksumUtilities.writeChecksumFile(checksumFilePrefix, persistedChecksum);

						if (_logger.isDebugEnabled()) {
							long _forDebugLoggingOnly__now = System.currentTimeMillis();
							_logger.debug("Creation of checksum file [" + checksumFile.getAbsolutePath()
									+ "] on filesystem for Extension [" + extensionPackageName + "] took ["
									+ (_forDebugLoggingOnly__now - _forDebugLoggingOnly__timer)
									+ "] milliseconds.");
							_forDebugLoggingOnly__timer = _forDebugLoggingOnly__now;
						}
					} catch (NumberFormatException | IOException  ex) {
						if (_logger.isErrorEnabled()) {
							_logger.error("Error occurred while writing checksum file ["
									+ checksumFile.getAbsolutePath() + "] for Extension [" + extensionPackageName
									+ "] to filesystem: " + ex.getMessage());
						}
						throw ex;
					}
				}

			} finally {
				/*
				 * Remove the Extension's subdirectory from the temporary ExtensionPackages directory that was used
				 * to store the ZIP file from the persistence layer being written to the filesystem.
				 */
				FileUtils.deleteQuietly(uploadDir);
			}
		}
	}

}
