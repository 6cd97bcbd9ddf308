/*
 * Runs the tool rules of a factory simulation by calling the press, conveyor and painter step
 * methods directly with a fixed step, without letting time run on its own. The Simulation is given
 * a view factory for each widget kind and a debris fragment factory whose fragments draw nothing.
 */
package factory.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;

import org.junit.jupiter.api.Test;

import factory.model.Widget;
import factory.view.widgets.BlueMarbleView;
import factory.view.widgets.GoldenEggView;
import factory.view.widgets.GreenBlobView;
import factory.view.widgets.WidgetView;

/** The rules that the tools rest on, with the simulation stepped by hand. */
class ToolControlTest {

    /**
     * The step passed to each press, advance and paint call; 1000 steps make 4 units of the
     * simulation's time.
     */
    private static final double DT = 0.004;

    private final Simulation<WidgetView> sim = new Simulation<>(
            widget -> switch (widget) {
                case BLUE_MARBLE -> BlueMarbleView::new;
                case GREEN_BLOB -> GreenBlobView::new;
                case GOLDEN_EGG -> GoldenEggView::new;
            },
            offset -> new Debris.Fragment(0, 0, offset, 0, 0, 0) {
                @Override
                public void draw(Graphics2D g) {
                    // not drawn
                }
            });

    @Test
    void anItemUnderAToolIsReportedOnce() throws InterruptedException {
        WidgetView marble = new BlueMarbleView(sim);
        sim.press.notifySensedItem(marble);
        sim.press.waitFor(Widget.BLUE_MARBLE);
        // The first waitFor has already taken the report of the first marble, so this second
        // waiter should block. It is a daemon so that a waiter left blocked does not keep the JVM
        // running.
        Thread waiter = new Thread(() -> sim.press.waitFor(Widget.BLUE_MARBLE));
        waiter.setDaemon(true);
        waiter.start();
        // the same marble again, and another kind, are not reported
        sim.press.notifySensedItem(null);
        sim.press.notifySensedItem(marble);
        sim.press.notifySensedItem(new GreenBlobView(sim));
        // After 300 ms the waiter must still be waiting: a null, the same marble again and a green
        // blob each fail to release it.
        waiter.join(300);
        assertTrue(waiter.isAlive());
        // Only a new blue marble releases it, within 2 s.
        sim.press.notifySensedItem(new BlueMarbleView(sim));
        waiter.join(2000);
        assertFalse(waiter.isAlive());
    }

    @Test
    void pressingWithTheBeltRunningSmashesAnItem() {
        sim.conveyor.on();
        boolean smashed = false;
        for (int step = 0; step < 1000 && !smashed; step++) {
            // The press is turned on again each time it goes inactive, so it keeps pressing for up
            // to 1000 steps while the belt runs.
            if (!sim.press.isActive()) {
                sim.press.active = true;
            }
            sim.press.press(DT, sim.debris);
            sim.conveyor.advance(DT, sim.debris);
            for (WidgetView item : sim.conveyor) {
                smashed |= item.isSmashed();
            }
        }
        assertTrue(smashed);
    }

    @Test
    void pressingOnABlobAlreadyUnderThePressWithTheBeltRunningSmashesIt() {
        sim.conveyor.on();
        WidgetView blob = null;
        while (blob == null) {
            sim.conveyor.advance(DT, sim.debris);
            for (WidgetView item : sim.conveyor) {
                // The blob chosen must lie between 1 and 2 past the press's start.
                if (item.kind == Widget.GREEN_BLOB && item.position > sim.press.start + 1 && item.position < sim.press.start + 2) {
                    blob = item;
                }
            }
        }
        // The press is turned on once only, and the blob must be smashed within 100 steps of
        // pressing while the belt keeps moving.
        sim.press.active = true;
        for (int step = 0; step < 100; step++) {
            sim.press.press(DT, sim.debris);
            sim.conveyor.advance(DT, sim.debris);
        }
        assertTrue(blob.isSmashed());
    }

    @Test
    void anEggsLowerHalfIsHitOnlyWithinItsOutline() {
        WidgetView egg = new GoldenEggView(sim);
        // the lower half is 18 high and 30 wide, its middle 15 from the left
        assertFalse(egg.hit(29, 10));
        // The same x of 29 misses at height 10 and hits at height 18.
        assertTrue(egg.hit(29, 18));
    }

    @Test
    void paintingWithNothingUnderTheGunSplatters() {
        assertFalse(sim.splatter.iterator().hasNext());
        sim.painter.active = true;
        // One paint step with the gun active and nothing placed under it must leave splatter where
        // there was none.
        sim.painter.paint(DT, sim.debris, sim.splatter);
        assertTrue(sim.splatter.iterator().hasNext());
    }
}
