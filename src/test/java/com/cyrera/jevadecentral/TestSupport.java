package com.cyrera.jevadecentral;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Clock and wait helpers shared by the tests. */
final class TestSupport {
    static final long PERIOD_MS = 10 * 60 * 1000L;

    /** The current period, first waiting out the last 20 s of a period so a test never spans two. */
    static long currentPeriod() throws InterruptedException {
        long left = PERIOD_MS - System.currentTimeMillis() % PERIOD_MS;
        if (left < 20_000L) Thread.sleep(left + 100);
        return System.currentTimeMillis() / PERIOD_MS;
    }

    /** Waits up to 5 s, well under the service's 15 s tick delay, for a condition. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) Thread.sleep(20);
        assertTrue("condition not met within 5 s", condition.getAsBoolean());
    }
}
