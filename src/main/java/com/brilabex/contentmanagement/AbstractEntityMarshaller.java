package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.system.BrilaBexPersistenceHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Abstract representation of an Entity Marshaller.
 * <p>
 * All Entity Marshallers must extend this Base Entity Marshaller.
 */
abstract class AbstractEntityMarshaller implements IEntityMarshaller {
    
    /* Serialization Options */
    private final SerializationOptions options;
    
    /**
     * Base Serializer.
     * 
     * @param options  The serialization options.
     */
    protected AbstractEntityMarshaller(final SerializationOptions options) {
        super();
        // Rejecting null here guarantees that getSerializationOptions never returns null to
        // subclasses.
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        this.options = options;
    }
    
    /**
     * Builds root Node Attributes based on serialization options.
     *
     * @return The root Node Attributes.
     */
    protected Map<String, String> buildRootNodeAttributes() {
        
        // LinkedHashMap keeps insertion order, so the root attributes are emitted in exactly the
        // order they are put below.
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        final String universal = SerializationUtilities.getSerializedUniversalOptions(this.options);
        attributes.put("schemaVersion", Integer.toString(1130));
        attributes.put("majorVersion", "9");
        attributes.put("minorVersion", "3");
        attributes.put("revision", "0");
        attributes.put("build", "b20");
        // The provider package name is looked up from the persistence handler on every call rather
        // than stored.
        attributes.put("modelPersistenceProviderPackage", BrilaBexPersistenceHandler.getInstance()
            .getModelPersistenceProviderPackageName());
        attributes.put("universal", universal);
        
        return attributes;
    }
    
    /**
     * Final, so subclasses can read the options but cannot substitute others.
     */
    protected final SerializationOptions getSerializationOptions() {
        return this.options;
    }
}
