/*
 * Checks a clock view against its model in two ways: it paints the view's LED panel into an image
 * and compares every pixel with a panel built from known digits, and it drives the view's spinners
 * and buttons and reads back what the model queues. The model and the view made for it are fields,
 * so under JUnit's default of one instance per test method each test starts with a fresh pair.
 */
package clock.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

import clock.ClockState;
import clock.io.ClockInput.UserInput;
import clock.io.ClockInput.UserInput.Choice;
import util.ui.SwingAccess;
import util.ui.led.LedColon;
import util.ui.led.LedDigit;
import util.ui.led.LedPanel;

class ClockDisplayTest {

    private final ClockState model = new ClockState();
    private final ClockDisplay display = ClockDisplay.createViewFor(model);

    /**
     * Paints the panel at the given height and the width it asks for, then returns its pixels row
     * by row, width times height values. setSize comes before paint so the panel draws at that
     * size.
     */
    private static int[] pixels(LedPanel panel) {
        int width = panel.calculateWidth(ClockDisplay.LED_HEIGHT);
        BufferedImage image = new BufferedImage(width, ClockDisplay.LED_HEIGHT, BufferedImage.TYPE_INT_RGB);
        panel.setSize(width, ClockDisplay.LED_HEIGHT);
        panel.paint(image.getGraphics());
        return image.getRGB(0, 0, width, ClockDisplay.LED_HEIGHT, null, 0, width);
    }

    /** What the panel shows: the digits given and the bell lit or not. */
    private int[] shownOnDisplay() {
        // The panel is painted inside SwingAccess.getConfined, and its pixels come back as that
        // call's result.
        return SwingAccess.getConfined(() -> pixels(display.leds));
    }

    /**
     * Needs six values, one per digit, in the order tens and units of hours, minutes and seconds,
     * with a colon after each pair and the bell last. Tone, spacing and shear come from
     * ClockDisplay's constants, so a panel built any other way fails the pixel comparison.
     */
    private static int[] expected(boolean bellOn, int... values) {
        return SwingAccess.getConfined(() -> {
            LedDigit[] d = new LedDigit[6];
            for (int i = 0; i < d.length; i++) {
                d[i] = new LedDigit();
                d[i].setDigit(values[i]);
            }
            AlarmIndicator bell = new AlarmIndicator();
            bell.setEnabled(bellOn);
            return pixels(new LedPanel(LedPanel.Tone.RED, ClockDisplay.LED_SPACING, ClockDisplay.LED_SHEAR,
                    d[0], d[1], new LedColon(), d[2], d[3], new LedColon(), d[4], d[5], bell));
        });
    }

    @Test
    void theTimeShowsOnTheDigitsAndTheBellFollowsTheIndicator() {
        display.displayTime(12, 34, 56);
        assertArrayEquals(expected(false, 1, 2, 3, 4, 5, 6), shownOnDisplay());
        // Only the last digit differs here, which shows that the comparison catches a single
        // digit.
        assertFalse(Arrays.equals(expected(false, 1, 2, 3, 4, 5, 7), shownOnDisplay()));
        display.setAlarmIndicator(true);
        assertArrayEquals(expected(true, 1, 2, 3, 4, 5, 6), shownOnDisplay());
        // The bell is switched off again so the last check depends on the time alone.
        display.setAlarmIndicator(false);
        // Single-digit values get a leading zero: 7, 5, 0 must show as 07:05:00.
        display.displayTime(7, 5, 0);
        assertArrayEquals(expected(false, 0, 7, 0, 5, 0, 0), shownOnDisplay());
    }

    /**
     * Searches depth first in component order and does not look inside a match. When it looks for
     * buttons, a spinner is not a match, so the search reaches the spinner's arrow buttons too.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type, List<T> found) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            } else if (c instanceof Container) {
                find((Container) c, type, found);
            }
        }
        return found;
    }

    @Test
    void whatThePersonSetsComesOutOfTheModelInOrder() throws InterruptedException {
        SwingAccess.getConfined(() -> {
            // the newest window is this test's
            Frame frame = Frame.getFrames()[Frame.getFrames().length - 1];
            List<JSpinner> spinners = find(frame, JSpinner.class, new ArrayList<>());
            List<AbstractButton> buttons = find(frame, AbstractButton.class, new ArrayList<>());
            // the three buttons with a label, after the spinners' arrows
            buttons.removeIf(button -> button.getText().isEmpty());
            spinners.get(0).setValue(6);
            spinners.get(1).setValue(30);
            spinners.get(2).setValue(15);
            // Button 1 must set the alarm from 6:30:15.
            buttons.get(1).doClick();
            // Only the hour changes, so the next input must keep 30 and 15.
            spinners.get(0).setValue(23);
            buttons.get(0).doClick();
            buttons.get(2).doClick();
            return null;
        });
        // Inputs have to come out in the order of the clicks: alarm, then time, then toggle.
        assertEquals(new UserInput(Choice.SET_ALARM, 6, 30, 15), model.awaitInput());
        assertEquals(new UserInput(Choice.SET_TIME, 23, 30, 15), model.awaitInput());
        assertEquals(Choice.TOGGLE_ALARM, model.awaitInput().choice());
    }
}
