package util;

import static java.lang.Double.POSITIVE_INFINITY;

/**
 * Simulated time, running at a rate relative to real time that can be changed at any moment: 0
 * halts it, POSITIVE_INFINITY lets it run without waiting. Threads waiting in delay() see a
 * change of rate at once.
 */
public class SimulationClock extends Observable {

    private double rate = 1.0;

    public synchronized double getRate() {
        return rate;
    }

    /**
     * Listeners run after the monitor is released, so threads in await() are not held up while
     * they run.
     */
    public void setRate(double rate) {
        synchronized (this) {
            this.rate = rate;
            // Wakes every thread in await(); each one recomputes its remaining wait at the new
            // rate.
            notifyAll();
        }
        runStateChangeListeners();
    }

    /** Brings a raised rate back to 1, so that the user can see what happened. */
    public void significantEventDetected() {
        // A rate of 1 or below, 0 included, is left alone.
        if (getRate() > 1) {
            setRate(1.0);
        }
    }

    /**
     * Waits ms of simulated time, through interrupts (the flag is restored afterwards).
     *
     * @return the simulated time covered, in ms (at least ms, as the wait may overshoot)
     */
    public double delay(double ms) {
        try {
            return await(ms, false);
        } catch (InterruptedException e) {
            throw new Error(e); // not thrown when not interruptible
        }
    }

    /** Waits ms of simulated time; an interrupt ends the wait. */
    public void delayInterruptibly(double ms) throws InterruptedException {
        await(ms, true);
    }

    /** wait() releases the monitor, so any number of threads can delay at once. */
    private synchronized double await(double ms, boolean interruptible) throws InterruptedException {
        boolean interrupted = false;
        double remaining = ms;
        try {
            while (remaining > 0) {
                // Read once per pass; a change of rate wakes the wait, and the next pass uses the
                // new rate.
                double r = rate;
                if (r == POSITIVE_INFINITY) {
                    // no waiting: the rest of the simulated time passes at once
                    remaining = 0;
                    break;
                }
                long t0 = System.nanoTime();
                try {
                    if (r == 0) {
                        // Rate 0 has no timeout: only setRate() wakes this thread.
                        wait();
                    } else {
                        // Real ns = simulated ms / rate * 1e6; for example 500 ms at rate 10 is
                        // 50,000,000 ns. At least 1 ns, since wait(0, 0) would wait with no
                        // timeout.
                        long nanos = Math.max(1, (long) (remaining / r * 1e6));
                        wait(nanos / 1000000, (int) (nanos % 1000000));
                    }
                } catch (InterruptedException e) {
                    if (interruptible) {
                        throw e;
                    }
                    interrupted = true;
                }
                // Credits only the real time that actually passed, scaled by the rate; at rate 0
                // nothing is credited.
                remaining -= (System.nanoTime() - t0) * 1e-6 * r;
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // For ms of 0 or less this yields Double.MIN_VALUE, so the result is never 0 or negative.
        return Math.max(ms - remaining, Double.MIN_VALUE);
    }
}
