/*
 * Models each step of the washing programs as a shared static instance built by chaining private
 * builders. keep adds invariants that must hold during the step, and leave adds exit conditions
 * that must hold for the step to end. wash and requireWater add groups of these checks plus the
 * temperature band. PROGRAMS lists the step sequences, with STOPPED alone at index 0, and the
 * public query methods test the checks, in insertion order, against a WashingState.
 */
package wash.simulation.model;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ProgramStep {
    public enum TemperatureRange {BELOW, IN_RANGE, ABOVE};
    public enum Status {WAITING, ACTIVE, DONE, FAILED};

    private final String mnemonic;
    /**
     * -1 marks a step without a temperature band; wash sets both values.
     */
    private int lo=-1, hi=-1;
    private boolean isWashing;
    private final int minutes; // length of the step
    /**
     * Concurrent queues keep insertion order and can be iterated without
     * ConcurrentModificationException.
     */
    private final Collection<StateCheck> invariants = new ConcurrentLinkedQueue<>();
    private final Collection<StateCheck> exitConditions = new ConcurrentLinkedQueue<>();
    /**
     * At 40°C the invariants accept 37.995 up to just under 40.005, so readings at exactly 38 or
     * just under 40 are not rejected because of floating-point noise.
     */
    private static final double TEMPERATURE_MIN_DEVIATION = 0.005; // prevent rounding errors
    private static final int TEMPERATURE_INTERVAL = 2;
    private static final ProgramStep PRE = new ProgramStep("PRE", 20)
            .requireWater(true).wash(40);
    private static final ProgramStep MAIN40 = new ProgramStep("WASH", 30)
            .requireWater(true).wash(40);
    private static final ProgramStep MAIN60 = new ProgramStep("MAIN", 30)
            .requireWater(true).wash(60);
    private static final ProgramStep RINSE = new ProgramStep("RINSE", 2).requireWater(true);
    private static final ProgramStep CENTRIFUGE = new ProgramStep("CENTRIFUGE", 5)
            .requireWater(false).keep(WashingState::isSpinningFast, "barrel must spin fast")
            .keep(WashingState::isDraining, "drain pump must run during centrifuge")
            .leave(WashingState::isNotSpinning, "barrel must stop spinning");
    private static final ProgramStep DRAIN = new ProgramStep("DRAIN", 0)
            .requireWater(false);
    private static final ProgramStep DONE = new ProgramStep("DONE", 0)
            .requireWater(false)
            .leave(WashingState::allActuatorsIdle, "all machinery must be idle")
            .leave(WashingState::isUnlocked, "hatch must be unlocked");
    private static final ProgramStep STOPPED = new ProgramStep("STOPPED", 0)
            .leave(WashingState::allActuatorsIdle, "all machinery must be idle");
    /**
     * Each inner array is one program's step sequence; step objects such as RINSE repeat and are
     * shared, and they carry no per-run state.
     */
    public static final ProgramStep[][] PROGRAMS = { {STOPPED},
        {MAIN40, RINSE,RINSE,RINSE,RINSE,RINSE, CENTRIFUGE, DONE},
        {PRE, MAIN60, RINSE,RINSE, RINSE,RINSE,RINSE, CENTRIFUGE, DONE},
        {DRAIN, DONE}};

    /**
     * Tests the same invariants as allInvariantsFulfilled but emits no warnings, and stops at the
     * first one that fails.
     */
    public boolean entryConditionsFulfilled(WashingState state) {
        return invariants.stream().allMatch(stateCheck -> stateCheck.condition.test(state));
    }

    /**
     * Whether all invariants are fulfilled; warns about each one that is not.
     * @param state the state to check
     * @return whether all were fulfilled
     */
    public boolean allInvariantsFulfilled(WashingState state) {
        // Every check is tested without stopping at the first failure, so each violated invariant
        // produces its own warning.
        boolean allFulfilled = true;
        for (final ProgramStep.StateCheck stateCheck: invariants) {
            if (!stateCheck.condition.test(state)) {
                // Only steps with a band show the temperature in the heading, for example "Program
                // failed in step WASH (40°C):".
                state.warn("Program failed in step " + mnemonic
                        + (hi > 0 ? " (" + hi + "°C)" : "") + ":",
                     stateCheck.message + "!");
                allFulfilled = false;
            }
        }
        return allFulfilled;
    }

    public boolean exitConditionsFulfilled(WashingState state) {
        return exitConditions.stream().allMatch(stateCheck -> stateCheck.condition.test(state));
    }

    public List<String> getCurrentlyUnfulfilledInvariants(WashingState state) {
        return getUnfulfilledConditions(state, invariants);
    }

    public List<String> getCurrentlyUnfulfilledExitConditions(WashingState state) {
        return getUnfulfilledConditions(state, exitConditions);
    }

    private static List<String> getUnfulfilledConditions(WashingState state,
                                                         Collection<StateCheck> conditions)
    {
        return conditions.stream()
                .filter(stateCheck -> !stateCheck.condition.test(state))
                .map(stateCheck -> stateCheck.message)
                .collect(Collectors.toList());
    }

    /**
     * With lo 38 and hi 40, 37.9 is BELOW, 39 is IN_RANGE and 40 is ABOVE; steps without a band
     * return null.
     */
    public TemperatureRange temperatureRange(double temperature) {
        if (lo >= 0 && hi >= 0) return temperature < lo ? TemperatureRange.BELOW
                                     : temperature < hi ? TemperatureRange.IN_RANGE
                                                        : TemperatureRange.ABOVE;
        else return null;
    }

    public long washingMillis() {
        // Every step built with requireWater(true) counts here, so RINSE adds its 2 minutes as
        // well as the heated steps.
        return isWashing ? expectedMillis() : 0;
    }

    public long expectedMillis() {
        // Computed in int arithmetic and then widened to long; 30 minutes gives 1800000.
        return minutes * 60 * 1000;
    }

    public boolean usesHeating() {
        // Only PRE, WASH and MAIN qualify, because only wash sets positive bounds.
        return isWashing
            && lo > 0 && hi > 0;
    }

    public String toMnemonic() {
        return mnemonic;
    }

    public int relayIntervalLimit() {
        // Gives the shortest allowed relay switching interval: 4000/(40-20) = 200 at 40°C and
        // 4000/(60-20) = 100 at 60°C; steps without a band get 0, which no non-negative interval
        // falls below.
        return lo >= 0 && hi >= 0 ? 4000 / (hi - 20) : 0;
    }

    @Override public String toString() {
        // A washing step prints as, for example, "WASH (40°C, 30 minutes)"; steps without a band
        // show only the mnemonic.
        return hi<0 ? mnemonic :
               mnemonic + " (" + hi + "°C, " + minutes + " minutes)";
    }

    private ProgramStep(String mnemonic, int minutes) {
        this.mnemonic = mnemonic;
        this.minutes = minutes;
    }

    private ProgramStep keep(Predicate<WashingState> condition, String message) {
        invariants.add(new StateCheck(condition, message));
        return this;
    }

    /**
     * Sets the band to [hi - 2, hi) and adds the upper and lower temperature, slow spin, direction
     * change and relay invariants, in that order.
     */
    private ProgramStep wash(int hi) {
        this.hi = hi;
        this.lo = hi - TEMPERATURE_INTERVAL;
        keep(state -> state.getTemperature() < this.hi + TEMPERATURE_MIN_DEVIATION,
             String.format(Locale.US, "water too hot: temperature must be < %d°C", this.hi));
        keep(state -> state.getTemperature() >= this.lo - TEMPERATURE_MIN_DEVIATION,
             String.format(Locale.US, "water too cool: temperature must be >= %d°C", this.lo));
        keep(WashingState::isSpinningSlowly, "barrel must spin slowly");
        keep(WashingState::isChangingSpinDirectionEveryMinute,
               "barrel must change direction every minute");
        // A side-effecting check that marks the relay damaged and warns at most once, since later
        // calls see isRelayDamaged; it also runs from entryConditionsFulfilled whenever the
        // earlier invariants pass.
        keep(state -> {
            final int relayInt = state.getRelayInterval(),
                      intMin = relayIntervalLimit();
            if (relayInt >= 0 && relayInt < intMin && !state.isRelayDamaged()) {
                state.setRelayDamaged();
                state.warn("The heating relay has taken physical damage. "
                         + "It was switched on/off too frequently",
                        String.format(Locale.US, "(about every %d s, should be >= %d s "
                         + "at %d°C). The damaged relay is now", relayInt, intMin, this.hi),
                        "stuck in the HEATING ON position -- no matter "
                         + "what the control software requests!");
            }
            // never fails; only marks and reports relay damage
            return true;
        }, "(error message unused)");
        return this;
    }

    private ProgramStep requireWater(boolean isWashing) {
        this.isWashing = isWashing;
        // Washing steps need the barrel filled to about half; dry steps need an empty barrel and
        // the heating off.
        if (isWashing) keep(WashingState::isAboutHalfFull,
                            "machine must be filled to about half with water");
        else {
            keep(WashingState::isPracticallyEmpty, "barrel must be free of water");
            keep(WashingState::isNotHeating, "heating must be off");
        }
        // Every step built with requireWater can end only with the barrel empty; STOPPED skips
        // requireWater and needs only idle machinery to end.
        leave(WashingState::isPracticallyEmpty, "barrel must be empty of water");
        return this;
    }

    private ProgramStep leave(Predicate<WashingState> condition, String message) {
        exitConditions.add(new StateCheck(condition, message));
        return this;
    }

    /**
     * Pairs a predicate with the message reported when that predicate fails.
     */
    private class StateCheck {
        public final Predicate<WashingState> condition;
        public final String message;

        public StateCheck(Predicate<WashingState> condition, String message) {
            this.condition = condition;
            this.message = message;
        }
    }
}
