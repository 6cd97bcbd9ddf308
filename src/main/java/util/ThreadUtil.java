package util;

import java.lang.management.ManagementFactory;

public class ThreadUtil {

    /** CPU time of the calling thread, in ns. */
    public static long getCurrentThreadCpuTime() {
        return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
    }

    /** Sleeps the whole time, through interrupts; the interrupt flag is restored afterwards. */
    public static void sleepUninterruptibly(long ms, int nanos) {
        // An absolute deadline, so the time slept before an interrupt still counts and each pass
        // sleeps only what is left.
        long deadline = System.nanoTime() + ms * 1000000 + nanos;
        boolean interrupted = false;
        for (long left = deadline - System.nanoTime(); left > 0; left = deadline - System.nanoTime()) {
            try {
                // Splits left into ms and ns: 2,500,000 ns becomes sleep(2, 500000).
                Thread.sleep(left / 1000000, (int) (left % 1000000));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
