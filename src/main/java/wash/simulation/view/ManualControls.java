/*
 * Swing panel shown below the simulated machine. Its top area rebuilds one progress label per
 * program step, plus a relay counter for each heating step. Its center shows either the manual
 * override toggles or a message (normally "program active", or the failure mode in red). The text
 * is replaced by the failure mode once one is set. Every display change is driven by handlers
 * registered through state.addSwingListener. A program change rebuilds the labels and resets the
 * current step to 0, and step and progress updates then recolor the current label. A global key
 * dispatcher toggles the panel's visibility with H or M and prints the supervisor's status report
 * with S.
 */
package wash.simulation.view;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import util.ui.GraphicsSettings;
import util.ui.SwingAccess;
import util.ui.led.LedPanel;

import wash.io.WashingIO;
import wash.simulation.model.ProgramStep;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

public class ManualControls extends JPanel {
    
    public static final Rectangle SIZE = new Rectangle(500, 110);
    private final WashingState state;
    private final WashingSupervisor supervisor;
    private final ButtonGroup buttonGroup = new ButtonGroup();
    private final JPanel programStateBox = new JPanel(new GridBagLayout());
    private final JLabel relayPeriodLabel = new JLabel("  seconds between relay activations", JLabel.LEFT);
    private final String rateString;
    /**
     * Null until the first program change.
     */
    private ProgramStep[] steps;
    /**
     * One label per heating step, in program order. onNewRelayInterval looks labels up by the
     * current step index.
     */
    private final List<JLabel> relayLabels = new ArrayList<>();
    private ProgressLabel[] stepLabels;
    private int currentStep;
    private static final Font INFO_FONT = new Font("SansSerif", Font.BOLD, 12);
    private static final Font PROGRESS_FONT =
            SwingAccess.fontWithTracking(
                    new Font("SansSerif", Font.BOLD, INFO_FONT.getSize()), 0.06);
    /**
     * Any non-empty value of this property turns on screenshot mode. In that mode the speedup text
     * is fixed at 100x, the override buttons are always shown and relay counters are never
     * updated.
     */
    private static final boolean SCREENSHOT_REQUESTED =
            System.getProperty("se.lth.cs.concurrency_course.wash.screenshot", "").length() != 0;

    public ManualControls(WashingState state, WashingSupervisor supervisor) {
        super(new BorderLayout());
        this.state = state;
        this.supervisor = supervisor;
        setBackground(Color.BLACK);
        setBorder(new CompoundBorder(
                new MatteBorder(1, 0, 0, 0, Color.GRAY),
                new MatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY)));
        
        rateString = SCREENSHOT_REQUESTED
                ? "speedup: 100x"
                : "speedup: " + state.speed + "x";
        
        programStateBox.setOpaque(false);
        relayPeriodLabel.setFont(INFO_FONT);
        add(programStateBox, BorderLayout.NORTH);
        
        /* Now, for the "manual override" buttons. */
        JPanel manualOverrideBox = new JPanel(new GridLayout(2, 4));
        AbstractButton heatButton = createOnOffButton("Heat", state::heat, state::isHeating);
        // The heat button is disabled while the relay is damaged.
        state.addSwingListener(state::isRelayDamaged, on -> heatButton.setEnabled(!on));
        manualOverrideBox.add(heatButton);
        manualOverrideBox.add(createOnOffButton("Fill", state::fill, state::isFilling));
        manualOverrideBox.add(createOnOffButton("Drain", state::drain, state::isDraining));
        AbstractButton lockButton = createOnOffButton("Lock", state::lock, state::isLocked);
        // Locking is only offered while the hatch is closed.
        state.addSwingListener(state::hatchIsClosed, lockButton::setEnabled);
        manualOverrideBox.add(lockButton);
        // Only "Spin OFF" starts selected. The shared button group keeps at most one spin button
        // selected.
        manualOverrideBox.add(createRadioButton("Spin OFF", WashingIO.Spin.IDLE, true));
        manualOverrideBox.add(createRadioButton("Spin LEFT", WashingIO.Spin.LEFT, false));
        manualOverrideBox.add(createRadioButton("Spin RIGHT", WashingIO.Spin.RIGHT, false));
        manualOverrideBox.add(createRadioButton("Spin FAST", WashingIO.Spin.FAST, false));

        JLabel disabledLabel = new JLabel("Washing program active: manual controls disabled", JLabel.CENTER);
        disabledLabel.setFont(INFO_FONT);
        disabledLabel.setForeground(Color.LIGHT_GRAY);
        // Only a non-null failure mode changes this label. It then shows the failure text in red,
        // in place of the gray "program active" message.
        state.addSwingListener(state::getFailureMode, failureMode -> {
            if (failureMode != null) {
                disabledLabel.setFont(PROGRESS_FONT);
                disabledLabel.setForeground(Color.RED);
                disabledLabel.setText(failureMode.toString());
            }
        });

        if (SCREENSHOT_REQUESTED) {
            add(manualOverrideBox, BorderLayout.CENTER);
        } else {
            // Swaps the center component: the one not wanted is removed, then the other is added,
            // revalidated and repainted.
            state.addSwingListener(state::directControlsEnabled, enabled -> {
                remove(enabled ? disabledLabel : manualOverrideBox);
                Component toAdd = enabled ? manualOverrideBox : disabledLabel;
                add(toAdd, BorderLayout.CENTER);
                toAdd.revalidate();
                toAdd.repaint();
            });
        }

        setVisible(false);
        setOpaque(true);
        
        state.addSwingListener(supervisor::getCurrentProgram, this::onCurrentProgramChanged);
        state.addSwingListener(supervisor::getCurrentStep, this::onCurrentStepChanged);
        state.addSwingListener(supervisor::getProgressWithinStep, this::onProgressWithinStep);
        state.addSwingListener(state::getRelayInterval, this::onNewRelayInterval);
        // Registered with the global focus manager, so the keys work whatever component has focus.
        // Returning true consumes the key press.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
                new KeyEventDispatcher() {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
                        if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
                            switch (keyEvent.getKeyCode()) {
                                case KeyEvent.VK_H:
                                case KeyEvent.VK_M:
                                    setVisible(!isVisible());
                                    return true;
                                case KeyEvent.VK_S:
                                    System.err.println(supervisor.getStatusReport());
                                    return true;
                            }
                        }
                        return false;
                    }
                }
        );
    }

    /**
     * A click sends the button's new selection to command. The listener then copies the model's
     * value back into the button, so the button follows the actual machine state. The button is
     * disabled once a failure mode is set.
     */
    private AbstractButton createOnOffButton(String label, Consumer<Boolean> command, BooleanSupplier lightIsOn) {
        JToggleButton button = new JToggleButton(label);
        button.setFocusPainted(false);
        button.addActionListener(e -> command.accept(button.isSelected()));
        state.addSwingListener(lightIsOn::getAsBoolean, button::setSelected);
        state.addSwingListener(() -> state.getFailureMode() == null, button::setEnabled);
        return button;
    }

    /**
     * A click sets the spin mode. Selection follows the model's spin mode, and the button is
     * disabled once a failure mode is set.
     */
    private AbstractButton createRadioButton(String label, WashingIO.Spin spinMode, boolean selected) {
        JToggleButton button = new JToggleButton(label, selected);
        button.setFocusPainted(false);
        button.addActionListener(e -> state.setSpinMode(spinMode));
        state.addSwingListener(() -> state.getSpinMode() == spinMode, button::setSelected);
        state.addSwingListener(() -> state.getFailureMode() == null, button::setEnabled);
        buttonGroup.add(button);
        return button;
    }

    /**
     * Rebuilds the top area as two grid rows. Row 0 holds the step labels. With 3 or more steps,
     * each label gets weight 1 and they share the full width. With 1 or 2 steps, empty spacer
     * labels of weight 1 sit at both ends, and the step labels get weight 0 and 10 px extra width,
     * so they are centered. Each label after the first has a 1 px left gap.
     */
    private void onCurrentProgramChanged(ProgramStep[] programSteps) {
        this.steps = programSteps;
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        programStateBox.removeAll();
        gbc.weightx = 1;
        gbc.ipady = 4;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(1, 0, 0, 0);
        if (programSteps.length <= 2) {
            programStateBox.add(new JLabel(), gbc);
            gbc.gridx++;
            gbc.weightx = 0;
            gbc.ipadx = 10;
        }
        stepLabels = new ProgressLabel[programSteps.length];
        for (int i = 0, end = programSteps.length; i < end; ++i) {
            stepLabels[i] = new ProgressLabel(programSteps[i].toMnemonic());
            programStateBox.add(stepLabels[i], gbc);
            gbc.gridx++;
            gbc.insets.left = 1;
        }
        gbc.ipadx = 0;
        if (programSteps.length <= 2) {
            gbc.weightx = 1;
            programStateBox.add(new JLabel(), gbc);
        }
        // Row 1 holds one relay counter per heating step, placed from column 0 rightward.
        // relayPeriodLabel follows, with gridwidth = steps − columns used − 2. For example, 4
        // steps with one heating step gives 4 − 1 − 2 = 1.
        gbc.gridx = 0;
        gbc.gridy++;
        // Black on the black panel keeps the caption hidden until onNewRelayInterval turns it
        // light gray.
        relayPeriodLabel.setForeground(Color.BLACK);
        gbc.insets.left = 0;
        gbc.insets.bottom = 1;
        this.relayLabels.clear();
        boolean programTakesRelayInput = false;
        for (ProgramStep step : programSteps) {
            if (step.usesHeating()) {
                JLabel label = new JLabel("\u25aa\u25aa\u25aa", JLabel.CENTER);
                label.setFont(INFO_FONT);
                label.setForeground(Color.LIGHT_GRAY);
                relayLabels.add(label);
                programStateBox.add(label, gbc);
                gbc.gridx++;
                programTakesRelayInput = true;
            }
        }
        if (programTakesRelayInput) {
            gbc.gridwidth = programSteps.length - gbc.gridx - 2;
            gbc.insets.right = 0;
            gbc.insets.left = 0;
            gbc.ipadx = 0;
            gbc.weightx = 0;
            gbc.anchor = GridBagConstraints.WEST;
            programStateBox.add(relayPeriodLabel, gbc);
        } else {
            JLabel infoLabel = new JLabel(" ");
            infoLabel.setFont(INFO_FONT);
            programStateBox.add(infoLabel, gbc);
        }
        programStateBox.revalidate();
        programStateBox.repaint();
        // A new program always starts displaying from step 0.
        onCurrentStepChanged(0);
    }

    /**
     * Stores the step and immediately redraws its label with the supervisor's current progress.
     * Indexes beyond the label count are ignored.
     */
    private void onCurrentStepChanged(int step) {
        this.currentStep = step;
        if (stepLabels != null && currentStep < stepLabels.length) {
            onProgressWithinStep(supervisor.getProgressWithinStep());
        }
    }

    /**
     * A negative progress marks the current step as failed. Every later step label is then turned
     * red as well.
     */
    private void onProgressWithinStep(int progress) {
        if (stepLabels != null && currentStep < stepLabels.length) {
            stepLabels[currentStep].setProgress(progress);
            if (progress < 0) {
                // This step failed. Let all remaining steps know.
                for (int i = currentStep + 1; i < stepLabels.length; ++i) {
                    stepLabels[i].previousStepFailed();
                }
            }
        }
    }

    /**
     * Negative intervals are ignored. Otherwise the current step's counter shows the seconds since
     * the last relay activation. A value below the step's limit turns that label white on red, and
     * nothing in this method turns it back.
     */
    private void onNewRelayInterval(int timeSinceRelayActivation) {
        if (timeSinceRelayActivation >= 0
                && currentStep < relayLabels.size()
                && currentStep < steps.length
                && !SCREENSHOT_REQUESTED) {
            int relayIntervalLimit = steps[currentStep].relayIntervalLimit();
            JLabel label = relayLabels.get(currentStep);
            label.setText(Integer.toString(timeSinceRelayActivation));
            if (timeSinceRelayActivation < relayIntervalLimit) {
                // That's below the limit. Indicate this using a red background.
                label.setForeground(Color.WHITE);
                label.setBackground(Color.RED);
                label.setOpaque(true);
            }
            relayPeriodLabel.setForeground(Color.LIGHT_GRAY);
        }
    }

    /**
     * Draws the speedup text right-aligned, 10 px from the right edge of the step area and just
     * above its bottom, after the panel background has been filled.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        setFont(relayPeriodLabel.getFont());
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_ON);
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontMetrics fm = g.getFontMetrics();
        Rectangle2D b = fm.getStringBounds(rateString, g);
        int x = programStateBox.getX() + programStateBox.getWidth() - (int)b.getWidth() - 10;
        int y = programStateBox.getY() + programStateBox.getHeight() - fm.getDescent() - 2;
        g.setColor(Color.LIGHT_GRAY);
        g.drawString(rateString, x, y);
    }

    /**
     * Step label with three looks. Red means failed (negative progress) and green means done (100
     * or more). In between, the left progress% of the label is yellow with the text cut out, and
     * the rest is painted normally.
     */
    private class ProgressLabel extends JLabel {
        
        private int progress = 0;
        private Rectangle bounds = new Rectangle();
        private BufferedImage completedBuffer, remainingBuffer;
        
        private ProgressLabel(String text) {
            super(text, JLabel.CENTER);
            setFont(PROGRESS_FONT);
            setForeground(Color.GRAY);
            setBackground(Color.BLACK);
        }
        
        /**
         * Converts a percentage to a pixel offset, e.g. 40% of an 80-pixel label is 32. Negative
         * progress is clamped to 0.
         */
        private int progressToX(int progress) {
            return Math.max(progress * bounds.width / 100, 0);
        }
        
        private void previousStepFailed() {
            setForeground(Color.RED);
        }
        
        public void setProgress(int progress) {
            int oldProgress = this.progress;
            this.progress = progress;
            if (progress < 0) {
                setForeground(Color.WHITE);
                setBackground(Color.RED);
                setOpaque(true);
            } else if (progress >= 100) {
                setForeground(Color.BLACK);
                setBackground(Color.GREEN);
                setOpaque(true);
            } else {
                // The yellow foreground is only set when it differs from the current color.
                if (!getForeground().equals(LedPanel.Tone.YELLOW.active)) {
                    setForeground(LedPanel.Tone.YELLOW.active);
                }
                // Only the strip between the old and new edge is repainted. For example, with an
                // 80-pixel label going from 25% to 50%, x 20–40 is repainted.
                getBounds(bounds);
                final int newX = progressToX(progress);
                final int oldX = progressToX(oldProgress);
                if (oldX != newX) {
                    repaint(Math.min(oldX, newX), 0,
                            Math.abs(newX - oldX), bounds.height);
                }
            }
        }

        @Override
        public void paintComponent(Graphics g) {
            getBounds(bounds);
            // At 0 or at 100 and above, the label paints normally with its current colors.
            if (progress <= 0 || progress >= 100) {
                super.paintComponent(g);
            } else {
                // On pixel-doubled displays, the buffers are twice the label size and drawn with a
                // scale of 2, keeping text sharp.
                int imageWidth = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED ?
                        2 * bounds.width : bounds.width;
                int imageHeight = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED ?
                        2 * bounds.height : bounds.height;
                // Both buffers are rebuilt only when the size changes; otherwise their contents
                // are reused.
                if (completedBuffer == null
                        || completedBuffer.getWidth() != imageWidth
                        || completedBuffer.getHeight() != imageHeight) {
                    completedBuffer = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB_PRE);
                    remainingBuffer = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB_PRE);
                    Graphics2D buffer = completedBuffer.createGraphics();
                    if (GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED) buffer.scale(2, 2);
                    buffer.setColor(LedPanel.Tone.YELLOW.active);
                    buffer.fillRect(0, 0, bounds.width, bounds.height);
                    // With XOR, text painted over the opaque yellow fill clears those pixels. This
                    // leaves transparent letters in the yellow block.
                    buffer.setComposite(AlphaComposite.getInstance(AlphaComposite.XOR));
                    buffer.setFont(PROGRESS_FONT);
                    super.paintComponent(buffer);
                    buffer.dispose();
                    Graphics2D offBuffer = remainingBuffer.createGraphics();
                    if (GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED) offBuffer.scale(2, 2);
                    offBuffer.setFont(PROGRESS_FONT);
                    super.paintComponent(offBuffer);
                    offBuffer.dispose();
                }
                // The left part, up to the progress edge, is drawn from the completed buffer and
                // the rest from the remaining buffer. Both are scaled to the label size.
                // Transparent pixels are filled with the background color, so the cut-out letters
                // appear in that color.
                int x = progressToX(progress);
                g.setClip(0, 0, x, bounds.height);
                g.drawImage(completedBuffer, 0, 0, bounds.width, bounds.height, getBackground(), null);
                g.setClip(x, 0, bounds.width - x, bounds.height);
                g.drawImage(remainingBuffer, 0, 0, bounds.width, bounds.height, getBackground(), null);
            }
        }
    }
}
