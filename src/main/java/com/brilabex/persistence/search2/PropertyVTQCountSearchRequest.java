/*
 * Search request that carries, beside the instructions copied from its builder, a
 * PropertyVTQCountsCriteria holding the parsed query. The nested Builder accepts only a
 * PropertyVTQCountPerspectiveInstruction, keeps the criteria as an Optional, and its build passes
 * itself to the private constructor so AbstractSearchRequest can copy its settings.
 */
package com.brilabex.persistence.search2;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.search2.instruction.PropertyVTQCountPerspectiveInstruction;

import java.util.Optional;

public class PropertyVTQCountSearchRequest extends AbstractSearchRequest
{
	/**
	 * Null when the builder was given no criteria, so callers of getCriteria must handle null.
	 */
	private PropertyVTQCountsCriteria _criteria;

    /**
     * Use the Builder to create a new instance of this class.
     */
    private PropertyVTQCountSearchRequest(final Builder builder, final PropertyVTQCountsCriteria criteria)
    {
        super(builder);
        _criteria = criteria;
    }

    public PropertyVTQCountsCriteria getCriteria() { return _criteria;  }
    
    public static class Builder extends AbstractSearchRequestBuilder<PropertyVTQCountSearchRequest, Builder> {
        private Optional<PropertyVTQCountsCriteria> _criteria = Optional.empty();

        public Builder(final PropertyVTQCountPerspectiveInstruction perspective,final DataShapeDefinition resultDefinition) {
            super(perspective, resultDefinition);
        }

        public Builder withCriteria(final PropertyVTQCountsCriteria criteria) {
            // Passing null clears any criteria set earlier.
            this._criteria = Optional.ofNullable(criteria);
            return this;
        }

        @Override
        public PropertyVTQCountSearchRequest build() 
        {
        	PropertyVTQCountsCriteria criteria = null;
        	// An absent criteria becomes null for the constructor.
        	if ( this._criteria.isPresent() ) criteria = this._criteria.get();
            return new PropertyVTQCountSearchRequest(this, criteria);
        }
    }    

}
