/*
 * Root-entity model provider typed to DirectoryService, with no added members.
 */
package com.brilabex.persistence.provider;

import com.brilabex.security.directoryservices.DirectoryService;

public interface IDirectoryServiceModelProvider extends IRootEntityModelProvider<DirectoryService>
{
}
