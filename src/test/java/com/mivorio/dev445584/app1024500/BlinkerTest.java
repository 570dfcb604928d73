/*
 * Checks that a Blinker ticks once when started and again on each scheduled repeat, that a second
 * start adds no second chain of ticks, and that stop ends them. Also checks how TimeFormat turns
 * milliseconds into text.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest {

    @Test
    public void startWhileRunningDoesNotStackAndStopEndsTheTicks() {
        AtomicInteger ticks = new AtomicInteger();
        Blinker blinker = new Blinker(ticks::incrementAndGet);
        blinker.start();
        blinker.start();
        // Two starts followed by idle give one tick, so the second start did not queue another
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ticks.get());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(2, ticks.get());
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, ticks.get());
    }

    @Test
    public void timesShowAsMinutesAndSecondsOrHours() {
        assertEquals("0:00", TimeFormat.format(-1));
        // 65999 ms holds 65 whole seconds and shows as 1:05, so the fraction is dropped rather
        // than rounded up.
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
