/*
 * Tests WashingState's rules with no simulation thread. Each test advances simulated time by
 * calling update itself, in whole seconds. Covered are the water-level limits, heating to boiling
 * and overheating when dry, the cooling rate, relay interval measurement, the spin-direction rule,
 * and how button presses are handed to one waiting thread.
 */
package wash.simulation.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import wash.io.WashingIO.Spin;

/** The model's rules, stepped through simulated time by hand. */
class WashingStateTest {

    private final WashingState state = new WashingState(1);

    /**
     * Calls update once per started second, since i < seconds compares against a double. For
     * example, run(0.5) does one one-second step.
     */
    private void run(double seconds) {
        // in steps of a second, as the simulation thread updates often
        for (int i = 0; i < seconds; i++) {
            state.update(1_000_000_000L);
        }
    }

    @Test
    void theLevelStaysWithinItsLimitsAndFillingWhenFullIsOverfilling() {
        state.lock(true);
        state.fill(true);
        run(100);
        assertTrue(state.isAboutHalfFull());
        state.fill(false);
        state.drain(true);
        run(100);
        assertEquals(0, state.getWaterLevel());
        assertTrue(state.isPracticallyEmpty());
        state.drain(false);
        state.fill(true);
        // The test expects a full barrel of 20 after about 200 s of filling from empty. So after
        // 199 s there is still no failure, and after 2 more seconds the level is capped at 20 and
        // OVERFILLING is set.
        run(199);
        assertNull(state.getFailureMode());
        run(2);
        assertEquals(20, state.getWaterLevel());
        assertEquals(FailureMode.OVERFILLING, state.getFailureMode());
    }

    @Test
    void waterHeatsUpToBoilingButADryBarrelOverheats() {
        state.lock(true);
        state.fill(true);
        run(100);
        state.fill(false);
        // Water enters at about 20 degrees. The test expects 100 s of heating to add more than 3
        // and less than 6 degrees.
        assertEquals(20, state.getTemperature(), 0.5);
        state.heat(true);
        run(100);
        assertTrue(state.getTemperature() > 23 && state.getTemperature() < 26, "" + state.getTemperature());
        // After 3000 further seconds the water is boiling and the temperature is held at exactly
        // 100.
        run(3000);
        assertTrue(state.isBoiling());
        assertEquals(100, state.getTemperature());
        assertNull(state.getFailureMode());
        // Draining while the heater stays on leaves the heater running dry, which the test expects
        // to flag as OVERHEATING.
        state.drain(true);
        run(100);
        assertEquals(FailureMode.OVERHEATING, state.getFailureMode());
    }

    @Test
    void coolingIsSlowEnoughForTheRelayLimit() {
        state.lock(true);
        state.fill(true);
        run(100);
        state.fill(false);
        state.heat(true);
        // Heats one second at a time so that heating stops right after reaching 40.
        while (state.getTemperature() < 40) {
            run(1);
        }
        state.heat(false);
        // the 40 degree wash allows the relay to switch on every 200 s at most
        run(200);
        assertTrue(state.getTemperature() > 38, "" + state.getTemperature());
    }

    @Test
    void theRelayIntervalIsMeasuredAndADamagedRelayStaysOn() {
        // The interval is the time between two switch-ons, and -1 means fewer than two have
        // happened. Here the relay is on at 0 s, off at 10 s and on at 30 s, which gives 30.
        assertEquals(-1, state.getRelayInterval());
        state.heat(true);
        run(10);
        state.heat(false);
        run(20);
        state.heat(true);
        assertEquals(30, state.getRelayInterval());
        state.resetRelay();
        assertEquals(-1, state.getRelayInterval());
        // After being marked damaged, the relay ignores heat(false) and stays on.
        state.setRelayDamaged();
        state.heat(false);
        assertTrue(state.isHeating());
    }

    @Test
    void theSpinDirectionMustChangeEveryMinute() {
        state.lock(true);
        state.setSpinMode(Spin.LEFT);
        run(60);
        // After 60 s of LEFT the rule still holds. Holding RIGHT for 70 s breaks it, switching
        // back to LEFT satisfies it again at once, and FAST never counts as a direction change.
        assertTrue(state.isChangingSpinDirectionEveryMinute());
        state.setSpinMode(Spin.RIGHT);
        run(70);
        assertFalse(state.isChangingSpinDirectionEveryMinute());
        state.setSpinMode(Spin.LEFT);
        assertTrue(state.isChangingSpinDirectionEveryMinute());
        state.setSpinMode(Spin.FAST);
        assertFalse(state.isChangingSpinDirectionEveryMinute());
    }

    /**
     * The waiter is a daemon so that, while still blocked in awaitButton, it does not keep the JVM
     * running after the test.
     */
    private void waitForAButtonInAnotherThread() {
        Thread waiter = new Thread(() -> {
            try {
                state.awaitButton();
            } catch (InterruptedException e) {
                // ends with the test
            }
        });
        waiter.setDaemon(true);
        waiter.start();
    }

    @Test
    void aButtonPressSelectsItsProgramAndReachesOneWaiter() throws InterruptedException {
        // A press submitted before anyone waits is kept, returned to the next awaitButton call and
        // recorded as the current program.
        state.submitButtonPress(2);
        assertEquals(2, state.awaitButton());
        assertEquals(2, state.getCurrentProgram());
        waitForAButtonInAnotherThread();
        // The 200 ms pauses let each waiter block inside awaitButton before the failure mode is
        // checked.
        Thread.sleep(200);
        assertNull(state.getFailureMode());
        // a second thread waiting for buttons at the same time is a concurrency error
        waitForAButtonInAnotherThread();
        Thread.sleep(200);
        assertEquals(FailureMode.CONCURRENCY_ERROR, state.getFailureMode());
    }
}
