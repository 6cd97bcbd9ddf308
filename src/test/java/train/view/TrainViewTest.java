/*
 * Loads routes from one shared TrainView and drives them from test threads. The tests check the
 * following: a route is a cycle of segments about 20 units apart, routes meet at the very same
 * segment object, a second entry into an occupied segment throws, an interrupt ends enter, a train
 * thread that ends shows as TERMINATED in the sidebar, and every spaceship base lies on a route
 * point.
 */
package train.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import train.model.Route;
import train.model.Segment;
import train.view.autogen.RouteData;
import util.RandomSet;
import util.ui.SwingAccess;

// The constructor check is switched off for good once any route completes a lap, so it goes first.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrainViewTest {

    /**
     * One view for all tests, so every route loaded stays in the same view and window.
     */
    private static final TrainView view = new TrainView();
    /**
     * find takes the first two integers after a '(' in a segment's text, used as x and y.
     */
    private static final Pattern COORDINATES = Pattern.compile("\\((\\d+),(\\d+)");

    private static int[] coordinates(Segment segment) {
        Matcher m = COORDINATES.matcher(segment.toString());
        assertTrue(m.find(), segment.toString());
        return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
    }

    /** One lap of the route, from wherever it stands. */
    private static List<Segment> lap(Route route) {
        List<Segment> lap = new ArrayList<>();
        Segment first = route.next();
        for (Segment s = first; lap.isEmpty() || s != first; s = route.next()) {
            lap.add(s);
        }
        return lap;
    }

    private static class Train {
        Train(Route route) {
            // Calls next inside a constructor, which the route must refuse.
            route.next();
        }
    }

    @Test
    @Order(1)
    void nextFromAConstructorIsRefused() {
        Route route = view.loadRoute();
        assertThrows(IllegalStateException.class, () -> new Train(route));
    }

    @Test
    @Order(2)
    void aTrainAdvancesSegmentBySegmentAndSharesCrossings() {
        // Two routes loaded in turn, which must share at least one segment.
        List<Segment> first = lap(view.loadRoute()), second = lap(view.loadRoute());
        assertTrue(first.size() > 50, "" + first.size());
        for (int i = 0; i < first.size(); i++) {
            // (i + 1) % size wraps the last segment back to the first, so the closing step of the
            // cycle is checked too.
            int[] a = coordinates(first.get(i)), b = coordinates(first.get((i + 1) % first.size()));
            double step = Math.hypot(a[0] - b[0], a[1] - b[1]);
            // Euclidean distance between neighbouring coordinates: for example, (0,0) to (20,0)
            // gives 20, inside the 18 to 22 band.
            assertTrue(step > 18 && step < 22, "step " + step + " at " + i);
        }
        Set<Segment> shared = new HashSet<>(first);
        shared.retainAll(second);
        assertFalse(shared.isEmpty());
        // a crossing is one segment, the same for both routes
        Segment crossing = shared.iterator().next();
        // indexOf matches by equals; assertSame then requires the very same object, not an equal
        // copy.
        assertSame(crossing, second.get(second.indexOf(crossing)));
    }

    @Test
    @Order(3)
    void twoTrainsEnteringOneSegmentCollide() throws Exception {
        Route first = view.loadRoute(), second;
        Set<Segment> shared = new HashSet<>();
        // New second routes are loaded until one shares a segment with first. Each pass laps both
        // routes again and refills shared from first before keeping only what second has.
        do {
            second = view.loadRoute();
            shared.addAll(lap(first));
            shared.retainAll(lap(second));
        } while (shared.isEmpty());
        Segment crossing = shared.iterator().next();
        Route other = second;
        // The first route is driven to the crossing and enters it on another thread. get rethrows
        // any failure and bounds the wait to 5 s.
        CompletableFuture.runAsync(() -> {
            while (first.next() != crossing) {
                // on to the crossing
            }
            try {
                crossing.enter();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }).get(5, TimeUnit.SECONDS);
        // The test thread brings the second route to the same segment; the first train still holds
        // it, so enter must throw.
        while (other.next() != crossing) {
            // on to the crossing
        }
        IllegalStateException e = assertThrows(IllegalStateException.class, crossing::enter);
        assertTrue(e.getMessage().startsWith("Entered busy segment"), e.getMessage());
    }

    @Test
    @Order(4)
    void anInterruptEndsEnter() {
        Segment segment = view.loadRoute().next();
        // The interrupt flag is set before enter is called, and enter must end with
        // InterruptedException.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, segment::enter);
    }

    @Test
    @Order(5)
    void aTrainThatEndsShowsAsTerminated() throws Exception {
        // The first frame is taken as the view's window, and the first JList found inside it as
        // the sidebar.
        JList<?> sidebar = SwingAccess.getConfined(() -> find(Frame.getFrames()[0], JList.class));
        CompletableFuture<String> shown = new CompletableFuture<>();
        SwingAccess.getConfined(() -> {
            sidebar.getModel().addListDataListener(new ListDataListener() {
                @Override public void contentsChanged(ListDataEvent e) {
                    // Events with a negative index are ignored; the first real row change
                    // completes the future with that row's label text.
                    if (e.getIndex0() >= 0) {
                        shown.complete(((JLabel) sidebar.getModel().getElementAt(e.getIndex0())).getText());
                    }
                }
                @Override public void intervalAdded(ListDataEvent e) { }
                @Override public void intervalRemoved(ListDataEvent e) { }
            });
            return null;
        });
        Route route = view.loadRoute();
        // The thread's whole body is one next call, so it ends right after; the sidebar row must
        // then read TERMINATED.
        Thread train = new Thread(route::next);
        train.start();
        train.join();
        assertEquals("TERMINATED", shown.get(5, TimeUnit.SECONDS));
    }

    @Test
    void everySpaceshipBaseIsOnASegment() throws Exception {
        // The bases are a private static field of TrackFrame, read by reflection with a null
        // target.
        Field field = TrainView.TrackFrame.class.getDeclaredField("SPACESHIP_BASES");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        RandomSet<int[]> bases = (RandomSet<int[]>) field.get(null);
        // 13 bases: 1000 picks miss one with a chance of about 1e-32
        for (int i = 0; i < 1000; i++) {
            int[] base = bases.pick();
            assertTrue(Arrays.stream(RouteData.ROUTES).anyMatch(route -> {
                // A route string packs points as character pairs, x then y, compared here as char
                // codes, so a base must match a pair at an even offset.
                for (int k = 0; k + 1 < route.length(); k += 2) {
                    if (route.charAt(k) == base[0] && route.charAt(k + 1) == base[1]) {
                        return true;
                    }
                }
                return false;
            }), base[0] + "," + base[1]);
        }
    }

    /**
     * Depth-first search that checks each component before its children and returns the first
     * match, or null if none.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
