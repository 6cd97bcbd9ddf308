package examples;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;
import factory.simulation.Factory;

/**
 * A user's factory controller: one thread per tool. Each waits for its kind of widget, stops the
 * belt, performs its action, and restarts the belt once no tool is busy. With any command-line
 * argument the factory runs in test mode.
 */
public class FactoryExample {

    private static final Object lock = new Object();
    /**
     * The number of tools in the middle of an action; guarded by lock.
     */
    private static int busyTools = 0;

    public static void main(String[] args) {
        if (args.length > 0) {
            // Must come before the Factory is created.
            Factory.enableTestMode();
        }
        Factory factory = new Factory();
        Conveyor conveyor = factory.getConveyor();
        startTool(factory.getPressTool(), Widget.GREEN_BLOB, conveyor);
        startTool(factory.getPaintTool(), Widget.BLUE_MARBLE, conveyor);
    }

    private static void startTool(Tool tool, Widget kind, Conveyor conveyor) {
        new Thread(() -> {
            while (true) {
                tool.waitFor(kind);
                synchronized (lock) {
                    busyTools++;
                    // The belt is stopped under the lock, so a tool that finishes cannot restart
                    // it between the count and the stop.
                    conveyor.off();
                }
                // Done outside the lock, so the other tool can stop the belt and work at the same
                // time.
                tool.performAction();
                synchronized (lock) {
                    busyTools--;
                    // Only the last tool to finish restarts the belt.
                    if (busyTools == 0) {
                        conveyor.on();
                    }
                }
            }
        }).start();
    }
}
