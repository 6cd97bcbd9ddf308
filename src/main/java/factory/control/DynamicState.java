package factory.control;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Aggregated dynamic information about the conveyor.
 *
 */
public class DynamicState {
    /**
     * Immutable timestamped acceleration reading.
     */
    private static class Sample {
        final double timestamp, acc;

        public Sample(double timestamp, double acc) {
            this.timestamp = timestamp;
            this.acc = acc;
        }
    }
    /** How old does an acceleration sample have to be to be considered obsolete? */
    private static final double SAMPLE_MAX_AGE = 1;
    /** Period over which acceleration samples are averaged. */
    private static final double ACCELERATION_AVERAGE_PERIOD = .25;
    /**
     * A log of recent acceleration values, to be kept at least as much in the past as determined
     * by {@link #SAMPLE_MAX_AGE}.
     */
    private final Queue<Sample> accelerations = new ConcurrentLinkedQueue<>();
    /** Back reference to the universe in order to know the time! */
    private final Simulation<?> sim;
    /** Last reported speed of the conveyor belt. */
    private double lastSpeed;

    public DynamicState(Simulation<?> sim) {
        this.sim = sim;
    }

    /**
     * Records the current speed and acceleration of the conveyor.
     */
    public void setSpeed(double lastSpeed, double acceleration) {
        double now = sim.getElapsedTime();
        // Samples are added in time order, so the head is always the oldest. Pruning can therefore
        // stop at the first sample that is recent enough.
        accelerations.add(new Sample(now, acceleration));
        // remove older samples
        for (double sa = now - SAMPLE_MAX_AGE;; ) {
            Sample s = accelerations.peek();
            // Keeps every sample whose timestamp is no more than SAMPLE_MAX_AGE before now.
            if (s == null || s.timestamp >= sa) break;
            accelerations.poll();
        }
        this.lastSpeed = lastSpeed;
    }

    /**
     * @return The average acceleration over the most recent period.
     */
    public double getCurrentAcceleration() {
        return getAcceleration(0);
    }

    /**
     * @return The current speed of the conveyor belt.
     */
    public double getCurrentSpeed() {
        return lastSpeed;
    }

    /**
     * @param ago How many seconds before now the averaging period ends.
     * @return The average acceleration over {@link #ACCELERATION_AVERAGE_PERIOD} seconds ending
     * {@code ago} seconds before now, or 0 if there are no samples in that period.
     */
    public double getAcceleration(double ago) {
        // The window is (end - 0.25, end]. Since samples older than 1 s are pruned, any `ago`
        // above 0.75 finds nothing and yields 0.
        double end = sim.getElapsedTime() - ago;
        double begin = end - ACCELERATION_AVERAGE_PERIOD;
        double sum = 0;
        int count = 0;
        for (Sample s : accelerations) {
            if (s.timestamp > begin && s.timestamp <= end) {
                sum += s.acc;
                count++;
            }
        }
        // This is a plain mean per sample, not weighted by time. With 4 ms steps it covers about
        // 62 samples.
        return count == 0 ? 0 : sum / count;
    }
}
