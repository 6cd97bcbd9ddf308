package factory.control;

import factory.model.Widget;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

import util.SimulationClock;

/**
 * A simulation of the factory: the press, the painter and the conveyor, updated in a loop
 * run by this thread.
 *
 */
public class Simulation<I extends ConveyorItem> extends Thread {
    /** How often should the simulation update in milliseconds? */
    private static final long SIM_FRAME_MILLIS = 4;
    /** Margin between the border of the game window and its contents. */
    public static final int MARGIN = 8;
    /** Height of the tools. */
    public static final int TOOL_HEIGHT = 72;
    /** Clearance between the tools and the belt. */
    public static final int BELT_CLEARANCE = 36;
    /** How thick does the conveyor belt appear? */
    public static final int BELT_THICKNESS = 4;
    /** Y position of the top of the conveyor belt. */
    public static final int BELT_TOP = 108;
    /** How long will the conveyor belt be? */
    public static final int CONVEYOR_LENGTH = 400;
    /** Size of the wheels underneath the conveyor. */
    public static final int CONVEYOR_WHEEL_DIAMETER = 48;
    /** Start the ejection point from this much behind the screen. */
    public static final int DROPPER_LEEWAY = 30;
    /** Position where new items are placed on the belt. */
    public static final int ENTRY_POSITION = -45;
    /** Position at which items leave the belt. */
    public static final int EXIT_POSITION = 415;
    /** Where does the press stand relative to the conveyor belt? */
    public static final int PRESS_POSITION = 120;
    /** Where is the painter mounted to the belt? */
    public static final int PAINTER_POSITION = 280;
    /** How high is the internal space of the factory in world units? */
    public static final int FACTORY_HEIGHT = 164;
    /** How high a widget can become. */
    public static final int ITEM_MAX_HEIGHT = 50;
    /** Minimum desired horizontal distance between two adjacent widgets. (world units) */
    public static final int ITEM_MINIMUM_DISTANCE = 40;
    /** Flying debris and paint drops. */
    public final Debris debris;
    /** Tracks the paint splatter on the conveyor belt. */
    public final Splatter splatter = new Splatter();
    /** The press control loop. */
    public final PressControl press = new PressControl(this);
    /** The painting control loop. */
    public final PaintControl painter = new PaintControl(this);
    /** The control loop for the conveyor. */
    public final ConveyorControl<I> conveyor;
    /** Clock pacing the simulation steps. */
    public final SimulationClock clock = new SimulationClock();
    /** Each new whole second of simulation time, to be picked up through {@link #awaitNextSecond()}. */
    private final BlockingQueue<Long> seconds = new LinkedBlockingQueue<>();
    /** Total elapsed time of the simulation in seconds. */
    private volatile double elapsedTime;

    /**
     * Field initialisers run before this body, so press and painter already exist when the
     * conveyor is built. The debris supplier reads `conveyor` only when a drop is created, so the
     * conveyor must already be assigned by then.
     */
    public Simulation(Function<Widget, Function<Simulation<I>, I>> itemFactories, Function<Double, Debris.Fragment> fragmentFactory) {
        conveyor = new ConveyorControl<>(this, w -> itemFactories.apply(w).apply(this), press, painter, new DynamicState(this));
        // Each paint drop is built from the belt speed at the moment it is created.
        debris = new Debris(() -> fragmentFactory.apply(conveyor.dynamics.getCurrentSpeed()));
    }

    public double getElapsedTime() {
        return elapsedTime;
    }

    public long awaitNextSecond() throws InterruptedException {
        return seconds.take();
    }

    public void warning(String format, Object... args) {
        // Time is in centiseconds. For example, 75.25 s gives 7525, shown as [01:15.25]. Minutes
        // do not wrap at 60.
        long cs = (long) (elapsedTime * 100);
        // The message is inserted into the printf format, so its own placeholders consume `args`.
        // A literal percent sign must be written as %%.
        String line = String.format("[%02d:%02d.%02d] WARNING: %s\n", cs/6000, cs/100%60, cs%100, format);
        // The US locale fixes the formatting of numbers in `args`, such as the decimal separator.
        System.err.printf(Locale.US, line, args);
    }

    /**
     * Reports to the simulation's clock that something significant (such as a mistake)
     * happened.
     */
    final void errorDetected() {
        clock.significantEventDetected();
    }

    /**
     * Step order matters. Tools act on the item sensed in the previous step, the conveyor then
     * moves and re-senses, and the splatter moves by the space the belt actually covered.
     */
    @Override public void run() {
        conveyor.on();
        // This loop has no exit, so the thread runs until the program ends or an exception
        // escapes.
        for (long lastSecond = -1;;) {
            // length of this simulation step, converted from milliseconds to seconds
            double dt = .001 * clock.delay(SIM_FRAME_MILLIS);

            // update the tools
            press.press(dt, debris);
            painter.paint(dt, debris, splatter);
            // move the conveyor and its items
            double space = conveyor.advance(dt, debris);
            // move the splatter along with the conveyor belt
            splatter.advance(painter, space);
            // move the debris around
            debris.disperse(dt);
            // track elapsed time
            double time = elapsedTime += dt;
            // publish each new whole second of simulation time
            long second = (long) time;
            // Second 0 is published on the first step. If a single step spans more than a second,
            // only the latest whole second is queued.
            if (second != lastSecond) {
                lastSecond = second;
                seconds.add(second);
            }
        }
    }
}
