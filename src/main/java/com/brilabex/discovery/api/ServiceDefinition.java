/*
 * Holds one service registration and carries it to JSON and back. The public constructor gives
 * each new definition a random UUID. fromJSON instead reuses the stored id through the private
 * constructor, so a definition keeps its id through a toJSON and fromJSON round trip. Tags can be
 * added at any time through addTag, and getTags only exposes a read-only view of them.
 */
package com.brilabex.discovery.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One registered address of a service: its name, host address, port and free-form tags. Each
 * definition has its own id, so one service name can be registered by many nodes.
 */
public class ServiceDefinition {
    private final String id;
    private final String name;
    private final String address;
    private final int port;
    private final Map<String, String> tags = new HashMap<>();

    public ServiceDefinition(String name, String address, int port) {
        // Two definitions built with the same name, address and port still differ by id.
        this(UUID.randomUUID().toString(), name, address, port);
    }

    /**
     * Private so that only fromJSON can supply an existing id.
     */
    private ServiceDefinition(String id, String name, String address, int port) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.port = port;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    /**
     * The view is read-only but live: tags added later through addTag show through it.
     */
    public Map<String, String> getTags() {
        return Collections.unmodifiableMap(tags);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("address", address);
        json.put("port", port);
        json.put("tags", new JSONObject(tags));
        return json;
    }

    public static ServiceDefinition fromJSON(JSONObject json) {
        // getString and getInt throw JSONException when id, name, address or port is missing,
        // while tags are optional.
        ServiceDefinition definition = new ServiceDefinition(json.getString("id"), json.getString("name"),
                json.getString("address"), json.getInt("port"));
        JSONObject jsonTags = json.optJSONObject("tags");
        if (jsonTags != null) {
            for (String key : jsonTags.keySet()) {
                // optString gives null for a JSON null value and the text of any other value, e.g.
                // a tag value 5 is stored as "5".
                definition.addTag(key, jsonTags.optString(key, null));
            }
        }
        return definition;
    }

    @Override
    public String toString() {
        return "ServiceDefinition [id=" + id + ", name=" + name + ", address=" + address + ", port=" + port + ", tags=" + tags + "]";
    }
}
