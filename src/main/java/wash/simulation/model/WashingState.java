package wash.simulation.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

import util.Observable;
import wash.io.WashingIO.Spin;

/**
 * The washing machine's physics: water, heat, spin, hatch and lock, the program buttons and the
 * failures. Simulated time runs at speed times real time; the hatch and the barrel's rotation are
 * animated in real time.
 *
 * Listeners never run while this object's lock is held: the supervisor holds its own lock while
 * it reads this state, and its listeners take that lock.
 */
public class WashingState extends Observable {

    /** Level of a full barrel, and of a half-full one. */
    private static final double FULL = 20, HALF = FULL / 2, HALF_TOLERANCE = 1;
    /** Below this level the barrel counts as empty: one test for every check of water. */
    private static final double PRACTICALLY_EMPTY = 0.1;
    /** Levels per simulated second. */
    private static final double FILL_RATE = 0.1, DRAIN_RATE = 0.2;
    /**
     * Filled water comes in at AMBIENT_TEMPERATURE; while there is water, update() caps the
     * temperature at BOILING_POINT.
     */
    private static final double AMBIENT_TEMPERATURE = 20, BOILING_POINT = 100;
    /**
     * The heater raises the temperature by HEAT_POWER / level degrees per second; an empty barrel
     * counts as DRY_CAPACITY of water, so it heats fast.
     */
    private static final double HEAT_POWER = 0.5, DRY_CAPACITY = 0.5;
    /**
     * Cooling towards the ambient temperature, per second and degree above it. Cooling 2 degrees
     * at temperature hi takes about 2 / (COOLING * (hi - 20)) = 5000 / (hi - 20) s, more than the
     * shortest relay interval that ProgramStep allows (4000 / (hi - 20) s).
     */
    private static final double COOLING = 0.0004;
    /** Simulated seconds allowed between spin direction changes, before any jitter margin. */
    private static final double DIRECTION_CHANGE_PERIOD = 60;
    /** Radians per real second. */
    private static final double SLOW_SPIN = Math.PI, FAST_SPIN = 6 * Math.PI;
    /** Real seconds for the hatch to open or close fully. */
    private static final double HATCH_TRAVEL_TIME = 1.0;

    /**
     * Multiplies real time into simulated time; it also widens the tolerance in
     * isChangingSpinDirectionEveryMinute().
     */
    public final int speed;

    /**
     * Presses queue here, so a press made before awaitButton() is still delivered; each press is
     * taken by one waiter only.
     */
    private final BlockingQueue<Integer> buttons = new LinkedBlockingQueue<>();
    /**
     * Each action runs once, when the hatch becomes fully open; closeHatch() discards them.
     */
    private final List<Runnable> onHatchOpen = new ArrayList<>();

    private double time = 0;                 // simulated seconds since start
    private double programStart = 0;         // simulated time of the last button press
    private double programEnd = 0;
    private boolean programFinished = false; // elapsed time stops once the program ends
    private int currentProgram = 0;
    private boolean heating, filling, draining, locked;
    private Spin spin = Spin.IDLE;
    private double level = 0, temperature = AMBIENT_TEMPERATURE;
    /**
     * Negative infinity means no slow spin has started yet, so the direction check stays false
     * until one does.
     */
    private double lastDirectionChange = Double.NEGATIVE_INFINITY;
    /**
     * -1 means the relay has not switched on yet; time is never negative, so real values are at
     * least 0.
     */
    private double lastRelayOn = -1;
    private int relayInterval = -1;
    private boolean relayDamaged = false;
    private FailureMode failureMode = null;
    private boolean directControls = true;
    private double hatchRatio = 0, hatchDirection = 0;
    private double barrelAngle = 0;
    /**
     * The thread now inside awaitButton(); it is used to detect a second waiter at the same time.
     */
    private Thread buttonWaiter = null;
    private boolean concurrencyError = false;

    public WashingState(int speed) {
        this.speed = speed;
        // Every field is initialized by this point, speed included.
        FailureMode.registerTriggers(this);
    }

    /** Advances the model by nanos of real time, that is nanos * speed of simulated time. */
    public void update(long nanos) {
        // Actions are collected under the lock and run after it is released, so they may call back
        // into this object.
        List<Runnable> actions = new ArrayList<>();
        synchronized (this) {
            // dt is in simulated seconds: 10 ms of real time at speed 50 gives 0.5 s.
            double realSeconds = nanos * 1e-9, dt = realSeconds * speed;
            time += dt;
            if (isFilling()) {
                // Capped at what is left up to FULL, so filling never takes the level above 20.
                double added = Math.min(FILL_RATE * dt, FULL - level);
                if (added > 0) {
                    // incoming water is at ambient temperature
                    temperature += (AMBIENT_TEMPERATURE - temperature) * added / (level + added);
                    level += added;
                }
            }
            if (isDraining()) {
                level = Math.max(0, level - DRAIN_RATE * dt);
            }
            if (isHeating()) {
                // With 10 units of water this is 0.05 degrees per simulated second; an empty
                // barrel gets 0.5 / 0.5 = 1 degree per second.
                temperature += HEAT_POWER / Math.max(level, DRY_CAPACITY) * dt;
            }
            // An exponential approach to ambient; min(1, ...) keeps a large dt (over 2500 s) from
            // cooling past the ambient temperature.
            temperature -= (temperature - AMBIENT_TEMPERATURE) * Math.min(1, COOLING * dt);
            // Only water is capped: a dry barrel can go above 100, which isOverHeating() reports.
            if (hasWater() && temperature > BOILING_POINT) {
                temperature = BOILING_POINT;
            }
            switch (spin) {
                // Uses real seconds, so the animation looks the same at any speed.
                case LEFT -> barrelAngle -= SLOW_SPIN * realSeconds;
                case RIGHT -> barrelAngle += SLOW_SPIN * realSeconds;
                case FAST -> barrelAngle += FAST_SPIN * realSeconds;
                default -> { }
            }
            // Java's remainder keeps the sign, so the angle stays within (-2π, 2π) and LEFT gives
            // negative angles.
            barrelAngle %= 2 * Math.PI;
            if (hatchDirection != 0) {
                // 0.25 s of real time moves the hatch a quarter of its travel; the result is
                // clamped to [0, 1].
                hatchRatio = Math.max(0, Math.min(1, hatchRatio + hatchDirection * realSeconds / HATCH_TRAVEL_TIME));
                if (hatchRatio == 0 || hatchRatio == 1) {
                    hatchDirection = 0;
                }
            }
            // The list is cleared under the same lock it was copied under, so each action is run
            // only once.
            if (hatchRatio == 1) {
                actions.addAll(onHatchOpen);
                onHatchOpen.clear();
            }
        }
        actions.forEach(Runnable::run);
        // Listeners run after the lock is released, as the class rule requires.
        runStateChangeListeners();
    }

    // ------------------------------------------------------------------ actuators

    /** Carries out an actuator command unless the machine has failed, then runs the listeners. */
    private void obey(Runnable command) {
        // The failure check and the command share one lock, so no command gets through after
        // fail() has set the mode.
        synchronized (this) {
            if (failureMode == null) {
                command.run();
            }
        }
        // Listeners run even when a failure made the command be ignored.
        runStateChangeListeners();
    }

    public void heat(boolean on) {
        obey(() -> {
            // Only the off-to-on edge counts; repeated heat(true) calls do not restart the
            // measurement.
            if (on && !heating) {
                // the relay switches on: measure from the previous switching on
                if (lastRelayOn >= 0) {
                    // Truncated to whole seconds: switching on at 100.0 and again at 145.7 gives
                    // 45.
                    relayInterval = (int) (time - lastRelayOn);
                }
                lastRelayOn = time;
            }
            heating = on;
        });
    }

    public void fill(boolean on) {
        obey(() -> filling = on);
    }

    public void drain(boolean on) {
        obey(() -> draining = on);
    }

    public void lock(boolean on) {
        obey(() -> locked = on);
    }

    public void setSpinMode(Spin kind) {
        obey(() -> {
            // Switching to IDLE or FAST leaves the time as it is; the next switch to LEFT or RIGHT
            // updates it, even coming from IDLE. Repeating the current slow mode does not update
            // it.
            if (kind != spin && (kind == Spin.LEFT || kind == Spin.RIGHT)) {
                lastDirectionChange = time;
            }
            spin = kind;
        });
    }

    public synchronized boolean isHeating() {
        // a damaged relay is stuck in the on position
        return heating || relayDamaged;
    }

    public synchronized boolean isFilling() {
        return filling;
    }

    public synchronized boolean isDraining() {
        return draining;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    public synchronized Spin getSpinMode() {
        return spin;
    }

    // ------------------------------------------------------------------ sensors and predicates

    public synchronized double getWaterLevel() {
        return level;
    }

    public synchronized double getTemperature() {
        return temperature;
    }

    private synchronized boolean hasWater() {
        // A level just above 0 after draining still counts as empty while it is below 0.1.
        return level >= PRACTICALLY_EMPTY;
    }

    public boolean isPracticallyEmpty() {
        return !hasWater();
    }

    public synchronized boolean isAboutHalfFull() {
        // True for levels from 9 to 11, both included.
        return Math.abs(level - HALF) <= HALF_TOLERANCE;
    }

    public synchronized boolean isOverfilling() {
        // Only while the inlet is open; a full barrel with the valve closed does not count as
        // overfilling.
        return filling && level >= FULL;
    }

    public synchronized boolean isBoiling() {
        // Boiling needs water; a dry barrel above 100 counts as overheating, not boiling.
        return hasWater() && temperature >= BOILING_POINT;
    }

    public synchronized boolean isOverHeating() {
        return temperature > BOILING_POINT;
    }

    public synchronized boolean waterHotterThan(int degrees) {
        return hasWater() && temperature > degrees;
    }

    public boolean isNotHeating() {
        return !isHeating();
    }

    public synchronized boolean isSpinningSlowly() {
        return spin == Spin.LEFT || spin == Spin.RIGHT;
    }

    public synchronized boolean isSpinningFast() {
        return spin == Spin.FAST;
    }

    public synchronized boolean isNotSpinning() {
        return spin == Spin.IDLE;
    }

    public synchronized boolean isChangingSpinDirectionEveryMinute() {
        // A control thread that sleeps a minute at high speed oversleeps by a few ms of real time,
        // which is many simulated seconds: allow 5 s and a tenth of a real second.
        return isSpinningSlowly() && time - lastDirectionChange <= DIRECTION_CHANGE_PERIOD + 5 + 0.1 * speed;
    }

    public synchronized boolean isUnlocked() {
        return !locked;
    }

    public synchronized boolean allActuatorsIdle() {
        // Uses isHeating(), so a damaged relay keeps this false even after heat(false).
        return !isHeating() && !filling && !draining && spin == Spin.IDLE;
    }

    public synchronized boolean isUnlockedWithWaterAndFilling() {
        return !locked && hasWater() && filling;
    }

    public synchronized boolean isUnlockedWithWater() {
        return !locked && hasWater();
    }

    public synchronized boolean isUnlockedWithSpinningBarrel() {
        return !locked && spin != Spin.IDLE;
    }

    public synchronized boolean bothDrainingAndFilling() {
        return draining && filling;
    }

    public synchronized boolean isCentrifugingWithWater() {
        return spin == Spin.FAST && hasWater();
    }

    public synchronized boolean concurrencyError() {
        return concurrencyError;
    }

    // ------------------------------------------------------------------ heating relay

    /** Simulated seconds between the last two times the relay switched on; -1 if unknown. */
    public synchronized int getRelayInterval() {
        return relayInterval;
    }

    public synchronized void resetRelay() {
        // Both are cleared together, so the next interval is measured from the next switching on
        // and not from an earlier one.
        lastRelayOn = -1;
        relayInterval = -1;
    }

    public synchronized boolean isRelayDamaged() {
        return relayDamaged;
    }

    /**
     * Runs no listeners: this is called from a step's check, which may run inside the
     * supervisor's lock; the next update() shows the stuck heater.
     */
    public synchronized void setRelayDamaged() {
        relayDamaged = true;
    }

    // ------------------------------------------------------------------ failures

    public void warn(String... lines) {
        // The elapsed time is read under the lock, then the warning is printed without holding it.
        StringBuilder sb = new StringBuilder("[" + getElapsedTime() + "] WARNING:");
        for (String line : lines) {
            sb.append("\n  ").append(line);
        }
        System.err.println(sb);
    }

    /** The first failure sticks; from then on, the machine no longer obeys actuator calls. */
    public void fail(FailureMode mode) {
        synchronized (this) {
            // A later failure is dropped without a message, so the first cause stays the one
            // reported.
            if (failureMode != null) {
                return;
            }
            failureMode = mode;
        }
        // Printing and the listeners both run outside the lock.
        System.err.println("FAILURE: " + mode.getDescription(getElapsedTime()));
        runStateChangeListeners();
    }

    public synchronized FailureMode getFailureMode() {
        return failureMode;
    }

    /** Runs the action on the Swing event thread when the given failure occurs. */
    public void addErrorSwingListener(FailureMode mode, Runnable action) {
        // Fires whenever the mode becomes this one; since the first failure sticks, that happens
        // at most once, or at registration if the failure has already occurred.
        when(() -> getFailureMode() == mode, () -> SwingUtilities.invokeLater(action));
    }

    // ------------------------------------------------------------------ hatch and barrel

    /** 0 is closed, 1 is open. */
    public synchronized double hatchOpenRatio() {
        return hatchRatio;
    }

    public synchronized boolean hatchIsClosed() {
        return hatchRatio == 0;
    }

    public synchronized boolean hatchIsClosing() {
        return hatchDirection < 0;
    }

    public void openHatch() {
        openHatchAndThen(() -> { });
    }

    /** Opens the hatch and runs the action once it is fully open. */
    public void openHatchAndThen(Runnable action) {
        synchronized (this) {
            // If the hatch is already fully open, the action runs at once, on this thread and
            // outside the lock.
            if (hatchRatio < 1) {
                hatchDirection = 1;
                onHatchOpen.add(action);
                // Setting action to null marks it as queued, so it is not also run below.
                action = null;
            }
        }
        if (action != null) {
            action.run();
        }
        runStateChangeListeners();
    }

    public void closeHatch() {
        synchronized (this) {
            if (hatchRatio > 0) {
                hatchDirection = -1;
            }
            // Queued open actions are dropped even when the hatch is already closed.
            onHatchOpen.clear();
        }
        runStateChangeListeners();
    }

    /** Radians. */
    public synchronized double getBarrelRotationAngle() {
        return barrelAngle;
    }

    // ------------------------------------------------------------------ buttons and programs

    /** Makes the button's program (0-3) current, restarts the elapsed time and hands it on. */
    public void submitButtonPress(int button) {
        synchronized (this) {
            // The program and its start time are set before the press is queued, so a thread that
            // takes the press and then reads them sees the new values.
            currentProgram = button;
            programStart = time;
            programFinished = false;
        }
        buttons.add(button);
        runStateChangeListeners();
    }

    public int awaitButton() throws InterruptedException {
        boolean secondWaiter;
        synchronized (this) {
            // A dead thread left as buttonWaiter does not count, and neither does the same thread
            // calling again.
            secondWaiter = buttonWaiter != null && buttonWaiter != Thread.currentThread() && buttonWaiter.isAlive();
            if (secondWaiter) {
                // The second thread still waits below; only the flag and the warning record that
                // it was there.
                concurrencyError = true;
            } else {
                buttonWaiter = Thread.currentThread();
            }
        }
        if (secondWaiter) {
            warn("awaitButton() was called by two threads at once:",
                 "each button press reaches only one of them.");
            runStateChangeListeners();
        }
        try {
            // An interrupt ends the wait; the finally block clears the record only if this thread
            // owns it.
            return buttons.take();
        } finally {
            synchronized (this) {
                if (buttonWaiter == Thread.currentThread()) {
                    buttonWaiter = null;
                }
            }
        }
    }

    public synchronized int getCurrentProgram() {
        return currentProgram;
    }

    /** Stops the elapsed time of the current program. */
    public synchronized void markCurrentProgramAsFinished() {
        // Only the first call records the end; later calls keep it until the next button press.
        if (!programFinished) {
            programFinished = true;
            programEnd = time;
        }
    }

    private synchronized double elapsedSeconds() {
        // A press at 120 s with the time now at 300 s gives 180 s, which is 3 elapsed minutes.
        return (programFinished ? programEnd : time) - programStart;
    }

    public int getElapsedMinutes() {
        // Truncated: 179.9 s counts as 2 minutes.
        return (int) (elapsedSeconds() / 60);
    }

    /** Simulated seconds since the last button press, such as "3.5". */
    public String getElapsedTime() {
        // Locale.US keeps the decimal point the same whatever the default locale is.
        return String.format(Locale.US, "%.1f", elapsedSeconds());
    }

    // ------------------------------------------------------------------ manual panel

    public synchronized boolean directControlsEnabled() {
        return directControls;
    }

    public void disableDirectControls() {
        synchronized (this) {
            // Once off, nothing in this class turns direct controls back on.
            directControls = false;
        }
        runStateChangeListeners();
    }
}
