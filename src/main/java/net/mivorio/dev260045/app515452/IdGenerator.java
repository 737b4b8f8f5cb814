package net.mivorio.dev260045.app515452;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes and ids that are unique while the app runs. */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
