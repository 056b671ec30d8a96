/*
 * Holds a REST-style API request addressed by entity type, entity name, characteristic and target,
 * with string headers and typed parameters, and converts it to and from a binary form. read
 * decodes the fields in the order both write methods emit them, then derives the content and
 * function type from what it read. Typed getters convert parameters or JSON/XML content on demand
 * and fall back to defaults or null when conversion fails. toURI rebuilds the path form of the
 * address, which also appears in decoding errors.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.FunctionType;
import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map.Entry;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract API message, it handles reading parts of the API message common between all its concrete
 * classes
 */
public abstract class AbstractAPIMessage extends AbstractMessage implements ApiRequest {
  /**
   * Name of the parameter that read turns into the message content; hasJsonContentParameter checks
   * whether it is the only parameter.
   */
  public static final String JSON_CONTENT_PARAM_KEY = "_content_";

  private static final Charset UTF8 = Charset.forName("UTF-8");
  private Method method = Method.UNKNOWN;

  private BrilabexEntityTypes entityType = BrilabexEntityTypes.Unknown;
  private String entityName = "";
  private Characteristic characteristic = Characteristic.Unknown;
  private String target = "";
  private ValueCollection headers = new ValueCollection();

  private ValueCollection parameters = new ValueCollection();
  private IPrimitiveType<?, ?> content = null;
  // derived from the URL and method
  private FunctionType functionType = FunctionType.NONE;
  private boolean forceWrites;

  /**
   * Creates a message whose method is taken from the given header.
   */
  protected AbstractAPIMessage(MessageHeader header) {
    // Maps the header's message type code to a method; read repeats this mapping from
    // getMessageHeader.
    method = Method.fromCode(header.getMessageType());
  }

  protected AbstractAPIMessage() {}

  public BrilabexEntityTypes getEntityType() {
    return entityType;
  }

  public void setEntityType(BrilabexEntityTypes entityType) {
    this.entityType = entityType;
  }

  public String getEntityName() {
    return entityName;
  }

  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }

  public Characteristic getCharacteristic() {
    return characteristic;
  }

  public void setCharacteristic(Characteristic characteristic) {
    this.characteristic = characteristic;
  }

  public String getCharacteristicName() {
    return characteristic == null ? null : characteristic.name();
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public ValueCollection getHeaders() {
    return headers;
  }

  public void setHeaders(ValueCollection headers) {
    this.headers = headers;
  }

  public ValueCollection getParameters() {
    return parameters;
  }

  public void setParameters(ValueCollection parameters) {
    this.parameters = parameters;
  }

  public IPrimitiveType<?, ?> getContent() {
    return content;
  }

  public void setContent(IPrimitiveType<?, ?> content) {
    this.content = content;
  }

  public boolean hasContent() {
    return (content != null);
  }

  public boolean isForceWrites() {
    return forceWrites;
  }

  public void setForceWrites(boolean forceWrites) {
    this.forceWrites = forceWrites;
  }

  public BaseTypes getContentType() {
    if (hasContent()) return getContent().getBaseType();

    return BaseTypes.NOTHING;
  }

  /**
   * Returns null unless content is present with base type XML, so the cast is tried only then;
   * getJSONInput and getBinaryContent use the same guard for JSON and for IMAGE or BLOB.
   */
  public Document getXMLInput() {
    if (hasContent() && getContentType() == BaseTypes.XML)
      return (Document) getContent().getValue();

    return null;
  }

  public JSONObject getJSONInput() {
    if (hasContent() && getContentType() == BaseTypes.JSON)
      return (JSONObject) getContent().getValue();

    return null;
  }

  public byte[] getBinaryContent() {
    if (hasContent() && (getContentType() == BaseTypes.IMAGE || getContentType() == BaseTypes.BLOB))
      return (byte[]) getContent().getValue();

    return null;
  }

  public FunctionType getFunctionType() {
    return functionType;
  }

  public void setFunctionType(FunctionType functionType) {
    this.functionType = functionType;
  }

  public Method getMethod() {
    return method;
  }

  protected void setMethod(Method method) {
    this.method = method;
  }

  public IPrimitiveType<?, ?> getParameter(String paramName) {
    return getParameters().get(paramName);
  }

  public boolean hasParameter(String paramName) {
    return getParameters().containsKey(paramName);
  }

  public String getStringParameter(String paramName) {
    return getStringParameter(paramName, null);
  }

  /**
   * A missing parameter or any conversion failure yields defaultValue. The Boolean, Integer and
   * Double variants behave the same way, except that the one-argument Boolean form defaults to
   * false while the others default to null.
   */
  public String getStringParameter(String paramName, String defaultValue) {
    Object rawValue = getParameter(paramName);

    if (rawValue != null)
      try {
        return (String) BaseTypes.ConvertToObject(rawValue, BaseTypes.STRING);
      } catch (Exception ex) {
        return defaultValue;
      }

    return defaultValue;
  }

  public Boolean getBooleanParameter(String paramName) {
    return getBooleanParameter(paramName, false);
  }

  public Boolean getBooleanParameter(String paramName, Boolean defaultValue) {
    Object rawValue = getParameter(paramName);

    if (rawValue != null)
      try {
        return (Boolean) BaseTypes.ConvertToObject(rawValue, BaseTypes.BOOLEAN);
      } catch (Exception ex) {
        return defaultValue;
      }

    return defaultValue;
  }

  public Integer getIntegerParameter(String paramName) {
    return getIntegerParameter(paramName, null);
  }

  public Integer getIntegerParameter(String paramName, Integer defaultValue) {
    Object rawValue = getParameter(paramName);

    if (rawValue != null)
      try {
        return (Integer) BaseTypes.ConvertToObject(rawValue, BaseTypes.INTEGER);
      } catch (Exception ex) {
        return defaultValue;
      }

    return defaultValue;
  }

  public Double getDoubleParameter(String paramName) {
    return getDoubleParameter(paramName, null);
  }

  public Double getDoubleParameter(String paramName, Double defaultValue) {
    Object rawValue = getParameter(paramName);

    if (rawValue != null)
      try {
        return (Double) BaseTypes.ConvertToObject(rawValue, BaseTypes.NUMBER);
      } catch (Exception ex) {
        return defaultValue;
      }

    return defaultValue;
  }

  /**
   * Folds the UTF-8 bytes of the entity name into an int by shifting left one bit and XOR-ing in
   * each next byte; a null or empty name gives 0. For "ab" (97, 98): 97 shifted is 194, and 194
   * XOR 98 is 160. Bytes are signed, so non-ASCII bytes are sign-extended. A byte more than 31
   * positions from the end is shifted out entirely, so only the last 32 bytes affect the result.
   */
  public int getAffinityHash() {
    if (entityName == null || entityName.isEmpty()) {
      return 0;
    }
    byte[] bytes = entityName.getBytes(UTF8);
    int result = bytes[0];
    /*
     * Computes an xor-shift hash of the bytes.
     */
    for (int i = 1; i < bytes.length; i++) {
      result = result << 1;
      result ^= bytes[i];
    }
    return result;
  }

  /**
   * Returns TRUE if the '_content_' parameter is the only parameter of this message
   */
  public boolean hasJsonContentParameter() {
    // A message with _content_ plus any other parameter returns false.
    return (getParameters().has(JSON_CONTENT_PARAM_KEY) && getParameters().size() == 1);
  }

  /**
   * Although declared to throw, conversion errors are caught and turned into null, the same result
   * as a missing parameter.
   */
  public IPrimitiveType<?, ?> getTypedParameter(String paramName, BaseTypes baseType)
      throws Exception {
    IPrimitiveType<?, ?> rawValue = getParameter(paramName);

    if (rawValue != null)
      try {
        return BaseTypes.ConvertToPrimitive(rawValue, baseType);
      } catch (Exception e) {
        return null;
      }

    return null;
  }

  /**
   * For JSON content the value comes from JSONObject.opt, which gives null for a missing key. For
   * XML it is the matching child element of the document root. Any other content, or no content,
   * yields null.
   */
  public Object getContentParameter(String paramName) {
    if (hasContent()) {
      if (getContentType() == BaseTypes.JSON)
        return ((JSONObject) content.getValue()).opt(paramName);
      else if (getContentType() == BaseTypes.XML)
        return XMLUtilities.getChildElementByTagName(((Document) content.getValue()).getDocumentElement(),
            paramName);
    }

    return null;
  }

  /**
   * DOM elements from XML content go through the XML conversion, and every other value goes to
   * ConvertToPrimitive. Here conversion exceptions propagate to the caller.
   */
  public IPrimitiveType<?, ?> getTypedContentParameter(String paramName, BaseTypes baseType)
      throws Exception {
    Object data = this.getContentParameter(paramName);

    if (data == null) return null;

    if (data instanceof Element) return BaseTypes.ConvertXMLToPrimitive((Element) data, baseType);

    if (data instanceof IPrimitiveType<?, ?>) {
      return BaseTypes.ConvertToPrimitive(data, baseType);
    }

    return BaseTypes.ConvertToPrimitive(data, baseType);
  }

  /**
   * The else-if branches bind to the inner JSON test, so all three run only when content exists.
   * JSON and XML content are converted against the data shape. INFOTABLE content returns its first
   * row without using the data shape. An empty table, other types or no content give null.
   */
  public ValueCollection getContentAsValueCollection(DataShapeDefinition dataShape)
      throws Exception {
    ValueCollection values = null;

    if (hasContent()) if (getContentType() == BaseTypes.JSON)
      values = ValueCollection.fromJSONTyped(getContent().getValue(), dataShape);

    else if (getContentType() == BaseTypes.XML)
      values =
          ValueCollection.fromXMLTyped(((Document) getContent().getValue()).getDocumentElement(),
              dataShape);

    else if (getContentType() == BaseTypes.INFOTABLE) {
      InfoTable data = (InfoTable) getContent().getValue();

      if (data.getRowCount() > 0) return data.getFirstRow();
    }

    return values;
  }

  public String toURI() {
    return toURI(entityType, entityName, characteristic, target);
  }

  /**
   * With an entity type named Thing, entity name pump1, a characteristic named Properties and
   * target temp, this yields /Thing/pump1/Properties/temp/. Building stops at the first empty
   * name, Unknown characteristic or empty target, and every segment ends in a slash, so a bare
   * entity type gives /Thing/.
   */
  public String toURI(BrilabexEntityTypes entityType, String entityName,
      Characteristic characteristic, String target) {

    StringBuilder sbURL = new StringBuilder();

    /*
     * examples for the API url /Thing/{thingName}/Properties/{propertyName}
     * /Thing/{thingName}/Events/{eventName} /Thing/{thingName}/Services/{serviceName}
     */

    sbURL.append("/");
    sbURL.append(entityType.name());
    sbURL.append("/");

    if (!SDKUtil.isEmpty(entityName)) {
      sbURL.append(entityName);
      sbURL.append("/");

      if (characteristic != Characteristic.Unknown) {
        sbURL.append(characteristic.name());
        sbURL.append("/");

        if (!SDKUtil.isEmpty(target)) {
          sbURL.append(target);
          sbURL.append("/");
        }
      }
    }
    return sbURL.toString();
  }

  public static final int MULTIPART_HEADER_SIZE = 6;
  public static final int STANDARD_HEADER_SIZE = 15;
  public static final int MESSAGE_TYPE_LOCATION = 1;
  /**
   * Derived values: MULTIPART_MARKER is 14, ENTITY_NAME_SIZE_BYTE 22, MULTIPART_START_BYTE and
   * CHUNK_INDEX 15, TOTAL_CHUNK_OFFSET 17, TOTAL_HEADER_SIZE 21.
   */
  public static final int MULTIPART_MARKER = MESSAGE_TYPE_LOCATION + 13;
  public static final int ENTITY_NAME_SIZE_BYTE = MULTIPART_HEADER_SIZE + 16;
  public static final int MULTIPART_START_BYTE = STANDARD_HEADER_SIZE;
  public static final int TOTAL_CHUNK_OFFSET = MULTIPART_START_BYTE + 2;
  public static final int CHUNK_INDEX = MULTIPART_START_BYTE;
  public static final int TOTAL_HEADER_SIZE = STANDARD_HEADER_SIZE + MULTIPART_HEADER_SIZE;
  public static final int ENTITY_TYPE_SIZE = 1;

  /**
   * Writes the message header, entity type code, entity name, characteristic code, target and
   * header count. Then come each header name and string value, and last a parameter marker,
   * followed by the parameters as a binary info table when there are any. Content is not written
   * separately; it travels only as the _content_ parameter, from which read rebuilds it.
   */
  public void write(ByteBuffer buffer) {
    // The count is stored in one signed byte, so 127 is the largest count read can take back as
    // non-negative.
    if (headers.size() > 127)
      throw new RuntimeException(
          "Too many headers: " + headers.size() + ". Max allowed: " + (Byte.MAX_VALUE));

    getMessageHeader().write(buffer);
    buffer.put(entityType.code());
    StringCodingHelper.writeUTF8(buffer, entityName);
    buffer.put(characteristic.code());
    StringCodingHelper.writeUTF8(buffer, target);
    buffer.put((byte) headers.size());

    for (Entry<String, IPrimitiveType> entry : headers.entrySet()) {
      StringCodingHelper.writeUTF8(buffer, entry.getKey());
      StringCodingHelper.writeUTF8(buffer, entry.getValue().getStringValue());
    }
    if (parameters != null && !parameters.isEmpty()) {
      buffer.put(BaseTypes.INFOTABLE.code());
      // Flushing pushes any bytes the stream buffered into the ByteBuffer before returning; any
      // encoding failure becomes an unchecked exception.
      try {
        EnhancedDataOutputStream outputStream =
            new EnhancedDataOutputStream(new ByteBufferOutputStream(buffer));
        InfoTable.toBinary(outputStream, parameters.toInfoTable());
        outputStream.flush();
      } catch (Exception e) {
        throw new RuntimeException("Failed to encode result: " + e.getMessage(), e);
      }
    } else {
      buffer.put(BaseTypes.NOTHING.code());
    }
  }

  @Override
  public void write(EnhancedDataOutputStream out) throws IOException {
    if (headers.size() > 127)
      throw new RuntimeException(
          "Too many headers: " + headers.size() + ". Max allowed: " + (Byte.MAX_VALUE));

    getMessageHeader().write(out);
    out.writeByte(entityType.code());
    out.writeUTF8(entityName);
    out.writeByte(characteristic.code());
    out.writeUTF8(target);
    out.writeByte(headers.size());

    for (Entry<String, IPrimitiveType> entry : headers.entrySet()) {
      out.writeUTF8(entry.getKey());
      out.writeUTF8(entry.getValue().getStringValue());
    }
    if (parameters != null && !parameters.isEmpty()) {
      out.writeByte(BaseTypes.INFOTABLE.code());
      try {
        InfoTable.toBinary(out, parameters.toInfoTable());
      } catch (IOException | RuntimeException | Error e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException("Failed to encode result: " + e.getMessage(), e);
      }
    } else {
      out.writeByte(BaseTypes.NOTHING.code());
    }
  }

  @Override
  public void read(EnhancedDataInputStream in) throws IOException {
    // The message header must already be set, since the method comes from it rather than from the
    // stream.
    method = Method.fromCode(getMessageHeader().getMessageType());
    final byte entityTypeCode = in.readByte();
    entityType = BrilabexEntityTypes.fromCode(entityTypeCode);
    entityName = in.readUTF8();
    final byte characteristicCode = in.readByte();
    characteristic = Characteristic.fromCode(characteristicCode);
    target = in.readUTF8();

    // Header values are decoded as strings whatever type they had when written. They are added to
    // the existing headers collection, which is not cleared first.
    final int headerCount = in.readByte();
    for (int header = 0; header < headerCount; header++) {
      String headerName = in.readUTF8();
      String headerValue = in.readUTF8();
      headers.put(headerName, new StringPrimitive(headerValue));
    }

    final byte parametersType = in.readByte();
    // An empty info table leaves parameters as they were. A marker other than INFOTABLE or NOTHING
    // aborts decoding.
    if (parametersType == BaseTypes.INFOTABLE.code()) {
      try {
        InfoTablePrimitive infoTablePrimitive = InfoTablePrimitive.readFromStream(in);
        InfoTable infoTable =
            (InfoTable) BaseTypes.ConvertToObject(infoTablePrimitive, BaseTypes.INFOTABLE);
        if (!infoTable.isEmpty()) {
          parameters = infoTable.getFirstRow();
        }
      } catch (IOException | RuntimeException | Error e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException("Error while decoding infotable: " + e.getMessage(), e);
      }
    } else if (parametersType != BaseTypes.NOTHING.code()) {
      throw new RuntimeException("Unsupported parameters type: " + parametersType);
    }

    // Runs last because it needs the decoded entity name, characteristic, target, method and
    // parameters; it throws IOException for combinations it rejects.
    deriveContentAndFunctionType();

  }

  /**
   * Content becomes the _content_ parameter, or null without one. With name, characteristic and
   * target, GET queries, PUT invokes Services or otherwise writes, POST invokes and DELETE
   * deletes, and other methods leave the type unchanged. With name and characteristic only GET is
   * allowed, giving LIST. With a name alone, GET reads, PUT updates and DELETE deletes. With no
   * name, GET lists and PUT creates. Rejected combinations throw IOException naming the URI and
   * method.
   */
  private void deriveContentAndFunctionType() throws IOException {
    content = parameters.getPrimitive(AbstractAPIMessage.JSON_CONTENT_PARAM_KEY);

    if (!SDKUtil.isEmpty(entityName)) {
      if (characteristic != Characteristic.Unknown) {
        if (!SDKUtil.isEmpty(target)) {
          if (isGetRequest()) {
            functionType = FunctionType.QUERY;
          } else if (isPutRequest()) {
            if (characteristic == Characteristic.Services) {
              functionType = FunctionType.INVOKE;
            } else {
              functionType = FunctionType.WRITE;
            }
          } else if (isPostRequest()) {
            functionType = FunctionType.INVOKE;
          } else if (isDeleteRequest()) {
            functionType = FunctionType.DELETE;
          }
        } else // target empty
        {
          if (isGetRequest()) {
            functionType = FunctionType.LIST;
          } else {
            throw new IOException(
                "Invalid API Request: url [" + toURI() + "] method [" + getMethod() + "]");
          }
        }
      } else // characteristic unknown
      {
        if (isGetRequest()) {
          functionType = FunctionType.READ;
        } else if (isPutRequest()) {
          functionType = FunctionType.UPDATE;
        } else if (isDeleteRequest()) {
          functionType = FunctionType.DELETE;
        } else {
          throw new IOException(
              "Invalid API Request: url [" + toURI() + "] method [" + getMethod() + "]");
        }
      }

    } else { // no entity name
      if (isGetRequest()) {
        functionType = FunctionType.LIST;
      } else if (isPutRequest()) {
        functionType = FunctionType.CREATE;
      } else {
        throw new IOException(
            "Invalid API Request: url [" + toURI() + "] method [" + getMethod() + "]");
      }
    }

  }

  /**
   * Combines the addressing fields, method, content, headers and parameters; functionType and
   * forceWrites are left out, as they are in equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((characteristic == null) ? 0 : characteristic.hashCode());
    result = prime * result + ((content == null) ? 0 : content.hashCode());
    result = prime * result + ((entityName == null) ? 0 : entityName.hashCode());
    result = prime * result + ((entityType == null) ? 0 : entityType.hashCode());
    result = prime * result + ((headers == null) ? 0 : headers.hashCode());
    result = prime * result + ((method == null) ? 0 : method.hashCode());
    result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
    result = prime * result + ((target == null) ? 0 : target.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AbstractAPIMessage other = (AbstractAPIMessage) obj;
    if (characteristic != other.characteristic)
      return false;
    if (content == null) {
      if (other.content != null)
        return false;
    } else if (!InfoTableEquality.equals(content, other.content))
      return false;
    if (entityName == null) {
      if (other.entityName != null)
        return false;
    } else if (!entityName.equals(other.entityName))
      return false;
    if (entityType != other.entityType)
      return false;
    if (headers == null) {
      if (other.headers != null)
        return false;
    } else if (!InfoTableEquality.equals(headers, other.headers))
      return false;
    if (method != other.method)
      return false;
    if (parameters == null) {
      if (other.parameters != null)
        return false;
    } else if (!InfoTableEquality.equals(parameters, other.parameters))
      return false;
    if (target == null) {
      if (other.target != null)
        return false;
    } else if (!target.equals(other.target))
      return false;
    return true;
  }

}
