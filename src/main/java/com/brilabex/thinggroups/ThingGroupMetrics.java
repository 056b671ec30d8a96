/*
 * Walks every ThingGroup held by the ThingGroupManager once and counts its direct members. It
 * returns four totals as rows of an InfoTable built on the BrilabexMetric data shape. Thing
 * members are gathered by name in a set, while members of any other type are counted once per
 * membership.
 */
package com.brilabex.thinggroups;

import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;

import java.util.HashSet;
import java.util.Set;

/**
 * Usage figures of ThingGroups for the platform report, as BrilabexMetric rows.
 */
public class ThingGroupMetrics
{
	public InfoTable reportStatistics() throws Exception
	{
		int thingGroupCount = 0;
		int thingGroupMembershipCount = 0;
		int maxMembers = 0;
		// Holds names, so a thing that belongs to several groups counts once.
		Set<String> memberThings = new HashSet<>();

		for (RootEntity entity : ThingGroupManager.getInstance().getEntityCollection().values()) {
			ThingGroup thingGroup = (ThingGroup)entity;
			thingGroupCount++;
			int members = 0;
			for (EntityReference member : thingGroup.getMembers().getEntityCollection()) {
				members++;
				if (member.getType() == BrilabexRelationshipTypes.Thing) {
					memberThings.add(member.getName());
				} else {
					thingGroupMembershipCount++;
				}
			}
			// With G1 holding thing A, thing B and group G2, and G2 holding thing A, the report
			// gives 2 groups, 2 distinct things, 1 non-thing membership and a maximum of 3; with
			// no groups every figure is 0.
			maxMembers = Math.max(maxMembers, members);
		}

		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("BrilabexMetric");
		result.addRow(BrilabexMetric.create("totalThingGroups", "Number of ThingGroups", thingGroupCount));
		result.addRow(BrilabexMetric.create("totalThingMembers", "Number of distinct Things that are members of a ThingGroup", memberThings.size()));
		result.addRow(BrilabexMetric.create("totalThingGroupMembers", "Number of ThingGroup memberships of ThingGroups", thingGroupMembershipCount));
		result.addRow(BrilabexMetric.create("maxMembersInThingGroup", "Largest number of direct members of one ThingGroup", maxMembers));
		return result;
	}
}
