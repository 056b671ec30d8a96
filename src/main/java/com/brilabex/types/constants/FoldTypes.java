/*
 * Lists the fold modes NONE, FOLD and QUEUE, whose ordinals follow declaration order.
 */
package com.brilabex.types.constants;

public enum FoldTypes {
    NONE, FOLD, QUEUE
}
