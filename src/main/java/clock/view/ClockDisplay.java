/*
 * Shows the clock's time and alarm bell on a red LED panel and turns each button press into a
 * UserInput queued on ClockState. createViewFor builds the window through SwingAccess.getConfined.
 * Output calls arrive on the clock program's threads and are posted with invokeLater, so the
 * digits, the bell, flashesLeft and the flashing timer are touched only on the event thread.
 * alarm() resets the flash count and restarts the timer, which toggles the panel until the count
 * runs out.
 */
package clock.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import clock.ClockState;
import clock.io.ClockInput.UserInput;
import clock.io.ClockInput.UserInput.Choice;
import clock.io.ClockOutput;
import util.ui.SwingAccess;
import util.ui.led.LedColon;
import util.ui.led.LedDigit;
import util.ui.led.LedPanel;

/**
 * The alarm clock's window: the time (hh:mm:ss) and the bell on a red LED panel, and the controls
 * with which the person sets the time and the alarm. Output calls come from the clock program's
 * threads, so they are posted to the event thread.
 */
public class ClockDisplay implements ClockOutput {

    static final double LED_SPACING = 0.15, LED_SHEAR = 0.1;
    static final int LED_HEIGHT = 80;
    /** The alarm flashes the panel this many times, each half a period off. */
    private static final int FLASHES = 3, FLASH_PERIOD = 120;

    /**
     * Tens and units of hours, minutes and seconds, in that order; displayTime fills them by
     * index.
     */
    final LedDigit[] digits = { new LedDigit(), new LedDigit(), new LedDigit(), new LedDigit(), new LedDigit(), new LedDigit() };
    final AlarmIndicator bell = new AlarmIndicator();
    /**
     * The panel's order sets the layout: two digits, colon, two digits, colon, two digits, then
     * the bell.
     */
    final LedPanel leds = new LedPanel(LedPanel.Tone.RED, LED_SPACING, LED_SHEAR,
            digits[0], digits[1], new LedColon(), digits[2], digits[3], new LedColon(), digits[4], digits[5], bell);
    private final Timer flasher;
    /**
     * How many more times the panel must come back lit before the flashing stops.
     */
    private int flashesLeft = 0;

    public static ClockDisplay createViewFor(ClockState model) {
        return SwingAccess.getConfined(() -> new ClockDisplay(model));
    }

    private ClockDisplay(ClockState model) {
        JFrame frame = new JFrame("Alarm Clock");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        leds.setPreferredSize(new Dimension(leds.calculateWidth(LED_HEIGHT), LED_HEIGHT));
        bell.setEnabled(false);
        JPanel ledBox = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        ledBox.setBackground(leds.getBackground());
        ledBox.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        ledBox.add(leds);
        frame.add(ledBox, BorderLayout.CENTER);

        // The spinner bounds keep each entered field within a day: 0 to 23 hours, 0 to 59 minutes
        // and seconds.
        JSpinner hours = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1)),
                 minutes = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1)),
                 seconds = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
        JPanel controls = new JPanel();
        controls.add(hours);
        controls.add(new JLabel(":"));
        controls.add(minutes);
        controls.add(new JLabel(":"));
        controls.add(seconds);
        for (Choice choice : Choice.values()) {
            String label = choice == Choice.SET_TIME ? "Set time" : choice == Choice.SET_ALARM ? "Set alarm" : "Alarm on/off";
            JButton button = new JButton(label);
            // The values are read when the button is clicked, and submitInput only queues them, so
            // the event thread never blocks here.
            button.addActionListener(e -> model.submitInput(new UserInput(choice,
                    (Integer) hours.getValue(), (Integer) minutes.getValue(), (Integer) seconds.getValue())));
            controls.add(button);
        }
        frame.add(controls, BorderLayout.SOUTH);

        // Each tick dims or lights the panel; it ends lit.
        flasher = new Timer(FLASH_PERIOD, e -> {
            leds.setEnabled(!leds.isEnabled());
            // Starting lit with FLASHES = 3, ticks 2, 4 and 6 light the panel and count down 3, 2,
            // 1 to 0, so the timer stops after six ticks (720 ms) with the panel lit.
            if (leds.isEnabled() && --flashesLeft <= 0) {
                ((Timer) e.getSource()).stop();
            }
        });
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    @Override
    public void displayTime(int hours, int minutes, int seconds) {
        SwingUtilities.invokeLater(() -> {
            // For 9:05:30 this gives 0, 9, 0, 5, 3, 0.
            int[] values = { hours / 10, hours % 10, minutes / 10, minutes % 10, seconds / 10, seconds % 10 };
            for (int i = 0; i < digits.length; i++) {
                digits[i].setDigit(values[i]);
            }
        });
    }

    @Override
    public void setAlarmIndicator(boolean on) {
        SwingUtilities.invokeLater(() -> bell.setEnabled(on));
    }

    @Override
    public void alarm() {
        SwingUtilities.invokeLater(() -> {
            flashesLeft = FLASHES;
            // A restart during a flash resets the count, so overlapping alarms still end lit.
            flasher.restart();
            Toolkit.getDefaultToolkit().beep();
        });
    }
}
