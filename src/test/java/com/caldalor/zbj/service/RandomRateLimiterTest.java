package com.caldalor.zbj.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;

/** At most 15 executions in a fixed 60 s window, each after a random wait of 1 to 5 s. */
public class RandomRateLimiterTest {

    @Test
    public void fifteenPerWindowAfterARandomWait() throws Exception {
        RandomRateLimiter limiter = new RandomRateLimiter();
        long start = System.nanoTime();
        assertTrue(limiter.executeContinuously());
        long waited = (System.nanoTime() - start) / 1_000_000;
        assertTrue("waited " + waited + " ms", waited >= 1000 && waited < 5500);

        set(limiter, "executeCount", 15); // the window's 15 are used up
        assertFalse(limiter.executeContinuously());

        set(limiter, "startTime", System.currentTimeMillis() - 60001); // the window has passed
        assertTrue(limiter.executeContinuously());
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
