/*
 * Simulates the conveyor and two tools so that a factory's threading can be checked live. Each
 * device call atomically sets or clears its own bit in one shared state integer, and the previous
 * value it reads back shows whether a conflicting device was active at that moment. Conflicts fail
 * the run, and the conveyor's off() calls also drive a timer that passes it after
 * TEST_DURATION_MILLIS. Once either verdict sets the terminated bit, later device calls park their
 * threads, while a Swing window shows progress and the result.
 */
package factory.test;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.PrintStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import util.InhibitedOutputStream;
import util.ui.GraphicsAcceleration;
import util.ui.SwingAccess;

/**
 * Test harness and UI, enabled by calling {@link factory.simulation.Factory#enableTestMode()}.
 */
public class FactoryTest {

    private static final String SCALE_KEY = "sun.java2d.uiScale";
    /**
     * Both the length of a passing run and the maximum of the progress bar, so elapsed
     * milliseconds map straight onto the bar.
     */
    private static final int TEST_DURATION_MILLIS = 5000;
    private static final int TEST_UPDATE_INTERVAL_MILLIS = 33;

    /**
     * Each flag is a distinct power of two (16 = 1<<4, 4096 = 1<<12, 1048576 = 1<<20, 268435456 =
     * 1<<28), so the flags combine with | and are tested with & inside a single int.
     */
    private static final int CONVEYOR_ACTIVE = 16;
    private static final int PRESS_ACTIVE = 4096;
    private static final int PAINT_ACTIVE = 1048576;
    private static final int TEST_TERMINATED = 268435456;

    private static final Dimension FRAME_SIZE;
    private static final int PADDING = 24;

    static {
        // Only set when the property is absent, so a scale given on the command line takes
        // precedence.
        if (System.getProperty(FactoryTest.SCALE_KEY) == null) {
            System.setProperty(FactoryTest.SCALE_KEY, "2.0");
        }
        GraphicsAcceleration.enable();
        FRAME_SIZE = new Dimension(600, 200);
        UIManager.put("ProgressBar.selectionForeground", Color.BLACK);
        UIManager.put("ProgressBar.selectionBackground", Color.GRAY);
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            // keep the default look and feel
        }
    }

    /**
     * Begins with the conveyor marked as running, so a tool action before the first off() call
     * fails straight away.
     */
    private final AtomicInteger state = new AtomicInteger(FactoryTest.CONVEYOR_ACTIVE);
    private final TestFrame frame;
    /**
     * -1 means not yet set; testStartTime is fixed by the first off() call, and lastProgressUpdate
     * at -1 lets the first later off() refresh the bar.
     */
    private volatile long testStartTime = -1, lastProgressUpdate = -1;
    private final ToolTest pressTool, paintTool;

    public FactoryTest() {
        this.frame = SwingAccess.getConfined(() -> new TestFrame());
        System.setOut(new PrintStream(new InhibitedOutputStream(System.err)));
        this.pressTool = new ToolTest("press", FactoryTest.PRESS_ACTIVE);
        this.paintTool = new ToolTest("paint gun", FactoryTest.PAINT_ACTIVE);
        // Each tool reads the other's latest thread through a supplier, because both tools must
        // exist before either can refer to the other; the value stays null until the partner has
        // acted once.
        this.pressTool.setThreadGetter(() -> this.paintTool.thisThread);
        this.paintTool.setThreadGetter(() -> this.pressTool.thisThread);
    }

    public Conveyor getConveyor() {
        return new Conveyor() {
            @Override
            public final void on() {
                // getAndUpdate returns the state before the bit was set; if the conveyor was
                // already on, nothing changes and no check runs, so only a real off-to-on switch
                // is checked against active tools.
                int control =
                    FactoryTest.this.state.getAndUpdate(i -> (i | FactoryTest.CONVEYOR_ACTIVE));
                if ((control & FactoryTest.CONVEYOR_ACTIVE) != 0)
                    return;
                if ((control & FactoryTest.PRESS_ACTIVE) != 0) {
                    FactoryTest.this
                        .testFailed("The conveyor was started while the press was active.");
                }
                else if ((control & FactoryTest.PAINT_ACTIVE) != 0) {
                    FactoryTest.this
                        .testFailed("The conveyor was started while the paint gun was active.");
                }
                else if ((control & FactoryTest.TEST_TERMINATED) != 0)
                    FactoryTest.this.blockCurrentThread();
            }

            @Override
            public final void off() {
                // Tool bits are checked only when the conveyor was actually running before this
                // call; turning off an idle conveyor skips the conflict checks but still drives
                // the timer below.
                int control =
                    FactoryTest.this.state.getAndUpdate(i -> (i & ~FactoryTest.CONVEYOR_ACTIVE));
                if ((control & FactoryTest.CONVEYOR_ACTIVE) != 0) {
                    if ((control & FactoryTest.PRESS_ACTIVE) != 0) {
                        FactoryTest.this
                            .testFailed("The press was active while the conveyor was running.");
                    }
                    else if ((control & FactoryTest.PAINT_ACTIVE) != 0) {
                        FactoryTest.this
                            .testFailed("The paint gun was active while the conveyor was running.");
                    }
                    else if ((control & FactoryTest.TEST_TERMINATED) != 0)
                        FactoryTest.this.blockCurrentThread();
                }

                // The first off() only starts the clock, so the run is timed from the first time
                // the conveyor stops.
                if (FactoryTest.this.testStartTime < 0) {
                    FactoryTest.this.testStartTime = System.currentTimeMillis();
                    return;
                }
                long now = System.currentTimeMillis();
                long elapsed = now - FactoryTest.this.testStartTime;
                // Example: clock started at 1000 and this off() at 6000 gives elapsed 5000 ≥ 5000,
                // so the bar is filled and the test passes, parking this thread.
                if (elapsed >= FactoryTest.TEST_DURATION_MILLIS) {
                    FactoryTest.this.frame.updateProgress(FactoryTest.TEST_DURATION_MILLIS);
                    FactoryTest.this.testPassed();
                }
                else if (FactoryTest.this.lastProgressUpdate < now
                    - FactoryTest.TEST_UPDATE_INTERVAL_MILLIS) {
                    // Reached only when the last refresh is more than 33 ms old: last 100, now 140
                    // gives 100 < 107, so the bar moves to elapsed.
                    FactoryTest.this.frame.updateProgress(elapsed);
                    FactoryTest.this.lastProgressUpdate = now;
                }
            }
        };
    }

    public Tool getPressTool() {
        return this.pressTool;
    }

    public Tool getPaintTool() {
        return this.paintTool;
    }

    /**
     * The terminated bit is set before the Error is thrown, so calls from other threads after this
     * park instead of reporting further failures; the Error unwinds the thread that caused the
     * conflict.
     */
    private void testFailed(String error) {
        this.state.getAndUpdate(i -> (i | FactoryTest.TEST_TERMINATED));
        this.frame.indicateFailure(error);
        throw new Error(error);
    }

    /**
     * Instead of returning, the passing thread is parked for good, which freezes the factory with
     * the final state shown.
     */
    private void testPassed() {
        this.state.getAndUpdate(i -> (i | FactoryTest.TEST_TERMINATED));
        this.frame.indicateSuccess();
        blockCurrentThread();
    }

    /**
     * No one ever releases this fresh zero-permit semaphore, so acquire waits until the thread is
     * interrupted, which is turned into an Error.
     */
    private void blockCurrentThread() {
        try {
            new Semaphore(0).acquire();
        } catch (InterruptedException e) {
            throw new Error(e);
        }
    }

    private class ToolTest implements Tool {

        private final String name;
        private final int active;
        /**
         * Incremented once per completed action on the caller's thread and read by indicateSuccess
         * on the Swing thread.
         */
        private long count = 0;
        /**
         * thisThread is overwritten on every action; otherThread caches the partner's thread once
         * a non-null one has been seen.
         */
        private Thread thisThread = null, otherThread = null;
        private Supplier<Thread> otherThreadGetter;

        public ToolTest(String name, int active) {
            this.name = name;
            this.active = active;
        }

        public void setThreadGetter(Supplier<Thread> otherThreadGetter) {
            this.otherThreadGetter = otherThreadGetter;
        }

        public long getCount() {
            return this.count;
        }

        private void toolFailed(String error) {
            FactoryTest.this.testFailed(String.format(error, this.name));
        }

        @Override
        public final void performAction() {
            // Recorded first so the partner tool can inspect this thread's state during its own
            // actions.
            this.thisThread = Thread.currentThread();
            // If this tool's bit was already set, another call is between its start and stop,
            // which means two threads are using the same tool.
            int control = FactoryTest.this.state.getAndUpdate(i -> (i | this.active));
            if ((control & this.active) != 0) {
                toolFailed("The %s was started, then started again without stopping in between. "
                    + "Is it accessed from multiple threads?");
            }
            else if ((control & FactoryTest.CONVEYOR_ACTIVE) != 0)
                toolFailed("The %s was started while the conveyor was running.");
            else if ((control & FactoryTest.TEST_TERMINATED) != 0)
                FactoryTest.this.blockCurrentThread();
            this.count++;
            // Clearing the bit must find it set; finding it clear means another call stopped the
            // tool in the meantime.
            control = FactoryTest.this.state.getAndUpdate(i -> (i & ~this.active));
            if ((control & this.active) == 0) {
                toolFailed("The %s was stopped, then stopped again without starting in between. "
                    + "Is it accessed from multiple threads?");
            }
            else if ((control & FactoryTest.CONVEYOR_ACTIVE) != 0)
                toolFailed("The %s was active while the conveyor was running.");
            else if ((control & FactoryTest.TEST_TERMINATED) != 0)
                FactoryTest.this.blockCurrentThread();
            // The supplier is consulted until it yields a thread; after that the cached value is
            // reused.
            if (this.otherThread == null)
                this.otherThread = this.otherThreadGetter.get();
            // A partner thread in TIMED_WAITING while this tool is working fails the run, since
            // the tools are expected to block only on untimed waits.
            if (this.otherThread != null
                && this.otherThread.getState() == Thread.State.TIMED_WAITING) {
                toolFailed("A tool thread called Thread.sleep(), or some other timed wait!");
            }
        }

        @Override
        public final void waitFor(Widget widget) {
            // Returns immediately so every widget counts as ready at once; after termination the
            // caller parks instead.
            if ((FactoryTest.this.state.get() & FactoryTest.TEST_TERMINATED) != 0)
                FactoryTest.this.blockCurrentThread();
        }
    }

    private class TestFrame extends JFrame {
        private final JProgressBar progressBar;
        private final JTextArea messageField;
        private final Font headingFont = SwingAccess
            .fontWithTracking(new Font(Font.SANS_SERIF, Font.BOLD, 17), 0.08),
            infoFont = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
        private final Color errorColor = new Color(1, 0.4f, 0.4f);

        TestFrame() {
            super("Widget Factory (test mode)");
            setPreferredSize(FactoryTest.FRAME_SIZE);
            setDefaultCloseOperation(EXIT_ON_CLOSE);
            JPanel panel = new JPanel(new GridLayout(0, 1, 0, FactoryTest.PADDING));
            panel.setBorder(BorderFactory.createEmptyBorder(FactoryTest.PADDING,
                FactoryTest.PADDING, FactoryTest.PADDING, FactoryTest.PADDING));
            add(panel, BorderLayout.CENTER);
            // Range 0 to TEST_DURATION_MILLIS, matching the elapsed values passed to
            // updateProgress.
            this.progressBar = new JProgressBar(0, 0, FactoryTest.TEST_DURATION_MILLIS);
            this.progressBar.setStringPainted(true);
            this.progressBar.setString("CONCURRENCY TEST IN PROGRESS");
            this.progressBar.setFont(this.headingFont);
            this.progressBar
                .setBorder(BorderFactory.createLineBorder(new Color(230, 230, 230), 5));
            this.messageField = new JTextArea("");
            this.messageField.setLineWrap(true);
            this.messageField.setWrapStyleWord(true);
            this.messageField.setEditable(false);
            this.messageField.setFont(this.infoFont);
            this.messageField.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
            panel.add(this.progressBar);
            panel.add(this.messageField);
            panel.setBackground(Color.WHITE);
            setResizable(false);
            setBackground(Color.WHITE);
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
        }

        /**
         * Called from factory threads, so the change is posted to the Swing event thread; elapsed
         * never exceeds 5000, so the int cast keeps the value.
         */
        void updateProgress(long millis) {
            SwingUtilities.invokeLater(() -> {
                this.progressBar.setValue((int) millis);
                this.progressBar.repaint();
            });
        }

        /**
         * Counts are read on the event thread; zero presses fail even though the timing passed,
         * and zero paint actions give only a partial pass.
         */
        void indicateSuccess() {
            SwingUtilities.invokeLater(() -> {
                long blobs = FactoryTest.this.pressTool.getCount(),
                    marbles = FactoryTest.this.paintTool.getCount();
                if (blobs == 0) {
                    indicateFailure("0 (zero) blobs pressed.");
                }
                else if (marbles > 0) {
                    this.progressBar.setString("PASSED");
                    this.progressBar.setForeground(Color.GREEN);
                    this.messageField
                        .setText(String
                            .format("%d blobs neatly pressed and %d marbles beautifully painted. "
                                + "No errors detected.", blobs, marbles));
                }
                else {
                    this.progressBar.setString("PASSED (PARTIALLY)");
                    this.progressBar.setForeground(Color.ORANGE);
                    this.messageField.setText(String.format("So far, so good: %d blobs pressed, "
                        + "but 0 (zero) marbles painted. You will now need to add painting "
                        + "to your factory!", blobs, marbles));
                }
            });
        }

        /**
         * Fills the bar completely so a failure looks finished regardless of the progress reached.
         */
        void indicateFailure(String message) {
            SwingUtilities.invokeLater(() -> {
                this.progressBar.setValue(FactoryTest.TEST_DURATION_MILLIS);
                this.progressBar.setString("ERROR DETECTED");
                this.progressBar.setForeground(this.errorColor);
                this.messageField.setText(message);
            });
        }
    }

}
