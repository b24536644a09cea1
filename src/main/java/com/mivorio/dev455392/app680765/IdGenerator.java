/*
 * Gives a new request code on each call, counting up from 1000 for the life of the process. It is
 * thread-safe through an atomic counter.
 */
package com.mivorio.dev455392.app680765;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ within the process, so PendingIntents don't share extras. */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
