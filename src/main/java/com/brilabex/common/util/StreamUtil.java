package com.brilabex.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Helpers for building and reordering streams.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Walks a tree (or graph) from start, depth first: each node comes before the nodes its
     * expansion yields, in their order. The expand function gives a node's children, or null for
     * none; null children are skipped. Nothing guards against cycles: an expand function that can
     * meet a node twice must return null for it the second time. The whole walk is done here,
     * before the stream is returned, so exceptions from expand are thrown by this call.
     *
     * @param includeStart whether start itself is the first element
     */
    public static <T> Stream<T> expandRecurse(Function<? super T, ? extends Collection<? extends T>> expand, T start, boolean includeStart) {
        // Pre-order walk, e.g. A with children B (child C) and D gives A, B, C, D.
        List<T> nodes = new ArrayList<>();
        if (includeStart) {
            nodes.add(start);
        }
        addExpansion(expand, start, nodes);
        return nodes.stream();
    }

    /**
     * Each tree level adds a stack frame, so the thread's stack bounds the depth.
     */
    private static <T> void addExpansion(Function<? super T, ? extends Collection<? extends T>> expand, T node, List<T> nodes) {
        Collection<? extends T> children = expand.apply(node);
        if (children == null) {
            return;
        }
        // Children follow the collection's iteration order, and each child's whole subtree comes
        // before its next sibling.
        for (T child : children) {
            if (child != null) {
                nodes.add(child);
                addExpansion(expand, child, nodes);
            }
        }
    }

    /**
     * The elements of the stream that are instances of the class, cast to it.
     */
    public static <A, B> Stream<B> castFilter(Class<B> clz, Stream<A> stream) {
        // Nulls are dropped, since isInstance is false for null.
        return stream.filter(clz::isInstance).map(clz::cast);
    }

    /**
     * The stream's elements in reverse order (the stream is consumed first).
     */
    public static <T> Stream<T> reverse(Stream<T> stream) {
        // The list is reversed in place, so an infinite stream never returns from here.
        List<T> elements = stream.collect(Collectors.toCollection(ArrayList::new));
        Collections.reverse(elements);
        return elements.stream();
    }

    /**
     * A sequential, ordered stream of what the iterator yields.
     */
    public static <T> Stream<T> fromIterator(Iterator<T> iterator) {
        // Elements are pulled from the iterator lazily as the stream is consumed, so the iterator
        // must not be used elsewhere meanwhile.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
    }
}
