package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.migration.DataMigrationUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.utils.ESAPIUtilities;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.Encoder;
import org.owasp.esapi.SecurityConfiguration;
import org.owasp.esapi.errors.EncodingException;
import org.owasp.esapi.errors.ValidationException;
import org.owasp.esapi.reference.validation.StringValidationRule;

/**
 * Base class that provides shared functionality for the export services.
 */
public abstract class BaseExportService
extends BaseService {

	/**
	 * Immutable pair of a file repository name and a path inside it.
	 */
	protected static final class FileRepositoryInfo {

		public final String name;
		public final String path;
		
		public FileRepositoryInfo(String repositoryName, String repositoryPath) {
			this.name = repositoryName;
			this.path = repositoryPath;
		}
	}
	
	/**
	 * Filter modes.
	 */
	public static enum ModelTagsMatchingMode {

		/**
		 * Filter by only the Model Tags an entity posses have to match a Model Tag provided in all filters (logical AND). 
		 */
		LOGICAL_AND,

		/**
		 * Filter by only the Model Tags an entity posses have to match a Model Tag provided in any of the filters (logical OR). 
		 */
		LOGICAL_OR;
	}
	
	/**
	 * Serial ID value used for Java Object Serialization.
	 */
	private static final long serialVersionUID = 0x1L;

	/**
	 * Sets Content-Disposition so the export downloads as an attachment. The name is
	 * percent-encoded and, for example, "My Export.xml" becomes "My%20Export.xml". The same
	 * encoded value fills both filename and filename*=UTF-8''. The header is set only if the whole
	 * value passes the ESAPI HTTPHeaderValue rule. Otherwise ValidationException is thrown and no
	 * header is set.
	 */
	protected static final void addExportFileNameToHttpResponseAsHeaderValue(HttpServletResponse servletResponse, String exportFileName)
	throws EncodingException, ValidationException {
		
		ArgumentValidator.validateNotNull(servletResponse, "Argument [servletResponse] can not be null.");
		ArgumentValidator.validateNotNull(exportFileName, "Argument [exportFileName] can not be null.");
		
		// A name that is empty or only whitespace is rejected even though it is not null.
		if (0 == exportFileName.trim().length()) {
			throw new IllegalArgumentException("Argument [exportFileName] can not be empty or contain only whitespace.");	
		}
		
		final Encoder esapiEncoder = ESAPIUtilities.getEncoder();
		
		//Encode the name
		String fileNameEncodedForResponseHeader = esapiEncoder.encodeForURL(exportFileName); 
		//Spaces are sent as %20 instead of '+'.
		fileNameEncodedForResponseHeader = fileNameEncodedForResponseHeader.replace("+", "%20");

		/*
		 * The file is sent as an attachment. Both the filename parameter (for older clients) and the filename*
		 * parameter with its character set (for newer clients) are set.
		 */
		final String headerName = "Content-Disposition";
		final String headerValue = new StringBuilder()
				.append("attachment; ")
					.append("filename=\"").append(fileNameEncodedForResponseHeader).append("\"; ")
					.append("filename*=").append("UTF-8").append("''").append(fileNameEncodedForResponseHeader)
				.toString();

		//We test to make sure that the header value is valid according to ESAPI.
		final String esapiContext = "setHeader";
		final StringValidationRule validationRule = new StringValidationRule("HTTPHeaderValue");
		SecurityConfiguration securityConfiguration = ESAPIUtilities.getSecurityConfiguration();
		Pattern pattern = securityConfiguration.getValidationPattern(validationRule.getTypeName());
		validationRule.addWhitelistPattern(pattern);
		// Values longer than the configured HTTP header maximum are rejected.
		validationRule.setMaximumLength(ESAPIUtilities.getHttpRequestHeaderMaxLength());
		// The value is percent-encoded on purpose. Canonicalization would decode those sequences
		// before validation, so it is turned off.
		validationRule.setCanonicalize(false);
		//if this test fails an exception is thrown properly indicating the error.
		validationRule.getValid(esapiContext, headerValue);
		servletResponse.setHeader(headerName, headerValue);
	}

	/**
	 * Empty when no repositoryName parameter is given. When a repository is named without a path,
	 * the path defaults to "/".
	 */
	protected static final Optional<FileRepositoryInfo> determineIfFileRepositorySpecified(APIRequestContext apiRequestContext) {
		FileRepositoryInfo fileRepositoryInfo = null;
		final String repositoryName = apiRequestContext.getStringParameter("repositoryName");
	
		if(!StringUtilities.isNullOrEmpty(repositoryName)) {
			String path = apiRequestContext.getStringParameter("path");
			if (StringUtilities.isNullOrEmpty(path)) {
				path = "/";
			}
			fileRepositoryInfo = new FileRepositoryInfo(repositoryName, path);
		}
		return Optional.ofNullable(fileRepositoryInfo);
	}
	
	protected final SerializationOptions determineSerializationOptions(HttpExecutionContext context) {
		ArgumentValidator.validateNotNull(context, "Argument [context] can not be null.");
		
		SerializationOptions options = new SerializationOptions(SerializationOptions.ModeOption.EXPORT);

		// The universal query parameter takes precedence. The universal header is read only when
		// the parameter is absent.
		String universalFlags = context.getRequestContext().getStringParameter("universal", null);
		if (universalFlags == null) {
			universalFlags = context.getRequestContext().getStringHeader("universal", "");
		}
	
		if (DataMigrationUtilities.containsUniversalFlag(universalFlags, "password")) {
			final SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
			// A password universal export needs an administrative security context. A missing
			// context is rejected as well.
			if (securityContext == null || !securityContext.isAdministrativeAccount()) {
				throw new SecurityException("Only administrators are permitted to perform universal exports.");
			}
			options = new SerializationOptions(SerializationOptions.ModeOption.EXPORT, SerializationOptions.UniversalOption.PASSWORD);
		}
	
		return options;
	}

	/**
	 * Reinterprets the parsed URI for export requests. The segment parsed as the entity name
	 * becomes the entity type, and the segment parsed as the characteristic name becomes the
	 * entity name.
	 */
	protected static final void repairAPIRequestContext(APIRequestContext apiRequestContext) {
		final String entityTypeName = apiRequestContext.getEntityName();
		final String entityName = apiRequestContext.getCharacteristicName();
	
		//If a proper name isn't specified then we end up with default settings for the entityType name.
		try {
			// valueOf throws for unknown and null names. Either way the type becomes Unknown and
			// the raw name is kept.
			final RelationshipTypes.BrilabexEntityTypes entityType = RelationshipTypes.BrilabexEntityTypes.valueOf(entityTypeName);
			apiRequestContext.setEntityType(entityType);
			//Have to also force the name since it's actually the same.
			apiRequestContext.setEntityTypeName(entityType.name());
		} catch (Exception consume) {
			apiRequestContext.setEntityType(RelationshipTypes.BrilabexEntityTypes.Unknown);
			//Not a valid name, but it is a name nonetheless so we use what was passed in.
			apiRequestContext.setEntityTypeName(entityTypeName);
		}
	
		apiRequestContext.setEntityName(entityName);
		//The following calls ensures that we override what the characteristic for the secondary part of the URI request
		//is parsed as, and is set to custom since it isn't know.
		apiRequestContext.setCharacteristic(RESTAPIConstants.Characteristic.Custom);
		// The characteristic is reset to Custom with an empty name, so the entity name is no
		// longer read as a characteristic.
		apiRequestContext.setCharacteristicName("");
	}

	@Override
	public final String getServletName() {
		// Each subclass reports its own simple class name as its servlet name.
		return this.getClass().getSimpleName();
	}

	
}
