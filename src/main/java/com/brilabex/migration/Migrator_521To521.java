/*
 * Reapplies the shared 5.2.1 alert clean-up to content that is already at 5.2.1, leaving its
 * version unchanged.
 */
package com.brilabex.migration;

public final class Migrator_521To521 extends Migrator_521Base {

    Migrator_521To521() {
        _fromVersion = new Version(5,2,1);
        _toVersion = new Version(5,2,1);
    }

}
