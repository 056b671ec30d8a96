package com.brilabex.security.organizations;

import java.util.Vector;

/**
 * The chain of an organizational unit up to the root of its organization, each entry
 * "organization:unit", starting with the unit itself.
 */
public final class OrganizationalUnitVector extends Vector<String> {

}
