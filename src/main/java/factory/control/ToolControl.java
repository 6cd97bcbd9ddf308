package factory.control;

import factory.model.Tool;
import factory.model.Widget;

import java.util.concurrent.Semaphore;

/**
 * The control logic shared by the tools of the factory. It tracks the item under the tool and
 * lets a player wait for items and trigger cycles of the tool.
 *
 */
abstract class ToolControl implements Tool {
    /** Range of conveyor positions in which an item is under the tool. */
    public final double start, end;
    /** Back reference to the factory to detect problems. */
    protected final Simulation<?> sim;
    /**
     * The current item under the tool range. {@code null} if there's none there right now.
     */
    protected volatile ConveyorItem currentItem = null;
    /**
     * Whether the tool is currently performing a cycle.
     */
    protected volatile boolean active = false;
    /**
     * The last item reported to a waiting player, so that it is not reported twice.
     */
    private ConveyorItem lastReportedItem = null;
    /**
     * Whenever the tool has completed an operation cycle, a permit will be available to signal the player.
     */
    private final Semaphore done = new Semaphore(0);

    ToolControl(Simulation<?> sim, double position) {
        this.sim = sim;
        // The item range is [position - 12.9, position + 25]. That gives 107.1 to 145 for the
        // press and 267.1 to 305 for the painter.
        start = position - 12.9;
        end = position + 40.0 - 15.0;
    }

    /**
     * Indicates if the tool is currently performing a cycle.
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * Marks the current cycle of this tool as completed and releases the player waiting for it.
     */
    protected final void cycleCompleted() {
        // Active is cleared before the release, so performAction returns with isActive() already
        // false.
        active = false;
        done.release();
    }

    /**
     * Reports the item that has entered the range of the tool, or {@code null} when it has left.
     */
    final synchronized void notifySensedItem(ConveyorItem item) {
        // Synchronised with waitFor, so notifyAll wakes players blocked there.
        currentItem = item;
        notifyAll();
    }

    /**
     * Blocks the calling thread until a new item of the given {@code kind} is under the tool.
     * @param kind The kind of item to wait for.
     */
    public final synchronized void waitFor(Widget kind) {
        // run the caller at maximum priority
        Thread t = Thread.currentThread();
        // Raises the caller's priority permanently; it is not restored afterwards.
        if (t.getPriority() < Thread.MAX_PRIORITY) t.setPriority(Thread.MAX_PRIORITY);
        try {
            // The condition is re-checked after every wakeup. An item already reported, or of
            // another kind, keeps the caller waiting even if it stays under the tool.
            ConveyorItem item;
            for (item = currentItem; item == null || item == lastReportedItem || item.kind != kind; item = currentItem) wait();
            lastReportedItem = item;
        } catch (InterruptedException ie) {
            // An interrupt is turned into an Error, so the method never returns without an item.
            throw new Error(ie);
        }
    }

    /**
     * Starts one cycle of this tool and blocks until it has completed.
     */
    public final void performAction() {
        // Setting active starts the cycle on the simulation thread. Each cycleCompleted releases
        // exactly one permit for this acquire, which ignores interrupts.
        active = true;
        done.acquireUninterruptibly();
    }
}
