/*
 * Thread-safe counter: the first call in a process gives 1, and past Integer.MAX_VALUE the value
 * wraps to negative numbers.
 */
package com.gartano.mp3.koplo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a different int on every call (PendingIntent request codes).
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
