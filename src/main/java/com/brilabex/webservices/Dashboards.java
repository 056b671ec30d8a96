/*
 * Web service whose servlet name is the enum name of the Dashboards relationship type.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class Dashboards extends BaseService {

    @Override
    public String getServletName() {
        return RelationshipTypes.BrilabexRelationshipTypes.Dashboards.name();
    }

}
