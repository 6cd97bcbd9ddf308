/*
 * Lists the unsafe machine conditions, each pairing a WashingState predicate with a short
 * explanation. registerTriggers installs every mode on a state so that state.fail is called with
 * that mode whenever its predicate holds; modes are registered in declaration order.
 */
package wash.simulation.model;

import java.util.function.Predicate;

public enum FailureMode {
    OVERFLOWING_WHILE_FILLING(WashingState::isUnlockedWithWaterAndFilling,
            "hatch unlocked, water in barrel, valve open"), 
    UNLOCKED_WITH_WATER(WashingState::isUnlockedWithWater,
            "hatch unlocked, water in barrel"), 
    USER_IN_DANGER(WashingState::isUnlockedWithSpinningBarrel,
            "hatch unlocked, barrel spinning"), 
    DRAIN_OVERFLOWING(WashingState::bothDrainingAndFilling,
            "drain and valve both open"), 
    MECHANICAL_DAMAGE(WashingState::isCentrifugingWithWater,
            "centrifuge on, water in machine"), 
    OVERFILLING(WashingState::isOverfilling,
            "barrel full, valve open"), 
    OVERHEATING(WashingState::isOverHeating, 
            "temperature > 100\u00b0C"), 
    CONCURRENCY_ERROR(WashingState::concurrencyError,
            "see explanation above"); 

    private final String explanation;
    private final Predicate<WashingState> condition;

    private FailureMode(Predicate<WashingState> condition, String explanation) {
        this.explanation = explanation;
        this.condition = condition;
    }

    /**
     * OVERHEATING with time "12.5" gives "OVERHEATING (temperature > 100°C, at t=12.5)", using the
     * underscore-free name from toString.
     */
    String getDescription(String time) {
        return toString() + " (" + explanation + ", at t=" + time + ")";
    }

    static void registerTriggers(WashingState state) {
        for (final FailureMode failure: values()) {
            state.when(() -> failure.condition.test(state),
                       () -> state.fail(failure));
        }
    }

    @Override public String toString() {
        return super.toString().replace('_',' ');
    }
}
