package com.brilabex.common.lambda;

/**
 * A Runnable whose body may throw checked exceptions.
 */
@FunctionalInterface
public interface ErrorableRunnable {
    /**
     * Unlike Runnable.run this may throw checked exceptions; Lambda.toUnchecked runs it.
     */
    void run() throws Exception;
}
