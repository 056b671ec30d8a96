package com.brilabex.persistence.scm;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SCMFieldDefinitionMapper {

    private final Map<SCMEnums.SCMFieldDefinition, SCMEnums.SCMTableField> map;
    private final Map<SCMEnums.SCMTableField, SCMEnums.SCMFieldDefinition> inverse;

    /**
     * The map is stored as passed in, so changes to it after construction still reach getTo.
     */
    protected SCMFieldDefinitionMapper(Map<SCMEnums.SCMFieldDefinition, SCMEnums.SCMTableField> map) {
        this.map = map;
        this.inverse = new HashMap<>();
    }

    /**
     * Several definitions share a table field: DateCreated and timestamp both map to
     * DEPLOYMENT_TIMESTAMP. Only the later one in the map's iteration order survives.
     */
    private void inverseMap() {
        map.forEach((key, value) -> inverse.put(value, key));
    }

    public SCMEnums.SCMTableField getTo(SCMEnums.SCMFieldDefinition from) {
        return this.map.get(from);
    }

    /**
     * Names such as "ID" or "Status" exist for both tables; the first definition in the map's
     * order gives the field. An unknown name becomes a null key.
     */
    public SCMEnums.SCMTableField getTo(String from) {
        return this.map.get(
                this.map.keySet().stream().filter(def -> (def.getFieldName().equals(from))).findFirst().orElse(null)
        );
    }

    /**
     * Join definitions match regardless of table. The flag is written for every definition
     * examined, so after a match it holds that definition's join value.
     */
    public SCMEnums.SCMTableField getTo(String from, SCMEnums.SCMTable scmTable, AtomicBoolean outputIsJoined) {
        return this.map.keySet().stream()
                .filter(def -> {
                    SCMEnums.SCMTable table = SCMEnums.SCMTable.getMainVarietyOf(scmTable);
                    if(outputIsJoined != null) outputIsJoined.set(def.getJoin());
                    return
                            def.getFieldName().equals(from)
                            && (def.getJoin() || def.getTableField().getTable().equals(table));
                })
                .findFirst()
                .map(this.map::get)
                .orElse(null);

    }
    public SCMEnums.SCMTableField getTo(String from, SCMEnums.SCMTable scmTable) {
        return this.getTo(from, scmTable, null);
    }

    public SCMEnums.SCMFieldDefinition getFrom(SCMEnums.SCMTableField to) {
        // Built lazily on the first call. Later changes to the map are not reflected once the
        // inverse holds entries.
        if (this.inverse.isEmpty()) this.inverseMap();
        return this.inverse.get(to);
    }


}
