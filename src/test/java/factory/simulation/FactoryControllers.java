package factory.simulation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;

/** Controllers for the factory tests, and a look at the window as its user sees it. */
class FactoryControllers {

    /** One thread per tool; the belt restarts only when no tool is busy. */
    static void startCorrectController(Factory factory) {
        // Tools share one counter of how many are mid-action, guarded by this lock, so the belt
        // stops when any tool starts and restarts only after the last one finishes.
        Object lock = new Object();
        // A one-element array, because a lambda can only capture effectively final locals.
        int[] busy = { 0 };
        Conveyor conveyor = factory.getConveyor();
        for (Tool tool : List.of(factory.getPressTool(), factory.getPaintTool())) {
            Widget kind = tool == factory.getPressTool() ? Widget.GREEN_BLOB : Widget.BLUE_MARBLE;
            startDaemon(() -> {
                while (true) {
                    tool.waitFor(kind);
                    // The increment and the stop happen under one lock, so a tool that is
                    // finishing cannot restart the belt between them.
                    synchronized (lock) {
                        busy[0]++;
                        conveyor.off();
                    }
                    tool.performAction();
                    synchronized (lock) {
                        if (--busy[0] == 0) {
                            conveyor.on();
                        }
                    }
                }
            });
        }
    }

    /**
     * Daemon threads, so these endless loops never keep the JVM alive once the tests end.
     */
    static void startDaemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    /** The components of the given class in the newest frame with the given title, in order. */
    static <T extends Component> List<T> componentsOf(String title, Class<T> type) {
        // Of several frames with the title, the last one in getFrames order is taken. If none
        // matches, the list is empty.
        Frame newest = null;
        for (Frame frame : Frame.getFrames()) {
            if (frame.getTitle().equals(title)) {
                newest = frame;
            }
        }
        List<T> found = new ArrayList<>();
        if (newest != null) {
            collect(newest, type, found);
        }
        return found;
    }

    /**
     * Depth first, a parent before its children. A match that is itself a Container is still
     * searched.
     */
    private static <T extends Component> void collect(Container container, Class<T> type, List<T> found) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                collect((Container) c, type, found);
            }
        }
    }
}
