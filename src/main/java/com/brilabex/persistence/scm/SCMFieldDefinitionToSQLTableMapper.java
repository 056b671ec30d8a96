package com.brilabex.persistence.scm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class SCMFieldDefinitionToSQLTableMapper extends SCMFieldDefinitionMapper {
    public SCMFieldDefinitionToSQLTableMapper() {
        super(getMapForTables());
    }

    /**
     * Both enums share one map. Their constants never collide as keys, but equal field names such
     * as "ID" mean string lookups should pass a table. The map keeps this insertion order, so a
     * lookup by name alone gives the delivery-target definition.
     */
    private static Map<SCMEnums.SCMFieldDefinition, SCMEnums.SCMTableField> getMapForTables() {

        Map<SCMEnums.SCMFieldDefinition, SCMEnums.SCMTableField> tablesMap = new LinkedHashMap<>();

        Arrays.stream(SCMEnums.SCMDeliveryTargetFieldDefinition.values())
               .forEach(def -> tablesMap.put(def,def.getTableField()));

        Arrays.stream(SCMEnums.SCMDeploymentFieldDefinition.values())
                .forEach(def -> tablesMap.put(def,def.getTableField()));

        return tablesMap;
    }
}
