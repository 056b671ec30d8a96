/*
 * Binds the root entity model provider contract to Widget and adds no operations of its own.
 */
package com.brilabex.persistence.provider;

import com.brilabex.ux.widgets.Widget;

public interface IWidgetModelProvider extends IRootEntityModelProvider<Widget>
{
}
