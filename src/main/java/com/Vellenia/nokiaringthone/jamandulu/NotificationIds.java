/*
 * Hands out increasing ints shared across the whole process.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes of their own, so that PendingIntents that differ only in extras stay apart. */
public class NotificationIds {
    private static final AtomicInteger last = new AtomicInteger();

    public static int nextId() {
        // The first id is 1, and the atomic increment keeps ids unique across threads.
        return last.incrementAndGet();
    }
}
