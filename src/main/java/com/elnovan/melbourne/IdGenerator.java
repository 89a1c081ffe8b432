/*
 * Counts up from 1000 with an atomic increment, so concurrent callers each receive a different
 * code.
 */
package com.elnovan.melbourne;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made for different purposes do not replace
 * one another.
 */
public class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1000);

    public static int next() {
        return next.getAndIncrement();
    }
}
