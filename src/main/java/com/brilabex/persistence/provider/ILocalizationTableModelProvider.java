/*
 * Root-entity model provider typed to LocalizationTable, with no added members.
 */
package com.brilabex.persistence.provider;

import com.brilabex.localization.LocalizationTable;

public interface ILocalizationTableModelProvider extends IRootEntityModelProvider<LocalizationTable>
{

}
