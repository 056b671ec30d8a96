/*
 * A map from string keys to ApplicationKey entities, with no members of its own.
 */
package com.brilabex.security.applicationkeys;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;

public class ApplicationKeyCollection extends SimplifiedConcurrentHashMap<String, ApplicationKey> {

}
