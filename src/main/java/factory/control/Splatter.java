package factory.control;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Specifies the location of paint stains at different locations of the factory, lying on the belt.
 *
 */
public class Splatter implements Iterable<Splatter.Region> {
    /**
     * The region spans from start - length up to start along the belt.
     */
    public static class Region {
        private volatile double start, length = 0;

        private Region(double start) {
            this.start = start;
        }

        /**
         * @return X position where the splatter starts in factory space
         */
        public final double start() {
            return start;
        }

        /**
         * @return The length in which paint has been sprayed on the belt.
         */
        public final double length() {
            return length;
        }
    }
    /**
     * The splatter stain on the current cycle of the painter.
     */
    private Region current = null;
    /**
     * The splatter regions currently lying on the belt.
     */
    private Queue<Region> regions = new ConcurrentLinkedQueue<>();

    /**
     * Call this whenever the painter has caused paint to appear right onto the belt.
     */
    public void add() {
        // At most one region is open at a time. It starts at the painter with zero length.
        if (current == null) regions.add(current = new Region(Simulation.PAINTER_POSITION));
    }

    /**
     * Grows the current region while the painter keeps missing the items, moves all regions along
     * with the belt and drops those that have left it.
     */
    public void advance(ToolControl painter, double space) {
        if (current != null) {
            // The open region grows by the belt's movement while the painter is active and
            // missing. Any hit, or an idle painter, closes it, and the next miss opens a new one.
            if (painter.active && painter.currentItem == null) current.length += space;
            else current = null;
        }
        for (Iterator<Region> iter = regions.iterator(); iter.hasNext(); ) {
            Region stain = iter.next();
            stain.start += space;
            // A region is dropped once its rear edge, start - length, has passed CONVEYOR_LENGTH.
            if (stain.start - stain.length >= Simulation.CONVEYOR_LENGTH) iter.remove();
        }
    }

    @Override public Iterator<Region> iterator() {
        return regions.iterator();
    }
}
