/*
 * Holds LicensedGroup objects in insertion order and converts them to and from a JSON array in
 * which each element is one group's toJSON object.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.common.utils.JSONUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that holds a collection of Licensed Groups.
 */
public class LicensedGroupCollection {

    private final List<LicensedGroup> licensedGroupList = new ArrayList<>();

    public void add(LicensedGroup licensedGroup) {
        this.licensedGroupList.add(licensedGroup);
    }

    public int size() {
        return this.licensedGroupList.size();
    }

    public ListIterator<LicensedGroup> listIterator() {
        // The iterator works on the internal list, so its remove, add and set change this
        // collection, while list() returns a separate copy.
        return this.licensedGroupList.listIterator();
    }

    public List<LicensedGroup> list() {
        return new ArrayList<>(this.licensedGroupList);
    }

    public JSONArray toJSON() {
        JSONArray jsonArray = JSONUtilities.createJSONArray();
        for (LicensedGroup licensedGroup : this.licensedGroupList) {
            jsonArray.put(licensedGroup.toJSON());
        }
        return jsonArray;
    }

    public static LicensedGroupCollection fromJSON(JSONArray jsonCollection) {
        LicensedGroupCollection collection = new LicensedGroupCollection();
        // A null array yields an empty collection. An element that is not an object makes
        // getJSONObject throw, and the partly built collection is not returned.
        if (jsonCollection != null) {
            int nResources = jsonCollection.length();
            for (int i = 0; i < nResources; i++) {
                JSONObject jsonEntity = jsonCollection.getJSONObject(i);
                LicensedGroup licensedGroup = LicensedGroup.fromJSON(jsonEntity);
                collection.add(licensedGroup);
            }
        }
        return collection;
    }

}
