/*
 * Keeps, for one entity type, a count of every name added and a list of only the first maxItems of
 * those names, then writes the type, the count and the kept names out as JSON. A caller builds it
 * with a type and a limit, feeds names through addEntity, and then reads the getters or calls
 * toJSON. The count can therefore be larger than the list it comes with.
 */
package com.brilabex.projects;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectStructureItem implements Serializable {
    private static final String COUNT = "count";
    private static final String ENTITIES = "entities";
    private final List<String> entityNames = new ArrayList<>();
    private final String type;
    /**
     * Maximum number of items to be added to {@link #entityNames}.
     */
    private final int maxItems;
    /**
     * Total number of items of type {@link #type}.
     */
    private int totalCount;

    /**
     * The type must not be blank and is stored trimmed, so " Service " becomes "Service"; maxItems
     * is not checked, and zero or a negative value keeps no names while still counting them.
     */
    public ProjectStructureItem(final String type, final int maxItems) {
        ArgumentValidator.validateNotBlank(type, "Type can't be empty");
        this.type = type.trim();
        this.maxItems = maxItems;
    }

    public String getType() {
        return type;
    }

    /**
     * Maximum number of items returned when calling {@link #getEntityNames()}.
     */
    public int getMaxItems() {
        return maxItems;
    }

    /**
     * Total count of type.
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Names of entities up to {@link #maxItems}.
     */
    public List<String> getEntityNames() {
        // Returns the field itself, so a caller's changes to this list change the item and its
        // equality.
        return entityNames;
    }

    /**
     * Blank names are neither kept nor counted. The limit is checked before the increment, so
     * maxItems 2 with names a, b, c keeps [a, b] and ends with totalCount 3; duplicate names are
     * counted and kept like any other.
     */
    public void addEntity(final String name) {
        if (StringUtilities.isBlank(name)) {
            return;
        }
        
        if (totalCount < maxItems) {
            entityNames.add(name);
        }
        
        totalCount++;
    }

    public JSONObject toJSON() throws JSONException {
        final JSONArray entitiesJson = new JSONArray(entityNames);
        final JSONObject jsonObject = JSONUtilities.createJSON();
        jsonObject.put("type", type);
        // The count is totalCount and may exceed the number of entries in the entities array.
        jsonObject.put(COUNT, totalCount);
        jsonObject.put(ENTITIES, entitiesJson);
        return jsonObject;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ProjectStructureItem that = (ProjectStructureItem) o;

        if (maxItems != that.maxItems) return false;
        if (totalCount != that.totalCount) return false;
        if (!type.equals(that.type)) return false;
        return entityNames.equals(that.entityNames);
    }

    @Override
    public int hashCode() {
        // entityNames is left out of the hash, which still gives equal objects equal hashes
        // because equals compares every field used here.
        int result = type.hashCode();
        result = 31 * result + maxItems;
        result = 31 * result + totalCount;
        return result;
    }

    @Override
    public String toString() {
        return "ProjectStructureItem{" +
                "type='" + type + '\'' +
                ", maxItems=" + maxItems +
                ", totalCount=" + totalCount +
                ", entityNames=" + entityNames +
                '}';
    }
}
