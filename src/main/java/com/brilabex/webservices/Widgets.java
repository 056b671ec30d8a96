package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

/**
 * The base servlet for widgets. All functionality is in the BaseService.
 */
public final class Widgets extends BaseService {
    @Override
    public String getServletName() {
        return RelationshipTypes.BrilabexRelationshipTypes.Widgets.name();
    }
}
