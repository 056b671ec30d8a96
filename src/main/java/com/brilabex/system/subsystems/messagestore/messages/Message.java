/*
 * Holds one queued message, made of an int id, a Joda DateTime timestamp, a name and an untyped
 * value, and renders the common fields into a ValueCollection that subclasses extend with Type and
 * Value entries. New messages draw their ids from a counter obtained once from CacheProvider, so
 * all Message subclasses share one id sequence.
 */
package com.brilabex.system.subsystems.messagestore.messages;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedIntegerCounter;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Message implements Cloneable, Serializable {
    private static final long serialVersionUID = 5822710796617182433L;
    static private SharedIntegerCounter messageIDGenerator = CacheProvider.getInstance().getSharedIntegerCounter(Message.class, "messageIDGenerator",1,1, Integer.MAX_VALUE);

    /**
     * Key names for the entries written by toValueCollection and by the subclass overrides.
     */
    class Fields {
        static final String ID = "ID";
        static final String Timestamp = "Timestamp";
        static final String Name = "Name";
        static final String Type = "Type";
        static final String Value = "Value";
    }

    private int _id;
    private DateTime _timestamp;
    private String _name;
    private Object _value;

    public Message(String name, Object value) {
        // A fresh message gets the next shared id and the current time.
        setID(generateMessageId());
        setTimestamp(new DateTime());
        setName(name);
        setValue(value);
    }

    /**
     * Takes every field as given, which lets a copy keep the original id and timestamp.
     */
    public Message(int id, DateTime timestamp, String name, Object value) {
        setID(id);
        setTimestamp(timestamp);
        setName(name);
        setValue(value);
    }

    public int getID() {
        return _id;
    }
    public void setID(int value) {
        _id = value;
    }

    public DateTime getTimestamp() {
        return _timestamp;
    }
    public void setTimestamp(DateTime value) {
        _timestamp = value;
    }

    public String getName() {
        return _name;
    }
    public void setName(String value) {
        _name = value;
    }

    public Object getValue() {
        return _value;
    }
    public void setValue(Object value) {
        _value = value;
    }

    /**
     * Value and Type are left out here; PropertyMessage and ServiceMessage add them.
     */
    public ValueCollection toValueCollection(){
        ValueCollection values = new ValueCollection();
        values.put(Message.Fields.ID, new IntegerPrimitive(this.getID()));
        values.put(Message.Fields.Timestamp, new DatetimePrimitive(this.getTimestamp()));
        values.put(Message.Fields.Name, new StringPrimitive((this.getName())));
        return values;
    }

    @Override
    public Message clone() {
        // The copy shares this message's timestamp and value objects; the subclasses override this
        // to copy their values.
        return new Message(this.getID(), this.getTimestamp(), this.getName(), this.getValue());
    }

    public static int generateMessageId(){
        //overflow
        messageIDGenerator.compareAndSet(Integer.MAX_VALUE, 1);
        // If the counter stood at Integer.MAX_VALUE, the compareAndSet above reset it to 1, so
        // this call returns 2; otherwise it returns the counter plus one.
        return messageIDGenerator.incrementAndGet();
    }
}
