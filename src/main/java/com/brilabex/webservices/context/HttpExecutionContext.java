/*
 * Wraps one servlet request/response pair as the execution context for a REST call. The
 * constructor settles the HTTP method, allowing an override through the "method" parameter. It
 * copies parameters and headers into value collections, initializes the API request context from
 * the URI and derives the request and response types from the MIME types. For create, update,
 * invoke and write calls it also reads the body into the request content or a named parameter.
 * Handlers write into in-memory buffers or straight to the response, and commitResponse, called
 * last, moves buffered output to the servlet response.
 */
package com.brilabex.webservices.context;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.admin.EncryptionServices;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.XMLPrimitive;
import com.brilabex.webservices.utils.ServletUtilities;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;

/**
 * Adds servlet request and response handling, parsed query helpers and buffered output on top of
 * the generic execution context.
 */
public final class HttpExecutionContext extends GenericExecutionContext {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(HttpExecutionContext.class);

    /**
     * Chosen in the constructor from the response MIME type; COMPRESSEDJSON is still sent with an
     * application/json content type.
     */
    public enum ResponseType {
        HTML,
        XML,
        JSON,
        COMPRESSEDJSON,
        CSV,
        BINARY
    }

    /**
     * Chosen in the constructor from the request MIME type; form-encoded, image and media bodies
     * are folded into HTML or BINARY.
     */
    public enum RequestType {
        HTML,
        XML,
        JSON,
        BINARY
    }

    /**
     * Both stay HTML when the constructor finds no matching MIME type.
     */
    private RequestType _requestType = RequestType.HTML;
    private ResponseType _responseType = ResponseType.HTML;

    public void setRequestType(RequestType type) {
        this._requestType = type;
    }

    public RequestType getRequestType() {
        return this._requestType;
    }

    public void setResponseType(ResponseType type) {
        this._responseType = type;
    }

    public ResponseType getResponseType() {
        return this._responseType;
    }

    /**
     * Static, so one counter is shared by every context in the JVM.
     */
    private static AtomicInteger _httpRequestIDGenerator = new AtomicInteger();

    /**
     * Once the counter reaches Integer.MAX_VALUE it is reset to 1 before the increment, so that
     * call returns 2 and IDs stay positive.
     */
    public int generateRequestID() {
        _httpRequestIDGenerator.compareAndSet(Integer.MAX_VALUE, 1);
        return _httpRequestIDGenerator.incrementAndGet();
    }

    /**
     * The writer and stream normally wrap the two in-memory buffers below, and commitResponse
     * copies those buffers to the response.
     */
    private PrintWriter _writer = null;
    private BufferedOutputStream _outputStream = null;
    private HttpServletRequest _webRequest = null;
    private HttpServletResponse _webResponse = null;
    private StringWriter _stringOutput;
    private ByteArrayOutputStream _byteOutput;
    /**
     * When true, commitResponse writes nothing at all, so a redirect handler can own the response.
     */
    private Boolean _wasRedirected = false;
    //When directWrite is true, the writer from getHttpOutputStreamWriter() writes directly to the response
    private boolean directWrite = false;

    public HttpExecutionContext() {}

    /**
     * Falls back to 500 when the request has no maxItems parameter.
     */
    public int getMaxItems() {
        return getRequestContext().getIntegerParameter("maxItems", 500);
    }

    public String getNameMask() {
        return getRequestContext().getStringParameter("nameMask");
    }

    /**
     * Any parse failure, including a missing searchTags parameter, yields null rather than an
     * exception.
     */
    public TagCollection getSearchTags() {
        try {
            return TagCollection.fromString(this.getRequestContext().getStringParameter("searchTags"));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Converts the raw startDate parameter through the DATETIME base type; a missing or
     * unconvertible value gives null.
     */
    public DateTime getStartDate() {
        try {
            return (DateTime) BaseTypes.ConvertToObject(getRequestContext().getParameter("startDate"), BaseTypes.DATETIME);
        } catch (Exception ex) {
            return null;
        }
    }

    public DateTime getEndDate() {
        try {
            return (DateTime) BaseTypes.ConvertToObject(getRequestContext().getParameter("endDate"), BaseTypes.DATETIME);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Unlike the tag and date helpers, a failure here is logged as a warning before null is
     * returned.
     */
    public AspectCollection getSearchAspects() {
        try {
          return AspectCollection.fromString(getRequestContext().getStringParameter("searchAspects"));
        } catch (Exception ex) {
          _logger.warn("Unable to process searchAspects: " + ex.getMessage());
          return null;
        }
    }

    /**
     * Reads everything needed from the request up front, and may consume the body stream. A
     * request that fails a check or cannot be parsed throws InvalidRequestException from here.
     */
    @SuppressWarnings("unchecked")
    public HttpExecutionContext(HttpServletRequest request,
                                HttpServletResponse response) throws Exception {
        super();
        this._webRequest = request;
        this._webResponse = response;

        // Check to see if we have a change of method override to allow it before proceeding.
        String method = request.getMethod();
        // The override only counts when it differs from the real method, ignoring case; for
        // example a GET with method=GET does nothing.
        String newMethod = request.getParameter("method");
        if (newMethod != null && !newMethod.equalsIgnoreCase(method)) {
            String url = request.getRequestURL().toString();
            if (_logger.isDebugEnabled()) {
                _logger.debug("HTTP Method change attempt - old: {}, new: {}, url: {}", method, newMethod, url);
            }

            // When the platform disallows switching, the attempt is only debug-logged and the real
            // method is kept.
            if (PlatformSubsystem.getSubsystemInstance().isAllowMethodSwitch()) {
                if (_logger.isInfoEnabled()) {
                    _logger.info("HTTP Method changed - old: {}, new: {}, url: {}", method, newMethod, url);
                }
                // Only accept the new method if it exactly matches one of the known REST API methods.
                if(Arrays.stream (RESTAPIConstants.Method.values()).noneMatch((t)-> t.name().equals(newMethod))) {
                    throw new InvalidRequestException("Internal Error HTTP Method change attempt invalid", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
                }
                // From here on the override replaces the servlet method in the request context.
                method = newMethod;
            }
        }

        // Multi-valued parameters are joined with commas, so a=1&a=2 becomes "1,2"; keys with an
        // empty value array are dropped.
        ValueCollection parameters = new ValueCollection();

        Map<String, String[]> paramMap = request.getParameterMap();
        for(String key : paramMap.keySet()){
            String[] values = paramMap.get(key);
            if(values.length > 0) {
                if (values.length > 1) {
                    StringBuilder sbValue = new StringBuilder();
                    boolean first = true;
                    for (String value : values) {
                        if (!first) {
                            sbValue.append(',');
                        } else {
                            first = false;
                        }
                        sbValue.append(value);
                    }
                    parameters.put(key, new StringPrimitive(sbValue.toString()));
                } else {
                    parameters.put(key, new StringPrimitive(values[0]));
                }
            }
        }

        // Read headers
        ValueCollection headers = new ValueCollection();
        // Each header keeps only its first value, the one getHeader returns.
        Enumeration<String> headerNames = request.getHeaderNames();
        while(headerNames.hasMoreElements()){
            String headerName = headerNames.nextElement();
            Object value = request.getHeader(headerName);
            if(value != null) {
                headers.put(headerName, new StringPrimitive(value.toString()));
            } else if (_logger.isWarnEnabled()) {
                _logger.warn("Header value was null for header={}", headerName);
            }
        }

        // The URI, method, parameters and headers are handed to the request context together, and
        // the entity name, characteristic and target below are only known after this call.
        APIRequestContext apiRequestContext = getRequestContext();
        apiRequestContext.initializeFromURI(request.getRequestURI(),
                                            method,
                                            parameters,
                                            headers,
                                            null);

        // Each URI-derived name and the response MIME type pass through checkResponseString before
        // use.
        String entityName = apiRequestContext.getEntityName();
        if(entityName != null){
            RESTAPIConstants.checkResponseString(entityName);
        }

        String characteristicName = apiRequestContext.getCharacteristicName();
        if(characteristicName != null){
            RESTAPIConstants.checkResponseString(characteristicName);
        }

        String target = apiRequestContext.getTarget();
        if(target != null){
            RESTAPIConstants.checkResponseString(target);
        }

        // A MIME type outside this list leaves the response type at HTML and the content type
        // unset.
        String responseMIMEType = ServletUtilities.getResponseMIMEType(request);
        RESTAPIConstants.checkResponseString(responseMIMEType);
        if (responseMIMEType.equals("text/html")) {
            this.setResponseType(HttpExecutionContext.ResponseType.HTML);
            response.setContentType(responseMIMEType);
        } else if (responseMIMEType.equals("text/xml")) {
            this.setResponseType(HttpExecutionContext.ResponseType.XML);
            response.setContentType(responseMIMEType);
        } else if (responseMIMEType.equals("application/json")) {
            this.setResponseType(HttpExecutionContext.ResponseType.JSON);
            response.setContentType(responseMIMEType);
        } else if (responseMIMEType.equals("application/json-compressed")) {
            this.setResponseType(HttpExecutionContext.ResponseType.COMPRESSEDJSON);
            response.setContentType("application/json");
        } else if (responseMIMEType.equals("application/binary")) {
            this.setResponseType(HttpExecutionContext.ResponseType.BINARY);
            response.setContentType(responseMIMEType);
        } else if (responseMIMEType.equals("application/octet-stream")) {
            this.setResponseType(HttpExecutionContext.ResponseType.BINARY);
            response.setContentType(responseMIMEType);
        } else if (responseMIMEType.equals("text/csv")) {
            this.setResponseType(HttpExecutionContext.ResponseType.CSV);
            response.setContentType(responseMIMEType);
        }

        // Set the request type for post and put
        String requestMIMEType = ServletUtilities.getRequestMIMEType(request);
        // Form-encoded and text/html bodies both map to HTML, which the body switch below does not
        // read.
        if (requestMIMEType.equals("application/x-www-form-urlencoded")) {
            this.setRequestType(HttpExecutionContext.RequestType.HTML);
        } else if (requestMIMEType.equals("text/html")) {
            this.setRequestType(HttpExecutionContext.RequestType.HTML);
        } else if (requestMIMEType.equals("text/xml")) {
            this.setRequestType(HttpExecutionContext.RequestType.XML);
        } else if (requestMIMEType.equals("application/json")) {
            this.setRequestType(HttpExecutionContext.RequestType.JSON);
        } else if (requestMIMEType.equals("application/json-compressed")) {
            this.setRequestType(HttpExecutionContext.RequestType.JSON);
        } else if (requestMIMEType.equals("application/binary")) {
            this.setRequestType(HttpExecutionContext.RequestType.BINARY);
        } else if (requestMIMEType.equals("application/octet-stream")) {
            this.setRequestType(HttpExecutionContext.RequestType.BINARY);
        } else if (RESTAPIConstants.isImageType(requestMIMEType)) {
        	this.setRequestType(HttpExecutionContext.RequestType.BINARY);
        } else if (RESTAPIConstants.isMediaEntityType(requestMIMEType)) {
        	this.setRequestType(HttpExecutionContext.RequestType.BINARY);
        }

        RESTAPIConstants.FunctionType functionType = apiRequestContext.getFunctionType();
        // Only these four function types carry a body; for any other call the input stream is left
        // unread.
        if (functionType == RESTAPIConstants.FunctionType.UPDATE || functionType == RESTAPIConstants.FunctionType.CREATE || functionType == RESTAPIConstants.FunctionType.INVOKE || functionType == RESTAPIConstants.FunctionType.WRITE) {  // Is it a PUT or a POST?
            // Logs the raw body at debug level, except for Encrypt* services calls on the
            // EncryptionServices resource, so that their bodies stay out of the log.
            Consumer<String> contentLogger = (message) -> {
                if (_logger.isDebugEnabled()) {
                    try {
                        // If characteristicName is null or names no Characteristic, valueOf
                        // throws, the catch swallows it and that body is not logged.
                        if (!(RelationshipTypes.BrilabexEntityTypes.Resources == apiRequestContext.getEntityType()
                                && EncryptionServices.class.getSimpleName().equals(entityName) 
                                && RESTAPIConstants.Characteristic.Services == RESTAPIConstants.Characteristic.valueOf(characteristicName)
                                && null != target && target.startsWith("Encrypt"))) {
                            _logger.debug(message);
                        }
                    } catch (RuntimeException ignore) {}
                }
            };
            // Ok then lets decide what kind of a request type we have, and then do the correct processing
            switch (getRequestType()) {
                case XML: {
                    try {
                        // XML bodies are parsed as sent, like JSON bodies.
                        String content = StringUtilities.readFromStream(getRequest().getInputStream(), true);
                        // The body is logged before parsing, so a malformed body still shows up in
                        // the debug log.
                        contentLogger.accept(content);
                        Document doc;
                        // An empty body gives an empty document instead of a parse error.
                        if (content.length() > 0) {
                            doc = XMLUtilities.createDocument(content);
                        } else {
                            doc = XMLUtilities.createDocument();
                        }
                        // With postParameter set, the parsed body is stored as a request parameter
                        // of that name instead of as the request content.
                        String postParameter = request.getParameter("postParameter");
                        if (postParameter != null) {
                            apiRequestContext.getParameters().put(postParameter, new XMLPrimitive(doc));
                        } else {
                            apiRequestContext.setContent(new XMLPrimitive(doc));
                        }
                    } catch (Exception eParse) {
                        throw new InvalidRequestException("Unable To Parse XML Request", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                    }
                }
                break;
                case JSON: {
                    try {
                        String content = StringUtilities.readFromStream(getRequest().getInputStream(), true);
                        contentLogger.accept(content);
                        JSONObject jsonObject;
                        // An empty JSON body becomes an empty object, so handlers always get a
                        // JSONObject.
                        if (content.length() > 0) {
                            jsonObject = JSONUtilities.readJSON(content);
                        } else {
                            jsonObject = JSONUtilities.createJSON();
                        }
                        String postParameter = request.getParameter("postParameter");
                        if (postParameter != null) {
                            apiRequestContext.getParameters().put(postParameter, new JSONPrimitive(jsonObject));
                        } else {
                            apiRequestContext.setContent(new JSONPrimitive(jsonObject));
                        }
                    } catch (Exception eParse) {
                        throw new InvalidRequestException("Unable To Parse JSON Request", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                    }
                }
                break;
                case BINARY: {
                    // Multipart uploads are streamed part by part; form fields become string
                    // parameters.
                    boolean isMultipart = ServletFileUpload.isMultipartContent(request);
                    if (isMultipart) {
                        ServletFileUpload upload = new ServletFileUpload();
                        FileItemIterator iter = upload.getItemIterator(request);
                        while (iter.hasNext()) {
                            FileItemStream item = iter.next();
                            InputStream stream = item.openStream();
                            // The continue keeps form fields out of the content; only file parts
                            // are read as blobs.
                            if (item.isFormField()) {
                                apiRequestContext.getParameters().put(item.getFieldName(), new StringPrimitive(Streams.asString(stream)));
                                continue;
                            }
                            String postParameter = request.getParameter("postParameter");
                            // Each file part is stored in the same slot, so with several files the
                            // last one read is the one that remains.
                            byte[] binaryContent = StreamUtilities.readStreamToByteArray(stream);
                            if (postParameter != null) {
                                apiRequestContext.getParameters().put(postParameter, new BlobPrimitive(binaryContent));
                            } else {
                                apiRequestContext.setContent(new BlobPrimitive(binaryContent));
                            }
                        }
                    } else {
                        String postParameter = request.getParameter("postParameter");
                        // A plain binary body is read in full into memory as one blob.
                        byte[] binaryContent = StreamUtilities.readStreamToByteArray(getRequest().getInputStream());
                        if (postParameter != null) {
                            apiRequestContext.getParameters().put(postParameter, new BlobPrimitive(binaryContent));
                        } else {
                            apiRequestContext.setContent(new BlobPrimitive(binaryContent));
                        }
                    }
                }
                break;
            }
        }
        // Fresh buffers are made here, so getWriter and getOutputStream always start from empty
        // buffers after construction.
        _stringOutput = new StringWriter();
        _byteOutput = new ByteArrayOutputStream();
    }

    /**
     * Lazily wraps the string buffer; its content reaches the client only when commitResponse
     * runs.
     */
    public PrintWriter getWriter() {
        if (_writer == null) {
            if (_stringOutput == null) {
                _stringOutput = new StringWriter();
            }
            _writer = new PrintWriter(_stringOutput);
        }
        return _writer;
    }
    
    /**
     * Replaces any buffered writer with the servlet writer, so anything already written through
     * getWriter is no longer sent by commitResponse.
     */
    public PrintWriter getHttpOutputStreamWriter() throws IOException {
    	directWrite = true;
    	
    	// The response writer is taken now, so the content type must already be set by this point.
    	_writer = getResponse().getWriter();
    	
    	return _writer;
    }

    /**
     * A writer set here is flushed and closed by commitResponse only when directWrite is true;
     * otherwise commitResponse sends the string buffer and ignores what went into this writer.
     */
    public void setWriter(PrintWriter writer) {
        this._writer = writer;
    }

    /**
     * Lazily wraps the byte buffer in a BufferedOutputStream, which commitResponse flushes before
     * copying the buffer out.
     */
    public BufferedOutputStream getOutputStream() {
        if (_outputStream == null) {
            if (_byteOutput == null) {
                _byteOutput = new ByteArrayOutputStream();
            }
            _outputStream = new BufferedOutputStream(_byteOutput);
        }
        return _outputStream;
    }

    /**
     * Replacing the stream does not change which buffer commitResponse copies, since it always
     * writes _byteOutput.
     */
    public void setOutputStream(BufferedOutputStream value) {
        this._outputStream = value;
    }

    /**
     * The writer takes priority over the output stream: if both were used, only the text output is
     * sent. With neither, the response stream is just flushed and closed.
     */
    @Override
    public void commitResponse() throws java.io.IOException {
        // A redirected response is left for the redirect to finish, so nothing is flushed or
        // closed here.
        if (_wasRedirected) {
            return;
        }
        if (this._writer != null) {
        	// Resets the flag so that a later call with a buffered writer goes down the copy path.
        	if(directWrite) {
        		directWrite = false;
        		_writer.flush();
                _writer.close();
        	}else {
        		// The whole string buffer is written at once, then the servlet writer is closed.
        		PrintWriter pw = this.getResponse().getWriter();
	        	pw.write(_stringOutput.getBuffer().toString());
			    pw.flush();
			    pw.close();
        	}
        } else if (this._outputStream != null) {
            // Binary data is only written back when the response content type is an accepted one.
            try {
                validateContentType(getResponse().getContentType(), getResponse().getHeader("X-Content-Type-Options"));
            } catch (Exception e) {
                // On a rejected content type the method returns at once, so the buffered bytes are
                // never sent and the response stream is left open.
                return;
            }

            // The buffered stream must be flushed first, or bytes still held in it would be
            // missing from _byteOutput.
            this._outputStream.flush();
            OutputStream os = this.getResponse().getOutputStream();
            _byteOutput.writeTo(os);
            os.flush();
            os.close();
            this._outputStream.close();
        } else {
        	// Nothing was written, but closing the stream still commits an empty body.
        	OutputStream os = this.getResponse().getOutputStream();
        	os.flush();
            os.close();    	
        }
    }

    public HttpServletRequest getRequest() {
        return _webRequest;
    }

    public HttpServletResponse getResponse() {
        return _webResponse;
    }

    public void setResponse(HttpServletResponse response) {
        _webResponse = response;
    }

    /**
     * Set by redirecting code so that commitResponse skips its writing.
     */
    public void setWasRedirected(Boolean value) {
        _wasRedirected = value;
    }

    public Boolean wasRedirected() {
        return _wasRedirected;
    }

    /**
     * Accepts image types plus four fixed types, and throws for any other. It also makes sure the
     * nosniff header is present.
     */
    private void validateContentType(String content, String xContentTypeOption) throws Exception {
        final HashSet<String> acceptedTypes = new HashSet<>();
        acceptedTypes.add("image/unknown");
        acceptedTypes.add("text/xml");
        acceptedTypes.add("application/octet-stream");
        acceptedTypes.add("application/binary");

        // Parameters after ';' are ignored, so "image/png; name=x" is checked as "image/png".
        String contentType = content.split(";")[0];
        if (!RESTAPIConstants.isImageType(contentType) && !acceptedTypes.contains(contentType)) {
            throw new Exception("Content type " + content + " is not supported");
        }
        // The header is only set when it isn't already nosniff, so an existing value is not
        // written twice.
        if (!"nosniff".equals(xContentTypeOption)) {
            getResponse().setHeader("X-Content-Type-Options", "nosniff");
        }
    }
}
