/*
 * Represents a subscription to an entity's event. It adds a name, a description, an enabled flag,
 * aspects and a lazily resolved source entity to the source, source type, event name and source
 * property inherited from EventDescriptor. When the name is blank, getName stores the event
 * descriptor string as the name, so later serialization, cloning and diffing all see that stored
 * value. toInfoTable builds a single row from toValueCollection, and getDifferences extends the
 * inherited diff with this class's own fields.
 */
package com.brilabex.subscriptions;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventDescriptor;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.slf4j.Logger;

/**
 * A subscription to an event for an entity
 */
@BrilabexExtensionApiClass(since = {6,6}, canInstantiate=true)
public class BaseSubscription extends EventDescriptor implements IAspectContainer, INamedObject, Cloneable {

    // One static logger is shared by every instance; in this class only the blank-name fallback in
    // getName uses it.
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BaseSubscription.class); 
    private String _name = "";
    private String _description = "";

    // A new subscription is disabled until setEnabled(true) is called.
    private boolean _enabled = false;
    private AspectCollection _aspects = new AspectCollection();
    // Caches the result of getSourceEntity and is cleared by invalidateCachedSourceEntity; being
    // transient, it is not written by Java serialization.
    private transient RootEntity _sourceEntity;
    
    public BaseSubscription() {
    }

    public BaseSubscription(String name, String description) {
        _name = name;
        _description = description;
    }

    /***
     * INamedObject Interface Implementation
     */
    
    @Override
    @BrilabexExtensionApiMethod(since = {8,4})
    public String getName() {
        // The fallback name is stored, so the debug message logs only once while the event
        // descriptor is non-blank; if the descriptor is also blank, this branch runs again on
        // every call.
        if(StringUtilities.isBlank(_name)){
        	setNameFromEventDescriptor();
        	_logger.debug("No name was provided for Subscription, set event descriptor [{}] as name.", _name);
       	}
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    private void setNameFromEventDescriptor() {
        setName(getEventDescriptor());
    }
    
    @BrilabexExtensionApiMethod(since = {8,4})
    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }
    
    
    /**
     * Clears the entity that is cached for the subscription, causes it to be looked up next time getSourceEntity is used
     */
    public void invalidateCachedSourceEntity(){
        _sourceEntity = null;
    }

    /**
     * Gets the entity that is the source of the subscription
     * @return
     */
    public RootEntity getSourceEntity(){
        // The lookup runs only while the cache is null; a null result is not remembered, so the
        // lookup repeats on each call until an entity is found.
        if(_sourceEntity == null){
            _sourceEntity = EntityUtilities.findEntityDirect(getSource(), getSourceType());

        }
        return _sourceEntity;
    }

    
    public void setEnabled(boolean value) {
        _enabled = value;
    }
    
    /**
    * Determines if event is enabled. 
    * @category Accessors
    */   
    @BrilabexExtensionApiMethod(since = {6,6})
    public boolean isEnabled() {
       return _enabled;
    }
    
    // Calling getName here can assign the fallback name as a side effect, and
    // getSourceType().name() throws NullPointerException when no source type has been set.
    public ValueCollection toValueCollection() {
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(getName()));
        values.put("description", new StringPrimitive(getDescription()));
        values.put("eventName", new StringPrimitive(getEventName()));
        values.put("sourceProperty", new StringPrimitive(getSourceProperty()));
        values.put("enabled", new BooleanPrimitive(isEnabled()));
        values.put("source", new StringPrimitive(getSource()));
        values.put("sourceType", new StringPrimitive(getSourceType().name()));
        return values;
    }
    
    // Any failure while creating the table or adding the row returns null instead of throwing, so
    // callers must check for null.
    public InfoTable toInfoTable() {
        try {
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.Subscription);
            it.addRow(toValueCollection());
            return it;
        } catch (Exception ex) {
            return null;
        }
    }
    
    // The copy gets the scalar and descriptor fields but keeps its own new aspect collection and
    // an empty source entity cache, so it looks up its source entity afresh.
    public BaseSubscription clone() {
        BaseSubscription newSubscription = new BaseSubscription();
        newSubscription.setName(getName());
        newSubscription.setDescription(getDescription());
        newSubscription.setEventName(getEventName());
        newSubscription.setSource(getSource());

        newSubscription.setSourceType(getSourceType());

        newSubscription.setEnabled(isEnabled());
        newSubscription.setSourceProperty(getSourceProperty());
        return newSubscription;
    }
    
    public AspectCollection getAspects() {
        return _aspects;
    }

    public void setAspects(AspectCollection aspects) {
        _aspects = aspects;
    }
    /**
     * Returns whether the subscription's aspect named isAsync is set to true.
     */
    @BrilabexExtensionApiMethod(since = {6,6})
    public boolean isAsync() {
        return getAspects().getBooleanAspect("isAsync");
    }
    
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        // When other is not a BaseSubscription, only the inherited EventDescriptor differences are
        // returned; the name is compared through getName, so blank names are compared by their
        // fallback values.
        DifferenceCollection difference = super.getDifferences(other);
        if (other instanceof BaseSubscription) {
            BaseSubscription otherSub = (BaseSubscription) other;
            difference.checkDifference(getName(), otherSub.getName(), "name", this);
            difference.checkDifference(getDescription(), otherSub.getDescription(), "description", this);
            difference.checkDifference(isEnabled(), otherSub.isEnabled(), "enabled", this);
            difference.checkCollectionDifference(getAspects(), otherSub.getAspects(), "aspects", this);
        }
        return difference;
    }
}
