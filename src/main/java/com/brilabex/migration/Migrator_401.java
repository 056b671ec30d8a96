/*
 * Moves imported content from 4.0.1 to 4.1.0 by fetching the DefaultMashupStyle definition from
 * the style manager, setting its line thickness to 0 and its line colour to an empty string, and
 * putting that style into the imported style definitions under its own name.
 */
package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.ux.styles.StyleDefinition;

import java.util.Map;

import org.json.JSONObject;

public final class Migrator_401 extends MigratorBase {

    private Version _fromVersion = null;
    private Version _toVersion = null;
    private Map<String,String> _templateRenameMap = null;
    private Map<String,String> _edgeTemplateMap = null;
    
    Migrator_401() {
        _fromVersion = new Version(4,0,1);
        _toVersion = new Version(4,1,0);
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
        // migrate (only) the DefaultMashupStyle
        StyleDefinition defaultMashupStyle = StyleDefinitionManager.getInstance().getEntityDirect("DefaultMashupStyle");
        // Both keys are written onto the style's JSON content whatever values they held before.
        JSONObject json = defaultMashupStyle.getJSONContent();
        json.put("lineThickness", 0);
        json.put("lineColor", "");
        // The style is added only when the import already has a style definitions category; with
        // none, nothing is added and nothing is logged.
        if (importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.StyleDefinitions) != null) {
            importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.StyleDefinitions).put(defaultMashupStyle.getName(), defaultMashupStyle);
            _logger.info("Updated Style [{}]", defaultMashupStyle.getName());
        }

    }
    
}
