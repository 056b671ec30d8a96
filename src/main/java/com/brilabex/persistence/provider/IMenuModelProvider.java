/*
 * Root-entity model provider typed to Menu, with no added members.
 */
package com.brilabex.persistence.provider;

import com.brilabex.navigation.Menu;

public interface IMenuModelProvider extends IRootEntityModelProvider<Menu>
{

}
