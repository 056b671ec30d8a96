package com.brilabex.common;

import com.brilabex.common.exceptions.InvalidRequestException;

import java.util.Locale;

/**
 * Constants and helpers of the REST API and of the binary (edge) protocol that mirrors it: status
 * codes, methods, characteristics, function types, supported MIME types and URL handling.
 */
public final class RESTAPIConstants {

	/** Root of every REST URL. */
	private static final String BASE_URL = "/Brilabex/";

	/** Response types the REST API can produce, as asked for in an Accept header or parameter. */
	private static final String[] SUPPORTED_ACCEPT_TYPES = {
		"text/html",
		"text/xml",
		"application/json",
		"application/json-compressed",
		"application/binary",
		"application/octet-stream",
		"text/csv"
	};

	/** Request body types the REST API reads; image and media types are accepted besides these. */
	private static final String[] SUPPORTED_CONTENT_TYPES = {
		"application/x-www-form-urlencoded",
		"text/html",
		"text/xml",
		"application/json",
		"application/json-compressed",
		"application/binary",
		"application/octet-stream",
		"multipart/form-data"
	};

	private RESTAPIConstants() {
	}

	/**
	 * Status of a request. Each constant has its HTTP code and a one-byte code for the binary
	 * protocol, where the response status takes the place of the message type. The byte holds the
	 * code class (the hundreds) in its top three bits and the rest of the code in the low five
	 * bits, e.g. 200 -> 0x40, 404 -> 0x84, 500 -> 0xA0; a request type (1..21) is never one.
	 * Codes beyond the HTTP standard (session, communication, protocol errors) are in the same
	 * classes.
	 */
	public enum StatusCode {
		STATUS_SUCCESS((short) 200, "OK"),
		STATUS_CREATED((short) 201, "Created"),
		STATUS_ACCEPTED((short) 202, "Accepted"),
		STATUS_NO_CONTENT((short) 204, "No Content"),
		STATUS_PARTIAL_CONTENT((short) 206, "Partial Content"),
		STATUS_NOT_MODIFIED((short) 304, "Not Modified"),
		STATUS_BAD_REQUEST((short) 400, "Bad Request"),
		STATUS_UNAUTHORIZED((short) 401, "Unauthorized"),
		STATUS_FORBIDDEN((short) 403, "Forbidden"),
		STATUS_NOT_FOUND((short) 404, "Not Found"),
		STATUS_METHOD_NOT_ALLOWED((short) 405, "Method Not Allowed"),
		STATUS_NOT_ACCEPTABLE((short) 406, "Not Acceptable"),
		STATUS_CONFLICT((short) 409, "Conflict"),
		STATUS_REQUESTED_RANGE_NOT_SUPPORTED((short) 416, "Requested Range Not Satisfiable"),
		STATUS_I_AM_A_TEAPOT((short) 418, "I'm a teapot"),
		STATUS_INVALID_SESSION((short) 419, "Invalid Session"),
		STATUS_UNPROCESSABLE_ENTITY((short) 422, "Unprocessable Entity"),
		STATUS_INTERNAL_ERROR((short) 500, "Internal Server Error"),
		STATUS_NOT_IMPLEMENTED((short) 501, "Not Implemented"),
		STATUS_SERVICE_UNAVAILABLE((short) 503, "Service Unavailable"),
		STATUS_GATEWAY_TIMEOUT((short) 504, "Gateway Timeout"),
		STATUS_INVALID_PROTOCOL_VERSION((short) 505, "Invalid Protocol Version"),
		STATUS_COMM_ERROR((short) 520, "Communication Error"),
		STATUS_SERVER_REFUSED((short) 521, "Server Refused"),
		STATUS_COMM_TIMEOUT((short) 524, "Communication Timeout");

		private final short _httpCode;
		private final byte _binaryCode;
		private final String _statusMessage;

		StatusCode(short httpCode, String statusMessage) {
			_httpCode = httpCode;
			// The remainder must stay below 32 and the class below 8, or codes collide: 432 would
			// give 0x80|32 = 0xA0, the same byte as 500. The byte cast makes 4xx and 5xx codes
			// negative, e.g. 0x84 is -124, so binary codes are compared as bytes.
			_binaryCode = (byte) (((httpCode / 100) << 5) | (httpCode % 100));
			_statusMessage = statusMessage;
		}

		/** The HTTP status code. */
		public short httpCode() {
			return _httpCode;
		}

		/** The one-byte code of this status in the binary protocol. */
		public byte binaryCode() {
			return _binaryCode;
		}

		/** True for a failure: a client or server error (HTTP 400 and above). */
		public boolean isError() {
			return _httpCode >= 400;
		}

		/** The reason phrase of this status, e.g. "Not Found". */
		public String getStatusMessage() {
			return _statusMessage;
		}

		/**
		 * The status with the given HTTP code, or STATUS_INTERNAL_ERROR for a code that has no
		 * constant here.
		 */
		public static StatusCode fromHttpCode(short httpCode) {
			// This is a linear scan. A code that is merely unlisted, such as 299, comes back as
			// 500 rather than failing.
			for (StatusCode code : StatusCode.values()) {
				if (code._httpCode == httpCode)
					return code;
			}
			return STATUS_INTERNAL_ERROR;
		}

		/**
		 * The status with the given binary protocol code, or STATUS_INTERNAL_ERROR for a code that
		 * has no constant here.
		 */
		public static StatusCode fromBinaryCode(byte binaryCode) {
			for (StatusCode code : StatusCode.values()) {
				if (code._binaryCode == binaryCode)
					return code;
			}
			return STATUS_INTERNAL_ERROR;
		}
	}

	/**
	 * Request methods. The REST methods carry an API path; bind, unbind and authentication are
	 * requests of the binary protocol only. The code is the message type of a binary request.
	 */
	public enum Method {
		UNKNOWN((byte) 0),
		GET((byte) 1),
		PUT((byte) 2),
		POST((byte) 3),
		DELETE((byte) 4),
		PATCH((byte) 5),
		BINDREQUEST((byte) 10),
		UNBINDREQUEST((byte) 11),
		AUTHREQUEST((byte) 20);

		private final byte _code;

		Method(byte code) {
			_code = code;
		}

		public byte code() {
			return _code;
		}

		/** True for a method that addresses an entity through an API path (GET, PUT, POST, DELETE, PATCH). */
		public boolean isAPIRequest() {
			// This relies on GET to PATCH holding the contiguous codes 1 to 5. Any new method
			// given a code in that range also becomes an API request.
			return _code >= GET._code && _code <= PATCH._code;
		}

		/** The method with the given code, or UNKNOWN. */
		public static Method fromCode(byte code) {
			for (Method method : Method.values()) {
				if (method._code == code)
					return method;
			}
			return UNKNOWN;
		}
	}

	/**
	 * The part of an entity a request addresses, e.g. /Things/[name]/Properties/[target]. Any other
	 * path element is Custom; Unknown means the path names no characteristic.
	 */
	public enum Characteristic {
		Unknown((byte) 0),
		Properties((byte) 1),
		Services((byte) 2),
		Events((byte) 3),
		PropertiesVTQ((byte) 4),
		Custom((byte) 5);

		private final byte _code;

		Characteristic(byte code) {
			_code = code;
		}

		public byte code() {
			return _code;
		}

		/** The characteristic with the given code, or Unknown. */
		public static Characteristic fromCode(byte code) {
			// An unlisted byte such as 6 maps to Unknown, not to Custom.
			for (Characteristic characteristic : Characteristic.values()) {
				if (characteristic._code == code)
					return characteristic;
			}
			return Unknown;
		}
	}

	/** What a request does, derived from its method and the depth of its path. */
	public enum FunctionType {
		NONE,
		LIST,
		READ,
		QUERY,
		CREATE,
		UPDATE,
		WRITE,
		DELETE,
		INVOKE
	}

	/**
	 * The REST URL of a servlet, ending in "/": buildBaseURL("Things") gives "/Brilabex/Things/",
	 * buildBaseURL(null) the root "/Brilabex/".
	 */
	public static String buildBaseURL(String servletName) {
		// An empty name is treated like null and gives the root, never "/Brilabex//".
		if (servletName == null || servletName.isEmpty())
			return BASE_URL;
		return BASE_URL + servletName + "/";
	}

	/**
	 * Splits a URI at every "/". A leading "/" gives an empty first element, so for
	 * "/Brilabex/Things/MyThing" the entity type is at index 2 and the name at index 3.
	 */
	public static String[] splitURI(String uri) {
		// String.split drops trailing empty elements, so "/Brilabex/Things/" gives three elements,
		// not four. A null uri throws NullPointerException.
		return uri.split("/");
	}

	/**
	 * Splits the part of a URI after the servlet name at every "/": for
	 * "/Brilabex/FileRepositories/FR%20Media/docs/a.ppt" and servlet "FileRepositories" the
	 * result is {"", "FR%20Media", "docs", "a.ppt"}. A URI without the servlet name is split
	 * whole.
	 */
	public static String[] splitURL(String uri, String servletName) {
		String marker = "/" + servletName;
		// Only the first occurrence of the marker counts. Elements after it keep their
		// percent-encoding, as in the example above.
		int index = uri.indexOf(marker);
		String rest = (index < 0) ? uri : uri.substring(index + marker.length());
		// A URI that ends right at the servlet name leaves an empty rest, and that gives {""}.
		return rest.split("/");
	}

	/** True for a binary message type that is a request (a known method), false for a response. */
	public static boolean isRequest(byte code) {
		// Every status byte has a class of 2 to 5 in its top bits, so it lies in 0x40..0xBF and
		// never equals a method code (0 to 20). Code 0 is UNKNOWN and so counts as a response.
		return Method.fromCode(code) != Method.UNKNOWN;
	}

	/** The method of the given name (any letter case), or UNKNOWN. */
	public static Method getMethod(String method) {
		if (method != null) {
			for (Method value : Method.values()) {
				// The trim allows surrounding spaces. The name must be the constant name itself,
				// e.g. "bindrequest".
				if (value.name().equalsIgnoreCase(method.trim()))
					return value;
			}
		}
		return Method.UNKNOWN;
	}

	/**
	 * Refuses a string bound for a response header or a redirect when it holds a carriage return
	 * or line feed (which would split the response).
	 */
	public static void checkResponseString(String value) throws InvalidRequestException {
		// Only carriage return and line feed are refused, and a null value passes.
		if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
			throw new InvalidRequestException("Invalid characters in response value", StatusCode.STATUS_BAD_REQUEST);
		}
	}

	/**
	 * Refuses a resource path that could leave its base folder: a ".." segment (with "/" or "\\"
	 * as separator) or a NUL character.
	 */
	public static void checkPath(String path) throws InvalidRequestException {
		if (path == null)
			return;
		// Backslashes become "/" first, so "a\\..\\b" is refused just like "a/../b". Only whole
		// ".." segments are refused; "..." and "a..b" pass, and a null path returns without a
		// check.
		String normalized = path.replace('\\', '/');
		if (normalized.indexOf('\0') >= 0)
			throw new InvalidRequestException("Invalid path [" + path + "]", StatusCode.STATUS_BAD_REQUEST);
		for (String segment : normalized.split("/")) {
			if (segment.equals(".."))
				throw new InvalidRequestException("Invalid path [" + path + "]", StatusCode.STATUS_BAD_REQUEST);
		}
	}

	/**
	 * The supported response type named by one Accept entry (parameters such as ";q=0.9" and
	 * letter case ignored), or null if the API cannot produce it.
	 */
	public static String getSupportedAcceptType(String acceptType) {
		return findType(SUPPORTED_ACCEPT_TYPES, acceptType);
	}

	/**
	 * The supported request type for a Content-Type (parameters and letter case ignored), or null.
	 * Image and media types are supported and returned as given.
	 */
	public static String getSupportedContentType(String contentType) {
		// A listed type comes back in its list spelling, lowercase and without parameters.
		String type = findType(SUPPORTED_CONTENT_TYPES, contentType);
		if (type == null && contentType != null) {
			String mediaType = stripParameters(contentType);
			// An image or media type is also returned stripped and lowercased, e.g. "Image/PNG;
			// x=1" becomes "image/png".
			if (isImageType(mediaType) || isMediaEntityType(mediaType))
				type = mediaType;
		}
		return type;
	}

	/** True for an image MIME type ("image/..."), in any letter case. */
	public static boolean isImageType(String mimeType) {
		return mimeType != null && stripParameters(mimeType).startsWith("image/");
	}

	/**
	 * True for a MIME type that media entities hold besides images: audio, video, PDF and the
	 * common office documents.
	 */
	public static boolean isMediaEntityType(String mimeType) {
		if (mimeType == null)
			return false;
		String type = stripParameters(mimeType);
		return type.startsWith("audio/")
				|| type.startsWith("video/")
				|| type.equals("application/pdf")
				|| type.equals("application/msword")
				|| type.equals("application/vnd.ms-excel")
				|| type.equals("application/vnd.ms-powerpoint")
				|| type.startsWith("application/vnd.openxmlformats-officedocument.");
	}

	private static String findType(String[] types, String requested) {
		if (requested == null)
			return null;
		String type = stripParameters(requested);
		for (String supported : types) {
			if (supported.equals(type))
				return supported;
		}
		return null;
	}

	/** "Text/HTML; charset=UTF-8 " -> "text/html". */
	private static String stripParameters(String mimeType) {
		int semicolon = mimeType.indexOf(';');
		String type = (semicolon < 0) ? mimeType : mimeType.substring(0, semicolon);
		// Locale.ROOT keeps lowercasing independent of the default locale. In a Turkish locale
		// "TEXT/HTML" would otherwise get a dotless i and match no entry.
		return type.trim().toLowerCase(Locale.ROOT);
	}
}
