package factory.control;

/**
 * This class monitors the operation of the painter and calculates how and where,
 * in relation to the conveyor items, paint has been applied.
 *
 */
public class PaintControl extends ToolControl {
    /** How much paint to add per second (fully painted =&gt; 1.0). */
    private static final double PAINT_RATE = 1.2;
    /**
     * Cumulatively, how much the painter has painted over the item that it is currently dealing with.
     */
    private double onItem = 0;
    /**
     * Progress of the current paint cycle (completed above 1.0).
     */
    private double cycle = 0;
    /**
     * The last item painted, used to detect newly arrived items.
     */
    private ConveyorItem lastItemPainted = null;
    /** Will be set to {@code true} when a painter reports about paint hitting the belt instead
     * of the item itself in the current {@linkplain #cycle}. */
    private boolean warnedAboutSplatterInThisCycle = false;

    PaintControl(Simulation<?> simulation) {
        super(simulation, Simulation.PAINTER_POSITION);
    }

    final void paint(double dt, Debris debris, Splatter splatter) {
        // The cycle advances only while active and runs for 1/1.2, about 0.83 s, whether or not an
        // item is under the painter.
        if (isActive()) {
            ConveyorItem item = currentItem;
            // currentItem is volatile and read once, so the null check and the painting use the
            // same item.
            if (item == null) { // oops, no item is over the painter!
                // make a paint splash on the conveyor
                debris.addPaintSplash(dt);
                // add a new splatter region if no one is currently there
                splatter.add();
                // Reported on every step of a miss, but warned about once per cycle.
                sim.errorDetected();
                if (!warnedAboutSplatterInThisCycle) {
                    sim.warning("paint splatter on conveyor belt");
                    warnedAboutSplatterInThisCycle = true;
                }
            } else {
                // paint over the item
                if (item != lastItemPainted) {
                    lastItemPainted = item;
                    // A newly arrived item starts from this step's share, for example 0.0048 at 4
                    // ms. Coverage from an earlier item is not carried over.
                    onItem = Math.min(PAINT_RATE*dt, 1);
                } else onItem = Math.min(onItem + dt*PAINT_RATE, 1);
                item.paint(onItem);
            }
            cycle += dt*PAINT_RATE;
            if (cycle > 1) {
                // Any overshoot beyond 1 is discarded. Clearing the flag allows one new warning in
                // the next cycle.
                cycle = 0;
                warnedAboutSplatterInThisCycle = false;
                cycleCompleted();
            }
        }
    }
}
