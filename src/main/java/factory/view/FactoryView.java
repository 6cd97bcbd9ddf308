package factory.view;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.control.PressControl;
import factory.control.Simulation;
import factory.control.Splatter;
import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;
import factory.view.widgets.BlueMarbleView;
import factory.view.widgets.GoldenEggView;
import factory.view.widgets.GreenBlobView;
import factory.view.widgets.WidgetView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EtchedBorder;

import util.ui.CachedScalableImage;
import util.ui.ColorUtil;
import util.ui.FrameTimer;
import util.ui.FrameTimer.Quality;
import util.ui.GraphicsAcceleration;
import util.ui.RateSlider;
import util.ui.RoundedGradientParams;

import static util.ui.SwingAccess.fontWithTracking;
import static util.ui.SwingAccess.getConfined;

/**
 * Master presentation class. This class does not contain the view
 * of a single item on the conveyor belt (thus, a view subclass must be
 * introduced) and neither does it contain that view's specific attributes and
 * related methods (for example, what image to use for a specific item type). 
 * 
 * Its primary responsibility is to present the overall factory, including 
 * many aspects
 * that are not directly related to the simulation (such as statistics counters
 * and the rate slider).
 * <p>
 * The three primary visual entities in this presentation are the conveyor belt 
 * (and its items), the press and the the painter (including its paint drops). 
 * The presentation is governed by a {@link #frame} containing
 * a custom {@link #canvas} on which the three visual entities are rendered.
 * <p>
 * The canvas and the three visual entities use the same abstract conceptual
 * "coordinate system": the width is 400 units and the height is 164 units.
 * <p>
 * The {@link FactoryCanvas} implements <em>level-of-detail</em> (LoD) techniques
 * to improve performance by monitoring the
 * painting routine's performance and reducing the quality of the lesser 
 * visual parts if necessary. 
 */
public class FactoryView {
   
   // Constants describing the geometry of some of the added conveyor belt and wheel details,
   // used by the FactoryCanvas inner class for its rendering. 
   
   /** The distance between marks on the conveyor belt.*/
   private static final int BELT_MARK_DISTANCE = 20;
   
   /** The number of spokes on a wheel.*/
   private static final int CONVEYOR_WHEEL_NBR_SPOKES = 6;

   /** The width of the press head.*/
   private static final int PRESS_HEAD_WIDTH = 32;

   /** The number of items to be counted during a benchmark test.*/
   private static final int BENCHMARK_COUNT = 10;
   
   /** The maximum time allowed for the benchmark test (in seconds).*/
   private static final double BENCHMARK_TIME = 15.0;
   
   /**
    * A function that maps a {@link Widget} kind to
    * a one-arg constructor function for its view implementation.
    */
   private static final Function<Widget, Function<Simulation<WidgetView>, WidgetView>>
      widgetFactory = widget -> {
         // Every Widget constant needs a case here. An unlisted kind throws Error when its view is
         // created, including for the row icons built in createFrame.
         switch (widget) {
            case BLUE_MARBLE: return BlueMarbleView::new;
            case GREEN_BLOB: return GreenBlobView::new;
            case GOLDEN_EGG: return GoldenEggView::new;
            default: throw new Error("Unknown item kind: " + widget);
         }
      };

   /**
    * The model of the factory used for this view.
    */
   private final Simulation<WidgetView> sim = new Simulation<>(widgetFactory, 
         offset -> new PaintDrop(offset));
   
   // Counters for passed and failed items
   
   /** Counters (JLabels) for the number of passed items of each kind.*/
   private final CounterLabel[]
         passCounters = new CounterLabel[Widget.values().length]; 
   
   /** Counters (JLabels) for the number of failed items of each kind.*/
   private final CounterLabel[]
         failCounters = new CounterLabel[Widget.values().length];

   // Various info/progress displays
   
   /** The label used to just present the current factory time.*/
   private final JLabel tickerLabel = getConfined(() -> new JLabel("0:00", SwingConstants.CENTER));
   
   private static final Font
         COUNTER_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 14),
         TICKER_FONT = fontWithTracking(new Font(Font.MONOSPACED, Font.PLAIN, 32), 0.2),
         RATE_LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
   private static final Color STATS_PANEL_BACKGROUND = new Color(245,245,245);
   
   /** The label used to display the result of the latest benchmark test.*/
   private final JLabel benchmarkPanel = getConfined(() -> new JLabel(" ", SwingConstants.CENTER));
   /** The label used to display the indicator of the current (recent) benchmark state.*/
   private final JLabel benchmarkStatus = getConfined(() -> new JLabel(" ", SwingConstants.CENTER));


   // GUI elements  
   
   /** The main object defining the factory's presentation inside a JFrame.*/
   private final JFrame frame = getConfined(this::createFrame);
   
   /** The custom canvas on which the elements of the factory are painted.*/
   private FactoryCanvas canvas;
   
   // Constants used for the graphical representation of the factory and its items
   
   /**
    * The y-coordinate of the center of the wheels, around which their spokes
    * are drawn.
    */
   private static final int WHEEL_MARK_CENTER_Y = 132;
   
   /**
    * The x-offset from each end of the belt at which the belt marks start.
    */
   private static final double BELT_MARK_MIN_X =
         Math.sqrt(24 * 24 - Math.pow(22.0, 2));
   
   // Colors used to paint various objects in the factory canvas
   
   private static final Color
         TRANSPARENT = new Color(0, 0, 0, 0), 
         TRANSPARENT_RED = new Color(1f, 0f, 0f, 0f), 
         FACTORY_BACKGROUND = Color.WHITE;
   
   /** The additional angular position of a wheel spoke when the wheel rotates
    * the width of a single spoke. */
   private static final double SPOKE_APPEAR_ANGLE
         = Math.atan2(1.0, CONVEYOR_WHEEL_NBR_SPOKES);
   
   /** The length of the press piston.*/
   private static final int PRESS_PISTON_MOVING_LENGTH = 10;
   
   // Pieces used to render the press and its head.
   
   /** The paint of the piston.*/
   private static final Paint PRESS_PISTON_PAINT = new LinearGradientPaint(13f, 0f, 19f, 0f, 
         FactoryBackground.PISTON_PARAMS.fractions, FactoryBackground.PISTON_PARAMS.colors);
   
   /** The shape of the head of the press.*/
   private static final Path2D PRESS_HEAD_SHAPE = new Path2D.Double() {{
      // Each arc is a quarter of a 26 × 16 ellipse. The first runs from its top at (13, 10) to (0,
      // 18). The second, shifted 6 right, runs from (32, 18) to its top at (19, 10). The base lies
      // at y 18.1 so the shape overlaps the 4-unit strip filled from y 18, leaving no seam.
      Shape arc = new Arc2D.Double(0, 10, 2 * (PRESS_HEAD_WIDTH/2) - 6, 16, 90, 90, Arc2D.OPEN);
      append(arc, false);
      lineTo(0, 18 + 0.1);
      lineTo(32, 18 + 0.1);
      arc = new Arc2D.Double(6, 10, 2 * (PRESS_HEAD_WIDTH/2) - 6, 16, 0, 90, Arc2D.OPEN);
      append(arc, true);
      closePath();
   }};
   
   /** The gradient parameters used by the press head.*/
   private static final RoundedGradientParams PRESS_HEAD_PARAMS =
         new RoundedGradientParams(
               FactoryBackground.TOOL_METAL_BRIGHT, FactoryBackground.TOOL_METAL_DARK, 4);
   
   /** The gradient parameters mirrored.*/
   private static final RoundedGradientParams PRESS_HEAD_PARAMS_MIRRORED = PRESS_HEAD_PARAMS.mirrored();
   
   /** The linear paint used for the lower edge of the press head. */
   private static final Paint PRESS_HEAD_PAINT_LINEAR =
         new LinearGradientPaint(0, 0, PRESS_HEAD_WIDTH, 0,
               PRESS_HEAD_PARAMS_MIRRORED.fractions, PRESS_HEAD_PARAMS_MIRRORED.colors);

   /** The radial paint used to make simple 3D rendering of the press head.*/
   private static final Paint PRESS_HEAD_PAINT_RADIAL =
         new RadialGradientPaint(PRESS_HEAD_WIDTH / 2, 18, PRESS_HEAD_WIDTH / 2,
               PRESS_HEAD_PARAMS.fractions, PRESS_HEAD_PARAMS.colors);

   // The paint (spray) emitted from the paint gun.
   // See PaintDrop below for the drops.
   
   /** The shape of the spray emitted from the paint gun.*/
   public static final Path2D PAINT_SPRAY_SHAPE =
         new Path2D.Double() {{
            moveTo(283, 42);
            lineTo(277, 42);
            // The spray widens from a 6-unit nozzle at y 42 to a chord of the radius-25 circle
            // around (280, 42), between 250° and 290°. That chord spans about x 271.4 to 288.6 at
            // y ≈ 65.5.
            Shape arc = new Arc2D.Double(255, 17, 50, 50, 250, 40, Arc2D.CHORD);
            append(arc, true);
            closePath();
         }};

   // Finally, two details related to the static graphical form of the displayed GUI(JFrame).
     
   private static final Dimension DEFAULT_WINDOW_SIZE = new Dimension(800, 328);
   
   /** The pixel size of a single conceptual unit 
    * (with width 400 and height 164 in that coordinate system). */
   private double scale = DEFAULT_WINDOW_SIZE.height / (double) FactoryBackground.CANVAS_HEIGHT;

   /**
    * Static initializer. Configures the LookAndFeel and hardware acceleration.
    */
   static {
      // Being static, this runs before any instance field initializer, so Nimbus and its color
      // overrides are in place before the labels and the frame are created. If Nimbus is not
      // installed or fails to load, the default look and feel stays.
      GraphicsAcceleration.enable();
      
      try {
         for (LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if ("Nimbus".equals(info.getName())) {
               UIManager.setLookAndFeel(info.getClassName());
               
               UIManager.put("control", Color.WHITE);
               UIManager.put("nimbusBase", new Color(.4f, .4f, .6f));
               UIManager.put("nimbusBlueGrey", new Color(.85f, .85f, .85f));
               
               break;
            }
         }
      } catch (ClassNotFoundException | InstantiationException 
            | IllegalAccessException | UnsupportedLookAndFeelException e) {}
   }
   
   
   /**
    * Creates the main GUI component of this presentation.
    * @return a frame whose rendering is started elsewhere.
    */
   private JFrame createFrame() {

      // Runs from the frame field's initializer, so every field declared above frame (sim, the
      // counter arrays, tickerLabel and the benchmark labels) already exists, while scale and
      // canvas, declared below, are not yet initialized. canvas is assigned here and has no
      // initializer of its own; giving it one would overwrite this assignment when the remaining
      // field initializers run.
      JFrame frame = new JFrame("Widget Factory");
      
      // Create the principal graphical component - the custom FactoryCanvas
      // and its surrounding "wrapper" (and some setup).

      canvas = new FactoryCanvas(frame);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

      // With a null layout the canvas stays where setBounds puts it; the resize listener
      // recomputes those bounds.
      JPanel wrapper = new JPanel(null);
      wrapper.setPreferredSize(DEFAULT_WINDOW_SIZE);
      
      // 800 × 328 is 2 pixels per unit, matching the initial scale.
      canvas.setBounds(new Rectangle(DEFAULT_WINDOW_SIZE));
      wrapper.add(canvas);

      frame.add(wrapper,BorderLayout.CENTER);
      
      // Build all of the static textual portions of the GUI.
      
      final GridBagConstraints gc = new GridBagConstraints();
      gc.fill=GridBagConstraints.BOTH;

      JPanel statsPanel = new JPanel(new GridBagLayout());
      statsPanel.setBackground(STATS_PANEL_BACKGROUND);
      statsPanel.setBorder(
          BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED),
              BorderFactory.createEmptyBorder(16, 16, 16, 16)));

      JLabel passLabel = new JLabel("PASS", SwingConstants.CENTER),
             failLabel = new JLabel("FAIL", SwingConstants.CENTER);           
      passLabel.setFont(COUNTER_FONT);
      passLabel.setForeground(Color.GRAY);
      failLabel.setFont(COUNTER_FONT);
      failLabel.setForeground(Color.GRAY);
      
      gc.insets = new Insets(1, 1, 1, 1);
      gc.gridx = 1;
      gc.gridy = 0;
      gc.weightx = 0;
      gc.ipady = 8;
      gc.anchor = GridBagConstraints.LINE_START;
      statsPanel.add(passLabel, gc); gc.gridx++;
      statsPanel.add(failLabel, gc); gc.ipady = 0;

      final Widget[] itemKinds =Widget.values(); 
      final DynamicState s = new DynamicState(sim);
      gc.ipadx = 8;
      gc.anchor = GridBagConstraints.CENTER;
      for (int i = 0; i < itemKinds.length; i++) {

         int captureHeight = 50;
         final WidgetView captureWidget = widgetFactory.apply(itemKinds[i]).apply(sim); 

         // Kinds without a case keep their initial state and a capture height of 50.
         switch (itemKinds[i]) { // set state / neutral position
            case BLUE_MARBLE: captureWidget.setState(0, 1); captureHeight = 30; break;
            case GREEN_BLOB: captureWidget.setState(1, 0); captureHeight = 30; break;
         }
         
         // Copied into an effectively final variable so the anonymous Icon can capture it.
         final int finalCaptureHeight = captureHeight;

         gc.gridx = 0; gc.gridy++;

         // Icon showing the item kind of this row
         statsPanel.add(new JLabel(new Icon() {
            private static final int WIDTH = 30, HEIGHT = 50;

            // The icon reports half its drawing size (15 × 26); paintIcon scales the drawing to
            // the label's actual size.
            @Override public int getIconWidth() { return WIDTH / 2;}
            @Override public int getIconHeight() { return HEIGHT / 2 + 1;}

            @Override 
            public void paintIcon(Component c, Graphics g, int x, int y) {
               // The copy is translated to the icon origin and clipped to 30 × 50 pixels; it is
               // disposed at the end.
               final Graphics2D g2 = (Graphics2D)g.create(x, y, WIDTH, HEIGHT);
               final double scaleFactor = Math.min(c.getWidth() / (double)WIDTH,  c.getHeight() / (double)(HEIGHT));
               g2.scale(scaleFactor, scaleFactor);
               // This centers the item horizontally and places canvas y 108 at icon y 40 for a
               // capture height of 30, or at 50 for a height of 50.
               g2.translate(WIDTH / 2, -Simulation.BELT_TOP + (HEIGHT + finalCaptureHeight) / 2);
               g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
               captureWidget.draw(g2, s, scaleFactor, true, true);
               g2.dispose();
            }
         }, SwingConstants.CENTER), gc);
         
         passCounters[i] = new CounterLabel(Color.GREEN, Color.BLACK);
         gc.gridx++; statsPanel.add(passCounters[i], gc);

         failCounters[i] = new CounterLabel(Color.RED, Color.WHITE);
         gc.gridx++; statsPanel.add(failCounters[i], gc);
      }
      
      // Status and benchmark (time-elapsed) info layout
      
      gc.ipadx = 0;
      // After the loop gridx is 2, so the benchmark labels take column 3, each spanning two rows.
      gc.gridx++;
      gc.gridy = 0;
      gc.weightx = 1;
      gc.gridheight = 2;
      gc.insets = new Insets(1, 16, 1, 16);
      statsPanel.add(benchmarkPanel, gc); gc.gridy += 2;
      statsPanel.add(benchmarkStatus, gc);

      // Add the rate slider.
      
      gc.gridx++;
      // The slider takes the next column and spans all four rows.
      gc.gridy = 0;
      gc.gridheight = 4;
      gc.weightx = 0;
      gc.weighty = 1;
      gc.insets = new Insets(0, 0, 0, 0);
      gc.anchor = GridBagConstraints.LINE_END;                  
      RateSlider slider = new RateSlider(sim.clock, 
            SIMULATION_MIN_RATE, SIMULATION_MAX_RATE, 1, false);
      slider.setPreferredSize(new Dimension(45, 100));
      statsPanel.add(slider, gc);
      
      // Add the ticker label in the middle of this (southern) panel.
      
      gc.gridx = 0 ;
      gc.gridy = 1;
      gc.gridheight = 3;
      gc.gridwidth = 5;
      
      tickerLabel.setFont(TICKER_FONT);
      tickerLabel.setForeground(Color.LIGHT_GRAY);
      statsPanel.add(tickerLabel, gc);

      // Finalize the frame
      
      frame.addKeyListener(slider);
      frame.add(statsPanel, BorderLayout.SOUTH);
      
      benchmarkPanel.setForeground(Color.GRAY);
      benchmarkPanel.setFont(COUNTER_FONT);

      benchmarkStatus.setFont(fontWithTracking(new Font(Font.SANS_SERIF, Font.BOLD, 16), 0.08));

      // pack() comes first so the centering uses the packed size.
      frame.pack();
      frame.setLocationRelativeTo(null);

      // Keep the canvas proportions during frame resizes.
      wrapper.addComponentListener(new ComponentAdapter() {
         @Override public void componentResized(ComponentEvent e) {
            double oldScale = scale;
            double xRatio = wrapper.getWidth() / (double) FactoryBackground.CANVAS_WIDTH;
            double yRatio = wrapper.getHeight() / (double) FactoryBackground.CANVAS_HEIGHT;
            // This picks the largest scale at which 400 × 164 units fit, never below 0.1. For
            // example, a 1000 × 328 wrapper gives ratios 2.5 and 2, so scale 2 and an 800 × 328
            // canvas at x 100.
            double newScale = scale = Math.max(Math.min(xRatio, yRatio),0.1f);
            int scaledWidth = (int)(scale * FactoryBackground.CANVAS_WIDTH);
            int scaledHeight = (int)(scale * FactoryBackground.CANVAS_HEIGHT);
            int x = (wrapper.getWidth() - scaledWidth)/2;
            // The canvas is centered horizontally and aligned to the wrapper's bottom.
            int y = wrapper.getHeight() - scaledHeight;
            canvas.setBounds(x,y,scaledWidth, scaledHeight);

            // Reset the frame timer statistics, telling it whether the canvas shrank.
            canvas.frameTimer.resetStatistics(newScale < oldScale);
            frame.repaint();
         }
      });
      return frame;
   }
   
   // Manipulation methods
   
   /**
    * Starts the simulation, the statistics and ticker threads, and shows the
    * frame and starts its repainting.
    */
   public void startSimulation()  {
      sim.start();
      new Thread(this::runStatistics, "widget-counting-thread").start();
      new Thread(() -> {
         while (true) {
            try {
               final long secondsCount = sim.awaitNextSecond();
               SwingUtilities.invokeLater(() -> { 
                  // Whole seconds are shown as m:ss, e.g. 125 gives "2:05"; minutes do not wrap
                  // into hours, so 3600 shows "60:00".
                  tickerLabel.setText(String.format("%d:%02d", secondsCount / 60, secondsCount % 60));
               });
               
            } catch (InterruptedException e) { throw new Error(e); }                  
         }
      }, "ticker-thread").start();

      // Showing the frame and starting the frame timer both happen on the event thread.
      SwingUtilities.invokeLater(() -> {
         frame.setVisible(true);
         canvas.frameTimer.start();
      });
   }
   
   // Factory knobs 
   
   public Conveyor getConveyor() { return sim.conveyor; }
   
   public Tool getPressTool() { return sim.press; }

   public Tool getPaintTool() { return sim.painter; }
   
   // Various other things.

   /**
    * Get the total number of counted items for a set of counters.
    * 
    * @param countersOfThisKind the complete set of counters of this (PASS or FAIL) kind type.
    * @return the total sum of counted items for this particular set of counters.
    */
   private int total(CounterLabel[] countersOfThisKind){
      return Arrays.stream(countersOfThisKind).mapToInt(CounterLabel::get).sum();
   }
   
   /**
    * A loop that collects and displays simple statistics over all processed
    * items. The loop waits for a completed item and then updates its
    * kind's counters of correct and faulty items and their respective
    * graphical displays, and shows the benchmark result once the benchmark
    * count has been reached without failures.
    */
   private void runStatistics() {
      while (true) {
         try {
            WidgetView w = sim.conveyor.awaitNextCompletedItem();
            (w.isOk() ? passCounters : failCounters)[w.kind.ordinal()].increase();

            int passed = total(passCounters), failed = total(failCounters);
            // Computed before invokeLater. The result line needs no failures and at least one pass
            // of the first Widget kind.
            boolean visible = failed == 0 && passCounters[0].get() > 0;
            
            // Passed grows by one per item, so with no failures it equals BENCHMARK_COUNT exactly
            // once and the result is shown once. A single earlier failure keeps the result from
            // ever showing.
            if (passed == BENCHMARK_COUNT && failed == 0) {
               double spentTime = sim.getElapsedTime();
               // The limit is inclusive: exactly 15.0 elapsed still passes.
               boolean fastEnough = spentTime <= BENCHMARK_TIME;

               SwingUtilities.invokeLater(() -> {
                  benchmarkStatus.setVisible(true);
                  benchmarkPanel.setVisible(visible);
                  // Locale.US keeps '.' as the decimal separator, e.g. "10 widgets in 12.34s
                  // (requirement: 15.00s)".
                  benchmarkPanel.setText(String.format(Locale.US, 
                        "%s widgets in %5.2fs  (requirement: %.2fs)", BENCHMARK_COUNT,
                        spentTime, BENCHMARK_TIME));

                  // The ticker is hidden so the benchmark result takes its place.
                  tickerLabel.setVisible(false);
                  benchmarkStatus.setOpaque(true);
                  
                  if (fastEnough) {
                     benchmarkStatus.setBackground(Color.GREEN);
                     benchmarkStatus.setForeground(Color.BLACK);
                     benchmarkStatus.setText("BENCHMARK TEST PASSED");
                     
                  } else {
                     benchmarkStatus.setBackground(Color.RED);
                     benchmarkStatus.setForeground(Color.WHITE);
                     benchmarkStatus.setText("TOO SLOW");
                     
                     // Blink by swapping the colors
                     new Timer(500, e -> {
                        // Background and foreground swap every 500 ms; this timer is never
                        // stopped.
                        Color background = benchmarkStatus.getBackground();
                        benchmarkStatus.setBackground(benchmarkStatus.getForeground());
                        benchmarkStatus.setForeground(background);
                     }).start();
                  }
               });
            }

         } catch (InterruptedException e) { throw new Error(e); }
      }
   }
   
   /**
    * A label displaying the count of passed or failed items of one kind.
    */
   private class CounterLabel extends JLabel {

      /**
       * increase() runs on the statistics thread, while the text is set on the event thread;
       * volatile makes each new value visible there and to get().
       */
      private volatile int count = 0;
      private final Color background, foreground;

      public CounterLabel(Color background, Color foreground) {
         super("0", SwingConstants.CENTER);
         this.background = background;
         this.foreground = foreground;

         // The label stays light gray until the first increase switches it to the kind's colors.
         setBackground(Color.LIGHT_GRAY);
         setOpaque(true);
         setFont(COUNTER_FONT);
         setPreferredSize( new Dimension(40, 26));
      }
      
      /** Increases the displayed amount, by one, and paints it.*/
      public void increase(){
         count++;
         SwingUtilities.invokeLater(() -> {
            setBackground(background);
            setForeground(foreground);
            // count is read when the event thread runs this, so several queued updates may all
            // show the latest value.
            setText(Integer.toString(count));
         });
      }
      
      /**
       * Get the current count.
       */
      public int get(){ return count; }
      
   }

   /**
    * Nested class FactoryCanvas is the custom subclassed JPanel that the
    * (abstract) graphics-independent presentation formed by this class is
    * drawn on. This subclass adds rendering with
    * caching and other related optimizations.
    */
   private class FactoryCanvas extends JPanel {
      
      /** The background (conveyor belt, its shadow and the wheels). */
      private final CachedScalableImage background = new FactoryBackground();
      private final FrameTimer frameTimer = new FrameTimer("FactoryCanvas", this::repaint);
      /**
       * A full turn divided by CONVEYOR_WHEEL_NBR_SPOKES (6); the two must change together.
       */
      private static final double SPOKE_ANGLE = Math.PI / 3.0;
      

      private static final int RATE_LABEL_MARGIN = 10;

      /**
       * Constructor. Sets the background, the preferred size and other related
       * properties needed during the rendering process.
       * 
       * @param frame
       *           the frame containing this canvas.
       */
      private FactoryCanvas(JFrame frame) {
         setPreferredSize(DEFAULT_WINDOW_SIZE);
         setBackground(FACTORY_BACKGROUND); 
         setOpaque(true);
      }
      
      /**
       * Draws the moving marks on the belt and the visible spokes of one wheel.
       * The transform of the given graphics context is changed; the caller
       * restores it. The other wheel is drawn by calling this method on a
       * context rotated half a turn.
       *      
       * @param g the graphics context for this painting operation.
       */
      private void drawWheelSpokesAndBeltMarks(Graphics2D g) {
         int y = WHEEL_MARK_CENTER_Y;
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g.setColor(FACTORY_BACKGROUND);  

         // Offset of the belt marks, following the belt's motion.
         double mark_position = (sim.conveyor.getPosition() % BELT_MARK_DISTANCE);
         
         // The belt marks are drawn without antialiasing.
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_OFF);
         g.translate(mark_position + BELT_MARK_MIN_X, 0);
         // With mark_position 0: (400 − 2 · 9.59 − 3) / 19 ≈ 19.9, so 19 marks are drawn, 20 units
         // apart. BELT_MARK_MIN_X is √(24² − 22²) = √92 ≈ 9.59.
         int belt_marks_count = 
               (int)((FactoryBackground.CANVAS_WIDTH - 2 * BELT_MARK_MIN_X - mark_position - 3)
                             / (BELT_MARK_DISTANCE - 1)) ;
         for(int x = 0; x < belt_marks_count;  x++){
            g.fillRect(x * BELT_MARK_DISTANCE, 111, 2, 1);
         }
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

         // The spokes are drawn around the wheel center, with antialiasing.
         g.translate(- mark_position - BELT_MARK_MIN_X, y);

         double angle = sim.conveyor.getWheelAngle(); 
         angle %= SPOKE_ANGLE;
         int drawableSpokes = 3;
         
         // The fan covers the half turn from −π/2 (up) clockwise to π/2 (down). Three spokes span
         // it for most angles. Within SPOKE_APPEAR_ANGLE (atan2(1, 6) ≈ 0.165 rad) of either edge,
         // a fourth spoke is added. Near 0 it is appended at the end; near π/3 the fan starts one
         // interval earlier. This way a spoke just outside the half still shows its width.
         if (angle < SPOKE_ANGLE - SPOKE_APPEAR_ANGLE) {
            g.rotate(-Math.PI / 2 + angle);
            if(angle < SPOKE_APPEAR_ANGLE) {
               drawableSpokes +=1;
            }
         } else {
            g.rotate(- Math.PI/2 + angle - SPOKE_ANGLE);
            drawableSpokes +=1;
         }
         g.setColor(FactoryBackground.WHEEL_COLOR);
         for(int i = 0; i < drawableSpokes; i++){  
            // Each spoke runs from radius 6 to 16 and is 2 units wide.
            g.fillRect(6, -1, 10, 2);
            g.rotate(SPOKE_ANGLE);
         }
      }
      
      /**
       * The caching object for the press (its piston and head). 
       */
      private final CachedScalableImage press = 
            new CachedScalableImage(32, 22) {
         protected void render(Graphics2D g2) {
            g2.setPaint(PRESS_PISTON_PAINT);
            // The piston is 6 units wide from x 13, matching the 13 to 19 span of
            // PRESS_PISTON_PAINT.
            g2.fillRect(13, 0, 6, PRESS_PISTON_MOVING_LENGTH);
            g2.setPaint(PRESS_HEAD_PAINT_RADIAL);
            g2.fill(PRESS_HEAD_SHAPE);
            g2.setPaint(PRESS_HEAD_PAINT_LINEAR);
            g2.fillRect(0, 18, PRESS_HEAD_WIDTH, 4);
            // Transparent within 44.16 units (0.92 · 48) of (16, 58), darkening toward
            // TOOL_METAL_DARK beyond. Only the rounded top of the head, which reaches up to y 10,
            // gets a dark rim about 4 units wide.
            g2.setPaint(new RadialGradientPaint(16, 
                  58, 48, 
                  new float[]{0.92f, 1}, new Color[]{TRANSPARENT, FactoryBackground.TOOL_METAL_DARK}));
            g2.fill(PRESS_HEAD_SHAPE);
         }
      };
      
      /**
       * The caching object for the active indicators of the
       * tools, the press or the
       * paint gun.
       */
      private final CachedScalableImage indicator =
            new CachedScalableImage(6, 6) {
         // Radius 3 around (3, 3) fits the 6 × 6 image, fading to transparent green at the edge.
         final Paint PAINT = 
               new RadialGradientPaint(3, 3, 3, new float[]{0, 0.4f, 1},
                     new Color[]{Color.WHITE, Color.GREEN, 
                           ColorUtil.transparent(Color.GREEN)});

         protected void render(Graphics2D g2){
            g2.setPaint(PAINT);
            g2.fillOval(0, 0, 6, 6);
         }
      };
      
      /**
       * Paints, in order: the background, the paint splatters, the belt marks
       * and wheel spokes, the items on the belt, the debris, the press, the
       * spray of the paint gun, the tool indicators and (if a rate limit
       * property is set and the rate differs from 1) the current simulation
       * rate.
       * <p>
       * Depending on the current quality level of the frame timer,
       * antialiasing is turned off, and at minimum quality the splatters,
       * belt marks, spokes and debris are skipped.
       */
      @Override public void paintComponent(Graphics g) {
         // Every path through this method must reach frameTimer.endFrame() at its end, which
         // closes the measurement begun here.
         frameTimer.beginFrame();
         super.paintComponent(g);

         Quality quality = frameTimer.currentQuality();

         // Antialiasing is used for the items, debris and spray only at FULL quality.
         Object antialias = quality != Quality.FULL
               ? RenderingHints.VALUE_ANTIALIAS_OFF
               : RenderingHints.VALUE_ANTIALIAS_ON;
    
         Graphics2D g2 = (Graphics2D)g;
         // From here on, all coordinates are in the 400 × 164 unit system; scale 2 fills the
         // default 800 × 328 canvas.
         g2.scale(scale, scale);

         // Prefer speed over quality when rendering.
         
         g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
               RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
         g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
               RenderingHints.VALUE_COLOR_RENDER_SPEED);
         g2.setRenderingHint(RenderingHints.KEY_RENDERING,
               RenderingHints.VALUE_RENDER_SPEED);
         g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
               RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
         // Antialiasing stays off for the background and splatters. It is switched to the
         // quality-dependent value before the items are drawn.
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_OFF);
         
         GraphicsConfiguration config = getGraphicsConfiguration();
         
         background.draw(config,g2, 0, 0, scale);

         // At minimum quality, no splatters, belt marks or spokes are drawn.
         
         if (quality != Quality.MINIMUM) {
            for (Splatter.Region splatter : sim.splatter) {
               // Render each paint splatter as a horizontal gradient fading out at both ends.
               double splatterStartX = splatter.start() - splatter.length() - 7.5,
                           splatterLength = splatter.length() + 22.5,
                     FADE_WIDTH = Math.min(10, (splatterLength - 1) / 2);
               float fadeX = (float)(FADE_WIDTH / splatterLength),
                           fadeLX = (float)((splatterLength - FADE_WIDTH) / splatterLength);
               
               // Opacity grows with length up to 0.4. A zero-length splatter (22.5 units) gets
               // 0.375, and from 24 units on the cap applies.
               Color splatter_color = new Color(
                     WidgetView.PAINT_COLOR.getRed() / 255.0f, 
                     WidgetView.PAINT_COLOR.getGreen() / 255.0f,
                     WidgetView.PAINT_COLOR.getBlue() / 255.0f,
                     (float) Math.min(0.5 * splatterLength / 30.0, 0.4));
               
               g2.setPaint(new LinearGradientPaint((float)splatterStartX, 0, (float)(splatterStartX + splatterLength), 0,
                     new float[] {0, fadeX, fadeLX, 1},
                     new Color[]{ColorUtil.TRANSPARENT, splatter_color, splatter_color, ColorUtil.TRANSPARENT}));
               
               g2.fillRect((int)splatterStartX, Simulation.BELT_TOP, (int)splatterLength, Simulation.BELT_THICKNESS);
            }

            // Draw the marks and spokes for the left wheel, then for the right
            // one by rotating half a turn around the belt center.
            AffineTransform prev = g2.getTransform();
            drawWheelSpokesAndBeltMarks(g2);
            g2.setTransform(prev);
            g2.rotate(Math.PI, 200, WHEEL_MARK_CENTER_Y);
            drawWheelSpokesAndBeltMarks(g2);
            g2.setTransform(prev); 
         }

         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
               antialias);
         AffineTransform pre_items_transform = g2.getTransform();
         RenderingHints prev_render_hints = g2.getRenderingHints();
         for (WidgetView w : sim.conveyor) {
            if (w.position <= - 15) {
               continue;
            }

            // An item's drawing may change the transform and hints. Both are restored after each
            // item, or the next item would be drawn relative to the previous one.
            w.draw(g2, sim.conveyor.dynamics, scale,
                  quality != Quality.MINIMUM, false);
            
            // Restore the transform and rendering hints changed by the item's drawing.
            g2.setTransform(pre_items_transform);
            g2.setRenderingHints(prev_render_hints);
         }
         
         if (quality != Quality.MINIMUM) {
            
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                  RenderingHints.VALUE_ANTIALIAS_OFF);
            for (Debris.Fragment d : sim.debris) {
               d.draw(g2);
               // Fragment.draw translates the shared context (PaintDrop.draw also scales it), so
               // the transform is reset before the next fragment.
               g2.setTransform(pre_items_transform);
            }
            
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias);
         }

         // The press moves 21 units per unit of extent(). For example, extent 0.5 draws the press
         // image at y 45.5 instead of 35.
         double press_extent = PressControl.MAX_EXTENT * sim.press.extent();
         press.draw(config,g2, 104, 35 + press_extent, scale);
         if (sim.press.isActive()) {
            // At x 117 the 6-unit indicator is centered on x 120, the middle of the 32-unit press
            // image drawn at x 104.
            indicator.draw(config,g2, 117, 5, scale);
         }
         
         // The spray's opacity pulsates over time.
         if (sim.painter.isActive()) {
            Color spray_color = new Color(
                  WidgetView.PAINT_COLOR.getRed() / 255.0f, 
                  WidgetView.PAINT_COLOR.getGreen() / 255.0f,
                  WidgetView.PAINT_COLOR.getBlue() / 255.0f,
                  (float) (0.85 + 0.15
                        * Math.sin(sim.getElapsedTime() * 2 * Math.PI * 5)));
            
            // At minimum quality, a flat color replaces the radial gradient.
            g2.setPaint(quality == Quality.MINIMUM
                  ? spray_color
                  : new RadialGradientPaint(Simulation.PAINTER_POSITION, 15, 54, 
                        new float[]{0, 1}, 
                        new Color[]{spray_color, TRANSPARENT_RED}));
            
            g2.fill(PAINT_SPRAY_SHAPE);
            // At x 277 the indicator is centered on x 280, the center of the spray's arc.
            indicator.draw(config,g2, 277, 5, scale);
         }

         double rate = sim.clock.getRate();     
         // The label appears only when either rate property is present, even if its value equals
         // the default. It also requires the rate to differ from 1 by more than 0.001.
         if (SIMULATION_MAX_MIN_RATE_SET) {
            if (Math.abs(rate - 1) > 0.001) {
               g2.setColor(Color.GRAY); 
               g2.setFont(RATE_LABEL_FONT);
               String rate_string;
               // Zero is handled apart, since its reciprocal would be infinite. Rates below 1 show
               // as a rounded reciprocal (0.25 gives "1/4x", 0.3 gives "1/3x"). Rates above 1 are
               // truncated (2.7 gives "2x").
               if (rate == 0) {
                  rate_string = "0x";
               } else if (rate < 1) {
                  rate_string = String.format("1/%dx", Math.round(1 / rate));
               } else {
                  rate_string = String.format("%dx", (int) rate);
               }
               Rectangle2D rect = g2.getFontMetrics()
                     .getStringBounds(rate_string, g2);
               // The label is right-aligned with a 10-unit margin. Adding the text height to the
               // margin keeps the text below the top edge.
               g2.drawString(rate_string,
                     (float) (FactoryBackground.CANVAS_WIDTH - rect.getWidth() - RATE_LABEL_MARGIN),
                     (float) (rect.getHeight()) + RATE_LABEL_MARGIN);                    
            }
         }
         
         frameTimer.endFrame();
      }
   }

   /**
    * A drop of the paint sprayed from the paint gun.
    */
   private static class PaintDrop extends Debris.Fragment{
      /**
       * Each drop gets its own opacity, uniform between 0.1 and 0.3.
       */
      private final Color color = new Color(
            WidgetView.PAINT_COLOR.getRed() / 255.0f, 
            WidgetView.PAINT_COLOR.getGreen() / 255.0f,
            WidgetView.PAINT_COLOR.getBlue() / 255.0f,
            (float) (0.1 + 0.2 * Math.random()));
      
      private PaintDrop(double offset) {
         // The first value falls in 265 to 295, around the spray center at x 280. The third is
         // within ±15, shifted by −0.3 · offset. The fourth lies in −150 to 0; squaring the random
         // number makes values near 0 more likely.
         super(Simulation.PAINTER_POSITION + 30 * (Math.random() - 0.5), Simulation.BELT_TOP, 30 * (Math.random() - 0.5) - 0.3* offset,
               -150 * Math.pow(Math.random(), 2), 0, 0);
      }
   
      private final static double COLOR_MIN_ANGLE = Math.PI / 8.0;
      
      /**
       * The shape of a paint drop.
       */
      private static final Shape PAINT_DROP_SHAPE =
            new Path2D.Double() {{
               // A teardrop: a point at (0, −3) joined to the lower half of a 2 × 2.5 ellipse,
               // which ends at y 2.5.
               moveTo(0, -3);
               Shape arc = new Arc2D.Double(-1, 0, 2, 2.5, 180, 180, Arc2D.CHORD);
               append(arc, true);
               closePath(); 
            }};
   
      /**
       * Draws the drop, flattened vertically depending on its vertical velocity.
       */
      @Override public void draw(Graphics2D g2){
         // The translation and scaling are left on the context; the caller resets the transform
         // after each fragment.
         g2.translate(x, y);

         // atan2(vy, 50) maps vy into (−π/2, π/2). For example, vy 50 gives π/4 and a vertical
         // scale of about 0.71.
         double evolution = Math.atan2(vy, 50);

         // For positive vy below about 20.7 (50 · tan(π/8)), the angle is raised to π/8, so the
         // scale is at least sin(π/8) ≈ 0.38. For negative vy the result is the larger of the
         // angle and −π/8, giving a scale between −0.38 and 0 that mirrors the drop vertically.
         g2.scale(1, Math.sin(Math.max(evolution, COLOR_MIN_ANGLE * Math.signum(evolution))));
         g2.setColor(color);
         g2.fill(PAINT_DROP_SHAPE);
      }
   }

   /**
    * System property key for the maximum simulation rate.
    */
   private static final String SIMULATION_MAX_RATE_KEY = "se.lth.cs.simulation_max_rate";

   /**
    * The maximum simulation rate, read from the system property above.
    */
   private static final int SIMULATION_MAX_RATE = Integer
         .getInteger(SIMULATION_MAX_RATE_KEY, 3);     

   private static final String SIMULATION_MIN_RATE_KEY = "se.lth.cs.simulation_min_rate";
   
   private static final int SIMULATION_MIN_RATE = Integer
         .getInteger(SIMULATION_MIN_RATE_KEY, -3);
   
   private static final boolean SIMULATION_MAX_MIN_RATE_SET = 
         System.getProperty(SIMULATION_MAX_RATE_KEY) != null || System.getProperty(SIMULATION_MIN_RATE_KEY) != null;
}
