package com.brilabex.persistence.migrators.support;

/**
 * A permission principal (organization, organizational unit, user or group) as read by the 9.2
 * permission migrator: its database id, its name and its relationship type code. An
 * organizational unit is named like its entity references, "organization:unit".
 */
public class V920PermissionPrincipal {
	private static final String NAME_SEPARATOR = ":";

	private long id;
	private String name;
	private String subEntityName;
	private int typeId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// Setting a plain name clears any unit name left by the two-argument form, so
		// getSubEntityName returns null again.
		this.subEntityName = null;
	}

	/**
	 * Names an organizational unit principal after its organization and unit.
	 */
	public void setName(String entityName, String subEntityName) {
		// For example, organization "OrgA" and unit "Unit1" give the name "OrgA:Unit1".
		this.name = entityName + NAME_SEPARATOR + subEntityName;
		this.subEntityName = subEntityName;
	}

	/**
	 * The unit name of an organizational unit principal, otherwise null.
	 */
	public String getSubEntityName() {
		return subEntityName;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}
}
