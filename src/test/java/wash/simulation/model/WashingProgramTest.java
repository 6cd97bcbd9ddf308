/*
 * Drives a WashingState through program 1 the way a controller would, while a background thread
 * feeds the model real elapsed time, and checks what WashingSupervisor reports about steps and
 * progress. The test code does the filling, heating, spinning and draining by hand, in the order
 * the supervisor expects. It then waits on the model's observable values through a polling helper
 * with a real-time deadline. The second test checks that once a failure is detected, later
 * commands are ignored and the first failure is kept.
 */
package wash.simulation.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import util.ThreadUtil;
import util.ui.SwingAccess;
import wash.io.WashingIO.Spin;
import wash.simulation.view.WashingView;

/** The machine's state and supervisor, joined and updated as WashingSimulator does. */
class WashingProgramTest {

    /**
     * The spinner below sleeps 60000 / SPEED ms per simulated minute, so with 200 that is 300 ms
     * of real time.
     */
    private static final int SPEED = 200;
    private final WashingState state = new WashingState(SPEED);
    private final WashingSupervisor supervisor = new WashingSupervisor(state);
    /**
     * The thread wakes about every 50 µs and passes the real nanoseconds since its last update to
     * the model. It stops only when stop() interrupts it after each test.
     */
    private final Thread simulation = new Thread(() -> {
        for (long last = System.nanoTime(); !Thread.currentThread().isInterrupted(); ) {
            ThreadUtil.sleepUninterruptibly(0, 50000);
            long now = System.nanoTime();
            state.update(now - last);
            last = now;
        }
    });

    @AfterEach
    void stop() {
        simulation.interrupt();
    }

    /**
     * Polls every millisecond and fails the test with "timed out" once 20 s of real time pass. A
     * condition that never holds therefore fails instead of hanging.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(1);
        }
    }

    private void fillToHalf() throws InterruptedException {
        state.fill(true);
        // Level 10 is taken as half, as WashingStateTest expects 20 to be the full level.
        await(() -> state.getWaterLevel() >= 10);
        state.fill(false);
    }

    private void drainUntilEmpty() throws InterruptedException {
        state.drain(true);
        await(() -> state.getWaterLevel() == 0);
        state.drain(false);
    }

    private void awaitStepTimeUp() throws InterruptedException {
        // Waiting also ends if progress drops below 0. The assertion then fails at once on that
        // value instead of waiting out the deadline.
        await(() -> supervisor.getProgressWithinStep() >= 100 || supervisor.getProgressWithinStep() < 0);
        assertEquals(100, supervisor.getProgressWithinStep());
    }

    @Test
    void program1RunsToCompletionAndOpensTheHatch() throws InterruptedException {
        // the view opens the hatch when a program completes; it is built but not shown
        System.setProperty("se.lth.cs.wash.headless", "true");
        SwingAccess.getConfined(() -> new WashingView(state, supervisor));
        simulation.start();
        state.submitButtonPress(1);
        state.lock(true);
        fillToHalf();
        // a spin thread changes direction every simulated minute
        Thread spinner = new Thread(() -> {
            try {
                // Alternates LEFT and RIGHT until interrupted. The interrupt handler leaves the
                // barrel IDLE, so the final spin step starts from rest.
                for (Spin spin = Spin.LEFT; ; spin = spin == Spin.LEFT ? Spin.RIGHT : Spin.LEFT) {
                    state.setSpinMode(spin);
                    Thread.sleep(60000 / SPEED);
                }
            } catch (InterruptedException e) {
                state.setSpinMode(Spin.IDLE);
            }
        });
        spinner.start();
        // main wash: hold the 38-40 degree band for the step's 30 minutes
        while (supervisor.getCurrentStep() == 0 && supervisor.getProgressWithinStep() < 100) {
            if (state.getTemperature() < 38.2) {
                state.heat(true);
            } else if (state.getTemperature() > 39.6) {
                state.heat(false);
            }
            assertTrue(supervisor.getProgressWithinStep() >= 0 && state.getFailureMode() == null);
            Thread.sleep(1);
        }
        state.heat(false);
        drainUntilEmpty();
        // Each rinse first waits for the new step's progress to reset to 0, then fills, waits out
        // the step's time and drains.
        for (int rinse = 1; rinse <= 5; rinse++) {
            await(() -> supervisor.getProgressWithinStep() == 0);
            fillToHalf();
            awaitStepTimeUp();
            drainUntilEmpty();
        }
        spinner.interrupt();
        spinner.join();
        // The final spin step runs with the drain open and the barrel spinning fast.
        state.drain(true);
        state.setSpinMode(Spin.FAST);
        awaitStepTimeUp();
        state.setSpinMode(Spin.IDLE);
        state.drain(false);
        state.lock(false);
        await(supervisor::programCompleted);
        await(() -> state.hatchOpenRatio() == 1);
        assertFalse(state.isRelayDamaged());
        assertNull(state.getFailureMode());
        // As this test counts steps, 0 is the main wash, 1–5 are rinses and 6 is the spin, so a
        // finished program reports 7.
        assertEquals(7, supervisor.getCurrentStep());
    }

    @Test
    void aFailureIsDetectedAndKept() throws InterruptedException {
        simulation.start();
        state.fill(true);
        // The simulation starts with the hatch unlocked before filling, and the model is expected
        // to flag this as OVERFLOWING_WHILE_FILLING.
        await(() -> state.getFailureMode() != null);
        assertEquals(FailureMode.OVERFLOWING_WHILE_FILLING, state.getFailureMode());
        // the machine obeys no more, and a later failure does not replace the first
        state.fill(false);
        state.setSpinMode(Spin.FAST);
        // 100 ms gives the simulation thread thousands of updates in which it could apply the two
        // commands if they were accepted.
        Thread.sleep(100);
        assertTrue(state.isFilling());
        assertEquals(Spin.IDLE, state.getSpinMode());
        assertEquals(FailureMode.OVERFLOWING_WHILE_FILLING, state.getFailureMode());
    }
}
