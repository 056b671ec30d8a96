/*
 * Adapts entity property access to a document-model driver given at construction: reads pass
 * straight through, writes are tagged with a base type inferred from the value's runtime class,
 * and an entity's "type" property is read as a relationship-type code.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IEntityDocumentModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;

public class EntityDocumentModelProvider implements IEntityDocumentModelProvider {

	private IDocumentModelDriver _driver;
	
	public EntityDocumentModelProvider(IDocumentModelDriver driver) {
		this._driver = driver;
	}
	
	public IDocumentModelDriver getDriver() {
		return _driver;
	}
	
	public Object getPropertyValue(String id, String propName, Object defaultValue, BaseTypes baseType)
			throws Exception {
		return this.getDriver().getPropertyValue(id, propName, defaultValue, baseType);
	}

	public void setProperty(String id, String propName, Object value) throws Exception {
		// Values of any other class, including null or a Double, keep this STRING default before
		// conversion.
		BaseTypes coreType = BaseTypes.STRING;
		if (value instanceof String) {
			coreType = BaseTypes.STRING;
		} else if (value instanceof Boolean) {
			coreType = BaseTypes.BOOLEAN;
		} else if (value instanceof Integer) {
			coreType = BaseTypes.INTEGER;
		} else  if (value instanceof Long) {
			coreType = BaseTypes.LONG;
		}
		
		this.getDriver().setProperty(id, propName, BaseTypes.ConvertToPrimitive(value, coreType));

	}

	public RelationshipTypes.BrilabexRelationshipTypes getEntityType(String id) throws Exception {
		// The stored number is narrowed to a short before lookup, so only its low 16 bits reach
		// fromCode.
		return RelationshipTypes.BrilabexRelationshipTypes.fromCode(((Number)this.getDriver().getPropertyValue(id, "type", "", BaseTypes.NUMBER)).shortValue());
	}
}
