package factory.control;

import factory.model.Conveyor;
import factory.model.Widget;

import java.util.Deque;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

/**
 * The conveyor of the factory, which features different items that are moved forward on the screen.
 * Internally, items are managed as they approach and go on to the two tools. Their states are updated
 * at each simulation step. Meanwhile, the conveyor randomly dispenses new items at its start.
 *
 */
public class ConveyorControl<I extends ConveyorItem> implements Conveyor, Iterable<I> {
    /**
     * System property used to simulate a given widget type: an index into the Widget enumeration,
     * or a negative value to disable forcing.
     */
    private static final int FORCED_WIDGET_TYPE = Integer.getInteger("se.lth.cs.force_widget", -1);
    /** Maximum conveyor velocity. */
    private static final double MAX_VELOCITY = 140;
    /** Conveyor acceleration factor. */
    private static final double ACCEL_MULT = 400;
    /** Conveyor braking factor. */
    private static final double BRAKE_MULT = 750;
    /** Random variation in the distance between newly dispensed items. */
    private static final int DISTANCE_VARIANCE = 40;
    /** Preferred distance between a green blob and a blue marble ahead of it. */
    private static final int IDEAL_SEPARATION = 160;
    /** Position of the conveyor relative to the screen (when the belt is moving). */
    private volatile double position = 0;
    /** Rotation angle of the conveyor wheels. */
    private volatile double alpha = 0;
    /** A queue of items on the conveyor, actively updated through each simulation step. */
    private final Deque<I> items = new ConcurrentLinkedDeque<>();
    /** Back reference to the universe. */
    private final Simulation<I> sim;
    /** Aggregate dynamic status information of the conveyor. */
    public final DynamicState dynamics;
    /** Current velocity of the conveyor. */
    private double velocity = MAX_VELOCITY;
    /** Whether the conveyor is running or not. */
    private volatile boolean motorOn = false;
    /** Back reference to the press. */
    private final PressControl press;
    /** Back reference to the painter. */
    private final PaintControl painter;
    /** A factory creating the widgets the conveyor takes along. */
    private final Function<Widget, I> itemFactory;
    /** Cached array of all widget kinds. */
    private final Widget[] widgetKinds = Widget.values();
    /** The random generator used to dispatch new items on the conveyor. Always with the same seed. */
    private final Random random = new Random(636472527L);
    /** Items that have left the conveyor, to be picked up through {@link #awaitNextCompletedItem()}. */
    private final BlockingQueue<I> completed = new LinkedBlockingQueue<>();

    /**
     * Places the fixed opening layout. The first item sits at ENTRY_POSITION and each later one
     * sits `distance` behind the previous one. For example -45, then -120, then -165. Separation
     * adjustment is off here, so the layout is the same on every run.
     */
    ConveyorControl(Simulation<I> sim, Function<Widget, I> itemFactory, PressControl press, PaintControl painter, DynamicState dynamics) {
        this.sim = sim;
        this.itemFactory = itemFactory;
        this.press = press;
        this.painter = painter;
        this.dynamics = dynamics;
        // When a widget type is forced, the belt starts empty. The first advance() then dispenses,
        // because an empty belt leaves lastPosition at Double.MAX_VALUE.
        if (FORCED_WIDGET_TYPE < 0) {
            // dispense the initial items on the conveyor
            dispenseItem(Widget.BLUE_MARBLE, 0, false);
            dispenseItem(Widget.BLUE_MARBLE, 75, false);
            dispenseItem(Widget.GOLDEN_EGG, 45, false);
            dispenseItem(Widget.GREEN_BLOB, 40, false);
            dispenseItem(Widget.BLUE_MARBLE, 40, false);
            dispenseItem(Widget.GOLDEN_EGG, 40, false);
            dispenseItem(Widget.BLUE_MARBLE, 40, false);
            dispenseItem(Widget.GREEN_BLOB, 40, false);
            dispenseItem(Widget.GREEN_BLOB, 40, false);
            dispenseItem(Widget.GOLDEN_EGG, 40, false);
            dispenseItem(Widget.GREEN_BLOB, 40, false);
            dispenseItem(Widget.GOLDEN_EGG, 40, false);
            dispenseItem(Widget.BLUE_MARBLE, 65, false);
            dispenseItem(Widget.GOLDEN_EGG, 60, false);
            dispenseItem(Widget.BLUE_MARBLE, 40, false);
            dispenseItem(Widget.GREEN_BLOB, 60, false);
        }
    }

    /**
     * Causes the conveyor control to advance a simulation step. Moves the belt and the items on it
     * forward, notifies the tools about items under them, detects press hits and removes items that
     * reach the end of the conveyor.
     * @return The distance the belt has moved.
     */
    final double advance(double dt, Debris debris) {
        // calculate new velocity and acceleration
        double prevVelocity = velocity;
        // Velocity is clamped to [0, MAX_VELOCITY]. With a 4 ms step it gains 1.6 per step when on
        // and loses 3 per step when off, so a full-speed belt stops in about 0.19 s.
        if (motorOn) velocity = Math.min(MAX_VELOCITY, velocity + dt * ACCEL_MULT);
        else velocity = Math.max(0, velocity - dt * BRAKE_MULT);
        // Difference quotient over the step, so dt must be positive. The result is 0 once the belt
        // is at full speed or fully stopped.
        double a = (velocity - prevVelocity) / dt;
        dynamics.setSpeed(velocity, a);
        // move the conveyor forward
        double space = velocity * dt;
        // The wheel turns by pi/2 - atan2(22, space), which equals atan(space / 22). It is 0 when
        // the belt is still and about 0.0254 rad for space 0.56 (140 * 0.004).
        double radAlpha = Math.atan2(22.0, space);
        // Space is never negative, so the angle only grows and stays in [0, 2*pi).
        alpha = (alpha + (Math.PI/2 - radAlpha)) % (2*Math.PI);
        position = (space + position) % Simulation.CONVEYOR_LENGTH;
        // move the items with the conveyor
        ConveyorItem overPress = press.currentItem, overPainter = painter.currentItem;
        // Stays at MAX_VALUE when no item remains, which forces a dispense below.
        double lastPosition = Double.MAX_VALUE;
        for (Iterator<I> ii = items.iterator(); ii.hasNext(); ) {
            I item = ii.next();
            double oldPosition = item.position;
            // Moves the item itself. Items are appended behind each other, so iteration runs from
            // the front-most item to the rear-most.
            double newPosition = (item.position += space);
            // notify the tools about items entering and leaving their range
            if (newPosition >= painter.end && overPainter == item) {
                overPainter = null;
                painter.notifySensedItem(null);
            } else if (newPosition >= painter.start && oldPosition < painter.start && overPainter == null) {
                painter.notifySensedItem(item);
            } else if (newPosition >= press.end && overPress == item) {
                overPress = null;
                press.notifySensedItem(null);
            } else if (newPosition >= Simulation.PRESS_POSITION - ConveyorItem.WIDTH && oldPosition < Simulation.PRESS_POSITION) {
                if (newPosition >= press.start && overPress == null) {
                    press.notifySensedItem(item);
                }
                // check whether the press has hit something
                double hp = press.extent();
                // The size passed is ITEM_MAX_HEIGHT - extent * MAX_EXTENT, for example 29 at full extent or
                // 39.5 at half. The offset is measured from the press centre, for example 20 when
                // the item is at 100. An item already smashed is never hit again.
                if (motorOn && !item.isSmashed() && hp > 0
                        && item.hit(Simulation.PRESS_POSITION - newPosition, Simulation.ITEM_MAX_HEIGHT - hp*PressControl.MAX_EXTENT)) {
                    // hit!
                    sim.errorDetected();
                    item.smash(hp, debris);
                }
            }
            // Exiting items go to `completed` before removal and do not update lastPosition, so
            // lastPosition ends as the rear-most remaining item.
            if (newPosition >= Simulation.EXIT_POSITION) { // remove item from conveyor
                completed.add(item);
                ii.remove();
            }
            else lastPosition = newPosition; // calculate the last position on the belt
        }
        // dispense new items on the belt if needed
        if (lastPosition >= 25) {
            // A new item is added once the rear-most item has moved to 25 or beyond. It is placed
            // 40 to 80 units behind that item, for example 25.3 - 60 = -34.7. The fixed seed makes
            // the sequence repeat from run to run.
            dispenseItem(widgetKinds[FORCED_WIDGET_TYPE < 0 ? random.nextInt(widgetKinds.length) : FORCED_WIDGET_TYPE],
                    (40 + random.nextDouble() * DISTANCE_VARIANCE), true);
        }
        return space;
    }

    //------------------------------------------------------------------------------------------

    @Override
    public Iterator<I> iterator() {
        return items.iterator();
    }

    /**
     * Blocks until an item passes EXIT_POSITION. Each completed item is returned to exactly one
     * caller.
     */
    public I awaitNextCompletedItem() throws InterruptedException {
        return completed.take();
    }

    public double getPosition() {
        return position;
    }

    public double getWheelAngle() {
        return alpha;
    }

    public double getVelocity() {
        return velocity;
    }

    //------------------------------------------------------------------------------------------

    /**
     * Creates a new item and places it on the conveyor.
     * @param kind The widget type to create
     * @param distance The distance between this item and the last submitted one (before any adjustment is applied)
     * @param attemptSeparation Whether to place a green blob at the ideal distance behind a nearby
     *  blue marble (refer to {@link #IDEAL_SEPARATION})
     */
    private void dispenseItem(Widget kind, double distance, boolean attemptSeparation) {
        // Positions are relative to the last item in the deque, so items must always be appended
        // in back-to-front order.
        I newcomer = itemFactory.apply(kind);
        // get the last item on the conveyor
        ConveyorItem prev = items.peekLast();
        // identify where to place the item on the conveyor
        double ppos;
        newcomer.position = ppos = (prev == null) ? Simulation.ENTRY_POSITION : prev.position - distance;
        if (prev != null && attemptSeparation && kind == Widget.GREEN_BLOB) {
            // look for a blue marble close ahead of the new item
            for (Iterator<I> pp = items.descendingIterator(); pp.hasNext(); ) {
                ConveyorItem item = pp.next();
                double cd = item.position - ppos;
                // Scanning starts at the rear and moves forward, so gaps only grow. The scan stops
                // at the first item more than IDEAL_SEPARATION + WIDTH (190) ahead.
                if (cd < IDEAL_SEPARATION + ConveyorItem.WIDTH) {
                    if (item.kind == Widget.BLUE_MARBLE
                            && Math.abs(cd - IDEAL_SEPARATION) < ConveyorItem.WIDTH) {
                        // rd is the gap to the last item after the move. The move is kept only if
                        // that gap stays at least DISTANCE_VARIANCE. For example, last item at 25,
                        // distance 50 and a marble at 120 give cd 145 and rd 65. The blob then
                        // moves from -25 to -40, exactly 160 behind the marble.
                        double rd = distance - cd + IDEAL_SEPARATION;
                        if (rd >= DISTANCE_VARIANCE) {
                            newcomer.position = ppos + cd - IDEAL_SEPARATION;
                            break;
                        }
                    }
                } else break;
            }
        }
        items.addLast(newcomer);
    }

    /**
     * Only sets the flag. The belt then accelerates over following steps rather than jumping to
     * full speed.
     */
    public void on() {
        motorOn = true;
    }

    public void off() {
        motorOn = false;
    }
}
