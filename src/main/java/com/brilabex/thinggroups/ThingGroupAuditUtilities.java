/*
 * Writes membership-change audit entries for thing groups under the ThingGroupMemberships audit
 * category, keyed by the message keys defined here. The helper builds message arguments from the
 * member and group names and attaches a reference to the group, then inserts the entry through the
 * audit subsystem.
 */
package com.brilabex.thinggroups;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

public class ThingGroupAuditUtilities {
	
	public static final String ADDED_THING_AS_CHILD_MEMBER =  "com.brilabex.thinggroups.ThingGroup.AddedThingAsChildMember";
	public static final String DELETED_THING_AS_CHILD_MEMBER = "com.brilabex.thinggroups.ThingGroup.DeletedThingAsChildMember";
	public static final String ADDED_THING_GROUP_AS_CHILD_MEMBER = "com.brilabex.thinggroups.ThingGroup.AddedThingGroupAsChildMember";
	public static final String DELETED_THING_GROUP_AS_CHILD_MEMBER = "com.brilabex.thinggroups.ThingGroup.DeletedThingGroupAsChildMember";
	public static final String DELETED_ALL_CHILD_MEMBERS = "com.brilabex.thinggroups.ThingGroup.DeletedAllChildMembers";
	public static final String MEMBERS_DROPPED_DURING_IMPORT = "com.brilabex.thinggroups.ThingGroup.MembersDroppedDuringImport";
	
	public static void insertMembershipAuditEntryForThingGroup(ThingGroup thingGroup, String memberName, String auditMsgKey) {
		ArgumentValidator.validateNotNull(thingGroup, "Argument [thingGroup] cannot be null.");
		
		// Nothing is built or written when the audit subsystem disallows this category and message
		// key; the null check on the group still runs first.
		if (AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ThingGroupMemberships", auditMsgKey)) {
			ValueCollection messageArgs = new ValueCollection();
			// A null or blank member name leaves the name argument out, so the entry carries only
			// thingGroupName.
			if (StringUtilities.isNotBlank(memberName)) {
				messageArgs.put("name", new StringPrimitive(memberName));
			}
			messageArgs.put("thingGroupName", new StringPrimitive(thingGroup.getName()));
			
			AuditEntry entry = new AuditEntry("audit.AuditCategory.ThingGroupMemberships", auditMsgKey, messageArgs);
			// The entry is tied to the group, not the member, through an EntityReference built
			// from the group.
			entry.setEntityReference(new EntityReference(thingGroup));
			AuditSubsystem.getSubsystemInstance().insertAudit(entry);
		}
	}
}
