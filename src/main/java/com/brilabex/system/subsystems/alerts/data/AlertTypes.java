/*
 * Two enums name the kinds of alert condition: AlertType lists each concrete condition, and
 * AlertCategories groups them into broader families. AlertType.getAlertCategory links the two by
 * mapping each type onto its category, with Unknown as the fallback for types that have no family.
 */
package com.brilabex.system.subsystems.alerts.data;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since = {
        6, 6
}, canInstantiate = true)
public final class AlertTypes {

    @BrilabexExtensionApiClass(since = {
            6, 6
    })
    public enum AlertCategories {
        Range, // in/out
        Match, // =/<>
        Compare, // above/below
        Deviation,
        Trend,
        Anomaly,
        SPCRules18,
        SPCRules256,
        SPCRule3,
        SPCRule4,
        SPCRule7,
        Unknown
    }

    @BrilabexExtensionApiClass(since = {
            6, 6
    })
    public enum AlertType {
        InRange,
        OutOfRange,
        EqualTo,
        NotEqualTo,
        Above,
        Below,
        DeviationAbove,
        DeviationBelow,
        @Deprecated
        ChangeAbove,
        @Deprecated
        ChangeBelow,
        Trend,
        Anomaly,
        SPCRule7InRange,
        SPCRule18OutOfRange,
        SPCRule256Above,
        SPCRule256Below,
        SPCRule3Increasing,
        SPCRule3Decreasing,
        SPCRule4Alternating,
        Unknown,;

        // Several types can share one category: for example, Above and Below both return Compare,
        // and InRange and OutOfRange both return Range.
        @BrilabexExtensionApiMethod(since = {6, 6})
        public AlertCategories getAlertCategory() {
            switch (this) {
            case InRange:
            case OutOfRange:
                return AlertCategories.Range;
            case Above:
            case Below:
                return AlertCategories.Compare;
            case EqualTo:
            case NotEqualTo:
                return AlertCategories.Match;
            case DeviationAbove:
            case DeviationBelow:
                return AlertCategories.Deviation;
            case Trend:
                return AlertCategories.Trend;
            case Anomaly:
                return AlertCategories.Anomaly;
            // Each SPC type maps to the SPC category that carries its rule number, so
            // SPCRule256Above and SPCRule256Below both give SPCRules256.
            case SPCRule18OutOfRange:
                return AlertCategories.SPCRules18;
            case SPCRule256Above:
            case SPCRule256Below:
                return AlertCategories.SPCRules256;
            case SPCRule3Increasing:
            case SPCRule3Decreasing:
                return AlertCategories.SPCRule3;
            case SPCRule4Alternating:
                return AlertCategories.SPCRule4;
            case SPCRule7InRange:
                return AlertCategories.SPCRule7;
            // ChangeAbove, ChangeBelow and Unknown have no case and land here. Any constant added
            // to AlertType without a matching case also returns Unknown rather than failing.
            default:
                return AlertCategories.Unknown;
            }
        }

    }

}
