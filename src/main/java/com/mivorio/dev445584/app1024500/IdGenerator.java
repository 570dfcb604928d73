package com.mivorio.dev445584.app1024500;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique in the running process, such as the request codes that keep
 * PendingIntents for the same target apart.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
