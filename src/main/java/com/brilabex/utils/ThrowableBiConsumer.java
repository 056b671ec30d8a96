package com.brilabex.utils;

/**
 * {@link java.util.function.BiConsumer} which can throw exceptions.
 * 
 * @param <T> the first argument type
 * @param <U> the second argument type
 * 
 * @see #accept(Object, Object)
 */
public interface ThrowableBiConsumer<T, U> {
    /**
     * See {@link java.util.function.BiConsumer#accept(Object, Object)}.
     * 
     * @param t the first argument
     * @param u the second argument
     * @throws Exception if one is thrown by implementing lambda
     */
    void accept(T t, U u) throws Exception;
}
