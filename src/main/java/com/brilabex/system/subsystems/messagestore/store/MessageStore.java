/*
 * Limits the property writes and service invocations queued for one thing with a single pool of
 * shared permits, one permit per stored message. Property writes sit in a shared map keyed by
 * property name, so a newer write to the same name replaces the older one without taking a permit.
 * Service invocations sit in a shared linked map keyed by message id as a string. Each add of a
 * new entry takes a permit or throws MessageStoreFullException, and each removal or clear releases
 * one permit per message taken out.
 */
package com.brilabex.system.subsystems.messagestore.store;

import com.brilabex.cache.CacheKeyBuilder;
import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedPermits;
import com.brilabex.cache.SharedValueMap;
import com.brilabex.system.subsystems.messagestore.messages.PropertyMessage;
import com.brilabex.system.subsystems.messagestore.messages.ServiceMessage;
import com.brilabex.types.primitives.structs.VTQ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class MessageStore implements Serializable {
    private static final long serialVersionUID = -3240199258017905496L;
    public static class Constants {
        public static final String DataShape = "MessageStoreList";
    }

    private SharedValueMap<String, PropertyMessage> propertyMessages;
    private SharedValueMap<String, ServiceMessage> serviceMessages;
    /**
     * Sized by maxMessageCount in the constructor and drawn on by both maps, so property writes
     * and service invocations compete for the same capacity.
     */
    private SharedPermits messagePermits;

    public MessageStore(String thingName, int maxMessageCount) {
        this.propertyMessages = CacheProvider.getInstance().getSharedValueMap(MessageStore.class, thingName,"propertyMessages");
        this.serviceMessages =  CacheProvider.getInstance().getSharedValueLinkedMap(MessageStore.class, thingName,"serviceMessages");
        this.messagePermits = CacheProvider.getInstance().getSharedPermits(MessageStore.class, CacheKeyBuilder.getCacheKey(thingName, "messagePermits"), maxMessageCount);
    }

    /**
     * Changes the capacity by releasing the difference: raising the limit from 100 to 150 releases
     * 50 permits, so callers must pass the limit in force until now.
     */
    public void setMaxMessageCount(int oldValue, int newValue) {
        int delta = newValue - oldValue;
        this.messagePermits.release(delta);
    }

    /**
     * The stored count is derived, not tracked: with a limit of 100 and 97 permits available, 3
     * messages are stored. The caller must pass the current limit.
     */
    public synchronized int getCurrentMessageCount(int maxMessageCount){
        return maxMessageCount - this.messagePermits.getAvailablePermits();
    }

    /*
    * Property OPs
    * */
    public void addPropertyWrite(String name, VTQ value) throws MessageStoreFullException{
        PropertyMessage message =  new PropertyMessage(name, value);
        this.addPropertyWrite(message);
    }

    public synchronized void addPropertyWrite(PropertyMessage message) throws MessageStoreFullException {
        // An existing entry for this name already holds a permit, so replacing it takes no new
        // one.
        if(this.propertyMessages.get(message.getName()) != null)
            this.propertyMessages.put(message.getName(), message);
        else {
            if(!this.messagePermits.acquire()) {
                throw new MessageStoreFullException();
            } else {
                try{
                    this.propertyMessages.put(message.getName(), message);
                } catch(Exception ex) {
                    // Returns the permit when the put throws, so a failed store does not shrink
                    // the capacity.
                    this.messagePermits.release();
                }
            }
        }
    }

    public synchronized PropertyMessage removePropertyWrite(String name) {
        PropertyMessage message = this.propertyMessages.remove(name);
        if(message != null)
            this.messagePermits.release();
        return message;
    }

    /*
    * Property Ops
    * */
    public synchronized HashMap<String, PropertyMessage> clearPropertyWrites() {
        // One permit is released per entry that clearAndReturn hands back.
        HashMap<String, PropertyMessage> clonedMap = (HashMap) this.propertyMessages.clearAndReturn();
        this.messagePermits.release(clonedMap.size());
        return clonedMap;
    }

    public synchronized HashMap<String, PropertyMessage> clearPropertyWrites(int maxCount) {
        // When all entries fit within maxCount, the whole map is drained by the overload without a
        // limit.
        if(this.propertyMessages.size() <= maxCount)
            return this.clearPropertyWrites();

        // Permits are released only for the entries returned; entries left in the map keep theirs.
        HashMap<String, PropertyMessage> clonedMap = (HashMap) this.propertyMessages.clearAndReturn(maxCount);
        this.messagePermits.release(clonedMap.size());
        return clonedMap;
    }

    /**
     * Reads the entries without removing them, so no permits change.
     */
    public synchronized HashMap<String, PropertyMessage> getPropertyWritesMap() {
        return (HashMap) this.propertyMessages.toMap();
    }

    /*
     * Service Ops
     * */
    public synchronized void addServiceInvoke(ServiceMessage message) throws MessageStoreFullException {
        if(this.messagePermits.acquire()) {
            try{
                // The key is the id as a string; deleteServiceInvoke must be given the same id to
                // find the entry.
                this.serviceMessages.put(Integer.toString(message.getID()), message);
            }catch(Exception ex) {
                this.messagePermits.release();
            }
        } else {
            throw new MessageStoreFullException();
        }
    }

    public synchronized void deleteServiceInvoke(Integer id) {
        // id must be non-null; an id with no stored entry releases nothing.
        ServiceMessage removedMessage = this.serviceMessages.remove(id.toString());
        if(removedMessage != null)
            this.messagePermits.release();
    }

    public synchronized Queue<ServiceMessage> clearServiceInvocations() {
        Queue<ServiceMessage> messages = new LinkedList<ServiceMessage>();
        // The cast result is walked below in its own iteration order to fill the queue.
        LinkedHashMap<String, ServiceMessage> serviceMessagesMap = (LinkedHashMap) this.serviceMessages.clearAndReturn();
        this.messagePermits.release(serviceMessagesMap.size());

        for(Iterator<String> it = serviceMessagesMap.keySet().iterator(); it.hasNext();) {
            messages.add(serviceMessagesMap.get(it.next()));
        }
        return messages;
    }

    public synchronized Queue<ServiceMessage> clearServiceInvocations(int maxCount) {
        Queue<ServiceMessage> messages = new LinkedList<ServiceMessage>();
        LinkedHashMap<String, ServiceMessage> serviceMessagesMap = (LinkedHashMap) this.serviceMessages.clearAndReturn(maxCount);
        this.messagePermits.release(serviceMessagesMap.size());

        for(Iterator<String> it = serviceMessagesMap.keySet().iterator(); it.hasNext();) {
            messages.add(serviceMessagesMap.get(it.next()));
        }

        return messages;
    }

    /**
     * Builds a list of the stored invocations without removing any, so no permits are released.
     */
    public synchronized List<ServiceMessage> getServiceInvocations() {
        List<ServiceMessage> messages = new ArrayList<ServiceMessage>();
        for (ServiceMessage message : this.serviceMessages.toMap().values()) {
            messages.add(message);
        }

        return messages;
    }
}
