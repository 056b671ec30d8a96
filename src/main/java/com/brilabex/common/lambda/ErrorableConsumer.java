package com.brilabex.common.lambda;

import java.util.function.Consumer;

/**
 * A Consumer whose body may throw checked exceptions.
 */
@FunctionalInterface
public interface ErrorableConsumer<T> {
    /**
     * May throw any exception. Use unchecked(...) to pass it where a java.util.function.Consumer
     * is required.
     */
    void accept(T t) throws Exception;

    /**
     * A plain Consumer running the given one, for use where no checked exception may pass (e.g.
     * forEach): a checked exception is thrown wrapped in a RuntimeWrappedException, whose cause
     * it is; unchecked ones pass unchanged.
     */
    static <T> Consumer<T> unchecked(ErrorableConsumer<T> consumer) {
        // The wrapping happens on each call of the returned Consumer, not when it is built.
        return t -> Lambda.toUnchecked(() -> consumer.accept(t));
    }
}
