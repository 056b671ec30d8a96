/*
 * Lists the kinds of characteristic a dependency can be recorded against. Each constant stores a
 * lowercase value returned by getCharacteristicTypeValue and overrides toString with a display
 * label: SERVICE_OR_EVENT gives "service_or_event" and "Service/Event".
 */
package com.brilabex.entities.scan;

public enum WhereUsedCharacteristicType {

    PROPERTY("property") {
        @Override
        public String toString() {
          return "Property";
        }

    },
    SERVICE_OR_EVENT("service_or_event") {
        @Override
        public String toString() {
          return "Service/Event";
        }
    },
    UNKNOWN("unknown") {
        @Override
        public String toString() {
            return "Unknown";
        }
    },
    /**
     * Unlike the other stored values, this one separates its words with a space.
     */
    LOCALIZATION_TOKEN("localization token"){
        @Override
        public String toString() { return "LocalizationToken";}
    };

    private final String characteristicType;

    WhereUsedCharacteristicType(String characteristicType) {
        this.characteristicType = characteristicType;
    }

    public String getCharacteristicTypeValue() {

        return characteristicType;
    }
}
