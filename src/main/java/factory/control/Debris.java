package factory.control;

import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A container for flying debris fragments and paint drops.
 *
 */
public class Debris implements Iterable<Debris.Fragment> {
    /**
     * y grows downward and x moves opposite to vx. Gravity adds 300 units/s to vy each second, so
     * every fragment eventually falls off the bottom.
     */
    public abstract static class Fragment {
        private static final double ZORKIAN_GRAVITY = 300.0;
        protected volatile double x, y, vy, rot1, rot2;
        protected final double vx;
        private final double rv1, rv2;

        protected Fragment(double x, double y, double vx, double vy, double rv1, double rv2) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.rv1 = rv1;
            this.rv2 = rv2;
        }

        /**
         * Moves and rotates the fragment by one simulation step under constant gravity, using a
         * semi-implicit Euler integrator.
         */
        public void propagate(double dt) {
            // Velocity is updated before position, so the new vy already moves y in this step.
            // With a 4 ms step, vy grows by 1.2 per step.
            vy += dt * ZORKIAN_GRAVITY;
            x -= dt * vx;
            y += dt * vy;
            rot1 -= dt * rv1;
            rot2 += dt * rv2;
        }

        public abstract void draw(Graphics2D g);
    }
    /** Affects the spread density of the paint splash. */
    private static final int SPLASH_INTENSITY = 500;
    /** The collection of drawable debris. */
    private final Set<Fragment> fragments = ConcurrentHashMap.newKeySet();
    /** Yields a new paint drop to the caller. */
    private final Supplier<Fragment> paintDropSupplier;
    /** How much of the current drop is left from before? (drops come in discrete quanta only) */
    private double remainingSplash;

    public Debris(Supplier<Fragment> paintDropSupplier) {
        this.paintDropSupplier = paintDropSupplier;
    }

    /**
     * A concurrent set, so the drawing thread can iterate while the simulation thread adds or
     * removes, without ConcurrentModificationException.
     */
    public void add(Fragment fragment) {
        fragments.add(fragment);
    }

    /**
     * Creates paint drops for paint that misses the items, in proportion to the elapsed time.
     *
     * @param dt Elapsed simulation step.
     */
    public void addPaintSplash(double dt) {
        // Carries fractional drops between steps. At 4 ms, 500 * 0.004 gives exactly 2 drops per
        // step. At 3 ms it gives 1.5, so 1 drop now and 0.5 carried over.
        remainingSplash += SPLASH_INTENSITY * dt;
        int dropcount = (int) remainingSplash;
        remainingSplash %= 1;
        for (int nd = 0; nd < dropcount; nd++) add(paintDropSupplier.get());
    }

    /**
     * Disperses the debris around the workplace.
     */
    public void disperse(double dt) {
        // propagate all the fragments
        for (Iterator<Fragment> iter = fragments.iterator(); iter.hasNext(); ) {
            Fragment fragment = iter.next();
            // Removal depends only on y exceeding FACTORY_HEIGHT. Fragments that drift sideways
            // off screen are kept until they fall.
            fragment.propagate(dt);
            // fragments that go off the screen are removed
            if (fragment.y > Simulation.FACTORY_HEIGHT) iter.remove();
        }
    }

    @Override public Iterator<Fragment> iterator() {
        return fragments.iterator();
    }
}
