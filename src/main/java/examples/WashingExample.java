package examples;

import wash.io.WashingIO;
import wash.simulation.WashingSimulator;

/**
 * A user's control program, in short: it prints each button pressed and, on button 3, runs
 * program 3 (drain until empty, stop the pump, unlock).
 */
public class WashingExample {

    private static final int SPEED = 50;

    public static void main(String[] args) throws InterruptedException {
        WashingIO io = new WashingSimulator(SPEED).startSimulation();
        while (true) {
            int button = io.awaitButton();
            System.out.println("button " + button + " pressed");
            if (button == 3) {
                // Locked before draining and unlocked only after the pump has stopped.
                io.lock(true);
                io.drain(true);
                // Polls the level every 100 ms until the drum is empty.
                while (io.getWaterLevel() > 0) {
                    Thread.sleep(100);
                }
                io.drain(false);
                io.lock(false);
                System.out.println("program 3 done: " + io);
            }
        }
    }
}
