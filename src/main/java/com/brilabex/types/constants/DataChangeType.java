package com.brilabex.types.constants;

/**
 * Declaration order fixes ordinal() and values() order, so reordering changes both.
 * DEADBAND (push when the value moves past the threshold, the edge keeping a deadband) comes last
 * so the earlier ordinals stay as they were.
 */
public enum DataChangeType {
    ALWAYS, NEVER, ON, OFF, VALUE, DEADBAND
}
