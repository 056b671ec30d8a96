/*
 * Declares the storage contract for DataAnalysisDefinition entities. It inherits root entity load
 * and save from IRootEntityModelProvider and adds four setters. Each setter writes one property of
 * the definition with the given id: the shared configuration tables, or the run time, design time
 * or visibility permissions.
 */
package com.brilabex.persistence.provider;

import com.brilabex.dataanalysis.DataAnalysisDefinition;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;

public interface IDataAnalysisDefinitionModelProvider extends IRootEntityModelProvider<DataAnalysisDefinition> {

    void setSharedConfigurationTables(String id, ConfigurationTableCollection sharedConfigurationData) throws Exception;
    void setInstanceRunTimePermissions(String id, RunTimePermissionCollection permissions) throws Exception;
    void setInstanceDesignTimePermissions(String id, DesignTimePermissionCollection permissions) throws Exception;
    void setInstanceVisibilityPermissions(String id, VisibilityPermissionCollection permissions) throws Exception;
}
