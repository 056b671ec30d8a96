package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.validation.ArgumentValidator;

import org.json.JSONObject;

public abstract class DataMarshallerBase implements IEntityDataMarshaller {
  
  static final String NAME_ATTRIBUTE = "name";
  static final String TYPE_ATTRIBUTE = "type";
  
  static final String START_ATTRIBUTE = "start";
  static final String END_ATTRIBUTE = "end";
  
  
  private final SerializationOptions options;
  
  protected DataMarshallerBase(SerializationOptions options) {
    // options must not be null, because getSerializationOptions and createStartObject read it.
    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
    
    this.options = options;
  }
  
  

  /**
   * Add attributes relevant to the starting element
   * @param jsonObject for the starting element
   */
  protected JSONObject createStartObject(JSONObject jsonObject) throws Exception {
    
    // Serializes the universal options given at construction.
    String universal = SerializationUtilities.getSerializedUniversalOptions(options);
    jsonObject.put("schemaVersion", Integer.toString(1130));
    jsonObject.put("majorVersion", "9");
    jsonObject.put("minorVersion", "3");
    jsonObject.put("revision", "0");
    jsonObject.put("build", "b20");
    // Flags this object as the start element. The matching end object carries END_ATTRIBUTE.
    jsonObject.put(START_ATTRIBUTE,true);
    jsonObject.put("universal",universal);
     
    return jsonObject;
  }
  
  /**
   * Add attributes relating to the entity
   * @param type of the entity
   * @param name of the entity
   * @param jsonObject to wrap the entity attributes in
   */
  protected JSONObject createEntityObject(String type,String name, JSONObject jsonObject) throws Exception {
    // Adds the entity's name and type under NAME_ATTRIBUTE and TYPE_ATTRIBUTE to the given object,
    // which is returned for chaining.
    jsonObject.put(NAME_ATTRIBUTE,name);
    jsonObject.put(TYPE_ATTRIBUTE, type);
    return jsonObject;
  }
  
  /**
   * Add attributes relevant to the ending element
   * @param jsonObject for the ending element
   */
  protected JSONObject createEndObject(JSONObject jsonObject) throws Exception {
    jsonObject.put(END_ATTRIBUTE,true);
    return jsonObject;
  }
  
  @Override
  public final SerializationOptions getSerializationOptions() {
    return options;
  }
}
