/*
 * Runs a washing program as a sequence of ProgramStep objects, moving each step from WAITING to
 * ACTIVE when its entry conditions hold, to FAILED if its invariants break before its expected
 * time is up, and to DONE once that time has passed and its exit conditions hold, after which the
 * next step begins. The constructor ties these transitions to WashingState through change
 * listeners and state.when condition–action pairs, while the private handlers also call each other
 * directly so several transitions can chain in one call. Fields are guarded by this object's lock,
 * and most calls into WashingState happen outside it.
 */
package wash.simulation.model;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public class WashingSupervisor {

    /**
     * Program 1 is limited to 40 degrees and every other program to 60; onNewProgramSelected
     * stores the matching limit in maxTempForCurrentProgram.
     */
    private static final int COLOR_WASH_TEMP = 40,
            WHITE_WASH_TEMP = COLOR_WASH_TEMP + 20;
    /**
     * Wall-clock milliseconds from the first overheating until clothesDamage reaches its maximum
     * of 1.0.
     */
    private static final long CLOTHES_DAMAGE_PERIOD = 3_000;

    private final WashingState state;

    /**
     * Wall-clock time at which the water first got hotter than the program's limit; -1 means no
     * damage is recorded.
     */
    private long clothesDamageTimestamp = -1;
    private ProgramStep[] currentProgram;
    private int currentProgramId, step;
    private ProgramStep.Status stepStatus;
    /**
     * Sums of washingMillis over the whole program and over the steps not yet done, which
     * getWashingProgress turns into a percentage.
     */
    private long totalWashingMillis = 0, washingMillisRemaining = 0;
    /**
     * Last computed overall percentage, returned unchanged while the step is DONE or the program
     * has no washing time.
     */
    private int progress = 0;
    /**
     * Wall-clock time at which the current step became ACTIVE, the origin for elapsedMillis.
     */
    private long activationTime;
    private int maxTempForCurrentProgram;

    public WashingSupervisor(WashingState state) {
        this.state = state;

        // Loads program 0 first so that currentProgram, step and stepStatus are set before any
        // listener or getter reads them.
        this.onNewProgramSelected(state, 0);

        state.addOnStateChangeListener(state::getCurrentProgram, programId -> onNewProgramSelected(state, programId));
        state.addOnStateChangeListener(state::getTemperature, this::checkForClothesDamage);

        state.when(state::isBoiling, () -> {
            state.warn("Water is boiling!");
        });

        state.when(() -> clothesDamage() > 0, () -> {
            state.warn("Water too hot -- clothes damaged!");
        });

        // A program counts as finished when its last step reaches 100%, when the state reports a
        // failure mode, or when the current step has FAILED, since a FAILED step makes
        // getProgressWithinStep return -1.
        state.when(() -> programCompleted() || state.getFailureMode() != null || getProgressWithinStep() < 0,
                state::markCurrentProgramAsFinished);

        state.when(this::currentStepIsReadyToStart, () -> {
            this.onCurrentStepReadyToStart(state);
        });

        state.when(this::currentStepIsFailing, () -> {
            this.onCurrentStepFailed(state);
        });

        state.when(this::currentStepIsDone, () -> {
            this.onCurrentStepDone(state);
        });
    }

    /**
     * @return the fraction of "clothes damage" the washing machine has accumulated so far:
     * 0 means no damage, 1 means completely "eaten away" (as of right now)
     */
    public synchronized double clothesDamage() {
        if (clothesDamageTimestamp < 0) {
            return 0.0;
        }

        // Damage grows with wall-clock time, not simulation speed: 1500 ms after the first
        // overheating it is 1500 / 3000 = 0.5, and from 3000 ms on it stays at 1.0.
        double damage = (System.currentTimeMillis() - clothesDamageTimestamp) / ((double) CLOTHES_DAMAGE_PERIOD);
        return Math.min(1.0, damage);
    }

    /**
     * @return one of the defined temperature ranges according to the actual current water temperature
     */
    public ProgramStep.TemperatureRange temperatureRange() {
        double temperature = state.getTemperature();
        synchronized (this) {
            ProgramStep.TemperatureRange range = currentStep().temperatureRange(temperature);
            // When the step defines no range for this temperature, the program's limit decides:
            // under program 1 (limit 40), a reading of 45 gives ABOVE and 30 gives BELOW.
            if (range == null) {
                if (temperature >= maxTempForCurrentProgram) {
                    return ProgramStep.TemperatureRange.ABOVE;
                }
                return ProgramStep.TemperatureRange.BELOW;
            }
            return range;
        }
    }

    public boolean programCompleted() {
        // The state's selected program must match the one loaded here, so a newly selected program
        // that onNewProgramSelected has not yet loaded is not reported as completed.
        int currentProgram = state.getCurrentProgram();
        synchronized (this) {
            return currentProgram == this.currentProgramId
                    && step == this.currentProgram.length - 1 && getProgressWithinStep() >= 100;
        }
    }

    public synchronized ProgramStep[] getCurrentProgram() {
        return this.currentProgram;
    }

    public synchronized int getCurrentStep() {
        return step;
    }

    public synchronized String getCurrentStepName() {
        if ((this.step < 0) || (this.step >= this.currentProgram.length)) {
            return "--";
        }
        return currentProgram[this.step].toMnemonic();
    }

    public synchronized int getProgressWithinStep() {
        switch (stepStatus) {
            case WAITING:
                return 0;
            case ACTIVE:
            case DONE:
                if (enoughTimeHasPassed()) {
                    return 100;
                } else {
                    // Elapsed time is capped at the expected time, so a step expecting 10000 ms
                    // with 2500 ms elapsed reports 25; a step expecting 0 ms always passes
                    // enoughTimeHasPassed and reports 100 without dividing by zero.
                    return Math.min((int) (100 * elapsedMillis() / expectedMillis()), 100);
                }
            case FAILED:
            default:
                return -1;
        }
    }

    public synchronized int getWashingProgress() {

        // Outside ACTIVE and DONE, only finished steps count: with 60000 ms in total and 30000 ms
        // remaining, the result is 50.
        if (this.totalWashingMillis != 0 && this.stepStatus != ProgramStep.Status.ACTIVE && this.stepStatus != ProgramStep.Status.DONE) {
            this.progress = 100 - Math.max(0, (int) (100 * this.washingMillisRemaining / this.totalWashingMillis));
        } else if (this.totalWashingMillis != 0 && this.stepStatus != ProgramStep.Status.DONE) {
            this.progress = 100 - Math.max(0, (int) (100 * (this.washingMillisRemaining- elapsedMillis()) / this.totalWashingMillis));
        }

        return this.progress;
    }


    public synchronized String getStatusReport() {
        StringBuilder sb = new StringBuilder("[");
        sb.append(state.getElapsedTime());
        sb.append("]: step ");
        sb.append(currentStep().toString());

        List<String> unfulfilledConditions = null;
        switch (stepStatus) {
            case WAITING:
                sb.append(" is WAITING");
                unfulfilledConditions = currentStep().getCurrentlyUnfulfilledInvariants(state);
                break;
            case ACTIVE:
                // An ACTIVE step that has reached 100% falls through to the DONE case, because it
                // is only waiting on its exit conditions.
                if (getProgressWithinStep() < 100) {
                    sb.append(" is ");
                    sb.append(stepStatus);
                    break;
                }
            case DONE:
                sb.append(" has COMPLETED");
                // A completed program has no next step, so its exit conditions are not reported.
                if (!programCompleted()) {
                    unfulfilledConditions = currentStep().getCurrentlyUnfulfilledExitConditions(state);
                    if (!unfulfilledConditions.isEmpty()) {
                        sb.append(", but next step cannot begin");
                    }
                }
                break;
            case FAILED:
                sb.append(" has FAILED (see previous message)");
                break;
        }

        if (unfulfilledConditions != null && unfulfilledConditions.size() > 0) {
            sb.append(" because:");
            for (String conditionReason : unfulfilledConditions) {
                sb.append("\n  ");
                sb.append(conditionReason);
            }
        } else if (stepStatus != ProgramStep.Status.FAILED) {
            // The time is shown as minutes and seconds, so 125000 ms prints as 2:05.
            long millis = elapsedMillis();
            long minutes = millis / 60_000;
            long seconds = (millis / 1_000) % 60;
            sb.append(String.format(Locale.US, " (%d:%02d, %d%%)", minutes, seconds, getProgressWithinStep()));
        }

        return sb.toString();
    }

    private boolean currentStepIsReadyToStart() {
        synchronized (this) {
            if (this.stepStatus != ProgramStep.Status.WAITING) {
                return true; // step is already running or finished
            }
        }

        return currentStep().entryConditionsFulfilled(state);
    }

    private boolean currentStepIsFailing() {
        synchronized (this) {
            // Invariants are checked only while the step runs and before its expected time is up;
            // from then on currentStepIsDone takes over.
            if (stepStatus != ProgramStep.Status.ACTIVE && stepStatus != ProgramStep.Status.DONE
                    || enoughTimeHasPassed()) { // if enough time has passed, we check exit conditions rather than failure
                return false;
            }
        }

        return !currentStep().allInvariantsFulfilled(state);
    }

    private boolean currentStepIsDone() {
        synchronized (this) {
            if (stepStatus != ProgramStep.Status.ACTIVE && stepStatus != ProgramStep.Status.DONE
                    || !enoughTimeHasPassed()) {
                return false;
            }
        }

        return currentStep().exitConditionsFulfilled(state);
    }

    /**
     * Only the first moment of overheating is recorded, so damage keeps growing after the water
     * cools and is cleared only by selecting program 1 or 2.
     */
    private void checkForClothesDamage(double temperature) {
        int maxTempForCurrentProgram;
        synchronized (this) {
            maxTempForCurrentProgram = this.maxTempForCurrentProgram;
            // The listener's value acts as a quick filter, and the state itself is then asked
            // through waterHotterThan outside the lock.
            if (temperature < maxTempForCurrentProgram) return;
        }

        if (state.waterHotterThan(maxTempForCurrentProgram)) {
            synchronized (this) {
                if (clothesDamageTimestamp < 0) {
                    clothesDamageTimestamp = System.currentTimeMillis();
                }
            }
        }
    }

    private void onNewProgramSelected(WashingState state, int programId) {
        synchronized (this) {
            this.currentProgramId = programId;
            this.maxTempForCurrentProgram = (programId == 1 ? COLOR_WASH_TEMP : WHITE_WASH_TEMP);
            this.currentProgram = ProgramStep.PROGRAMS[programId];
            // Both totals start at the sum of every step's washingMillis and shrink only in
            // onCurrentStepDone.
            this.totalWashingMillis = this.washingMillisRemaining = Stream.of(currentProgram)
                    .mapToLong(ProgramStep::washingMillis).sum();
            // programs 1 and 2 are washing programs: for these we reset the clothes damage
            // if it was assessed earlier. In all other cases the damage is left in place.
            this.step = 0;
            if (programId == 1 || programId == 2) {
                this.clothesDamageTimestamp = -1;
            }
        }
        this.onNewStepSelected(state);
    }

    private void onCurrentStepDone(WashingState state) {
        state.runStateChangeListeners();
        synchronized (this) {
            this.stepStatus = ProgramStep.Status.DONE;
            // Remaining washing time drops by the finished step's washingMillis, clamped at zero.
            this.washingMillisRemaining = Math.max(0, this.washingMillisRemaining - this.currentStep().washingMillis());
        }
        state.resetRelay();
        // The final step stays DONE, which is what lets programCompleted turn true once its
        // progress reaches 100.
        if (this.step < this.currentProgram.length - 1) { // not final step?
            synchronized (this) {
                this.step++;
            }
            this.onNewStepSelected(state); // could be finished already, so that we immediately go to next step.
        }
    }

    /**
     * Steps whose conditions already hold chain recursively within one call: ready, then done,
     * then the next step is selected.
     */
    private void onNewStepSelected(WashingState state) {
        synchronized (this) {
            this.stepStatus = ProgramStep.Status.WAITING;
        }
        state.runStateChangeListeners();
        // the new step may be able to start right away
        if (currentStepIsReadyToStart()) {
            this.onCurrentStepReadyToStart(state);
        }
    }

    private void onCurrentStepReadyToStart(WashingState state) {
        synchronized (this) {
            this.stepStatus = ProgramStep.Status.ACTIVE;
            this.activationTime = System.currentTimeMillis();
        }
        state.resetRelay();
        // ...and our step can still immediately fail or immediately finish.
        if (currentStepIsFailing()) {
            this.onCurrentStepFailed(state);
        } else if (currentStepIsDone()) {
            this.onCurrentStepDone(state);
        }
    }

    private void onCurrentStepFailed(WashingState state) {
        synchronized (this) {
            // FAILED makes getProgressWithinStep return -1, which meets the finish condition
            // registered in the constructor.
            this.stepStatus = ProgramStep.Status.FAILED;
        }
        state.runStateChangeListeners();
    }

    private synchronized ProgramStep currentStep() {
        return this.currentProgram[this.step];
    }

    private boolean enoughTimeHasPassed() {
        // Since elapsedMillis is capped at expectedMillis, this holds exactly when the scaled time
        // has reached the step's expected time.
        if (elapsedMillis() >= expectedMillis()) {
            return true;
        }
        return false;
    }

    private long expectedMillis() {
        return currentStep().expectedMillis();
    }

    private long elapsedMillis() {
        // Real time since activation is scaled by state.speed, so at speed 10 a real 500 ms counts
        // as 5000 ms.
        return Math.min((System.currentTimeMillis() - this.activationTime) * state.speed,
                expectedMillis());
    }
}
