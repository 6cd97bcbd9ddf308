package examples;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import train.model.Route;
import train.model.Segment;
import train.view.TrainView;

/**
 * A user's train program: one train per route, each in its own thread, holding a few segments at
 * a time. One shared monitor keeps track of the busy segments, so that no train enters one: it
 * waits in the monitor, outside enter().
 */
public class TrainExample {

    private static final int ROUTES = 20, TRAIN_LENGTH = 3;

    /**
     * Segments held or reserved by some train; guarded by its own monitor.
     */
    private static final Set<Segment> busy = new HashSet<>();

    public static void main(String[] args) {
        TrainView view = new TrainView();
        for (int i = 0; i < ROUTES; i++) {
            Route route = view.loadRoute();
            new Thread(() -> runTrain(route)).start();
        }
    }

    private static void runTrain(Route route) {
        Deque<Segment> train = new ArrayDeque<>();
        Segment next = null;
        try {
            while (true) {
                Segment segment = route.next();
                // Reserving before entering makes a train wait here, never inside enter().
                reserve(segment);
                // Holds a segment that is reserved but not yet entered, so an interrupt frees it
                // too.
                next = segment;
                next.enter();
                train.addFirst(next);
                next = null;
                // A train holds at most TRAIN_LENGTH segments: entering a fourth exits the oldest.
                if (train.size() > TRAIN_LENGTH) {
                    Segment tail = train.removeLast();
                    // Exited before it is released, so no other train enters it while this one is
                    // still there.
                    tail.exit();
                    release(tail);
                }
            }
        } catch (InterruptedException e) {
            // the train stops: it frees what it holds and its thread ends
            if (next != null) {
                // Reserved but never entered: it is released without exit().
                release(next);
            }
            for (Segment segment : train) {
                segment.exit();
                release(segment);
            }
        }
    }

    private static void reserve(Segment segment) throws InterruptedException {
        synchronized (busy) {
            while (busy.contains(segment)) {
                busy.wait();
            }
            busy.add(segment);
        }
    }

    private static void release(Segment segment) {
        synchronized (busy) {
            busy.remove(segment);
            // Waiters may want different segments, so all of them are woken to check their own.
            busy.notifyAll();
        }
    }
}
