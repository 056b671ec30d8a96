/*
 * Web service whose servlet name is the enum name of the Authenticators relationship type.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class Authenticators extends BaseService {

    @Override
    public String getServletName() {
        return RelationshipTypes.BrilabexRelationshipTypes.Authenticators.name();
    }

}
