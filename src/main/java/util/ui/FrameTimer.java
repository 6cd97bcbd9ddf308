/*
 * Drives a per-frame action from its own maximum-priority thread, which sleeps until absolute
 * deadlines spaced one period apart. Callers wrap each frame's work in beginFrame and endFrame;
 * endFrame stores the frame's CPU time with a wall-clock stamp, keeps one second of samples and
 * estimates the achieved rate from their spacing. Repeated shortfalls step the rate down through a
 * fixed list. Every rate change notifies listeners and interrupts the timer thread so the new
 * period takes effect. Statistics turns the same samples into a histogram of frame durations.
 */
package util.ui;

import java.awt.Color;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import util.Logging;
import util.Observable;
import util.ThreadUtil;

/**
 * Accurate fixed frame rate timer.
 *
 */
public class FrameTimer extends Observable {

    /**
     * An enum indicating the perceived quality of the animation. Useful mostly to react to bad quality
     * and set display options accordingly.
     */
    public enum Quality {
        /** Fully fluid, full fidelity. */
        FULL,
        /** Reduced fidelity but still smooth. */
        HALF,
        /** Unusable (from too few frames per seconds). */
        MINIMUM}

    /**
     * The cause decides two things: currentQuality reports FULL for any user-set rate, and
     * resetStatistics restores the original rate only after a drop caused by lost frames.
     */
    private enum CauseForChange {
        /** Rate was set explicitly by user. */
        RATE_SET_BY_USER,
        /** Rate was decreased because frames were dropped. */
        RATE_DECREASED_FROM_DROPPED_FRAMES
    }

    private final Runnable action;
    private final int originalRate;
    private int rate;
    private boolean stopped = false;
    /**
     * Nanoseconds between frames, from integer division: 60 fps gives 16,666,666 ns.
     */
    private long period;
    private CauseForChange cause;
    private static final int DEFAULT_FRAME_RATE = 60;
    private static final int LOWER_FRAME_RATE = 15;
    private static final int MINIMUM_FRAME_RATE = 10;
    private final Thread thread = new Thread(this::timerThread);

    public interface Probe {
        /** Start timing. */
        void on();
        /** Stop timing. */
        void off();
    }


    public FrameTimer(String name, Runnable action) {
        // Uses 15 fps when the graphics settings ask for a lowered rate, else 60 fps.
        this(name, GraphicsSettings.LOWERED_FRAME_RATE_REQUESTED ? LOWER_FRAME_RATE : DEFAULT_FRAME_RATE, action);
    }

    /**
     * Constructor.
     *
     * @param name display name, for UI only
     * @param frameRate expected rate, in frames per second
     * @param action procedure to run once per frame by the thread driving animation
     */
    public FrameTimer(String name, int frameRate, Runnable action) {
        this.action = action;
        this.originalRate = frameRate;
        setRate(frameRate, CauseForChange.RATE_SET_BY_USER);
        FrameTimerView.display(name, this);
    }

    /**
     * Only lowers the rate; an equal or higher value is ignored. The new rate counts as user-set,
     * so a later resetStatistics will not restore the original one.
     */
    public synchronized void dropRate(int newRate) {
        if (newRate < rate && !stopped) {
            setRate(newRate, CauseForChange.RATE_SET_BY_USER);
        }
    }

    public void start() {
        thread.start();
    }

    public static Probe createProbe(Color color) {
        return FrameTimerView.createProbe(color);
    }

    public synchronized void stop() {
        stopped = true;
        thread.interrupt();
    }

    /**
     * Mark the beginning of a frame's activity.
     */
    public synchronized void beginFrame() {
        // endFrame subtracts this from the CPU time of its own calling thread, so both calls must
        // come from the thread that does the frame's work.
        t0 = ThreadUtil.getCurrentThreadCpuTime();
    }

    /**
     * Mark the end of a frame. Once the grace period has elapsed since the first sample, an overrun is counted
     * whenever the measured rate falls below 80% of the selected rate; after three overruns in consecutive
     * sampling periods, the rate is lowered.
     */
    public synchronized void endFrame() {
        if (stopped) {
            return;
        }
        long t = System.currentTimeMillis();
        if (firstSample < 0) {
            firstSample = t;
        }
        long t1 = ThreadUtil.getCurrentThreadCpuTime();
        // The difference is scaled by 1e-9, so duration is in seconds; the sample's own t is
        // wall-clock milliseconds.
        Sample sample = new Sample((t1 - t0) * 1e-9);
        samples.add(sample);
        // Keeps only samples stamped within SAMPLING_PERIOD (1000 ms) of the newest one.
        samples.removeIf((s) -> s.t < sample.t - SAMPLING_PERIOD);
        int calibratedRate = getMeasuredRate();
        // Checks nothing until 5000 ms after the first sample. A rate counts as an overrun below
        // 80% of the selected rate: at 60 fps, 47 fps is an overrun and 48 fps is not.
        if (t >= firstSample + GRACE_PERIOD + SAMPLING_PERIOD
                && calibratedRate >= 0 && calibratedRate < rate * (1 - MAX_FRAME_LOSS_FRACTION)) {
            // Starts a new count if no overrun has been seen or the last one is 2 s or more old.
            // An overrun less than 1 s after the last one changes nothing, so at most one is
            // counted per period.
            if (lastOverrun < 0 || (lastOverrun > 0 && t >= lastOverrun + 2 * SAMPLING_PERIOD)) {
                Logging.log("overrun detected (%d fps)", calibratedRate);
                nbrOverruns = 1;
                lastOverrun = t;
            } else if (t >= lastOverrun + SAMPLING_PERIOD && t < lastOverrun + 2 * SAMPLING_PERIOD) {
                Logging.log("overrun detected (%d fps, dt=%d)", calibratedRate, t - lastOverrun);
                nbrOverruns++;
                lastOverrun = t;
                // Example: overruns at 0 s, 1.2 s and 2.5 s reach three and lower the rate. The
                // count then restarts, so each further step down needs another three.
                if (nbrOverruns >= MAX_OVERRUNS) {
                    Logging.log("low frame rate detected (%d fps) -- decreasing rate", calibratedRate);
                    decreaseRateDueToDroppedFrames();
                    nbrOverruns = 0;
                }
            }
        }
    }

    public Statistics collectFrameStatistics(int ms, int binsPerMs) {
        return new Statistics(ms, binsPerMs);
    }

    public synchronized int getSelectedRate() {
        return rate;
    }

    public synchronized int getMeasuredRate() {
        if (samples.size() < 2) {
            return -1;
        }
        // The rate is 1000 divided by the mean gap in milliseconds: 11 samples spanning 200 ms
        // give 20 ms gaps and 50 fps. Fewer than two samples give -1, which endFrame skips.
        return (int)Math.round(1000 / ((double)(samples.peekLast().t - samples.peekFirst().t) / (samples.size() - 1)));
    }

    public synchronized void resetStatistics(boolean decreasedRate) {
        // Goes back to the original rate only when the caller asks and the current lower rate came
        // from dropped frames.
        if (decreasedRate && rate < originalRate && cause == CauseForChange.RATE_DECREASED_FROM_DROPPED_FRAMES) {
            setRate(originalRate, CauseForChange.RATE_SET_BY_USER);
        }
        firstSample = -1;
        samples.clear();
    }

    public synchronized Quality currentQuality() {
        // With rates from the list: 60 and 45 give FULL, 30 and 15 give HALF, and 10 gives
        // MINIMUM, unless the rate was set by the user.
        if (rate > 30 || cause == CauseForChange.RATE_SET_BY_USER) {
            return Quality.FULL;
        } else if (rate > 10) {
            return Quality.HALF;
        } else {
            return Quality.MINIMUM;
        }
    }

    public synchronized void simulateFramesDropped() {
        Logging.log("simulating frame loss");
        decreaseRateDueToDroppedFrames();
    }

    /* --------------------------------------------------- Internals --------------------------------------------------- */

    static class Sample {
        public final long t;
        public final double duration;

        private static boolean warned = false;

        public Sample(double duration) {
            t = System.currentTimeMillis();
            // Negative CPU-time differences become zero. The warning is static, so it is logged
            // once for all timers.
            if (duration < 0) {
                if (!warned) {
                    Logging.log("strange duration detected: %.8f ms", duration);
                    warned = true;
                }
                duration = 0;
            }
            this.duration = duration;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "(%.2f: %.2f)", t * 1e3, duration * 1e3);
        }
    }

    private final Deque<Sample> samples = new LinkedList<>();
    private long t0;

    private long firstSample = -1;
    private long lastOverrun = -1;
    private int nbrOverruns = 0;

    private static final int SAMPLING_PERIOD = 1000;
    private static final int GRACE_PERIOD = 4000;
    private static final double MAX_FRAME_LOSS_FRACTION = 0.20;
    private static final int MAX_OVERRUNS = 3;

    /**
     * Rates in descending order, stepped through by lowerRate.
     */
    private static final List<Integer> RATES = Arrays.asList(60, 45, 30, 15, 10);

    /**
     * Get the next lower discrete frame rate (use index list above).
     */
    private int lowerRate() {
        // Steps to the next entry, so 60 becomes 45. A rate missing from the list, such as 20 set
        // through dropRate, drops straight to 10, and 10 stays at 10.
        int i = RATES.indexOf(rate);
        if (i < 0 || i >= RATES.size() - 1) {
            return MINIMUM_FRAME_RATE;
        } else {
            return RATES.get(i + 1);
        }
    }

    private void setRate(int rate, CauseForChange cause) {
        Logging.log("setting rate to %d fps", rate);
        synchronized (this) {
            this.rate = rate;
            this.cause = cause;
            this.period = 1000000000 / rate;
        }
        runStateChangeListeners();
        // Cuts short the timer's current sleep so the new period is used.
        thread.interrupt();
    }

    private void decreaseRateDueToDroppedFrames() {
        if (!stopped) {
            setRate(lowerRate(), CauseForChange.RATE_DECREASED_FROM_DROPPED_FRAMES);
        }
    }

    private void timerThread() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        long t = System.nanoTime();
        for (;;) {
            synchronized (this) {
                if (stopped) {
                    return;
                }
                // Deadlines are absolute and advance by a whole period, so a late wake-up does not
                // shift later frames.
                t += period;
            }
            long dt = t - System.nanoTime();
            // If a deadline has already passed, its action is skipped and the loop moves to the
            // next deadline without sleeping, so late frames are dropped rather than run in a
            // burst.
            if (dt > 0) {
                try {
                    Thread.sleep(dt / 1000000, (int)(dt % 1000000));
                } catch (InterruptedException e) {
                    // stop() or a new rate woke the timer: it checks for a stop and waits the new
                    // period before the next frame
                    continue;
                }
                action.run();
            }
        }
    }

    public class Statistics {

        public final int[] counts;
        public final int median, percentile95, max;

        private Statistics(int ms, int binsPerMs) {
            synchronized (FrameTimer.this) {
                counts = new int[ms * binsPerMs];
                int max = 0;
                for (Sample sample : samples) {
                    // Bin index is the duration in milliseconds times binsPerMs: with 2 bins per
                    // ms, 3.3 ms falls in bin 6. Anything past the range goes into the last bin.
                    int k = (int)Math.min(counts.length - 1, sample.duration * binsPerMs * 1000);
                    counts[k] += 1;
                    if (counts[k] > max) {
                        max = counts[k];
                    }
                }
                median = percentile(0.5);
                percentile95 = percentile(0.95);
                this.max = max;
            }
        }

        /**
         * Returns the first bin where the running count exceeds p times the sample count. For
         * example, 10 samples at p = 0.5 give a limit of 5, so the result is the bin that brings
         * the sum to 6. If no bin passes the limit, as with no samples, it returns counts.length.
         */
        private int percentile(double p) {
            double limit = samples.size() * p;
            int sum = 0;
            for (int k = 0; k < counts.length; ++k) {
                if (sum + counts[k] > limit) {
                    return k;
                }
                sum += counts[k];
            }
            return counts.length;
        }

    }

}
