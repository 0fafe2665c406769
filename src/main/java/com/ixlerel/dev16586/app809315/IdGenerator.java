package com.ixlerel.dev16586.app809315;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ on each call, such as PendingIntent request codes.
 */
public class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int nextId() {
        // Atomic, so threads get distinct ids, from 1 until the int wraps.
        return nextId.getAndIncrement();
    }
}
