/*
 * Four enum constants, whose ordinals 0 to 3 follow declaration order.
 */
package com.brilabex.entities.utils;

public enum VisitResult {
    Continue,
    Terminate,
    SkipLeafEntities,
    SkipEntity
}
