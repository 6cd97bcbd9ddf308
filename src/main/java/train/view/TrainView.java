/*
 * Shows worker threads moving trains along routes in a Swing window and checks how they use the
 * Route and Segment objects they are given. Callers get routes from loadRoute, and each worker
 * thread then calls next on its route and enter and exit on the segments it receives. Those calls
 * mark segments as occupied on the panel, record progress per route and tie the thread to a label
 * in the sidebar. From the sidebar a shift-click interrupts a thread, and labels show threads that
 * ended or failed. A timer on the event thread also runs a spaceship animation that lands beside a
 * chosen segment, and a train entering that segment blocks on the spaceship's monitor until
 * loading finishes.
 */
package train.view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import train.model.Route;
import train.model.Segment;
import train.view.autogen.RouteData;

import util.RandomSet;
import util.SimulationClock;
import util.ui.CachedScalableImage;
import util.ui.FrameTimer;
import util.ui.GraphicsAcceleration;
import util.ui.HiResIcon;
import util.ui.RateSlider;
import util.ui.SwingAccess;

public class TrainView {
    
    /**
     * Each thread draws its segment-entry delay once, as the base plus a value in 0 to 49, so it
     * falls between 25 and 74 before the clock applies its rate.
     */
    private static final int
            SEGMENT_DELAY_MILLIS_BASE = 25,
            SEGMENT_DELAY_MILLIS_VARIANCE = 50;
    
    /**
     * Set in the static initializer to true when the test property is non-empty, which cuts the
     * spaceship entry delay from 30000 to 2000 milliseconds.
     */
    private static final boolean UI_TEST_MODE;
    
    /**
     * Core details for the Swing frame and rendering.
     */
    static class TrackFrame extends JFrame {

        /**
         * One margin, a diameter of two radii and another margin give 3 + 14 + 3 = 20, the exact
         * side of each route's cached 20x20 segment image.
         */
        private static final int SEGMENT_RADIUS = 7,
            SEGMENT_MARGIN = 3;
        
        /**
         * Board coordinates that route points, spaceship bases and the hash code use;
         * paintComponent scales this board to fit the panel.
         */
        private static final int
            PANEL_WIDTH = 2000,
            PANEL_HEIGHT = 1500;
        
        /**
         * INITIAL until a train enters the docking segment, DOCKED while that train waits in
         * dockTrainAndLoadSpaceship, and LEFT once it returns, which the finally block guarantees
         * even when the wait is interrupted.
         */
        private enum TrainDockingPhase {
            INITIAL, DOCKED, LEFT
        }
        
        /**
         * Phases that SpaceshipState.update steps through in declaration order, from INITIAL to
         * DISPERSE_SMOKETRAIL; restart returns to INITIAL.
         */
        private enum SpaceshipPhase {
            INITIAL, ENTERING, LANDING, LANDED, TAKEOFF, ACCELERATING, EXITING, DISPERSE_SMOKETRAIL, DISABLED
        }
        
        /**
         * RUNNING and HOVERING switch back and forth; TERMINATED and ERROR are end states, and
         * ERROR can replace any other state.
         */
        private enum LabelState {
            RUNNING, HOVERING, TERMINATED, ERROR;
        }
        
        /** Font for the thread name labels. */
        private final Font FONT = SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.PLAIN, 10), 0.02);
        
        /** The panel rendering the track. */
        private final TrackPanel panel = new TrackPanel();
        /** The rate at which the simulation advances. */
        private final SimulationClock clock = new SimulationClock();
        /** List of currently running threads and their statuses, for the right-hand sidebar. */
        private final LabelListModel nameLabels = new LabelListModel();
        /** The index of the next route loaded. */
        private AtomicInteger currentRoute = new AtomicInteger();
        
        /**
         * The GUI's list model for the thread names in the sidebar. Labels are added asynchronously
         * when a route is taken over by a new thread.
         */
        private class LabelListModel extends AbstractListModel<JLabel> {
            /**
             * Kept sorted by compareThreadNames and changed only inside invokeLater or from
             * listeners, so all access runs on the event thread.
             */
            private final List<NameLabel> labels = new ArrayList<>();
            /**
             * Set when an uncaught exception's thread is matched to a label, and never cleared, so
             * one failure keeps the spaceship from entering again.
             */
            private boolean anyThreadFailed = false;
            /**
             * -1 means no label is hovered; hover and unhover keep at most one label in the
             * HOVERING state.
             */
            private int hoveringIndex = -1;
            
            /**
             * Runs on every call to next, but setOwner returns true only when the calling thread
             * differs from the route's last owner, so the label work happens on a thread's first
             * call or when a new thread takes the route over. A label that already exists is taken
             * out of the list and put back in sorted order under the new thread's name.
             */
            public void associateRoute(ViewRoute route, Thread thread) {
                if(route.setOwner(thread)) {
                    SwingUtilities.invokeLater(() -> {
                        if(route.label == null) {
                            route.label = new NameLabel(route.color);
                        } else {
                            int index = labels.indexOf(route.label);
                            labels.remove(index);
                            fireIntervalRemoved(this, index, index);
                        }
                        route.label.setText(thread.getName());
                        route.label.route = route;
                        int insertAt;
                        // Moves past every label that compares less than or equal, so equal names
                        // keep arrival order. Example: inserting "Thread-3" into ["Thread-2",
                        // "Thread-10"] moves past "Thread-2" (2 - 3 < 0) and stops at "Thread-10"
                        // (10 - 3 > 0), giving index 1.
                        for(insertAt=0; insertAt < labels.size() && compareThreadNames(
                                labels.get(insertAt).getText(), route.label.getText()) <= 0; insertAt++) {}
                        labels.add(insertAt, route.label);
                        fireIntervalAdded(this, insertAt, insertAt);
                        // A watcher thread joins the train thread and then marks its label
                        // terminated on the event thread; an interrupt during the join is rethrown
                        // as an Error.
                        new Thread(() -> {
                            try { thread.join();
                            } catch(InterruptedException e) { throw new Error(e); }
                            SwingUtilities.invokeLater(() -> {
                                route.label.indicateNormalTermination();
                                // The index is looked up again because other inserts may have
                                // moved the label since it was added.
                                int index = labels.indexOf(route.label);
                                fireContentsChanged(this, index, index);
                            });
                        }).start();
                    });
                }
                
            }
            
            /**
             * Installed as the default uncaught exception handler. It prints the trace right away,
             * then marks the first label whose route is currently owned by the failing thread. A
             * thread that has already lost its route to another thread finds no matching label.
             */
            public void indicateThreadFailed(Thread thread, Throwable e) {
                System.err.print("Exception in thread " + thread.getName() + " ");
                e.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    for(int index=0; index < labels.size(); index++) {
                        NameLabel label = labels.get(index);
                        if(label.route != null && label.route.owner.get() == thread) {
                            label.indicateError();
                            fireContentsChanged(this, index, index);
                            anyThreadFailed = true;
                            break;
                        }
                    }
                });
            }
            
            /**
             * Takes the longest common prefix and tries to read both remainders as integers, so
             * numbered names sort by number. "Thread-9" against "Thread-10" gives 9 - 10 = -1,
             * where plain text order would put "Thread-10" first. Identical names leave empty
             * remainders, which fail to parse and fall back to a case-insensitive compare that
             * returns 0.
             */
            private int compareThreadNames(String name1, String name2) {
                int namePrefixLength;
                for(namePrefixLength=0; namePrefixLength < name1.length() && namePrefixLength < name2.length()
                        && name1.charAt(namePrefixLength)==name2.charAt(namePrefixLength); namePrefixLength++) {}
                try {
                    return Integer.parseInt(name1.substring(namePrefixLength)) - Integer.parseInt(
                            name2.substring(namePrefixLength));
                } catch(NumberFormatException e) {
                    return name1.compareToIgnoreCase(name2);
                }
            }
            
            /**
             * Gate for spaceship entry: every route has a label, no thread has failed, no monitor
             * misuse was reported, and the longest gap since any route last entered a segment is
             * under MAX_ROUTE_DELAY. With no progress recorded yet, the gap counts as 0.
             */
            private boolean allRoutesDisplayedAndTrainsSeemWorking() {
                long currentTime = System.currentTimeMillis(),
                        timeSinceLastProgress = 0;
                for(long lastTimeOfProgress: lastTimeOfProgressPerRoute.values())
                    timeSinceLastProgress = Math.max(timeSinceLastProgress, currentTime - lastTimeOfProgress);
                return labels.size() >= RouteData.ROUTES.length && !anyThreadFailed && !monitorChecker.excessiveLockingDetected()
                        && timeSinceLastProgress < MAX_ROUTE_DELAY;
            }
            
            /**
             * Milliseconds that any single route may go without entering a segment before the
             * spaceship is held back.
             */
            private static final int MAX_ROUTE_DELAY = 1000;
            
            public void unhover() {
                if(hoveringIndex >= 0 && hoveringIndex < labels.size()) {
                    labels.get(hoveringIndex).setHover(false);
                    fireContentsChanged(this, hoveringIndex, hoveringIndex);
                    hoveringIndex = -1;
                }
            }

            /**
             * Ignores out-of-range indices, including the -1 that locationToIndex can return, and
             * repeat calls for the label already hovered. Any other hover clears the previous
             * label first.
             */
            public void hover(int hoveringIndex) {
                if(hoveringIndex >= 0 && hoveringIndex < labels.size() && hoveringIndex != this.hoveringIndex) {
                    unhover();
                    this.hoveringIndex = hoveringIndex;
                    labels.get(this.hoveringIndex).setHover(true);
                    fireContentsChanged(this, hoveringIndex, hoveringIndex);
                }
            }

            /**
             * Interrupts the route's current owner, which is the thread that most recently called
             * next on it, then clears the hover.
             */
            public void clicked() {
                if(hoveringIndex >= 0 && hoveringIndex < labels.size()) {
                    Thread thread = labels.get(hoveringIndex).route.owner.get();
                    if(thread != null)
                        thread.interrupt();
                    unhover();
                }
            }

            @Override
            public int getSize() {
                return labels.size();
            }

            @Override
            public JLabel getElementAt(int index) {
                return labels.get(index);
            }
        }
        
        /**
         * Builds the window, shows it, and only then starts the frame timer, installs the uncaught
         * exception handler and raises the event thread's priority.
         */
        public TrackFrame() {
            super("Zorkian Widgetanium Mines");
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            getContentPane().setBackground(Color.WHITE);
            add(panel, BorderLayout.CENTER);
            JComponent sidebar = new JPanel(new BorderLayout());
            sidebar.setPreferredSize(new Dimension(SIDEBAR_WIDTH, SCALED_PANEL_HEIGHT));
            add(sidebar, BorderLayout.EAST);
            RateSlider slider = new RateSlider(clock);
            slider.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(LABEL_BACKGROUND, 1, true),
                    BorderFactory.createEmptyBorder(24, 0, 24, 0)));
            JList<JLabel> list = new JList<>(nameLabels);
            // The model already holds JLabels, so the renderer returns each label as it is and the
            // label's own colors and text are what gets painted.
            list.setCellRenderer((cellList, label, index, isSelected, cellHasFocus) -> label);
            // A sample label fixes the cell size, so the list does not have to measure each label.
            NameLabel prototype = new NameLabel(Color.BLACK);
            prototype.setText("Thread-99");
            list.setPrototypeCellValue(prototype);
            list.setFocusable(false);
            CancellationListener cancellationListener = new CancellationListener(list);
            list.addMouseListener(cancellationListener);
            list.addMouseMotionListener(cancellationListener);
            JPanel listPanel = new JPanel(new BorderLayout());
            // Placed at SOUTH so that when there are only a few labels they sit at the bottom of
            // the scroll area.
            listPanel.add(list, BorderLayout.SOUTH);
            listPanel.setMinimumSize(new Dimension(SIDEBAR_WIDTH, 0));
            listPanel.setFocusable(false);
            JScrollPane scrollPane = new JScrollPane(listPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            scrollPane.getVerticalScrollBar().putClientProperty("JComponent.sizeVariant", "mini");
            scrollPane.setFocusable(false);
            sidebar.add(slider, BorderLayout.NORTH);
            sidebar.add(scrollPane, BorderLayout.CENTER);
            sidebar.setBorder(BorderFactory.createEmptyBorder(SIDEBAR_PADDING, 0, SIDEBAR_PADDING, SIDEBAR_PADDING));
            // Each rate change on the clock is passed to the spaceship on the Swing thread, which
            // reschedules its entry delay.
            clock.addSwingListener(clock::getRate, panel.spaceship::simulationRateChanged);
            // When the window loses focus it cannot see the shift key being released, so the hover
            // is cleared.
            addWindowFocusListener(new WindowAdapter() {
                @Override public void windowLostFocus(WindowEvent e) {
                    nameLabels.unhover();
                }
            });
            // Key events go to the frame, so pressing or releasing shift updates the hover without
            // the mouse moving.
            addKeyListener(cancellationListener);
            addKeyListener(slider);
            SwingUtilities.updateComponentTreeUI(this);
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            panel.frameTimer.start();
            Thread.setDefaultUncaughtExceptionHandler(nameLabels::indicateThreadFailed);
            SwingAccess.setEdtPriorityToMax();
        }
        
        /**
         * getAndIncrement gives concurrent callers distinct indices; once all routes are handed
         * out, a call throws. The route is added to loadedRoutes before the background is
         * invalidated, so the next render draws its outline.
         */
        private ViewRoute loadRoute() {
            int routeIndex = currentRoute.getAndIncrement();
            if(routeIndex >= RouteData.ROUTES.length)
                throw new IllegalStateException("no more routes available");
            ViewRoute route = new ViewRoute(RouteData.ROUTES[routeIndex], RouteData.SHAPES[routeIndex],
                    new Color(RouteData.COLORS[routeIndex]));
            loadedRoutes.add(route);
            panel.refreshBackground();
            return route;
        }
        
        /** Lets the user interrupt a thread by shift-clicking its label in the sidebar. */
        private class CancellationListener implements MouseListener, MouseMotionListener, KeyListener {
            private final JList<?> list;
            private Point lastPoint = null;
            
            public CancellationListener(JList<?> list) {
                this.list = list;
            }
            
            /**
             * A label is hovered only while shift is held and the mouse is over the list; anything
             * else clears the hover.
             */
            private void update(InputEvent e) {
                if(e.isShiftDown() && lastPoint != null)
                    nameLabels.hover(list.locationToIndex(lastPoint));
                else
                    nameLabels.unhover();
            }
            
            @Override
            public void mouseMoved(MouseEvent e) {
                lastPoint = e.getPoint();
                update(e);
            }
            
            @Override
            public void keyPressed(KeyEvent e) {
                update(e);
            }
            
            @Override
            public void keyReleased(KeyEvent e) {
                update(e);
            }
            
            @Override public void mouseDragged(MouseEvent e) {}
            
            @Override public void keyTyped(KeyEvent e) {}
            
            @Override
            public void mouseClicked(MouseEvent e) {
                // The hover is updated from this event's shift state before clicked acts on it, so
                // a click without shift interrupts nothing.
                update(e);
                nameLabels.clicked();
            }
            
            @Override
            public void mouseEntered(MouseEvent e) {
                mouseMoved(e);
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
                // Clearing the point means a later shift press outside the list cannot hover a
                // label.
                lastPoint = null;
                update(e);
            }
            
            @Override public void mousePressed(MouseEvent e) {}
            
            @Override public void mouseReleased(MouseEvent e) {}
        }
        
        /** Per-thread delay for entering a segment. */
        private final ThreadLocal<Integer> trainDelay =
                ThreadLocal.withInitial(() -> SEGMENT_DELAY_MILLIS_BASE + ThreadLocalRandom.current().nextInt(
                        SEGMENT_DELAY_MILLIS_VARIANCE));
                
        /** All segments on all routes. */
        final Map<ViewSegment, ViewSegment> segments =
                new ConcurrentHashMap<>();
        
        /** The route most recently advanced by the current thread. */
        private final ThreadLocal<ViewRoute> routeForCurrentThread =
                new ThreadLocal<>();
        
        /** The routes loaded so far. */
        final Collection<ViewRoute> loadedRoutes = new ConcurrentLinkedQueue<>();

        /**
         * One flag shared by all routes. Once it is true, next no longer scans the stack; it is
         * set by the first constructor-call report or when any route wraps back to its first
         * segment.
         */
        private static final AtomicBoolean hasWarnedAboutConstructorCall =
                new AtomicBoolean(false);
        
        /**
         * Track outlines use a wider stroke than segment circles, and the background draws the
         * circles on top of the outlines.
         */
        private static final float SEGMENT_STROKE_WIDTH = 3;
        static final Stroke TRACK_STROKE = new BasicStroke(8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        static final Stroke SEGMENT_STROKE = new BasicStroke(SEGMENT_STROKE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        
        /**
         * A route decoded from pairs of characters, whose segments are shared through the segments
         * map so that routes passing the same point use the same ViewSegment.
         */
        class ViewRoute implements Route {
            private final List<Segment> track = new ArrayList<>();
            private final Shape[] shapes;
            final Color color;
            /**
             * Index of the segment the next call to next returns; it cycles through the track.
             */
            private int current;
            /**
             * A 20x20 cached image of a filled and outlined circle in the route's color, drawn
             * over a segment while this route occupies it.
             */
            private final CachedScalableImage segmentImage = new CachedScalableImage(20,20) {
                @Override protected void render(Graphics2D g) {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setStroke(SEGMENT_STROKE);
                    g.setColor(ViewRoute.this.color);
                    g.fillOval(SEGMENT_MARGIN, SEGMENT_MARGIN, SEGMENT_RADIUS*2, SEGMENT_RADIUS*2);
                    g.drawOval(SEGMENT_MARGIN, SEGMENT_MARGIN, SEGMENT_RADIUS*2, SEGMENT_RADIUS*2);
                }
            };
            /**
             * The thread that most recently called next; the sidebar reads it to interrupt a
             * thread or match a failure to its label.
             */
            private final AtomicReference<Thread> owner = new AtomicReference<>();
            private NameLabel label = null;
            
            /**
             * Each two characters give a segment's x and y as their char values, so "AB" gives one
             * segment at (65, 66), and a final odd character is dropped. putIfAbsent lets the
             * first route to reach a point own its segment; any later route reaching that point,
             * including the same route again, reuses it and marks it as a crossing.
             */
            public ViewRoute(String route, Shape[] shapes, Color color) {
                char[] coordinates = route.toCharArray();
                for (int coordinateIndex=0; coordinateIndex < coordinates.length/2; coordinateIndex++) {
                    ViewSegment segment = new ViewSegment(
                            coordinates[coordinateIndex*2], coordinates[coordinateIndex*2+1]);
                    ViewSegment oldSegment = segments.putIfAbsent(segment, segment);
                    if(oldSegment != null) {
                        segment = oldSegment;
                        segment.markAsCrossing();
                    }
                    track.add(segment);
                }
                this.shapes = shapes;
                this.color = color;
                // The route starts at a random segment. An empty route string makes this call
                // throw, because the bound would be 0.
                current = ThreadLocalRandom.current().nextInt(track.size());
            }
            
            /**
             * Copies the other route's segment list and outline shapes under a new color and
             * starts at the first segment; the argument must be a ViewRoute.
             */
            private ViewRoute(Route route, Color color) {
                ViewRoute vRoute = (ViewRoute) route;
                track.addAll(vRoute.track);
                shapes = vRoute.shapes;
                this.color = color;
                current = 0;
            }
            
            /**
             * Returns true only when a different thread takes ownership, so repeated calls from
             * the same thread return false.
             */
            public boolean setOwner(Thread thread) {
                Thread oldOwner = owner.getAndSet(thread);
                return oldOwner != thread;
            }
            
            public void drawOutline(Graphics2D g) {
                for(Shape shape: shapes)
                    g.draw(shape);
            }

            /**
             * Finds the segment to return after three steps: a stack check for constructor frames,
             * recording the route for the calling thread, and updating the label.
             */
            @Override
            public Segment next() {
                Thread thread = Thread.currentThread();
                // The first thread to win compareAndSet prints the report and throws. A thread
                // that finds a constructor frame after the flag is set just stops scanning.
                if(!hasWarnedAboutConstructorCall.get())
                    for(StackTraceElement frame: thread.getStackTrace())
                        if(frame.getMethodName().equals("<init>")) {
                            if(hasWarnedAboutConstructorCall.compareAndSet(false, true)) {
                                System.err.println("** ERROR:\n");
                                System.err.println("   Your code calls Route method next() from a constructor. The method must");
                                System.err.println("   be called from the thread code. Move the code for creating a train,");
                                System.err.println("   including this call, to your thread's run() method.\n");
                                throw new IllegalStateException("Route.next() called from constructor");
                            }
                            break;
                        }
                // enter reads this thread-local to learn which route the entering thread is on, so
                // the same thread must call next and then enter.
                routeForCurrentThread.set(this);
                nameLabels.associateRoute(this, thread);
                Segment segment = track.get(current);
                // Wraps around: with 4 segments and current at 3, index 3 is returned and current
                // becomes 0, which also switches the constructor check off.
                current = (current + 1) % track.size();
                if (current == 0)
                    hasWarnedAboutConstructorCall.set(true);
                return segment;
            }

            @Override
            public String toString() {
                return "Route ("+track.size()+" segments)";
            }
        }
        
        /**
         * Board-to-panel factor set by updateScaleFactor on each resize; 0.5 matches the preferred
         * 1000x750 panel.
         */
        private float scale = 0.5f;
        static final Color TRACK_COLOR = new Color(210, 210, 210);
        /**
         * An integer percentage taken from a system property, 100 by default, so ZOOM is 1.0
         * unless the property is set.
         */
        private static final double ZOOM = 0.01 * Integer.getInteger("se.lth.cs.train.zoom", 100);
        private static final boolean SHOW_CARGO = Boolean.getBoolean("se.lth.cs.train.show_cargo");
        private static final boolean SHOW_BUSY = Boolean.getBoolean("se.lth.cs.train.show_busy");
        
        /** Renders the map. */
        class TrackPanel extends JPanel {
            /**
             * Written on the event thread through TrainView.setLoad and setStationBusy and read
             * only by the cargo overlay.
             */
            private int cargoLoad = 0;
            private boolean stationBusy = false;
            /**
             * Calls repaint and tracks frame timing; its quality level decides whether the
             * spaceship is drawn.
             */
            private final FrameTimer frameTimer = new FrameTimer("TrackPanel", this::repaint);
            
            /** A background image that is kept up-to-date on scaling. */
            private final CachedScalableImage background = new CachedScalableImage(
                    PANEL_WIDTH - 2*BACKGROUND_MARGIN,
                    PANEL_HEIGHT - 2*BACKGROUND_MARGIN, Color.WHITE) {
                // The image covers the board minus a 40-pixel margin on each side, 1920 by 1420,
                // so drawing is shifted back by the margin to use board coordinates.
                @Override
                protected void render(Graphics2D g) {
                    // The image starts at the margin, where paintComponent draws it.
                    g.translate(-BACKGROUND_MARGIN, -BACKGROUND_MARGIN);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // Draw all track outlines
                    g.setStroke(TRACK_STROKE);
                    g.setColor(TRACK_COLOR);
                    for(ViewRoute route: loadedRoutes)
                        route.drawOutline(g);
                    // Draw all idle segments on top of the tracks
                    g.setStroke(SEGMENT_STROKE);
                    for(ViewSegment segment: segments.keySet())
                        segment.drawIdle(g);
                }
            };
            
            /** The spaceship-related animation state. */
            private final SpaceshipState spaceship;
            /**
             * Fires every SPACESHIP_UPDATE_PERIOD milliseconds on the event thread after the entry
             * delay; restart re-arms that delay.
             */
            private final Timer spaceshipTimer; 
            
            private static final int BACKGROUND_MARGIN = 40;
            
            /**
             * spaceship must exist before the timer is built, because the timer's action is a
             * method reference bound to it.
             */
            private TrackPanel() {
                spaceship = new SpaceshipState(frameTimer);
                spaceshipTimer = new Timer(SPACESHIP_UPDATE_PERIOD, spaceship::update);
                setPreferredSize(new Dimension(SCALED_PANEL_WIDTH, SCALED_PANEL_HEIGHT));
                addComponentListener(new ComponentAdapter() {
                    @Override public void componentResized(ComponentEvent e) {
                        updateScaleFactor(getWidth(), getHeight());
                    }
                });
                spaceshipTimer.setInitialDelay(SPACESHIP_ENTRY_DELAY);
                spaceshipTimer.start();
            }
            
            /**
             * loadRoute runs on any thread, so the cached image is invalidated later on the event
             * thread.
             */
            private void refreshBackground() {
                SwingUtilities.invokeLater(background::invalidate);
            }
            
            /** Updates the scale factor to fit the new panel size. Called on the EDT only. */
            final void updateScaleFactor(int width, int height) {
                double scaleBefore = scale;
                // Fits the board by its tighter side, with a floor of 0.1. A 1000x1500 panel gives
                // min(0.5, 1.0) = 0.5; the flag passed on tells the frame timer whether the scale
                // shrank.
                scale = Math.max(Math.min((float) width/PANEL_WIDTH, (float) height/PANEL_HEIGHT), 0.1f);
                frameTimer.resetStatistics(scale < scaleBefore);
            }

            private void setLoad(int cargoLoad) {
                this.cargoLoad = cargoLoad;
            }

            private void setStationBusy(boolean stationBusy) {
                this.stationBusy = stationBusy;
            }
            
            /**
             * Paint order: background, occupied segments, the optional overlay, then the
             * spaceship, which goes last so it covers the track. The frame timer brackets the
             * whole pass.
             */
            @Override
            protected void paintComponent(Graphics g) {
                frameTimer.beginFrame();
                super.paintComponent(g);
                Graphics2D g2D = (Graphics2D) g;
                // Center the board in the panel, and scale according to zoom
                g2D.translate((getWidth() - PANEL_WIDTH*scale) / 2f, (getHeight() - PANEL_HEIGHT*scale) / 2f);
                g2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
                g2D.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
                g2D.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
                g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
                g2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
                g2D.scale(scale*ZOOM, scale*ZOOM);
                // Draw background (track outlines, etc)
                background.draw(getGraphicsConfiguration(), g2D, BACKGROUND_MARGIN, BACKGROUND_MARGIN, scale*ZOOM);
                // Draw all foreground items (occupied segments)
                segments.forEach((seg, junk) -> seg.drawForeground(g2D));
                // Diagnostics overlay
                if(SHOW_CARGO) {
                    g2D.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 24));
                    g2D.setColor(Color.BLUE.darker());
                    FontMetrics metrics = g2D.getFontMetrics();
                    String label = String.format("cargo=%d", cargoLoad);
                    int y  = SwingAccess.verticallyAlignedStringY(65, metrics);
                    // Each string is centered on x = 509 in board coordinates by subtracting half
                    // its measured width.
                    g2D.drawString(label, 509-.5f*metrics.stringWidth(label), y);
                    if(SHOW_BUSY) {
                        label = String.format("busy=%s", stationBusy);
                        y = SwingAccess.verticallyAlignedStringY(35, metrics);
                        g2D.drawString(label, 509-.5f*metrics.stringWidth(label), y);
                    }
                }
                // Spaceship
                if(frameTimer.currentQuality() != FrameTimer.Quality.MINIMUM && spaceship.isVisible()) {
                    // Keeps the spaceship and its smoke inside the board even when the panel is
                    // larger.
                    g2D.clipRect(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
                    spaceship.draw(g2D, this);
                }
                frameTimer.endFrame();
            }
        }

        /** Abstracts away JMX to report which threads are waiting on monitor locks. */
        private static final ThreadMXBean threadSupervisor = ManagementFactory.getThreadMXBean();
        
        /**
         * Checks periodically whether other threads are being blocked on the current monitor. {@code enter} is
         * only allowed to call the delay method when the current monitor is unlocked; otherwise the threads
         * are effectively run sequentially.
         */
        private class MonitorChecker {
            /**
             * Starts at MIN_VALUE so the first check always runs; adding the interval does not
             * overflow.
             */
            private long lastMonitorCheck = Long.MIN_VALUE;
            private boolean hasWarnedAboutExcessiveLocking = false;
            private static final long MONITOR_CHECK_INTERVAL_MILLIS = 1000;
        
            /**
             * Runs after the delay in enter, so a thread that called enter while holding a monitor
             * still holds it here. The synchronized block limits checks to one per second across
             * all threads and stops them after the first report. A snapshot of BLOCKED train
             * threads is then checked for a lock owned by the current thread.
             */
            private void checkIfOtherThreadsBlocked() {
                synchronized(this) {
                    long currentTime = System.currentTimeMillis();
                    if(hasWarnedAboutExcessiveLocking || currentTime < lastMonitorCheck + MONITOR_CHECK_INTERVAL_MILLIS)
                        return;
                    lastMonitorCheck = currentTime; 
                }
                long currentThreadId = Thread.currentThread().getId();
                // trainThreads holds only threads that have finished at least one enter, so
                // threads blocked before their first segment are not considered.
                long[] threadIds = trainThreads.stream().filter(thread -> thread.getState()==Thread.State.BLOCKED)
                        .mapToLong(Thread::getId).toArray();
                // getThreadInfo gives null for threads that have ended since the snapshot; those
                // are skipped.
                for(ThreadInfo info: threadSupervisor.getThreadInfo(threadIds))
                    if(info!=null && info.getLockOwnerId()==currentThreadId) {
                        System.err.println("** ERROR:\n");
                        System.err.println("   Your code calls Segment method enter() while holding the monitor lock.");
                        System.err.println("   As enter() includes a delay (see lab instructions), this leads to other");
                        System.err.println("   threads being locked out of the monitor for the duration of the delay.\n");
                        System.err.println("   You can probably see that only one thread can run at a time, and this is why.");
                        synchronized(this) { hasWarnedAboutExcessiveLocking = true; }
                        break;
                    }
            }
            
            public synchronized boolean excessiveLockingDetected() {
                return hasWarnedAboutExcessiveLocking; 
            }
        }
        
        /**
         * Shared by all segments; enter reports to it and allRoutesDisplayedAndTrainsSeemWorking
         * reads its result.
         */
        private final MonitorChecker monitorChecker = new MonitorChecker();
        
        /** Records the last time a segment was entered on each route. */
        private final Map<Route, Long> lastTimeOfProgressPerRoute =
                new ConcurrentHashMap<>();
        
        /** For use in the monitor check only. */
        private final Set<Thread> trainThreads =
                ConcurrentHashMap.newKeySet();
        
        /**
         * Border widths in pixels: spacing is a white strip above each label, padding is the inner
         * gap (twice this value on the sides).
         */
        private static final int NAME_LABEL_PADDING = 2;
        private static final int NAME_LABEL_SPACING = 2;
        
        /**
         * A segment on the track, identified by the coordinates of its center. An occupied segment is drawn in
         * the color of the route that entered it. Segments shared by more than one route are marked as crossings
         * and drawn with a darker outline.
         */
        class ViewSegment implements Segment {
            private final int x, y;
            /**
             * The route currently occupying the segment, or null; getAndSet in enter detects two
             * trains on one segment.
             */
            private final AtomicReference<ViewRoute> owner = new AtomicReference<>(null);
            /**
             * dockedSpaceship is set on the event thread when the spaceship lands and read and
             * cleared by a train thread in enter, so both flags are volatile.
             */
            private volatile boolean isCrossing = false, dockedSpaceship = false;
            
            public ViewSegment(int x, int y) {
                this.x = x;
                this.y = y;
            }
            
            public void markAsCrossing() {
                isCrossing = true;
            }
            
            /**
             * The white fill covers the thick track stroke underneath, leaving a ring that is
             * black for crossings and track-colored otherwise.
             */
            public final void drawIdle(Graphics2D g) {
                g.setColor(Color.WHITE);
                g.fillOval(x- SEGMENT_RADIUS, y- SEGMENT_RADIUS, SEGMENT_RADIUS *2, SEGMENT_RADIUS *2);
                g.setColor(isCrossing? Color.BLACK: TRACK_COLOR);
                g.drawOval(x - SEGMENT_RADIUS, y - SEGMENT_RADIUS, SEGMENT_RADIUS * 2, SEGMENT_RADIUS * 2);
            }
            
            /**
             * The image corner is moved back by radius plus margin, 10 board pixels, so the circle
             * is centered on the segment.
             */
            public final void drawForeground(Graphics2D g) {
                ViewRoute route = owner.get();
                if(route != null)
                    route.segmentImage.draw(getGraphicsConfiguration(), g,x- SEGMENT_RADIUS - SEGMENT_MARGIN,
                            y- SEGMENT_RADIUS - SEGMENT_MARGIN, scale*ZOOM);
            }
            
            /**
             * Order matters. The interruptible delay comes first, so a sidebar interrupt surfaces
             * here as InterruptedException. The monitor check follows while any lock is still
             * held, and the docking wait happens before the segment is marked occupied.
             */
            @Override
            public void enter() throws InterruptedException {
                clock.delayInterruptibly(trainDelay.get());
                monitorChecker.checkIfOtherThreadsBlocked();
                ViewRoute route = routeForCurrentThread.get();
                if(route != null && dockedSpaceship) {
                    // Blocks this train until the spaceship leaves LANDED. The flag is cleared
                    // afterwards, so only one train docks per landing.
                    panel.spaceship.dockTrainAndLoadSpaceship(route.color);
                    dockedSpaceship = false;
                }
                if(route == null) {
                    System.err.println("** ERROR:\n");
                    System.err.println("   Route.next() and Segment.enter() were called from different threads.");
                    System.err.println("   They should be used by the same thread: the thread that retrieves a Segment");
                    System.err.println("   (using Route.next()) should also be the one to use it (using Segment.enter()).\n");
                    throw new IllegalStateException("Route.next() and Segment.enter() called from different threads");
                }
                // Taking an occupied segment throws, even though the new route has already been
                // written into owner.
                if(owner.getAndSet(route) != null)
                    throw new IllegalStateException("Entered busy segment: " + this);
                lastTimeOfProgressPerRoute.put(route, System.currentTimeMillis());
                trainThreads.add(Thread.currentThread());
            }

            @Override
            public void exit() {
                // Clears occupancy no matter which thread calls it.
                owner.set(null);
            }
            
            /**
             * Segments are equal when their coordinates match, which lets each route constructor
             * and the spaceship find the shared instance with a newly built key.
             */
            @Override
            public boolean equals(Object other) {
                return other instanceof ViewSegment && ((ViewSegment) other).x==x && ((ViewSegment) other).y==y;
            }

            @Override
            public int hashCode() {
                // Folds y into rows of the board width: (5, 3) hashes to 5 + 3*2000 = 6005, and x
                // values below 2000 give distinct codes within a row.
                return x + y*PANEL_WIDTH;
            }
            
            @Override
            public String toString() {
                // Builds "(x,y)", or "(x,y; owner=name)" when the occupying route has an owner
                // thread, for the busy-segment exception message.
                StringBuilder builder = new StringBuilder();
                builder.append('(');
                builder.append(x);
                builder.append(',');
                builder.append(y);
                ViewRoute route = owner.get();
                if(route != null) {
                    Thread thread = route.owner.get();
                    if(thread != null) {
                        builder.append("; owner=");
                        builder.append(thread.getName());
                    }
                }
                builder.append(')');
                return builder.toString();
            }
            
            /**
             * Called on the event thread when the spaceship touches down beside this segment; the
             * next train to enter it docks.
             */
            private void dockSpaceship() {
                dockedSpaceship = true; 
            }
        }
        
        private static final Color LABEL_BACKGROUND = new Color(240, 240, 240);
        
        /**
         * Sidebar entry for one route: a small circle in the route's color followed by the owning
         * thread's name.
         */
        private class NameLabel extends JLabel {

            public NameLabel(Color color) {
                super(new Icon() {
                    @Override
                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        Graphics2D g2 = (Graphics2D) g;
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g2.setColor(color);
                        g2.fillOval(x, y, SEGMENT_RADIUS, SEGMENT_RADIUS);
                        g2.setColor(Color.BLACK);
                        g2.setStroke(new BasicStroke(0.5f));
                        g2.drawOval(x, y, SEGMENT_RADIUS, SEGMENT_RADIUS);
                    }
                    @Override public int getIconWidth() { return SEGMENT_RADIUS; }
                    @Override public int getIconHeight() { return SEGMENT_RADIUS; }
                }, JLabel.LEFT);
                setBackground(LABEL_BACKGROUND);
                setOpaque(true);
                setFont(FONT);
                // Spacing between two NameLabels is achieved by a white top border.
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(NAME_LABEL_SPACING, 0, 0, 0, Color.WHITE),
                        BorderFactory.createEmptyBorder(
                                NAME_LABEL_SPACING, NAME_LABEL_PADDING*2, NAME_LABEL_SPACING, NAME_LABEL_PADDING*2))
                        );
            }
            
            /**
             * Set by associateRoute, so labels can be traced back to their route and its owning
             * thread.
             */
            private ViewRoute route;
            
            private LabelState state = LabelState.RUNNING;
            
            /**
             * Only RUNNING and HOVERING switch into each other, so terminated or failed labels do
             * not react to hover.
             */
            public void setHover(boolean hovering) {
                if(state == LabelState.RUNNING && hovering) {
                    state = LabelState.HOVERING;
                    setBackground(Color.ORANGE);
                    setForeground(Color.BLACK);
                } else if(state == LabelState.HOVERING && !hovering) {
                    state = LabelState.RUNNING;
                    setBackground(LABEL_BACKGROUND);
                    setForeground(Color.BLACK);
                }
            }

            public void indicateError() {
                state = LabelState.ERROR;
                setBackground(Color.RED);
                setForeground(Color.WHITE);
            }
            
            /**
             * A failure marked earlier is kept; only a label without an error turns gray.
             */
            public void indicateNormalTermination() {
                if(state != LabelState.ERROR) {
                    state = LabelState.TERMINATED;
                    setBackground(Color.LIGHT_GRAY);
                    setForeground(Color.BLACK);
                }
            }
            
            /**
             * Sorting in associateRoute reads this method, so a hovered or terminated label sorts
             * by the word shown rather than by its thread name.
             */
            @Override
            public String getText() {
                return state == LabelState.HOVERING ? "INTERRUPT": state == LabelState.TERMINATED ? "TERMINATED": super.getText();
            }
        }
        
        /**
         * Base milliseconds before the spaceship's first try; simulationRateChanged later replaces
         * it with a randomized value scaled by rate.
         */
        private static final int SPACESHIP_ENTRY_DELAY = UI_TEST_MODE? 2000: 30000;
        
        /**
         * Timer period in milliseconds, roughly one update per frame; the turn radius is also
         * derived from it.
         */
        private static final int SPACESHIP_UPDATE_PERIOD = 16;
        
        // Above this simulation rate, no spaceships are shown.
        private static final int MAX_SIMULATION_RATE_FOR_SPACESHIPS = 4;
        
        /**
         * Each entry is the docking segment's x and y, then the spaceport's x and y; initialize
         * picks one at random for every approach.
         */
        private static final RandomSet<int[]> SPACESHIP_BASES = new RandomSet<>(new int[][] {
                {1950, 570, 1875, 600},
                {650, 1050, 575, 1070},
                {750, 810, 825, 765},
                {1150, 310, 1225, 300},
                {430, 350, 400, 430},
                {210, 1150, 250, 1075},
                {1048, 432, 1050, 275},
                {1650, 390, 1575, 415},
                {1750, 1050, 1775, 1165},
                {994, 1234, 1025, 1150},
                {1642, 912, 1675, 825},
                {788, 1142, 875, 1170},
                {1788, 358, 1875, 320},
        });
        
        /**
         * Drawn under the spaceship and shifted further away as altitude rises.
         */
        private final HiResIcon spaceshipShadow = new HiResIcon("widgets/shadow");
        
        /**
         * Animation state stepped on the event thread by the panel's timer. Train threads
         * synchronize on this object to dock, and wait and notifyAll link the two sides.
         */
        private class SpaceshipState {
            // Everything is canvas pixels.
            private static final double VELOCITY = 0.8;
            /**
             * Rates are per millisecond, since update measures dt in milliseconds; every rate
             * except ACCELERATION is also multiplied by the simulation rate.
             */
            private static final double ACCELERATION = 0.0004;
            private static final double LOADING_RATE = 0.0003;
            private static final double TURNING_RATE = 0.00015707963267948965;
            private static final double TAKEOFF_RATE = 0.0004;
            private static final double SMOKE_DISPERSION_RATE = 7;
            private static final double SMOKE_DISPERSION_THRESHOLD = 110;
            // Distance covered per update period, divided by the tangent of the angle turned in that period
            private final double TURN_RADIUS = VELOCITY*SPACESHIP_UPDATE_PERIOD/Math.tan(TURNING_RATE*SPACESHIP_UPDATE_PERIOD);
            /**
             * Board pixels above the spaceport at which descent begins; the spaceport also fades
             * in over twice this distance.
             */
            private static final int LANDING_LENGTH = 200;
            /**
             * (int) hypot(105 + 40, 120 + 80) = 247, an extent that covers the ship plus its
             * shadow; the ship counts as off-board once it is half this distance past the top
             * edge.
             */
            private final int SPACESHIP_DIAGONAL = (int) Math.hypot(SPACESHIP_WIDTH*7/8 + Math.abs(SHADOW_DX),
                    SPACESHIP_WIDTH + Math.abs(SHADOW_DY));
            
            private final Random rand = new Random();
            
            private final FrameTimer frameTimer;
            
            // The lifecycles of the train and spaceship are independent, and only sync-ed using the monitor.
            
            private SpaceshipPhase phase = SpaceshipPhase.INITIAL;
            /**
             * Read and written only while holding this object's monitor, because a train thread
             * changes it in dockTrainAndLoadSpaceship.
             */
            private TrainDockingPhase trainPhase = TrainDockingPhase.INITIAL;
            
            /**
             * Screen y grows downward while update subtracts the sine term, so direction pi/2
             * means straight up the screen. y starts below the board.
             */
            private double x, y = PANEL_HEIGHT + SPACESHIP_HEIGHT, v = 0, direction = Math.PI/2, exitDirection;
            private int spaceportX, spaceportY, segmentX, segmentY;
            private ViewSegment segment;
            /**
             * Cargo fraction from 0 to 1, filled while a train is docked and drawn as a colored
             * bar in the fuselage.
             */
            private double load = 0;
            /**
             * The docked train's route color, used to fill the cargo bar; null until a train
             * docks.
             */
            private Color color = null;
            // altitude: 0 = landed, 1 = airborne
            private double entryTurn, altitude = 1;
            /**
             * Accumulates emission while engines run; each time it passes the threshold one smoke
             * cloud is added.
             */
            private double smokeDispersion = 0;
            
            /**
             * nanoTime of the last step; INITIAL resets it before ENTERING so the waiting time is
             * not counted as movement.
             */
            private long lastUpdate;
            
            private final List<SmokeCloud> smokeTrail = new ArrayList<>();

            private final Paint ROCKET_FLAME_PAINT = new RadialGradientPaint(0, 0, SPACESHIP_FLAME_HEIGHT,
                    new float[]{0,0.9f,1}, new Color[]{Color.YELLOW, Color.ORANGE, Color.RED.brighter()});
            private final Color SPACESHIP_CANOPY_COLOR = new Color(.5f,.95f,1f);
            private final Color SPACESHIP_WING_COLOR = new Color(.7f,.7f,.7f);
            private final Color SPACESHIP_FIN_COLOR = new Color(.5f,.5f,.5f);
            private final Color SPACESHIP_OUTLINE_COLOR = SPACESHIP_WING_COLOR;
            private final Stroke SPACEPORT_OUTER_STROKE = new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            private final Stroke SPACEPORT_INNER_STROKE = new BasicStroke(
                    4, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10, new float[] {11.9f}, 12.23f);
            private final Stroke SPACESHIP_STROKE = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            private final Stroke CANOPY_STROKE = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            
            private static final int SPACEPORT_RADIUS_OUTER = 48, SPACEPORT_RADIUS_INNER = 34, SPACEPORT_DY = 10, 
                    SPACESHIP_WIDTH = 120, SPACESHIP_HEIGHT = 80, SPACESHIP_FLAME_HEIGHT = 25, SHADOW_DX = -40, SHADOW_DY = 80;
            /**
             * Alpha units out of 255 below which a smoke cloud is dropped.
             */
            private static final double MINIMUM_VISIBLE_OPACITY = 5;
            
            /**
             * Fields initialize in declaration order, so the left wing and fin exist before the
             * right ones are made by mirroring them.
             */
            private final Shape SPACESHIP_FUSELAGE = createSpaceshipFuselage(),
                    SPACESHIP_LEFT_WING = createSpaceshipLeftWing(), SPACESHIP_RIGHT_WING = createSpaceshipRightWing(),
                    SPACESHIP_LEFT_FIN = createSpaceshipLeftFin(), SPACESHIP_RIGHT_FIN = createSpaceshipRightFin(),
                    SPACESHIP_CANOPY = createSpaceshipCanopy(), SPACESHIP_FLAME = createSpaceshipFlame();
            
            /**
             * Offsets in ship coordinates, before rotation, from which takeoff smoke starts.
             */
            private final RandomSet<Point2D> SPACESHIP_TAKEOFF_SMOKEPOINTS = new RandomSet<>(
                    new Point2D[] {new Point2D.Double(SHADOW_DX,0),
                        new Point2D.Double(0, 16.080000000000002),
                        new Point2D.Double(0, -16.080000000000002)});
            
            /** Call on the EDT only. */
            private SpaceshipState(FrameTimer frameTimer) {
                this.frameTimer = frameTimer;
                initialize();
            }
            
            /**
             * Also checks frame quality and simulation rate, so the ship disappears right away
             * when either changes, before the next update restarts it.
             */
            boolean isVisible() {
                return phase!=SpaceshipPhase.INITIAL && phase!=SpaceshipPhase.DISABLED
                        && frameTimer.currentQuality()!=FrameTimer.Quality.MINIMUM
                        && clock.getRate()<=MAX_SIMULATION_RATE_FOR_SPACESHIPS;
            }
            
            /**
             * One animation step. Movement deltas use the speed and heading from before this step,
             * scaled by the simulation rate and dt in milliseconds. A rate above the maximum
             * restarts the cycle, and each frame also thins old smoke and may emit new clouds.
             */
            private void update(ActionEvent e) {
                double simulationRate = clock.getRate();
                if(simulationRate > MAX_SIMULATION_RATE_FOR_SPACESHIPS) {
                    restart();
                    return;
                }
                long currentTime = System.nanoTime();
                double dt = (currentTime-lastUpdate)*1e-6;
                lastUpdate = currentTime;
                double deltaX = simulationRate*v*dt*Math.cos(direction),
                        deltaY = simulationRate*v*dt*Math.sin(direction);
                switch(phase) {
                // Reached when the timer first fires after its entry delay. The ship enters only
                // if every gate passes and the docking segment belongs to a loaded route;
                // otherwise restart waits a full entry delay again.
                case INITIAL:
                    if(simulationRate <= MAX_SIMULATION_RATE_FOR_SPACESHIPS
                            && frameTimer.currentQuality()!=FrameTimer.Quality.MINIMUM
                            && nameLabels.allRoutesDisplayedAndTrainsSeemWorking()) {
                        segment = segments.get(new ViewSegment(segmentX, segmentY));
                        if(segment == null) {
                            restart();
                            return;
                        }
                        lastUpdate = System.nanoTime();
                        phase = SpaceshipPhase.ENTERING;
                        return;
                    }
                    restart();
                    return;
                // Turns at entryTurn until the heading reaches straight up, then begins landing.
                // Leaving past the top edge first restarts the cycle.
                case ENTERING:
                    x += deltaX;
                    y -= deltaY;
                    direction += simulationRate*dt*entryTurn;
                    if(entryTurn>0 && direction>=Math.PI/2 || entryTurn<0 && direction<=Math.PI/2) {
                        direction = Math.PI/2;
                        phase = SpaceshipPhase.LANDING;
                    }
                    if(y < -SPACESHIP_DIAGONAL/2)
                        restart();
                    break;
                case LANDING:
                    // Slow down and drop altitude
                    double r = Math.max(0, Math.min(1, (y - spaceportY)/(double) LANDING_LENGTH));
                    altitude = Math.atan(r*10)/(Math.PI/2);
                    direction = Math.PI/2;
                    v = Math.max(VELOCITY/100, (r*VELOCITY)*0.95);
                    double deltaInitialY = simulationRate*v*dt;
                    // Slides sideways toward the spaceport at 0.3 pixels per millisecond at rate 1
                    // without overshooting it.
                    if(x<spaceportX) x = Math.min(spaceportX, x+simulationRate*dt*0.3);
                    else if(x>spaceportX) x = Math.max(spaceportX, x-simulationRate*dt*0.3);
                    y -= deltaInitialY;
                    // On touchdown the ship snaps exactly onto the spaceport and arms the docking
                    // segment, so the next train entering it waits.
                    if(y <= spaceportY) {
                        x = spaceportX;
                        y = spaceportY;
                        altitude = 0;
                        v = 0;
                        phase = SpaceshipPhase.LANDED;
                        segment.dockSpaceship();
                    }
                    break;
                case LANDED:
                    // Held together with dockTrainAndLoadSpaceship. A train still INITIAL keeps
                    // the ship waiting. DOCKED fills the load at 0.0003 per millisecond, about
                    // 3333 ms at rate 1, then falls through to takeoff. LEFT takes off at once,
                    // and notifyAll wakes the waiting train.
                    synchronized(this) {
                        switch(trainPhase) {
                        case DOCKED:
                            load += simulationRate*dt*LOADING_RATE;
                            if(load < 1)
                                break;
                            load = 1;
                        case LEFT:
                            phase = SpaceshipPhase.TAKEOFF;
                            notifyAll();
                        }
                    }
                    break;
                case TAKEOFF:
                    // Climbs at 0.0004 per millisecond, 2500 ms at rate 1, and turns from straight
                    // up to exitDirection in step with altitude.
                    altitude += simulationRate*dt*TAKEOFF_RATE;
                    direction = Math.PI/2 + (exitDirection-Math.PI/2)*altitude;
                    if(altitude >= 1) {
                        altitude = 1;
                        phase = SpaceshipPhase.ACCELERATING;
                    }
                    break;
                case ACCELERATING:
                    x += deltaX;
                    y -= deltaY;
                    // Speed grows from 0 to VELOCITY, which takes 2000 ms, without the simulation
                    // rate applied.
                    v += dt*ACCELERATION;
                    if(v >= VELOCITY) {
                        v = VELOCITY;
                        phase = SpaceshipPhase.EXITING;
                    }
                    break;
                case EXITING:
                    x += deltaX;
                    y -= deltaY;
                    if(y < -SPACESHIP_DIAGONAL/2)
                        phase = SpaceshipPhase.DISPERSE_SMOKETRAIL;
                    break;
                // Keeps gliding off-board until every smoke cloud has faded, then starts a new
                // cycle.
                case DISPERSE_SMOKETRAIL:
                    x += deltaX;
                    y -= deltaY;
                    if(smokeTrail.isEmpty())
                        restart();
                }
                // The index advances only when a cloud is kept, because remove shifts the later
                // clouds down.
                for(int i=0; i<smokeTrail.size();) {
                    if(!smokeTrail.get(i).disperse(dt))
                        smokeTrail.remove(i);
                    else
                        i++;
                }
                if(phase == SpaceshipPhase.ENTERING || phase == SpaceshipPhase.TAKEOFF
                        || phase == SpaceshipPhase.ACCELERATING || phase == SpaceshipPhase.EXITING) {
                    // At rate 1 this adds 7 per millisecond against a threshold of 110, about one
                    // cloud every 15.7 ms; a long step emits several clouds in the loop.
                    smokeDispersion += dt*simulationRate*SMOKE_DISPERSION_RATE;
                    while(smokeDispersion >= SMOKE_DISPERSION_THRESHOLD) {
                        smokeTrail.add(new SmokeCloud());
                        smokeDispersion -= SMOKE_DISPERSION_THRESHOLD;
                    }
                }
            }

            private double altitudeScaleFactor() {
                // Draws the ship at 65% size on the ground and full size when airborne.
                return 0.65 + 0.35*altitude;
            }
            
            private void draw(Graphics2D g, Component observer) {
                g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
                g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                if(phase != SpaceshipPhase.DISPERSE_SMOKETRAIL && phase != SpaceshipPhase.DISABLED) {
                    // Draw the spaceport when the spaceship is close to it, fading in as the distance shrinks.
                    float distance = (float) (Math.hypot(x - spaceportX, y - spaceportY)/(double)LANDING_LENGTH);
                    if(distance < 2) {
                        float opacity = Math.max(0f, Math.min(2-distance, 1f));
                        g.setStroke(SPACEPORT_OUTER_STROKE);
                        g.setColor(new Color(0.9f, 0.8f, 0.8f, opacity));
                        g.drawOval(spaceportX - SPACEPORT_RADIUS_OUTER, spaceportY + SPACEPORT_DY - SPACEPORT_RADIUS_OUTER,
                                SPACEPORT_RADIUS_OUTER*2, SPACEPORT_RADIUS_OUTER*2);
                        g.setStroke(SPACEPORT_INNER_STROKE);
                        g.setColor(new Color(0.92f, 0.92f, 0.92f, opacity));
                        g.drawOval(spaceportX - SPACEPORT_RADIUS_INNER, spaceportY + SPACEPORT_DY - SPACEPORT_RADIUS_INNER,
                                SPACEPORT_RADIUS_INNER*2, SPACEPORT_RADIUS_INNER*2);
                    }
                    g.setStroke(SPACESHIP_STROKE);
                    AffineTransform initialTransform = g.getTransform();
                    // Shadow
                    g.translate(x+altitude*SHADOW_DX, y+altitude*SHADOW_DY);
                    // Rotating by -direction matches the flipped y axis used for movement, so the
                    // nose, drawn along +x, points where the ship is heading.
                    g.rotate(-direction);
                    spaceshipShadow.paintIcon(observer, g, -spaceshipShadow.getIconWidth()/2, -spaceshipShadow.getIconHeight()/2);
                    g.setTransform(initialTransform);
                    // Spaceship
                    g.translate(x, y);
                    g.rotate(-direction);
                    g.scale(altitudeScaleFactor(), altitudeScaleFactor());
                    // Rocket flame
                    if(phase!=SpaceshipPhase.LANDED && phase!=SpaceshipPhase.LANDING && phase!=SpaceshipPhase.TAKEOFF) {
                        AffineTransform flameTransform = g.getTransform();
                        g.translate(-SPACESHIP_WIDTH/5, 0);
                        g.scale(0.6 + 0.4*rand.nextDouble(), 0.15 + 0.1*rand.nextDouble());
                        g.setPaint(ROCKET_FLAME_PAINT);
                        g.fill(SPACESHIP_FLAME);
                        g.setTransform(flameTransform);
                    }
                    // Shell
                    g.setColor(SPACESHIP_WING_COLOR);
                    g.fill(SPACESHIP_LEFT_WING);
                    g.fill(SPACESHIP_RIGHT_WING);
                    // - Cargo space
                    int fillWidth = (int) Math.round(320.0*load/5);
                    Shape oldClip = g.getClip();
                    g.clip(SPACESHIP_FUSELAGE);
                    g.setColor(Color.WHITE);
                    g.fillRect(fillWidth - SPACESHIP_WIDTH/5, -SPACESHIP_WIDTH/5,
                            SPACESHIP_WIDTH/3 + SPACESHIP_WIDTH/5 - fillWidth, SPACESHIP_WIDTH*2/5);
                    if(color != null) {
                        g.setColor(color);
                        g.fillRect(-SPACESHIP_WIDTH/5, -SPACESHIP_WIDTH/5, fillWidth, SPACESHIP_WIDTH*2/5);
                    }
                    g.setClip(oldClip);
                    g.setColor(SPACESHIP_OUTLINE_COLOR);
                    g.draw(SPACESHIP_FUSELAGE);
                    // Tail fins
                    g.setColor(SPACESHIP_FIN_COLOR);
                    g.fill(SPACESHIP_LEFT_FIN);
                    g.fill(SPACESHIP_RIGHT_FIN);
                    // Canopy
                    g.setColor(SPACESHIP_CANOPY_COLOR);
                    g.fill(SPACESHIP_CANOPY);
                    g.setColor(Color.GRAY);
                    g.setStroke(CANOPY_STROKE);
                    g.draw(SPACESHIP_CANOPY);
                    g.setTransform(initialTransform);
                }
                for(SmokeCloud cloud: smokeTrail)
                    cloud.draw(g);
            }
            
            /**
             * Notifies the spaceship that a train has docked, and waits while the spaceship stays landed.
             */
            private synchronized void dockTrainAndLoadSpaceship(Color color) throws InterruptedException {
                // The docking train gives its color, and the trainPhase change is what lets the
                // landed spaceship start loading.
                this.color = color;
                trainPhase = TrainDockingPhase.DOCKED;
                try {
                    // Waits while landed and returns once update or restart changes the phase. On
                    // interrupt, finally still marks the train as gone, so the ship takes off.
                    while(phase == SpaceshipPhase.LANDED)
                        wait();
                } finally {
                    trainPhase = TrainDockingPhase.LEFT;
                }
            }

            // Call on the EDT only.
            private void restart() {
                // Restarting the timer re-arms its initial delay, so the next entry attempt waits
                // a full delay.
                panel.spaceshipTimer.restart();
                smokeTrail.clear();
                initialize();
                synchronized(this) {
                    // initialize left the phase at INITIAL, so this wakes any train still waiting
                    // to dock.
                    notifyAll();
                }
            }

            // The entry delay is randomized and scaled by the simulation rate, counting rates above 1 as 1.
            private void simulationRateChanged(double newRate) {
                // A rate of zero or infinity gives the largest possible delay. Otherwise the delay
                // is 1 to 2 times the base divided by the rate capped at 1: rate 0.5 gives 60000
                // to 120000 ms, and rate 2 gives 30000 to 60000.
                int delay = Integer.MAX_VALUE;
                if(newRate > 0 && newRate < Double.POSITIVE_INFINITY) {
                    double effectiveRate = Math.min(newRate, 1);
                    delay = (int) (SPACESHIP_ENTRY_DELAY*(1+Math.random())/effectiveRate);
                }
                panel.spaceshipTimer.setInitialDelay(delay);
                // Restarts only a ship that is not flying, so the new delay applies, or at
                // infinite rate; a ship in flight finishes its cycle.
                if(phase==SpaceshipPhase.DISABLED || phase==SpaceshipPhase.INITIAL || newRate==Double.POSITIVE_INFINITY)
                    restart();
            }
            
            /**
             * Resets every per-cycle field and picks a base at random; called from the constructor
             * and from restart.
             */
            private void initialize() {
                phase = SpaceshipPhase.INITIAL;
                trainPhase = TrainDockingPhase.INITIAL;
                load = 0;
                color = null;
                altitude = 1;
                int[] base = SPACESHIP_BASES.pick();
                segmentX = base[0];
                segmentY = base[1];
                spaceportX = base[2];
                spaceportY = base[3];
                v = VELOCITY;
                // Enter from below on a turn that ends heading straight up towards the spaceport
                double d = PANEL_HEIGHT - (spaceportY+LANDING_LENGTH) + SPACESHIP_DIAGONAL/2;
                // Angle turned over that distance on a circle of TURN_RADIUS; the lateral offset
                // is how far the arc drifts sideways, so the turn ends straight over the
                // spaceport.
                double turndist = Math.asin(d/TURN_RADIUS);
                double offset = TURN_RADIUS*(1-Math.cos(turndist));
                if(rand.nextBoolean()) {
                    offset = -offset;
                    entryTurn = TURNING_RATE;
                    direction = Math.PI/2-turndist;
                } else {
                    entryTurn = -TURNING_RATE;
                    direction = Math.PI/2+turndist;
                }
                // A random exit x kept one diagonal inside each side of the board; atan2 with
                // flipped y aims the takeoff at that point on the top edge.
                double xdist = SPACESHIP_DIAGONAL + (PANEL_WIDTH-2*SPACESHIP_DIAGONAL)*Math.random();
                exitDirection = Math.atan2(spaceportY, xdist-spaceportX);
                this.x = spaceportX + offset;
                y = spaceportY + LANDING_LENGTH + d;
            }
            
            // Spaceship shapes, with the nose pointing along the positive x axis.
            private Shape createSpaceshipFuselage() {
                Path2D.Double shape = new Path2D.Double();
                // Nose at x = 40, tail at x = -24 with a half-width of 12; the quad curves give
                // the body its rounded sides.
                shape.moveTo(SPACESHIP_WIDTH/3, 0);
                shape.quadTo(SPACESHIP_WIDTH/9, SPACESHIP_HEIGHT*3/10, -SPACESHIP_WIDTH/5,
                        SPACESHIP_WIDTH/10);
                shape.lineTo(-SPACESHIP_WIDTH/5, -SPACESHIP_WIDTH/10);
                shape.quadTo(SPACESHIP_WIDTH/9, -SPACESHIP_HEIGHT*3/10, SPACESHIP_WIDTH/3, 0);
                return shape;
            }

            private Shape createSpaceshipLeftWing() {
                Path2D.Double shape = new Path2D.Double();
                shape.moveTo(-SPACESHIP_WIDTH/5, -SPACESHIP_WIDTH/10);
                shape.lineTo(-SPACESHIP_WIDTH*3/10, -SPACESHIP_WIDTH/2);
                shape.lineTo(-SPACESHIP_WIDTH*7/30, -SPACESHIP_WIDTH/2);
                shape.lineTo(0, -16.080000000000002);
                return shape;
            }

            private Shape createSpaceshipLeftFin() {
                Path2D.Double shape = new Path2D.Double();
                shape.moveTo(-SPACESHIP_WIDTH/15, -8.4);
                shape.lineTo(-37.599999999999994, -SPACESHIP_WIDTH/4);
                shape.lineTo(-41.6, -SPACESHIP_WIDTH/4);
                shape.lineTo(-SPACESHIP_WIDTH/5, -8.4);
                shape.closePath();
                return shape;
            }

            private Shape createSpaceshipRightWing() {
                // Mirrors the shape across the x axis, giving the other side.
                return new AffineTransform(1,0,0,-1,0,0).createTransformedShape(SPACESHIP_LEFT_WING);
            }

            private Shape createSpaceshipRightFin() {
                return new AffineTransform(1,0,0,-1,0,0).createTransformedShape(SPACESHIP_LEFT_FIN);
            }

            private Shape createSpaceshipCanopy() {
                Path2D.Double shape = new Path2D.Double();
                shape.moveTo(SPACESHIP_WIDTH*7/30, 3.5999999999999996);
                shape.quadTo(SPACESHIP_WIDTH/6, 7.800000000000001, SPACESHIP_WIDTH*2/15, 8.4);
                shape.lineTo(SPACESHIP_WIDTH*2/15, -8.4);
                shape.quadTo(SPACESHIP_WIDTH/6, -7.800000000000001, SPACESHIP_WIDTH*7/30, -3.5999999999999996);
                shape.closePath();
                return shape;
            }

            private Shape createSpaceshipFlame() {
                Path2D.Double shape = new Path2D.Double();
                shape.moveTo(0, -SPACESHIP_WIDTH/5);
                shape.quadTo(-65, 0, 0, SPACESHIP_WIDTH/5);
                shape.closePath();
                return shape;
            }
            
            /**
             * A fading puff placed when emitted, then grown, moved and faded by disperse on each
             * step.
             */
            private class SmokeCloud {
                /**
                 * Starting alpha between 40 and 60, below the 255 limit of Color.
                 */
                private double radiusX = 1, radiusY = 1, opacity = 40 + Math.random()*20;
                private final int w;
                private double x, y;

                public SmokeCloud() {
                    double dx, dy;
                    // Takeoff smoke comes from one of the ground points, denser at low altitude;
                    // in flight it comes from 77 pixels behind the ship's center.
                    if(phase==SpaceshipPhase.TAKEOFF) {
                        Point2D point = SPACESHIP_TAKEOFF_SMOKEPOINTS.pick();
                        dx = point.getX();
                        dy = point.getY();
                        opacity *= 0.9 - 0.2*altitude;  // more dense on ground
                    } else {
                        dx = -77;
                        dy = 0;
                    }
                    // Rotates the local offset by the heading with y flipped, matching the
                    // rotation used to draw the ship.
                    x = SpaceshipState.this.x + dx*Math.cos(direction) - dy*Math.sin(direction);
                    y = SpaceshipState.this.y - dx*Math.sin(direction)- dy*Math.cos(direction);
                    w = rand.nextInt(70);
                }
                
                public boolean disperse(double dt) {
                    // At rate 1, opacity drops 0.07 per millisecond, so a puff starting at 50
                    // falls below 5 after about 643 ms; the radii grow by a random share of the
                    // same amount.
                    double deltaOpacity = dt*clock.getRate()*SMOKE_DISPERSION_RATE/100;
                    opacity -= deltaOpacity;
                    radiusX += deltaOpacity*(Math.random()+0.5);
                    radiusY += deltaOpacity*(Math.random()+0.5);
                    x += rand.nextGaussian()*3*clock.getRate();
                    y += rand.nextGaussian()*3*clock.getRate();
                    return opacity > MINIMUM_VISIBLE_OPACITY;
                }
                
                public void draw(Graphics2D g) {
                    // w from 0 to 69 lifts the gray channels into 178 to 247 and the last channel
                    // into 186 to 255, so each value stays within the 0 to 255 range.
                    g.setColor(new Color(w+0xb2, w+0xb2, w+0xba, (int) opacity));
                    g.fillOval((int) (x-radiusX), (int) (y-radiusY), (int) (radiusX*2), (int) (radiusY*2));
                }
            }
        }
    }
    
    /**
     * Each TrainView creates its own TrackFrame through SwingAccess.getConfined; the frame
     * constructor shows the window and starts its timers.
     */
    private final TrackFrame frame = SwingAccess.getConfined(TrackFrame::new);

    /**
     * The preferred panel keeps the board's 4:3 shape: 2000*750/1500 = 1000 pixels wide.
     */
    private static final int
            SIDEBAR_PADDING = 25, SIDEBAR_WIDTH = 120,
            SCALED_PANEL_HEIGHT = 750,
            SCALED_PANEL_WIDTH = TrackFrame.PANEL_WIDTH*SCALED_PANEL_HEIGHT/TrackFrame.PANEL_HEIGHT;

    static {
        GraphicsAcceleration.enable();
        // Any non-empty property value turns test mode on.
        UI_TEST_MODE = System.getProperty("se.lth.cs.trains.uitest", "").length() > 0;
        try {
            // Picks the Nimbus look and feel with custom base colors if it is installed; if none
            // matches or setting it fails, the default look and feel stays.
            for(UIManager.LookAndFeelInfo info: UIManager.getInstalledLookAndFeels())
                if("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    UIManager.put("control", Color.WHITE);
                    UIManager.put("nimbusBase", new Color(0.4f, 0.4f, 0.6f));
                    UIManager.put("nimbusBlueGrey", new Color(0.85f, 0.85f, 0.85f));
                    break;
                }
        } catch(ClassNotFoundException | InstantiationException | IllegalAccessException
                | UnsupportedLookAndFeelException e) {
            // Keep the default look and feel
        }
    }

    /**
     * Hands out the next unused route, and throws once all routes have been handed out.
     */
    public Route loadRoute() {
        return frame.loadRoute();
    }
    
    private void setLoad(int cargoLoad) {
        // Safe to call from any thread; the value is stored on the event thread and shown only
        // when the cargo overlay is enabled.
        SwingUtilities.invokeLater(() -> frame.panel.setLoad(cargoLoad));
    }
    
    private void setStationBusy(boolean stationBusy) {
        // Applied on the event thread like setLoad; shown only when both overlay flags are
        // enabled.
        SwingUtilities.invokeLater(() -> frame.panel.setStationBusy(stationBusy));
    }
}
