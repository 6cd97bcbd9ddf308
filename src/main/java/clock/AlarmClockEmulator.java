/*
 * Connects a ClockState model to a ClockDisplay view built for it, and exposes the model as clock
 * input and the view as clock output.
 */
package clock;

import clock.io.ClockInput;
import clock.io.ClockOutput;
import clock.view.ClockDisplay;

import javax.swing.UIManager;

import util.ui.GraphicsAcceleration;

public class AlarmClockEmulator {
    private final ClockState model = new ClockState();
    /**
     * Initialised after model because the view is created for that already-built model.
     */
    private final ClockDisplay view = ClockDisplay.createViewFor(model);

    public ClockInput getInput() {
        return model;
    }

    public ClockOutput getOutput() {
        return view;
    }

    static {
        // Runs once when the class loads, before any emulator is built; a look-and-feel failure is
        // ignored and leaves the default.
        GraphicsAcceleration.enable();
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignored) {}
    }
}
