package com.brilabex.security.organizations;

import java.util.HashMap;

/**
 * Connections of an organization grouped by unit name (the to or the from side of each
 * connection, see OUConnectionCollection.getToConnectionMap and getFromConnectionMap).
 */
public final class OUConnectionMap extends HashMap<String, OUConnectionCollection> {

}
