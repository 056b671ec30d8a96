/*
 * Declares how a persistable entity fires events and looks up its instance event definitions,
 * either one at a time by name or as a whole collection. Firing takes an EventDefinition, a Joda
 * DateTime timestamp and a ValueCollection of data.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.types.collections.ValueCollection;

import org.joda.time.DateTime;

@BrilabexExtensionApiClass(since = {6,6})
public interface IEventProvider extends IPersistable {

    @BrilabexExtensionApiMethod(since = {6,6})
    void fireEvent(EventDefinition eventDefinition, DateTime timeStamp, ValueCollection data ) throws Exception;
    // Takes the same arguments as fireEvent but carries no extension API annotation.
    void fireAPIEvent(EventDefinition eventDefinition, DateTime timeStamp, ValueCollection data ) throws Exception;
    
    
    @BrilabexExtensionApiMethod(since = {6,6})
    EventDefinition getInstanceEventDefinition( String name );
    
    @BrilabexExtensionApiMethod(since = {6,6})
    EventDefinitionCollection getInstanceEventDefinitions();

}
