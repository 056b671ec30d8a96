/*
 * Root-entity model provider typed to DataShape, with no added members.
 */
package com.brilabex.persistence.provider;

import com.brilabex.datashape.DataShape;

public interface IDataShapeModelProvider extends IRootEntityModelProvider<DataShape>
{

}
