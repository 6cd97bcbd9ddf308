/*
 * Builds the simulated machine state, a supervisor over it and its Swing view, and exposes the
 * state through a WashingIO whose calls forward to the state. startSimulation starts a
 * max-priority thread that sleeps and then advances the state by the measured elapsed time, in an
 * endless loop. It can run only once, because a Thread cannot be started twice.
 */
package wash.simulation;

import util.ThreadUtil;
import util.ui.GraphicsAcceleration;
import util.ui.SwingAccess;

import wash.io.WashingIO;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;
import wash.simulation.view.WashingView;

public class WashingSimulator {
    static {
        // Runs once when the class initializes, before any view is built.
        GraphicsAcceleration.enable();
    }

    private final Thread simulationThread = new Thread(this::runSimulation);
    private final WashingState state;
    private final WashingSupervisor supervisor;
    private final WashingView view;

    public WashingSimulator(int speed) {
        state = new WashingState(speed);
        supervisor = new WashingSupervisor(state);
        // Creates the view through SwingAccess.getConfined with its refresh timer already started,
        // and keeps the returned view.
        view = SwingAccess.getConfined(() ->
            new WashingView(state, supervisor).startRefreshTimer());
    }

    public WashingIO startSimulation() {
        simulationThread.start();
        return io;
    }

    private final WashingIO io = new WashingIO() {
        @Override public void heat(boolean on) { state.heat(on); }
        @Override public void fill(boolean on) { state.fill(on); }
        @Override public void drain(boolean on) { state.drain(on); }
        // Any lock request, on or off, first disables the state's direct controls.
        @Override public void lock(boolean on) {
            state.disableDirectControls();
            state.lock(on);
        }
        @Override public void setSpinMode(Spin kind) { state.setSpinMode(kind); }
        @Override public int awaitButton() throws InterruptedException {
            return state.awaitButton();
        }
        @Override public double getWaterLevel() { return state.getWaterLevel(); }
        @Override public double getTemperature() { return state.getTemperature(); }
        @Override public String toString() {
            return supervisor.getStatusReport();
        }
    };

    private void runSimulation() {
        // advance the simulated state at a fixed tick derived from the speed factor
        final int intervalNs = Math.max(50000000 / state.speed, 10000);
        final int intervalMs = intervalNs / 1000000, diffNs = intervalNs % 1000000;
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        for (long last=System.nanoTime(); ; ) {
            ThreadUtil.sleepUninterruptibly(intervalMs, diffNs);
            final long now = System.nanoTime();
            // Passes the measured nanoTime difference rather than the nominal interval, so
            // oversleeping does not slow simulated time.
            state.update(now - last);
            last = now;
        }
    }
}
