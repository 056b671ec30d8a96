/*
 * A Permission that also records the entity it was sourced from, adding that source's name and
 * type to the JSON and XML forms built by the base class and counting the source, principal and
 * permitted flag in equality and hashing.
 */
package com.brilabex.security.permissions;

import com.brilabex.entities.EntityReference;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encapsulation of a permission assigned to a particular principal,
 * which is ultimately sourced from some parent/owning entity.
 */
public final class SourcedPermission extends Permission {

    private EntityReference source;

    public SourcedPermission(EntityReference source, EntityReference principal, boolean permitted) {
        super(principal, permitted);
        this.source = source;
    }

    public EntityReference getSource() {
        return source;
    }

    public void setSource(EntityReference source) {
        this.source = source;
    }

    @Override
    public JSONObject toJSON() throws Exception {

        // Requires a non-null source, since its name is read directly. JSON stores the type value
        // itself, while XML stores its name().
        JSONObject permissionJson = super.toJSON();
        permissionJson.put("sourceName", source.getName());
        permissionJson.put("sourceType", source.getType());

        return permissionJson;
    }

    @Override
    public Element toXML(Document doc, String name) {

        Element element = super.toXML(doc, name);
        element.setAttribute("sourceName", source.getName());
        element.setAttribute("sourceType", source.getType().name());

        return element;
    }

    @Override
    public int hashCode() {
        final EntityReference principal = this.getPrincipal();
        final int prime = 37;
        int hash = 7;
        hash = prime * hash + (this.source == null ? 0 : this.source.hashCode());
        hash = prime * hash + (principal == null ? 0 : principal.hashCode());
        // A true flag adds 37 and a false one adds 0; with null source and principal, the hash
        // goes 7 → 259 → 9583 → 354608 when permitted.
        hash = prime * hash + (this.isPermitted() ? prime : 0);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {

        // Also rejects null, and any Permission that is not a SourcedPermission.
        if (!(obj instanceof SourcedPermission)) {
            return false;
        }

        final SourcedPermission that = (SourcedPermission) obj;

        // Two null sources count as equal.
        if (this.getSource() == that.getSource() || (this.getSource() != null && this.getSource().equals(that.getSource()))) {
            if (this.getPrincipal() == that.getPrincipal() || (this.getPrincipal() != null && this.getPrincipal().equals(that.getPrincipal()))) {
                if (this.isPermitted() == that.isPermitted()) {
                    return true;
                }
            }
        }

        return false;

    }
}
