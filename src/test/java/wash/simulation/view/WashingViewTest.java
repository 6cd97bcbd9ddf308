/*
 * Checks two view details. The first is that the mask for a closed hatch (ratio 0) starts at the
 * window's corner and matches its height. The second is that a smoke Heat given energy once still
 * holds energy after one dispersal.
 */
package wash.simulation.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class WashingViewTest {

    @Test
    void theClosedHatchsWindowMaskCoversItsWindow() {
        Rectangle mask = new Hatch(new JPanel()).getWindowMask(0).getBounds();
        Rectangle window = Hatch.HATCH_WINDOW_RECT;
        assertEquals(window.x, mask.x);
        assertEquals(window.y, mask.y);
        assertEquals(window.height, mask.height);
    }

    @Test
    void aFirstPuffOfSmokeIsSeenAsEnergy() {
        Heat smoke = new Heat(Heat.Kind.SMOKE);
        smoke.addEnergy();
        smoke.disperse();
        assertTrue(smoke.containsEnergy());
    }
}
