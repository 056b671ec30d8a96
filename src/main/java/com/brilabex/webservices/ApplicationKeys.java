/*
 * Web service whose servlet name is the enum name of the ApplicationKeys relationship type.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class ApplicationKeys extends BaseService {

    @Override
    public String getServletName() {
        return RelationshipTypes.BrilabexRelationshipTypes.ApplicationKeys.name();
    }

}
