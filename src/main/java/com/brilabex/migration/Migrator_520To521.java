/*
 * Applies the shared 5.2.1 alert clean-up when moving content from 5.2.0 to 5.2.1.
 */
package com.brilabex.migration;

public final class Migrator_520To521 extends Migrator_521Base {

    Migrator_520To521() {
        _fromVersion = new Version(5,2,0);
        _toVersion = new Version(5,2,1);
    }

}
