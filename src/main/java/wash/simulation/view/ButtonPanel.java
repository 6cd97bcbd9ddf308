/*
 * Builds the machine's control strip of one stop button and three program buttons, and forwards
 * each press to WashingState.submitButtonPress with the button's index. Starting a program
 * disables the other program buttons and arms the stop button, and stopping reverses that. The
 * panel uses absolute layout, with each button scaled to a quarter of the panel's width, and a
 * global key dispatcher maps keys 0–3 onto the same buttons.
 */
package wash.simulation.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import util.ui.ScaleState;

import wash.simulation.model.WashingState;

public class ButtonPanel extends JPanel {

    private static final Font STOP_BUTTON_FONT = new Font("SansSerif", Font.BOLD, 14),
                              PROGRAM_BUTTON_FONT = new Font("SansSerif", Font.BOLD, 12);
    private static final Dimension BUTTON_SIZE = new Dimension(MachineCover.BUTTONS_RECT.width / 4,
            MachineCover.BUTTONS_RECT.height);
    /**
     * Index 0 is the stop button and indices 1–3 are the programs; each index is also the number
     * sent to submitButtonPress.
     */
    private final JToggleButton[] buttons = new JToggleButton[4];

    public ButtonPanel(WashingState state, ScaleState scaleState) {
        // With no layout manager, the component bounds come only from the scaleState calls below.
        super(null);
        this.setOpaque(true);
        this.setBackground(MachineCover.METAL_BRIGHT);

        ButtonGroup group = new ButtonGroup();

        this.buttons[0] = new JToggleButton("◼");
        // Stopping makes all three programs selectable again, and disables and greys the stop
        // button until the next start.
        this.buttons[0].addActionListener(e -> {
            for (int i = 1; i <= 3; i++) {
                this.buttons[i].setEnabled(true);
            }
            this.buttons[0].setEnabled(false);
            this.buttons[0].setForeground(Color.GRAY);
            // Clearing the group leaves no program button shown as selected.
            group.clearSelection();
            state.submitButtonPress(0);
        });
        this.buttons[0].setFocusPainted(false);
        // The stop button starts disabled and grey until a program is started.
        this.buttons[0].setEnabled(false);
        this.buttons[0].setForeground(Color.GRAY);
        this.buttons[0].setFont(STOP_BUTTON_FONT);
        this.add(this.buttons[0]);
        group.add(this.buttons[0]);

        for (int i = 1; i <= 3; i++) {
            final int program = i;
            this.buttons[i] = new JToggleButton("▶  " + i);
            this.buttons[i].addActionListener(e -> {
                for (int j = 1; j <= 3; j++) {
                    // Only the chosen program's button stays enabled, so no other program can
                    // start until stop is pressed.
                    if (program != j) {
                        this.buttons[j].setEnabled(false);
                    }
                }
                // The stop button is deselected and turned red, ready to end the running program.
                this.buttons[0].setSelected(false);
                this.buttons[0].setEnabled(true);
                this.buttons[0].setForeground(Color.RED);
                state.submitButtonPress(program);
            });
            this.buttons[i].setFocusPainted(false);
            this.buttons[i].setFont(PROGRAM_BUTTON_FONT);
            this.add(this.buttons[i]);
            group.add(this.buttons[i]);
        }

        // scale the panel holding all four buttons together
        scaleState.scaleAutomatically(this, MachineCover.BUTTONS_RECT);
        // then position and scale each button (and its font) separately,
        // each taking a quarter of the panel's width
        for (int i = 0; i < this.buttons.length; i++) {
            // Button i starts i quarter-widths from the left: in a strip 400 units wide, button 2
            // covers x 200 to 300.
            Rectangle scaledSubcomponent = new Rectangle(BUTTON_SIZE.width * i, 0,
                    BUTTON_SIZE.width, BUTTON_SIZE.height);
            scaleState.scaleAutomatically(this.buttons[i], scaledSubcomponent);
            scaleState.scaleFontAutomatically(this.buttons[i]);
        }

        // add numbered key bindings: keys 0-3 click the corresponding buttons
        KeyboardFocusManager.getCurrentKeyboardFocusManager().
                addKeyEventDispatcher(new KeyEventDispatcher() {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent e) {
                        // The dispatcher sees key presses whichever component has focus. It
                        // consumes keys 0–3, even when the matching button is disabled, and passes
                        // every other key on.
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            switch (e.getKeyCode()) {
                                case KeyEvent.VK_0:
                                    ButtonPanel.this.buttons[0].doClick();
                                    return true;
                                case KeyEvent.VK_1:
                                    ButtonPanel.this.buttons[1].doClick();
                                    return true;
                                case KeyEvent.VK_2:
                                    ButtonPanel.this.buttons[2].doClick();
                                    return true;
                                case KeyEvent.VK_3:
                                    ButtonPanel.this.buttons[3].doClick();
                                    return true;
                            }
                        }
                        return false;
                    }
                });
    }
}
