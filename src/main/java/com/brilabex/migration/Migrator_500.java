/*
 * A 5.0.0 to 5.0.1 step whose doMigration is empty, so the imported collection passes through
 * unchanged and only the version pair is reported.
 */
package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;

import java.util.Map;

public final class Migrator_500 extends MigratorBase {

    private Version _fromVersion = null;
    private Version _toVersion = null;
    private Map<String,String> _templateRenameMap = null;
    private Map<String,String> _edgeTemplateMap = null;
    
    /**
     * The versions are private, have no setters, and stay fixed once the constructor has run.
     */
    Migrator_500() {
        _fromVersion = new Version(5,0,0);
        _toVersion = new Version(5,0,1);
    }
    
    @Override
    public Version getFromVersion() {
        return _fromVersion;
    }

    @Override
    public Version getToVersion() {
        return _toVersion;
    }
 
    @Override
    public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception {
    }
    
}
