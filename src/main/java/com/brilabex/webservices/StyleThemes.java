/*
 * Inherits request handling from BaseService, naming the servlet after the StyleThemes
 * relationship type.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public final class StyleThemes extends BaseService {

	@Override
	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.StyleThemes.name();
	}
}
