package examples;

import lift.view.LiftView;
import lift.view.Passenger;

/**
 * A user's lift program: a lift thread goes up and down and opens the doors at each floor, and a
 * few passenger threads, each taking a new passenger on every trip, wait for the lift. They meet
 * in one shared monitor.
 */
public class LiftExample {

    private static final int FLOORS = 5, MAX_PASSENGERS = 4, PASSENGER_THREADS = 6;

    /** The lift's state as the threads share it; every access holds this monitor. */
    private static class Monitor {
        /**
         * walking counts passengers between awaitEntry and entered, or between awaitExit and
         * exited; the lift must not leave while any walk.
         */
        private int floor = 0, load = 0, walking = 0;
        private boolean doorsOpen = false;
        private final int[] waitingToEnter = new int[FLOORS], waitingToExit = new int[FLOORS];

        synchronized void arrived(int floor) {
            this.floor = floor;
            doorsOpen = true;
            // Wakes every waiter; each one checks its own condition again.
            notifyAll();
        }

        /** Waits until no one walks, wants out here, or waits here with room in the cage. */
        synchronized void awaitReadyToLeave() throws InterruptedException {
            while (walking > 0 || waitingToExit[floor] > 0 || (waitingToEnter[floor] > 0 && load < MAX_PASSENGERS)) {
                wait();
            }
            // Cleared in the same monitor call as the check, so no passenger can start entering
            // once the lift has decided to leave.
            doorsOpen = false;
        }

        synchronized void awaitEntry(int from) throws InterruptedException {
            waitingToEnter[from]++;
            // Wakes the lift, whose leave condition may now hold it on this floor.
            notifyAll();
            // A full cage makes the passenger wait for a later visit; load++ under the same lock
            // reserves the place.
            while (!doorsOpen || floor != from || load == MAX_PASSENGERS) {
                wait();
            }
            waitingToEnter[from]--;
            load++;
            // Counted as walking before the monitor is released, so the lift waits for enterLift
            // and entered().
            walking++;
        }

        synchronized void entered(int to) {
            walking--;
            // The destination is counted in the same call that ends the walk, so the lift never
            // sees this passenger as neither walking nor waiting.
            waitingToExit[to]++;
            notifyAll();
        }

        synchronized void awaitExit(int to) throws InterruptedException {
            while (!doorsOpen || floor != to) {
                wait();
            }
            // waitingToExit still counts this passenger until exited(), so the lift stays.
            walking++;
        }

        synchronized void exited(int to) {
            walking--;
            waitingToExit[to]--;
            // The cage's place is freed only after the passenger has walked out.
            load--;
            notifyAll();
        }
    }

    public static void main(String[] args) {
        LiftView view = new LiftView(FLOORS, MAX_PASSENGERS);
        Monitor monitor = new Monitor();

        new Thread(() -> {
            try {
                // The direction turns at floors 0 and FLOORS - 1: 0, 1, 2, 3, 4, 3, 2...
                for (int floor = 0, direction = 1; ; floor += direction) {
                    // The doors open fully before the monitor reports them open.
                    view.openDoors(floor);
                    monitor.arrived(floor);
                    monitor.awaitReadyToLeave();
                    // doorsOpen is already false here, so no passenger enters while the doors
                    // close.
                    view.closeDoors();
                    if (floor + direction < 0 || floor + direction >= FLOORS) {
                        direction = -direction;
                    }
                    view.moveLift(floor, floor + direction);
                }
            } catch (InterruptedException e) {
                // the lift stops
            }
        }).start();

        for (int i = 0; i < PASSENGER_THREADS; i++) {
            new Thread(() -> {
                try {
                    while (true) {
                        // Each trip is a new passenger.
                        Passenger passenger = view.createPassenger();
                        int from = passenger.getStartFloor(), to = passenger.getDestinationFloor();
                        passenger.begin();
                        monitor.awaitEntry(from);
                        passenger.enterLift();
                        monitor.entered(to);
                        monitor.awaitExit(to);
                        passenger.exitLift();
                        monitor.exited(to);
                        passenger.end();
                    }
                } catch (InterruptedException e) {
                    // the passenger thread stops
                }
            }).start();
        }
    }
}
