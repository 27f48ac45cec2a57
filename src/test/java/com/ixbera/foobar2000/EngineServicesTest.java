/*
 * After a normal start, checks the engine's service hooks. startThread runs work on another
 * thread, and queueMainThreadCall runs work when the main looper is idled. Utility.Timer fires
 * once or repeatedly on looper time, and config notifications fire on changes until their handle
 * is released.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Threads, main-thread calls, timers and settings notifications. */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    @Test
    public void threadsTimersAndNotificationsRun() throws Exception {
        StartTest.start();

        AtomicReference<Thread> ran = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Engine.startThread(() -> { ran.set(Thread.currentThread()); done.countDown(); });
        // The latch waits up to five seconds for the other thread, and the reference then shows it
        // was not this one.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotEquals(Thread.currentThread(), ran.get());

        AtomicInteger mainCalls = new AtomicInteger();
        Engine.queueMainThreadCall(mainCalls::incrementAndGet);
        ShadowLooper.idleMainLooper();
        assertEquals(1, mainCalls.get());

        AtomicInteger ticks = new AtomicInteger();
        Utility.Timer once = new Utility.Timer();
        once.setOnce(0.2, ticks::incrementAndGet);
        // At 199 ms the 0.2-second timer has not fired; one more second of idling fires it exactly
        // once.
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertEquals(0, ticks.get());
        ShadowLooper.idleMainLooper(Duration.ofSeconds(1).toMillis(), TimeUnit.MILLISECONDS);
        assertEquals(1, ticks.get());

        AtomicInteger notified = new AtomicInteger();
        long h = Utility.addConfigNotify("test.value", notified::incrementAndGet);
        Utility.setConfigInt("test.value", 3);
        // Setting the same value twice notifies once, so notifications come from changes, not from
        // every set.
        Utility.setConfigInt("test.value", 3);
        assertEquals(1, notified.get());
        // After release the handle's callback is not called, even for a real change from 3 to 4.
        Utility.release(h);
        Utility.setConfigInt("test.value", 4);
        assertEquals(1, notified.get());
    }

    @Test
    public void cyclicTimerRepeatsUntilCleared() {
        StartTest.start();
        AtomicInteger ticks = new AtomicInteger();
        Utility.Timer timer = new Utility.Timer();
        timer.setCyclic(0.1, ticks::incrementAndGet);
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        // A 0.1-second cycle over 350 ms ticks at 100, 200 and 300 ms, giving 3.
        assertEquals(3, ticks.get());
        timer.clear();
        // After clear, a further second of looper time adds no ticks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, ticks.get());
    }
}
