/*
 * Extends the mashup root-entity provider with a byte-array preview lookup by entity name.
 */
package com.brilabex.persistence.provider;

import com.brilabex.ux.mashups.Mashup;

public interface IMashupModelProvider extends IRootEntityModelProvider<Mashup> {
	byte[] getPreview(String entityName) throws Exception;
}
