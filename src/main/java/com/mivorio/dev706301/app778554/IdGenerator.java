/*
 * Counts from 1 in a shared AtomicInteger, so concurrent callers get distinct values until the
 * counter wraps.
 */
package com.mivorio.dev706301.app778554;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new number on each call, for request codes and notification ids.
 */
final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    static int next() {
        return last.incrementAndGet();
    }
}
