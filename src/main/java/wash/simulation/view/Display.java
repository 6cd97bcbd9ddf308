/*
 * Builds the black display panel of a simulated washing machine: yellow LED read-outs for
 * temperature and elapsed time, a row of state icons, and a thin temperature bar, all placed
 * inside DISPLAY_RECT through ScaleState. Each widget is driven by a model listener that derives a
 * value and passes it to a setter such as setDigit or setVisible. When the model first reports a
 * failure mode, the temperature digits read E, R, R, O, R, and a Swing Timer starts toggling the
 * temperature panel and the icons chosen for that failure. The icons are line drawings on a
 * 650-unit-wide canvas, painted with a radial gradient.
 */
package wash.simulation.view;

import static util.ui.led.LedPanel.Tone.RED;
import static util.ui.led.LedPanel.Tone.YELLOW;
import static wash.simulation.view.MachineCover.DISPLAY_RECT;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import util.ui.ScaleState;
import util.ui.led.LedColon;
import util.ui.led.LedDigit;
import util.ui.led.LedPanel;

import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

class Display extends JPanel {

    /**
     * Timer delay in milliseconds; each tick toggles the on/off state, so one full blink takes
     * 1000 ms.
     */
    private static final int ERROR_FLASH_PERIOD = 500;

    private static final int MARGIN = 5;
    private static final int BAR_HEIGHT = 3;
    /**
     * Unscaled bar width; the bar's paint method scales drawing by the real width over this value.
     */
    private static final int BAR_WIDTH = DISPLAY_RECT.width - (2 * MARGIN);
    /**
     * Digit height is what remains after the top margin, the gap above the bar, the bottom margin
     * and the bar itself.
     */
    private static final int LED_DIGIT_HEIGHT = DISPLAY_RECT.height - (3 * MARGIN) - BAR_HEIGHT;
    private static final double LED_DIGIT_PADDING = 0.2;
    private static final double LED_ICON_PADDING = 0.4;
    private static final Stroke LED_BAR_STROKE = new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
    private static final Color LED_BAR_GREEN = new Color(0.5f, 1, 0.5f); // Hard-coded approximation of LED green color

    public Display(WashingState model, WashingSupervisor supervisor, ScaleState scaleState) {
        super(null);

        scaleState.scaleAutomatically(this, DISPLAY_RECT);
        setBackground(Color.BLACK);
        setOpaque(true);

        // LED panel for temperature
        var tempDigits = new LedDigit[]{new LedDigit(), new LedDigit(), new LedDigit(), new LedDigit(), new LedDigit()};
        // Temperature in tenths of a degree, capped at 999 so it fits three digits: 42.57 gives
        // 425, which reads 42.5 with the dot after the second digit. While boiling it is 100,
        // shown without the dot as 100.
        Supplier<Integer> temperatureSupplier = () -> model.isBoiling()
                ? 100 : Math.min(999, (int) (10.0 * model.getTemperature()));

        // The decimal dot only makes sense for the tenths reading, so it is hidden while boiling
        // and during a failure.
        model.addSwingListener(() -> model.getFailureMode() == null && !model.isBoiling(), tempDigits[1]::setDotVisible);
        model.addSwingListener(() -> {
            if (model.getFailureMode() != null) {
                return LedDigit.LEDS_E;
            }
            // A leading zero is not shown
            int hundreds = temperatureSupplier.get() / 100;
            return hundreds == 0 ? LedDigit.LEDS_SPACE : hundreds;
        }, tempDigits[0]::setDigit);
        // Tens of the tenths value: 425 / 10 % 10 = 2.
        model.addSwingListener(() -> model.getFailureMode() != null
                ? LedDigit.LEDS_R : temperatureSupplier.get() / 10 % 10, tempDigits[1]::setDigit);
        model.addSwingListener(() -> model.getFailureMode() != null
                ? LedDigit.LEDS_R : temperatureSupplier.get() % 10, tempDigits[2]::setDigit);
        // Normally the last two digits show a degree sign and C.
        model.addSwingListener(() -> model.getFailureMode() != null
                ? LedDigit.LEDS_O : LedDigit.LEDS_DEG, tempDigits[3]::setDigit);
        model.addSwingListener(() -> model.getFailureMode() != null
                ? LedDigit.LEDS_R : LedDigit.LEDS_C, tempDigits[4]::setDigit);
        var tempPanel = new LedPanel(LedPanel.Tone.YELLOW, LED_DIGIT_PADDING, 0, tempDigits);
        add(tempPanel);

        // Width follows from the digit height, so the panel keeps its proportions when scaled.
        int tempPanelWidth = tempPanel.calculateWidth(LED_DIGIT_HEIGHT);
        scaleState.scaleAutomatically(tempPanel, MARGIN, MARGIN, tempPanelWidth, LED_DIGIT_HEIGHT);

        // LED panel for time
        LedDigit timeDigit0 = new LedDigit(), timeDigit1 = new LedDigit(),
                timeDigit2 = new LedDigit(), timeDigit3 = new LedDigit();
        // Elapsed minutes are shown as hours:minutes. For example, 754 minutes gives 1, 2,
        // 34/10=3, 34%10=4, which reads "12:34". The tens-of-hours digit is blank below 600
        // minutes, matching the leading-zero rule used for temperature.
        model.addSwingListener(() -> model.getElapsedMinutes() < 10 * 60
                ? LedDigit.LEDS_SPACE : model.getElapsedMinutes() / 10 / 60 % 10, timeDigit0::setDigit);
        // When program 0 is active, the hour and minute digits show a dash instead of the elapsed
        // time.
        model.addSwingListener(() -> model.getCurrentProgram() == 0
                ? LedDigit.LEDS_DASH : model.getElapsedMinutes() / 60 % 10, timeDigit1::setDigit);
        model.addSwingListener(() -> model.getCurrentProgram() == 0
                ? LedDigit.LEDS_DASH : model.getElapsedMinutes() % 60 / 10, timeDigit2::setDigit);
        model.addSwingListener(() -> model.getCurrentProgram() == 0
                ? LedDigit.LEDS_DASH : model.getElapsedMinutes() % 60 % 10, timeDigit3::setDigit);
        var timePanel = new LedPanel(LedPanel.Tone.YELLOW, LED_DIGIT_PADDING, 0, timeDigit0, timeDigit1,
                new LedColon(), timeDigit2, timeDigit3);
        add(timePanel);

        int timePanelWidth = timePanel.calculateWidth(LED_DIGIT_HEIGHT);
        // The time panel is right-aligned, one margin from the right edge.
        scaleState.scaleAutomatically(timePanel, DISPLAY_RECT.width - timePanelWidth - MARGIN,
                MARGIN, timePanelWidth, LED_DIGIT_HEIGHT);

        // LED panel for other state information
        var heatIcon = new HeatIcon();
        var fillIcon = new FillIcon();
        var drainIcon = new DrainIcon();
        var lockedIcon = new LockedIcon();
        model.addOnStateChangeListener(model::isHeating, heatIcon::setVisible);
        model.addOnStateChangeListener(model::isFilling, fillIcon::setVisible);
        model.addOnStateChangeListener(model::isDraining, drainIcon::setVisible);
        model.addOnStateChangeListener(model::isLocked, lockedIcon::setVisible);
        var iconPanel = new LedPanel(LedPanel.Tone.YELLOW, LED_ICON_PADDING, 0,
                heatIcon, drainIcon, fillIcon, lockedIcon);
        add(iconPanel);

        // Width of the tens-of-hours digit, which is blank below 600 minutes.
        int timeWidth = (int) Math.round(timePanel.widthOf(timeDigit0, LED_DIGIT_HEIGHT));
        // Gap between the temperature and time panels, widened by that first time digit so the
        // icons are centred against the digits that are usually visible.
        int freeSpace = DISPLAY_RECT.width - 2 * MARGIN - timePanelWidth - tempPanelWidth + timeWidth;
        int iconPanelWidth = iconPanel.calculateWidth(LED_DIGIT_HEIGHT);
        // Starts after the temperature panel plus half of the space the icon panel does not use.
        scaleState.scaleAutomatically(iconPanel, MARGIN + tempPanelWidth + (freeSpace - iconPanelWidth) / 2, MARGIN,
                iconPanelWidth, LED_DIGIT_HEIGHT);

        // Temperature bar
        var temperatureBar = new JProgressBar(0, 100) {
            @Override
            public void paint(Graphics graphics) {
                var g2 = (Graphics2D) graphics;

                // Use antialiasing and scale element so that the value line is
                // drawn correctly, even if the bar has been stretched horizontally
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                // After this scale, all drawing uses unscaled x coordinates from 0 to BAR_WIDTH.
                g2.scale((double) getWidth() / BAR_WIDTH, 1);

                int value = getValue();
                // Filled width in unscaled units; if BAR_WIDTH were 200, a value of 40 would give
                // 80.
                double fillWidth = (double) (value * BAR_WIDTH) / 100.0;

                // Draw black background
                g2.setColor(Color.BLACK);
                g2.fillRect((int) fillWidth, 0, getWidth() - (int) fillWidth, getHeight());

                // Fill the background until the current value
                switch (supervisor.temperatureRange()) {
                    case IN_RANGE -> g2.setColor(LED_BAR_GREEN);
                    case ABOVE -> g2.setColor(isEnabled() ? RED.active : RED.dimmed);
                    default -> g2.setColor(YELLOW.active);
                }
                g2.fill(new Rectangle2D.Double(0, 0, fillWidth, getHeight()));

                // Draw lines
                g2.setStroke(LED_BAR_STROKE);
                g2.setColor(Color.BLACK);
                // A black line at every 1 % step up to the value splits the fill into LED-like
                // segments; a value of 40 draws 41 lines.
                for (int i = 0; i <= value; i++) {
                    double x = (double) (i * BAR_WIDTH) / 100.0;
                    g2.draw(new Line2D.Double(x, 0, x, getHeight()));
                }
            }
        };

        // The bar is full at 100 degrees; the cast truncates, so 42.9 shows as 42.
        model.addSwingListener(() -> Math.min(100, (int) model.getTemperature()), temperatureBar::setValue);

        scaleState.scaleAutomatically(temperatureBar, MARGIN, LED_DIGIT_HEIGHT + 2 * MARGIN,
                DISPLAY_RECT.width - 2 * MARGIN, BAR_HEIGHT);
        add(temperatureBar);

        // A timed error flasher for different components
        var flashers = new ArrayList<Consumer<Boolean>>();
        // Mutable flag that the failure handler sets and the timer lambda reads.
        var flashOn = new AtomicBoolean(false);
        var timer = new Timer(ERROR_FLASH_PERIOD, e -> {
            // The temperature panel's enabled state acts as the shared phase, so every flashing
            // part toggles in step with it.
            boolean newState = !tempPanel.isEnabled();
            tempPanel.setEnabled(newState);

            // If flashOn is set, the temperature bar flashes as well
            if (flashOn.get()) {
                temperatureBar.setVisible(newState);
            }

            flashers.forEach(c -> c.accept(newState));
        });

        model.addSwingListener(model::getFailureMode, failure -> {
            // Only the first failure is handled; once the timer runs, later reports change
            // nothing, and null means no failure.
            if (failure == null || timer.isRunning()) {
                return;
            }

            switch (failure) {
                // The heat icon is forced on and its brightness blinks, together with the
                // temperature bar.
                case OVERHEATING:
                    heatIcon.setVisible(true);
                    flashers.add(heatIcon::setEnabled);

                    // Flash the temperature bar as well
                    flashOn.set(true);
                    break;
                // The drain icon is shown dimmed and blinks by appearing and disappearing.
                case MECHANICAL_DAMAGE:
                    drainIcon.setVisible(true);
                    drainIcon.setEnabled(false);
                    flashers.add(drainIcon::setVisible);
                    break;
                // A draining overflow flashes both the drain and the fill icons.
                case DRAIN_OVERFLOWING:
                    drainIcon.setVisible(true);
                    flashers.add(drainIcon::setEnabled);
                    // fall through
                case OVERFILLING:
                    fillIcon.setVisible(true);
                    flashers.add(fillIcon::setEnabled);
                    break;
                // Overflowing while filling also flashes the lock icon through the cases below.
                case OVERFLOWING_WHILE_FILLING:
                    fillIcon.setVisible(true);
                    flashers.add(fillIcon::setEnabled);
                    // fall through
                case UNLOCKED_WITH_WATER:
                case USER_IN_DANGER:
                    // A hidden lock icon is shown dimmed and blinks in visibility; an icon that is
                    // already visible blinks in brightness instead.
                    if (!lockedIcon.isVisible()) {
                        lockedIcon.setVisible(true);
                        lockedIcon.setEnabled(false);
                        flashers.add(lockedIcon::setVisible);
                    } else {
                        flashers.add(lockedIcon::setEnabled);
                    }
                    break;
                default:
                    break;
            }

            // Started only after the flashers for this failure are in place.
            timer.start();
        });
    }

    /**
     * Base of the state icons: reserves a width of 650 units, sets a thick round stroke and a
     * gradient that depends on whether the icon is active, then lets the subclass draw its shape
     * in the 650-wide coordinate space.
     */
    private abstract static class WashingIcon extends LedPanel.Item {

        private static final int ICON_WIDTH = 650;
        private static final Stroke ICON_STROKE = new BasicStroke(80, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        /**
         * The centre (325, 395) lies near the middle of the icon drawings; with a radius of 2800
         * the yellow fades only slightly across the icon.
         */
        private static final Paint ICON_PAINT_ACTIVE = new RadialGradientPaint(
                325, 395, 2800, new float[]{0f, 1f}, new Color[]{YELLOW.active, Color.BLACK});
        /**
         * The dimmed gradient reaches black at 0.6 of the radius, so it darkens faster than the
         * active one.
         */
        private static final Paint ICON_PAINT_DIMMED =new RadialGradientPaint(325, 395, 2800,
                new float[]{0f, 0.6f}, new Color[]{YELLOW.dimmed, Color.BLACK});

        protected WashingIcon() {
            super(ICON_WIDTH);
        }

        @Override
        protected void paint(Graphics2D g, boolean active) {
            g.setStroke(ICON_STROKE);
            g.setPaint(active ? ICON_PAINT_ACTIVE : ICON_PAINT_DIMMED);
            // Calls the abstract overload once the stroke and paint are set.
            paint(g);
        }

        protected abstract void paint(Graphics2D g);
    }

    /**
     * Padlock: an outlined body, a filled round keyhole with a slot below it, and the upper half
     * of an ellipse as the shackle.
     */
    private static class LockedIcon extends WashingIcon {
        @Override
        protected void paint(Graphics2D g) {
            // Lock body
            g.drawRect(70, 290, 510, 430);
            g.fillOval(235, 360, 180, 180);
            g.drawLine(325, 430, 325, 610);

            // Rope
            g.drawArc(150, 70, 350, 430, 0, 180);
        }
    }

    private static class HeatIcon extends WashingIcon {
        /**
         * Three vertical S-curves 200 units apart, at x = 125, 325 and 525, each running from y =
         * 50 to 740 with control points swinging right, then left.
         */
        private static final Shape WAVE_SHAPE = new Path2D.Double() {
            {
                for (int i = 0; i < 3; i++) {
                    moveTo(125 + i * 200, 50);
                    curveTo( 400 + i * 200, 280, -150 + i * 200, 510, 125 + i * 200, 740);
                }
            }
        };

        @Override
        protected void paint(Graphics2D g) {
            g.draw(WAVE_SHAPE);
        }
    }

    /**
     * An arrow pointing down into an open-topped tub drawn in the lower half.
     */
    private static class FillIcon extends WashingIcon {

        @Override
        protected void paint(Graphics2D g) {
            // Down Arrow
            g.drawLine(325, 50, 325, 520);
            g.drawLine(325, 520, 185, 380);
            g.drawLine(325, 520, 465, 380);

            // Bath tub
            g.drawLine(50, 340, 110, 720);
            g.drawLine(110, 720, 540, 720);
            g.drawLine(540, 720, 600, 340);
        }
    }

    /**
     * A tub in the upper half with a gap in its floor from x = 200 to 450, and an arrow leaving
     * through that gap downward.
     */
    private static class DrainIcon extends WashingIcon {

        @Override
        protected void paint(Graphics2D g) {
            // Bath tub
            g.drawLine(50, 50, 110, 430);
            g.drawLine(110, 430, 200, 430);
            g.drawLine(450, 430, 540, 430);
            g.drawLine(540, 430, 600, 50);

            // Down Arrow
            g.drawLine(325, 290, 325, 740);
            g.drawLine(325, 740, 185, 600);
            g.drawLine(325, 740, 465, 600);
        }
    }
}
