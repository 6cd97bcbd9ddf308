/*
 * Runs factories in test mode, where the window reports a verdict as the text of a progress bar. A
 * controller whose two tools each stop and restart the belt on their own must be caught with an
 * error that names the conveyor. The correct controller must end with PASSED.
 */
package factory.simulation;

import static factory.simulation.FactoryControllers.componentsOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import factory.model.Conveyor;
import factory.model.Tool;

class FactoryTestModeTest {

    @BeforeAll
    static void enableTestMode() {
        // Switched on once before any test builds a Factory, so the verdict is read from the frame
        // titled for test mode.
        Factory.enableTestMode();
    }

    /**
     * Polls every 100 ms for up to 20 s. An empty text, or one still containing IN PROGRESS, is
     * not a verdict yet. On timeout the string "no verdict" is returned, so the assertion shows
     * it.
     */
    private static String awaitVerdict() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            List<JProgressBar> bars = componentsOf("Widget Factory (test mode)", JProgressBar.class);
            String verdict = bars.isEmpty() ? "" : bars.get(0).getString();
            if (!verdict.contains("IN PROGRESS") && !verdict.isEmpty()) {
                return verdict;
            }
            Thread.sleep(100);
        }
        return "no verdict";
    }

    @Test
    void aControllerThatStartsTheBeltWhileAToolIsActiveIsReported() throws InterruptedException {
        Factory factory = new Factory();
        Conveyor conveyor = factory.getConveyor();
        AtomicReference<Throwable> reported = new AtomicReference<>();
        // each tool stops and restarts the belt on its own, whatever the other tool does
        for (Tool tool : List.of(factory.getPressTool(), factory.getPaintTool())) {
            // Each loop runs until the Error detected in test mode ends it.
            FactoryControllers.startDaemon(() -> {
                try {
                    while (true) {
                        conveyor.off();
                        tool.performAction();
                        conveyor.on();
                    }
                } catch (Error e) {
                    // compareAndSet keeps only the first Error, since both threads may end with
                    // one.
                    reported.compareAndSet(null, e);
                }
            });
        }
        assertEquals("ERROR DETECTED", awaitVerdict());
        // The message doubles as the failure text, so a wrong detection shows what was reported.
        assertTrue(reported.get().getMessage().contains("conveyor"), reported.get().getMessage());
    }

    @Test
    void aCorrectControllerPasses() throws InterruptedException {
        Factory factory = new Factory();
        FactoryControllers.startCorrectController(factory);
        assertEquals("PASSED", awaitVerdict());
    }
}
