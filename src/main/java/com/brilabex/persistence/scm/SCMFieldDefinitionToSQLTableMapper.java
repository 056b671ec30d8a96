package com.brilabex.persistence.scm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SCMFieldDefinitionToSQLTableMapper extends SCMFieldDefinitionMapper {
    public SCMFieldDefinitionToSQLTableMapper() {
        super(getMapForTables());
    }

    /**
     * Both enums share one map. Their constants never collide as keys, but equal field names such
     * as "ID" mean string lookups should pass a table.
     */
    private static Map<SCMEnums.SCMFieldDefinition, SCMEnums.SCMTableField> getMapForTables() {

        Map<SCMEnums.SCMFieldDefinition, SCMEnums.SCMTableField> tablesMap = new HashMap<>();

        Arrays.stream(SCMEnums.SCMDeliveryTargetFieldDefinition.values())
               .forEach(def -> tablesMap.put(def,def.getTableField()));

        Arrays.stream(SCMEnums.SCMDeploymentFieldDefinition.values())
                .forEach(def -> tablesMap.put(def,def.getTableField()));

        return tablesMap;
    }
}
