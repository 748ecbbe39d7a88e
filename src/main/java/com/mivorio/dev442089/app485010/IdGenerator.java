/*
 * Hands out ints from one process-wide atomic counter, so each call gets the value one above the
 * previous call, even across threads.
 */
package com.mivorio.dev442089.app485010;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one different, so PendingIntents that differ only in their
 * extras are not taken for the same one.
 */
public final class IdGenerator {
    // Started from the clock, so codes of a restarted process don't meet PendingIntents the system
    // still keeps from the last one.
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff));

    private IdGenerator() {
    }

    /**
     * The counter starts between 0 and 65535, so the first id lies between 1 and 65536.
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
