package factory.control;

/**
 * The press, which squashes the items under it.
 *
 */
public class PressControl extends ToolControl {
    /** How far the fully extended press reaches down. */
    public static final int MAX_EXTENT = 21;
    /** How fast to extend the press per second (fully extended => 1.0). */
    private static final double PRESS_RATE = 1.15;
    /** Is the press currently moving down? */
    private boolean extending = true;
    /** The amount of extension of the press. */
    private volatile double extent = 0;

    PressControl(Simulation<?> simulation) {
        super(simulation, Simulation.PRESS_POSITION);
    }

    /**
     * The amount of extension of the press.
     */
    public final double extent() {
        return extent;
    }

    /**
     * Extent stays within [0, 1]. A stroke takes 1/1.15, about 0.87 s, each way, and the cycle
     * completes only when the press is back at the top.
     */
    final void press(double dt, Debris debris) {
        if (isActive()) { // i'm doing a press cycle!
            if (extending) {
                double nextExtent = extent + PRESS_RATE*dt;
                if (nextExtent > 1.0) {
                    // reached the bottom dead point, switch!
                    extent = 1.0;
                    extending = false;
                } else extent = nextExtent;
                ConveyorItem item = currentItem;
                // Receives the unclamped nextExtent, which can slightly exceed 1 on the step that
                // reaches the bottom.
                if (nextExtent > 0 && item != null) {
                    // smash the item
                    item.squash(nextExtent, debris);
                }
            } else {
                double nextExtent = extent - PRESS_RATE*dt;
                // Only the upward stroke releases the waiting player, so performAction returns
                // with the press fully retracted.
                if (nextExtent < 0) {
                    // reached the top dead point!
                    extent = 0;
                    extending = true;
                    // cycle complete!
                    cycleCompleted();
                } else extent = nextExtent;
            }
        }
    }
}
