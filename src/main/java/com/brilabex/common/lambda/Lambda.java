package com.brilabex.common.lambda;

/**
 * Helpers for running lambdas that throw checked exceptions where none may be declared.
 */
public final class Lambda {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Lambda() {
    }

    /**
     * Runs the code now. A checked exception it throws is rethrown wrapped in a
     * RuntimeWrappedException (its cause); unchecked exceptions and errors pass unchanged.
     */
    public static void toUnchecked(ErrorableRunnable run) {
        try {
            run.run();
        } catch (RuntimeException e) {
            // Caught first so unchecked exceptions are not wrapped; the Exception clause below
            // would catch them too.
            throw e;
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }
}
