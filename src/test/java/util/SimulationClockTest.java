/*
 * Times SimulationClock.delay against System.nanoTime. Delays shrink as the rate rises, an
 * infinite rate returns at once, and a significant event resets the rate to 1. A rate of 0 holds a
 * delay until the rate is raised. delay waits through an interrupt, while delayInterruptibly ends
 * on one.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SimulationClockTest {

    private static long millisOf(Runnable r) {
        long t0 = System.nanoTime();
        r.run();
        return (System.nanoTime() - t0) / 1000000;
    }

    @Test
    void delayFollowsTheRate() {
        SimulationClock clock = new SimulationClock();
        // The returned value is at least the 200 requested.
        long atOne = millisOf(() -> assertTrue(clock.delay(200) >= 200));
        clock.setRate(4);
        long atFour = millisOf(() -> clock.delay(200));
        // At rate 4, 200 ms of simulated time should take about 50 ms. The bounds accept anything
        // from 40 ms up to 60% of the rate-1 time.
        assertTrue(atOne >= 190 && atFour >= 40 && atFour < atOne * 0.6, atOne + " " + atFour);
        clock.setRate(Double.POSITIVE_INFINITY);
        // At an infinite rate the full 60000 is returned, within 1e-6, in under 100 ms.
        assertTrue(millisOf(() -> assertEquals(60000, clock.delay(60000), 1e-6)) < 100);
        // a significant event brings a raised rate back to 1
        clock.significantEventDetected();
        assertEquals(1.0, clock.getRate());
    }

    @Test
    void aHaltBlocksUntilTheRateIsRaised() throws Exception {
        SimulationClock clock = new SimulationClock();
        clock.setRate(0);
        CompletableFuture<Double> waiting = CompletableFuture.supplyAsync(() -> clock.delay(50));
        // With the rate at 0, the 50 ms delay on a pool thread is still pending 300 ms later, and
        // it finishes once the rate is set to 1.
        Thread.sleep(300);
        assertFalse(waiting.isDone());
        clock.setRate(1);
        assertTrue(waiting.get(2, TimeUnit.SECONDS) > 0);
    }

    @Test
    void delayWaitsThroughInterruptsButDelayInterruptiblyEnds() throws Exception {
        SimulationClock clock = new SimulationClock();
        // With the interrupt flag already set, delay still takes the full 200 ms and leaves the
        // flag set; Thread.interrupted then checks and clears it.
        Thread.currentThread().interrupt();
        long ms = millisOf(() -> clock.delay(200));
        assertTrue(Thread.interrupted());
        assertTrue(ms >= 190, "" + ms);

        Thread sleeper = Thread.currentThread();
        // A helper thread interrupts this one after its own 100 ms delay, ending the 10 s
        // delayInterruptibly well within 5 s.
        new Thread(() -> {
            clock.delay(100);
            sleeper.interrupt();
        }).start();
        long t0 = System.nanoTime();
        assertThrows(InterruptedException.class, () -> clock.delayInterruptibly(10000));
        assertTrue(System.nanoTime() - t0 < 5e9);
    }
}
