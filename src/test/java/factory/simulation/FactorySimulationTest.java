/*
 * Runs the factory with the correct controller and polls the window's counters until the first two
 * rows both show passed widgets. It fails at once if the six counters are missing, if any fail
 * count becomes nonzero, or if a minute goes by.
 */
package factory.simulation;

import static factory.simulation.FactoryControllers.componentsOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class FactorySimulationTest {

    /** The pass and fail counters: labels of digits, after the PASS and FAIL headings. */
    private static List<Integer> counters() {
        // Only labels whose whole text is digits are kept. That drops the PASS and FAIL headings,
        // so the numbers come out in the window's component order.
        return componentsOf("Widget Factory", JLabel.class).stream()
                .map(JLabel::getText)
                .filter(text -> text != null && text.matches("\\d+"))
                .map(Integer::valueOf)
                .collect(Collectors.toList());
    }

    @Test
    void aCorrectControllerPassesWidgets() throws InterruptedException {
        Factory factory = new Factory();
        FactoryControllers.startCorrectController(factory);
        long deadline = System.currentTimeMillis() + 60000;
        List<Integer> counts;
        do {
            Thread.sleep(200);
            counts = counters();
            // This check sits inside the loop, so a window that has not yet shown all its counters
            // fails on the first poll after 200 ms.
            assertEquals(6, counts.size(), counts.toString());
            // pass and fail alternate, one row per kind of widget
            assertEquals(0, counts.get(1) + counts.get(3) + counts.get(5), counts.toString());
            // The deadline is checked on every poll, so a controller that never lets both kinds
            // through fails here instead of hanging the build.
            assertTrue(System.currentTimeMillis() < deadline, "too slow: " + counts);
        } while (counts.get(0) == 0 || counts.get(2) == 0);
    }
}
