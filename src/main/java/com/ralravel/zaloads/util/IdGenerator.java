/*
 * Returns increasing ints from 1 to 16777215 and then wraps to 1; the compareAndSet loop retries
 * if another thread changed the counter in the meantime.
 */
package com.ralravel.zaloads.util;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    private static final AtomicInteger counter = new AtomicInteger(1);

    public static int nextId() {
        int c, n;
        do {
            c = counter.get();
            n = c + 1;
            if (n > 16777215) {
                n = 1;
            }
        } while(!counter.compareAndSet(c, n));
        return c;
    }
}
