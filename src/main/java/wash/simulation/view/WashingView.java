/*
 * Builds and animates the main Swing window of a washing-machine simulation, driven by a shared
 * WashingState and WashingSupervisor. The frame's layered pane holds a scaled machine pane (canvas
 * under the display and buttons), a full-width manual-control strip and a transparent effect layer
 * on top. A resize listener computes one scale in ScaleState and places all three. MachineCanvas
 * repaints on its own frame timer and draws in unscaled machine coordinates. EffectLayer runs a
 * second timer for overflow water and the jaws, stops the canvas timer when it starts, and hands
 * its wave height to the canvas through overflowWaveTop.
 */
package wash.simulation.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import util.Logging;
import util.ui.ColorUtil;
import util.ui.FrameTimer;
import util.ui.GraphicsSettings;
import util.ui.HiResIcon;
import util.ui.ScaleState;

import wash.simulation.model.FailureMode;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

public class WashingView extends JFrame
{
    /**
     * True only when the system property named here is set to "true", ignoring case, as
     * Boolean.getBoolean defines it; the constructor then builds and lays out everything but never
     * shows the frame.
     */
    private static final boolean HEADLESS =
        Boolean.getBoolean("se.lth.cs.wash.headless");

    /**
     * Runs once at class initialization, before the constructor creates any component, so every
     * component built later picks up Nimbus when it is installed. Only the first matching entry is
     * used, and its nimbusBlueGrey key is replaced by the machine's dark metal color.
     */
    static
    {
        // Replace default look & feel with Nimbus
        Stream.of(UIManager.getInstalledLookAndFeels())
            .filter(info -> "Nimbus".equals(info.getName()))
            .findAny()
            .ifPresent(info ->
            {
                try
                {
                    UIManager.setLookAndFeel(info.getClassName());
                    UIManager.put("nimbusBlueGrey", MachineCover.METAL_DARK);
                }
                catch (ClassNotFoundException
                    | InstantiationException
                    | IllegalAccessException
                    | UnsupportedLookAndFeelException __)
                {
                    // Fall back on default L&F
                }
            });
    }

    /**
     * Fraction of width and height lost at a damage value of 1: a damage of 0.5 leaves 1 - 0.4*0.5
     * = 0.8 of the width and 1 - 0.6*0.5 = 0.7 of the height. Both paintComponent and
     * SootingWorker apply these factors.
     */
    final static double CLOTHES_SHRINKAGE_X = 0.4;
    final static double CLOTHES_SHRINKAGE_Y = 0.6;

    /**
     * The bounding rectangle for machine imagery at the 100% scaling level
     */
    private final static Rectangle MACHINE_RECT = new Rectangle(MachineCover.MACHINE_WIDTH, MachineCover.MACHINE_HEIGHT);

    private final static Color BARREL_COLOR =
            new Color(0.9f, 0.92f, 0.94f);
    private final static Color FIRE_BACKGROUND1 =
            new Color(0.9f, 0.4f, 0f);
    private final static Color FIRE_BACKGROUND2 =
            new Color(0.5f, 0.15f, 0f);
    private final static Color WATER_COLOR_BRIGHT =
            new Color(0.2f, 0.5f, 1f, 0.2f);
    private final static Color WATER_COLOR_MEDIUM =
            new Color(0.2f, 0.5f, 1f, 0.5f);
    private final static Color WATER_COLOR_DARK =
            new Color(0.1f, 0.4f, 0.8f, 0.7f);

    /**
     * Passed to the display, button panel and canvas setup; the resize listener sets the scale,
     * and both painting classes read it every frame.
     */
    private final ScaleState scaleState = new ScaleState();
    /**
     * Holds the machine graphics at the computed scale; its position and height are also read by
     * the effect layer and the canvas overflow code to convert between machine and window
     * coordinates.
     */
    private final JLayeredPane centeredPane = new JLayeredPane();

    private final WashingState state;
    private final WashingSupervisor supervisor;

    /**
     * The canvas frame timer, kept here so startRefreshTimer, the resize listener and
     * EffectLayer.start can reach it.
     */
    private final FrameTimer refreshTimer;
    private final Component manualControls;
    /**
     * One hatch instance is shared: the canvas draws it, the effect layer asks it for trickle
     * shapes, and the scale listener has it pre-render images.
     */
    private final Hatch hatch = new Hatch(centeredPane);
    private final MachineCover cover = new MachineCover(centeredPane);

    /**
     * Cache for location of overflow wave. Saves Y position of overflow wave
     * from latest frame, allowing the water in the barrel to connect with
     * the overflow in the next frame.
     */
    private double overflowWaveTop = 0;

    //
    // Water indicator dimensions
    //

    private final static int WATER_X =
            Hatch.HATCH_WINDOW_RECT.x - 20;
    private final static int WATER_Y =
            Hatch.HATCH_WINDOW_RECT.y - (int)Math.ceil(Hatch.WINDOW_PERSPECTIVE_MARGIN_Y);
    private final static int WATER_W =
            Hatch.HATCH_WINDOW_RECT.width + 20 + 25;
    private final static int WATER_H =
            Hatch.HATCH_WINDOW_RECT.height + 2*(int)Math.ceil(Hatch.WINDOW_PERSPECTIVE_MARGIN_Y);

    /**
     * Area behind the hatch window where the barrel background and water are drawn, in machine
     * units: it starts 20 units left of the window, is 45 units wider, and reaches the rounded-up
     * perspective margin above and below the window.
     */
    private final static Rectangle WATER_RECT =
            new Rectangle(WATER_X, WATER_Y, WATER_W, WATER_H);
    /**
     * Upper half of the water area, used as the dark backdrop during mechanical damage.
     */
    private final static Rectangle WATER_RECT_TOP =
            new Rectangle(WATER_X, WATER_Y, WATER_W, WATER_H/2);

    private final static int BOILING_MILLIS_BETWEEN_BUBBLES = 50;
    private final static int EFFECT_FRAME_RATE = 30;
    private final static int EFFECT_FRAME_MILLIS = 33; // roughly 1000 / EFFECT_FRAME_RATE
    private final static int OVERFLOW_BUBBLE_INTERVAL = 2500;
    private final static int JAWS_INITIAL_DELAY = 10_000;
    /**
     * Jaws positions are in machine units: x starts at JAWS_INITIAL_X, moves JAWS_DX per effect
     * update, turns back once past JAWS_TURN_LEFT_X plus the layer width, and turns forward again
     * at JAWS_TURN_RIGHT_X.
     */
    private final static int JAWS_DX = 10;
    private final static int JAWS_INITIAL_X = -3030;
    private final static int JAWS_TURN_LEFT_X = 3030;
    private final static int JAWS_TURN_RIGHT_X = -3030;

    /**
     * Eight evenly spaced stops for the overflow reflection gradient, colored bright, then medium
     * in the middle, then bright again.
     */
    private final static float[] REFLECTION_WAVE_FRACTIONS = computeWaveFractions(8);
    private final static Color[] REFLECTION_WAVE_COLORS = computeWaveColors(
            8, WATER_COLOR_MEDIUM, WATER_COLOR_BRIGHT);
    /**
     * Periods in milliseconds of the reflection's sway in x and y and of the surface wave;
     * SURFACE_WAVE_PHASE starts the wave half a period in.
     */
    private final static int REFLECTION_WAVE_PERIOD_X = 20_000; // millis
    private final static int REFLECTION_WAVE_PERIOD_Y = 12_000; // millis
    private final static int SURFACE_WAVE_PERIOD = 2500; // millis
    private final static int SURFACE_WAVE_PHASE = 1250; // millis

    /**
     * Creates the washing machine shell view.
     *
     * @param state The washing machine state.
     * @param supervisor Provides information about the program.
     */
    public WashingView(WashingState state, WashingSupervisor supervisor)
    {
        // Order of setup: components and layers, initial size, state listeners, resize listener,
        // then look-and-feel refresh, pack and showing. The refresh timer is not started here;
        // callers chain startRefreshTimer.
        super("Washing Machine");

        // JFrame forwards this to the content pane; the machine, controls and effect layer live in
        // the layered pane and get their bounds from the resize listener below.
        setLayout(null);
        this.state = state;
        this.supervisor = supervisor;

        // Create all components - layout managed in ComponentListener
        Display display = new Display(state, supervisor, scaleState);
        // Inside centeredPane the button panel and display sit on layer 2, over the canvas on
        // layer 1. In the frame's layered pane the machine is on layer 1, the controls on 2 and
        // the effect layer on 3, so overflow water paints over everything.
        ButtonPanel panel = new ButtonPanel(state, scaleState);
        manualControls = new ManualControls(state, supervisor);
        centeredPane.add(panel, Integer.valueOf(2));
        centeredPane.add(display, Integer.valueOf(2));
        MachineCanvas canvas = new MachineCanvas();
        centeredPane.add(canvas, Integer.valueOf(1));
        refreshTimer = canvas.frameTimer;
        EffectLayer effectLayer = new EffectLayer(hatch);
        getLayeredPane().add(effectLayer, Integer.valueOf(3));
        // Bounds at 100% scale until the first resize event sets real ones.
        centeredPane.setBounds(MACHINE_RECT);
        getLayeredPane().add(centeredPane, Integer.valueOf(1));
        getLayeredPane().add(manualControls, Integer.valueOf(2));

        // Only the preferred size is set, so pack() makes the content pane exactly one machine at
        // 100% scale.
        getContentPane().setPreferredSize(new Dimension(MachineCover.MACHINE_WIDTH, MachineCover.MACHINE_HEIGHT)); // initial size

        // Always open hatch upon wash program completion
        state.when(
                () -> supervisor.programCompleted() && state.getCurrentProgram() != 0,
                state::openHatch);

        // Safety policy - lock hatch whenever a program is ongoing
        state.addOnStateChangeListener(state::getCurrentProgram,
                p -> { if (p != 0) state.closeHatch(); });

        // On every scale change the hatch is asked to have images ready for the new scale and the
        // frame's graphics configuration.
        scaleState.addScaleChangeListener(d -> hatch.ensurePreRenderedHatchesAvailable(
                getGraphicsConfiguration(),
                d));

        // Compute component placement on resize
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent __)
            {
                // Measures the content pane, so the title bar and frame borders are excluded.
                int w = getContentPane().getWidth();
                int h = getContentPane().getHeight();

                double oldScale = scaleState.getScale();

                // The tighter of the two ratios fits the machine into the content pane, floored at
                // 0.1. Example: a pane twice the machine's width and exactly its height gives
                // min(2, 1) = 1, so the machine is drawn at 100%, and machineX becomes half the
                // machine width, which centers it.
                double scale = Math.max(
                        Math.min(w/(double)MACHINE_RECT.width, h/(double)MACHINE_RECT.height),
                        0.1f); // Absolute minimum scale of 10% - smaller window and elements will not shrink further
                scaleState.setScale(scale);
                int machineW = (int)Math.round(scale*MACHINE_RECT.width);
                int machineH = (int)Math.round(scale*MACHINE_RECT.height);

                // Machine graphics is centered in the top portion of window. Manual controls
                // are pushed to the bottom and stretch across full width.
                int machineX = (w-machineW)/2;
                // Centers the machine in the height left above the manual controls, clamped at 0
                // so a short window pins the machine to the top instead of pushing it off the
                // pane.
                int machineY = Math.max(0, (h-machineH-ManualControls.SIZE.height)/2);

                centeredPane.setBounds(machineX, machineY, machineW, machineH);
                manualControls.setBounds(0, h-ManualControls.SIZE.height, w, ManualControls.SIZE.height);
                // revalidate makes the controls lay out their children again for the new width.
                manualControls.revalidate();
                // The effect layer always spans the whole content area, independent of the
                // machine's bounds.
                effectLayer.setBounds(0, 0, w, h);

                // Tells the canvas timer its statistics are stale, passing whether the window
                // shrank.
                refreshTimer.resetStatistics(scale < oldScale);
            }
        });

        // Re-applies the current look and feel to every component in the frame's tree.
        SwingUtilities.updateComponentTreeUI(this);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // pack fits the frame around the preferred content size set above, and a null reference
        // component centers the window on the screen.
        pack();
        setLocationRelativeTo(null);

        // Allow running without opening UI windows
        if (!HEADLESS) setVisible(true);
    }

    /**
     * Starts the canvas animation; returning this lets construction and start be chained.
     */
    public WashingView startRefreshTimer()
    {
        if (refreshTimer != null) refreshTimer.start();
        return this;
    }

    /**
     * Evenly spaced fractions from 0 to 1 inclusive: n = 8 gives 0, 1/7, 2/7 and so on up to 1. n
     * must be at least 2; with n = 1 the single fraction is 0/0f, which is NaN.
     */
    private static float[] computeWaveFractions(int n)
    {
        float[] result = new float[n];
        for (int i=0 ; i<n ; i++)
            result[i] = i/(float)(n-1);
        return result;
    }

    /**
     * Blends c1 and c2 per channel, alpha included, with weight a = 0.5 + 0.5*cos(pi +
     * 2*pi*i/(n-1)). The weight is 0 at both ends and peaks in the middle. For n = 8, i = 0 and i
     * = 7 give a = 0 (pure c2), while i = 3 and i = 4 both give about 0.95 (nearly c1), so the
     * band is symmetric.
     */
    private static Color[] computeWaveColors(int n, Color c1, Color c2)
    {
        Color[] result = new Color[n];
        for (int i=0 ; i<n ; i++)
        {
            float a = 0.5f + 0.5f*(float)Math.cos(Math.PI + 2*Math.PI*i/(float)(n-1));
            // Channels become 0..1 floats before mixing, the range the float Color constructor
            // expects.
            float r = a*c1.getRed() / 255f + (1-a)*c2.getRed() / 255f;
            float g = a*c1.getGreen() / 255f + (1-a)*c2.getGreen() / 255f;
            float b = a*c1.getBlue() / 255f + (1-a)*c2.getBlue() / 255f;
            float a2 = a*c1.getAlpha() / 255f + (1-a)*c2.getAlpha() / 255f;
            result[i] = new Color(r, g, b, a2);
        }
        return result;
    }

    /**
     * Paints the machine interior, then the cover and hatch over it. Listeners set up in the
     * constructor keep the animation fields below current, and paintComponent combines them with
     * live state each frame. The frame timer calls updateAnimation, which repaints only the region
     * that can change.
     */
    private class MachineCanvas extends JPanel
    {
        // Profiling: Compute maximum/average time to render a single frame
        private final FrameTimer frameTimer = new FrameTimer(
                "MachineCanvas",
                () -> SwingUtilities.invokeLater(this::updateAnimation));
        /**
         * Switched on by the constructor's listener once any failure mode is set.
         */
        private final FrameTimer.Probe ERROR_PROBE = FrameTimer.createProbe(Color.RED);

        // Clothes graphics

        private final HiResIcon SHIRT = new HiResIcon("wash/shirt");
        private final HiResIcon SOCKS = new HiResIcon("wash/socks");
        private final HiResIcon SHIRT_DIRT = new HiResIcon("wash/shirtdirt");
        private final HiResIcon SOCKS_DIRT = new HiResIcon("wash/socksdirt");
        /**
         * Top-left corner that centers an image of the hatch's clothes size inside the hatch
         * window. BARREL_CENTER is the middle of that image and serves as the center of the barrel
         * gradients.
         */
        private final int CLOTHES_X = Hatch.HATCH_WINDOW_RECT.x + (Hatch.HATCH_WINDOW_RECT.width-Hatch.CLOTHES_WIDTH)/2;
        private final int CLOTHES_Y = Hatch.HATCH_WINDOW_RECT.y + (Hatch.HATCH_WINDOW_RECT.height-Hatch.CLOTHES_HEIGHT)/2;
        private final int BARREL_CENTER_X = CLOTHES_X+Hatch.CLOTHES_WIDTH/2;
        private final int BARREL_CENTER_Y = CLOTHES_Y+Hatch.CLOTHES_HEIGHT/2;
        /**
         * Radial gradient around the barrel center whose radius is the window height: brownish
         * gray up to 30% of the radius, black from 80%.
         */
        private final Paint MECHANICAL_DAMAGE_PAINT = new RadialGradientPaint(
                BARREL_CENTER_X, BARREL_CENTER_Y,
                Hatch.HATCH_WINDOW_RECT.height,
                new float[] { 0.3f, 0.8f },
                new Color[] { new Color(120, 100, 90), Color.BLACK });

        // Danger indication layer
        private final Shape USER_DANGER_AREA = new Path2D.Double()
        {{
            // Region painted with moving warning stripes. Its left edge curves out from x 335
            // across the water band's full height, and the shape closes along the right edge of
            // the hatch bounds.
            moveTo(335, WATER_Y);
            quadTo(440, WATER_Y + WATER_H/2,
                   336, WATER_Y + WATER_H);
            lineTo(Hatch.BOUNDS.x+Hatch.BOUNDS.width, WATER_Y + WATER_H);
            lineTo(Hatch.BOUNDS.x+Hatch.BOUNDS.width, WATER_Y);
            closePath();
        }};

        // Geometry of gears that show on mechanical damage
        private final int GEARWHEEL1_RADIUS = 55; // large gear radius
        /**
         * The large gear sits in the window's top-right corner, its center one radius in from the
         * right side and one radius down from the top.
         */
        private final int GEARWHEEL1_X =
                Hatch.HATCH_WINDOW_RECT.x + Hatch.HATCH_WINDOW_RECT.width - GEARWHEEL1_RADIUS;
        private final int GEARWHEEL1_Y = Hatch.HATCH_WINDOW_RECT.y + GEARWHEEL1_RADIUS;
        private final int GEARWHEEL2_RADIUS = 45; // small gear radius
        /**
         * The small gear's center lies on the window's top edge, 112 units left of its right side.
         */
        private final int GEARWHEEL2_X =
                Hatch.HATCH_WINDOW_RECT.x + Hatch.HATCH_WINDOW_RECT.width - 112;
        private final int GEARWHEEL2_Y = Hatch.HATCH_WINDOW_RECT.y;
        /**
         * Diagonal gradient across the large gear, from black to intermediate metal.
         */
        private final Paint GEARWHEEL1_PAINT = new LinearGradientPaint(
                GEARWHEEL1_X+45, GEARWHEEL1_Y-GEARWHEEL1_RADIUS,
                GEARWHEEL1_X-45, GEARWHEEL1_Y+45,
                new float[] { 0.3f, 0.8f },
                new Color[] { Color.BLACK, MachineCover.METAL_INTERMEDIATE });
        /**
         * One gear outline built around the origin so later scaling and rotation keep it centered.
         * Each pass appends the tooth and then rotates that same tooth path by 2*pi/24 about the
         * origin. This gives 24 teeth 15 degrees apart, the first unrotated. Appending with
         * connect true joins the teeth into one outline, which Area turns into a single region.
         */
        private final Area GEARWHEEL_PROTOTYPE = new Area(new Path2D.Double()
        {{
            final int NUM_TEETH = 24;
            Path2D tooth = new Path2D.Double()
            {
                final double PHI1 = 1.6689710972195777;
                final double PHI2 = 1.6362461737446838;

                {
                    moveTo(-4, -42*Math.sin(PHI1));
                    lineTo(-2, -50*Math.sin(PHI2));
                    lineTo(2, -50*Math.sin(PHI2));
                    lineTo(4, -42*Math.sin(PHI1));
                }
            };

            // Create tooth instances rotated around center, collected in a single path
            for (int i=0 ; i<NUM_TEETH ; i++)
            {
                append(tooth, true);
                tooth.transform(AffineTransform.getRotateInstance(2*Math.PI/NUM_TEETH));
            }
        }});
        /**
         * Scaling comes before translation so the gear grows about its own center; in the other
         * order the center would be scaled too. Gear 1 is 110% of the prototype and gear 2 is 90%.
         */
        private final Area GEARWHEEL1 = GEARWHEEL_PROTOTYPE
                .createTransformedArea(AffineTransform.getScaleInstance(1.1, 1.1))
                .createTransformedArea(AffineTransform.getTranslateInstance(GEARWHEEL1_X, GEARWHEEL1_Y));
        private final Area GEARWHEEL2 = GEARWHEEL_PROTOTYPE
                .createTransformedArea(AffineTransform.getScaleInstance(0.9, 0.9))
                .createTransformedArea(AffineTransform.getTranslateInstance(GEARWHEEL2_X, GEARWHEEL2_Y));
        private final Paint BARREL_PERIMETER_PAINT = new LinearGradientPaint(
                Hatch.HATCH_WINDOW_RECT.x,
                Hatch.HATCH_WINDOW_RECT.y,
                Hatch.HATCH_WINDOW_RECT.x + Hatch.HATCH_WINDOW_RECT.width,
                Hatch.HATCH_WINDOW_RECT.y + Hatch.HATCH_WINDOW_RECT.height,
                new float[] { 0, 0.5f, 1 },
                new Color[] { Color.GRAY, MachineCover.METAL_BRIGHT, Color.DARK_GRAY });
        private final Stroke BARREL_PERIMETER_STROKE = new BasicStroke(8);
        /**
         * Shadow centered at the bottom middle of the window with a radius of twice the window
         * height: barrel color up to 30%, gray from 55%.
         */
        private final Paint BARREL_SHADOWED_PAINT = new RadialGradientPaint(
                (float)Hatch.HATCH_WINDOW_RECT.getCenterX(),
                (float)Hatch.HATCH_WINDOW_RECT.getMaxY(),
                Hatch.HATCH_WINDOW_RECT.height*2,
                new float[] { 0.3f, 0.55f },
                new Color[] { BARREL_COLOR, Color.GRAY });

        // Animation states
        private final Bubbles bubbles = new Bubbles(BOILING_MILLIS_BETWEEN_BUBBLES, 1.0f);
        /**
         * Null until program 1 or 2 is selected; paintComponent skips the clothes while null, and
         * the overheating listener needs both this and currentDirt.
         */
        private HiResIcon currentClothes = null;
        private HiResIcon currentDirt = null;
        /**
         * Grayscale sooted render made by SootingWorker; null until a worker finishes.
         */
        private Image sootedClothes = null;
        private final Heat fire = new Heat(Heat.Kind.FIRE);
        private final Heat steam = new Heat(Heat.Kind.STEAM);
        private final Heat smoke = new Heat(Heat.Kind.SMOKE);
        /**
         * Gradient stops for the fire reflection, kept between frames so the glow holds still
         * until it is re-randomized.
         */
        private float[] fireReflectionRadii = null;
        /**
         * Water height in machine units from waterHeightForLevel, updated by the water-level
         * listener.
         */
        private int waterHeight = 0;
        /**
         * Opacity of the dirt overlay: 1 is fully dirty, 0 clean.
         */
        private float dirtiness = 1;
        /**
         * Starts empty, so the sparkle loop draws nothing before a program is chosen.
         */
        private Sparkle[] sparkles = new Sparkle[0];
        /**
         * Completion time in milliseconds, or -1 until a program numbered above 0 completes; every
         * sparkle gets it when drawn.
         */
        private long programFinishTime = -1;

        /**
         * Creates the washing machine canvas.
         */
        public MachineCanvas()
        {
            super(null); // manual layout
            setOpaque(true);

            scaleState.scaleAutomatically(this, MACHINE_RECT);

            // Water amount
            state.addSwingListener(
                    () -> waterHeightForLevel(state.getWaterLevel()),
                    lvl -> waterHeight = lvl);

            // Program completed listener, used for sparkle effect
            state.addSwingListener(
                    () -> supervisor.programCompleted() && state.getCurrentProgram() > 0,
                    completed -> { if(completed) programFinishTime = System.currentTimeMillis(); });

            // Dirtiness
            state.addSwingListener(
                supervisor::getWashingProgress,
                p -> {
                    // Progress maps to dirtiness as (100 - p)/100, so p = 40 gives 0.6. While a
                    // failure mode is set the value is not updated, so the dirt stays as it was
                    // when the failure began.
                    if (state.getFailureMode() == null)
                        dirtiness = (100 - p) / 100f;
                });

            // Cloth type
            state.addSwingListener(
                    state::getCurrentProgram,
                    p ->
                    {
                        // Get current washing cloth from current wash program
                        switch (p)
                        {
                            // Only programs 1 and 2 choose clothes; any other value, 0 included,
                            // keeps the previous clothes, dirt and sparkles.
                            case 1:
                                currentClothes = SHIRT;
                                currentDirt = SHIRT_DIRT;
                                sparkles = Sparkle.SHIRT_SPARKLE;
                                break;
                            case 2:
                                currentClothes = SOCKS;
                                currentDirt = SOCKS_DIRT;
                                sparkles = Sparkle.SOCKS_SPARKLE;
                                break;
                        }

                        // Runs on every program change, even when the clothes stay the same.
                        repaint();
                    });

            // Failure mode indicators
            state.addErrorSwingListener(
                    FailureMode.USER_IN_DANGER,
                    state::openHatch);

            // Stopping the canvas frame timer ends its timed repaints, freezing the machine
            // picture.
            state.addErrorSwingListener(
                    FailureMode.CONCURRENCY_ERROR,
                    this.frameTimer::stop);

            // The sooted render starts only if clothes and dirt are both selected; without them
            // sootedClothes stays null.
            state.addErrorSwingListener(
                    FailureMode.OVERHEATING,
                        () ->
                        {
                            if (currentClothes != null && currentDirt != null)
                                new SootingWorker(currentClothes, currentDirt).execute();
                        });

            state.when(() -> state.getFailureMode() != null, ERROR_PROBE::on);
        }

        /**
         * Maps a water level to a height in the water area along an S-shaped curve, full at level
         * 20 and above. The lower branch rises fast and then slows toward the midpoint. The upper
         * branch mirrors it, so both give half height at ratio 0.5. Example: level 5 gives ratio
         * 0.25, and 0.5*H*0.5^0.75 is about 0.30*H; level 15 gives H minus the same amount, about
         * 0.70*H. A negative level makes Math.pow return NaN, which the int cast turns into 0.
         */
        private int waterHeightForLevel(double lvl)
        {
            double s = lvl/20.0; // Ratio of full level
            if (s >= 1)
            {
                return WATER_RECT.height;
            }
            else if (s < 0.5)
            {
                // Lower half of the curve
                return (int)(0.5*WATER_RECT.height*Math.pow(2*s, 0.75));
            }
            else
            {
                return (int) (WATER_RECT.height - 0.5 * WATER_RECT.height * Math.pow(2 - 2 * s, 0.75));
            }
        }

        // Update method is pinged from frame timer and schedules a repaint
        private void updateAnimation()
        {
            // A fully open hatch repaints the larger water area, a fully closed one only the hatch
            // window, and a moving hatch the whole canvas; the rectangles handed to ScaleState are
            // in machine units.
            double hatchPosition = state.hatchOpenRatio();
            if (hatchPosition >= 1.0)
                scaleState.repaint(MachineCanvas.this, WATER_RECT);
            else if (hatchPosition <= 0.0)
                scaleState.repaint(MachineCanvas.this, Hatch.HATCH_WINDOW_RECT);
            else
                repaint(); // paint whole window when hatch is moving
        }

        /**
         * Vertical gradient from bright water at the top to dark water at the bottom, stretched
         * over the given span only.
         */
        private Paint createWaterGradient(int top, int bottom)
        {
            return new LinearGradientPaint(
                    0f, top,
                    0f, bottom,
                    new float[]{0f, 1f},
                    new Color[]{WATER_COLOR_BRIGHT, WATER_COLOR_DARK});
        }

        @Override
        public void paintComponent(Graphics g)
        {
            // beginFrame here and endFrame at the end of the method bracket each frame for the
            // timer's measurements.
            frameTimer.beginFrame();
            Graphics2D g2 = (Graphics2D) g;

            // Drawing code works in unscaled machine coordinates; scale the
            // coordinate system to the current display scale.
            double scale = scaleState.getScale();
            // Everything below is drawn in machine units; at scale 0.5 a 100-unit rectangle covers
            // 50 pixels.
            g2.scale(scale, scale);

            // Global quality preferences
            FrameTimer.Quality quality = frameTimer.currentQuality();
            // Image interpolation follows the timer's current quality: bicubic at FULL, nearest
            // neighbor at MINIMUM, bilinear for HALF and anything else.
            switch (quality)
            {
                case FULL:
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    break;
                case MINIMUM:
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                    break;
                case HALF:
                default:
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    break;
            }

            // The remaining hints favor speed at every quality level.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                    RenderingHints.VALUE_COLOR_RENDER_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_DITHERING,
                    RenderingHints.VALUE_DITHER_DISABLE);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_SPEED);

            // Draw background
            double barrelRotationAngle = state.getBarrelRotationAngle();
            // Read once per frame so all layers of this frame agree on hatch position, fire fade
            // and failure.
            double hatchOpenRatio = state.hatchOpenRatio();
            float fadeRatio = fire.fadeRatio();
            boolean hatchIsClosing = state.hatchIsClosing();
            Random rng = ThreadLocalRandom.current();
            FailureMode failureMode = state.getFailureMode();

            // Mechanical damage replaces the barrel with a dark backdrop over the upper half of
            // the water area only, and the gears are drawn over it.
            if (failureMode == FailureMode.MECHANICAL_DAMAGE)
            {
                // Dark background behind the gears
                g2.setPaint(MECHANICAL_DAMAGE_PAINT);
                g2.fill(WATER_RECT_TOP);
            }
            else
            {
                // Definitions for barrel background and hatch opening shadow
                Paint barrelPaint;

                // As the open ratio goes from 0 to 1, both colors blend from barrel color toward
                // metal tones in a 165-unit radial gradient around the barrel center, with c1 as a
                // band at 65% of the radius.
                if (hatchOpenRatio > 0.0)
                {
                    // Opening or opened hatch
                    Color c1 = ColorUtil.interpolateColor(
                            hatchOpenRatio,
                            BARREL_COLOR, MachineCover.METAL_INTERMEDIATE);
                    Color c2 = ColorUtil.interpolateColor(
                            hatchOpenRatio,
                            BARREL_COLOR, MachineCover.METAL_BRIGHT);

                    barrelPaint = new RadialGradientPaint(
                            BARREL_CENTER_X, BARREL_CENTER_Y,
                            165,
                            new float[]{0.55f, 0.65f, 1},
                            new Color[]{c2, c1, c2});
                }
                else if (fadeRatio > 0.0 && hatchOpenRatio <= 0.0)
                {
                    // On fire
                    if (fireReflectionRadii == null || rng.nextDouble() < 2.0/frameTimer.getSelectedRate()) // Occasionally re-randomize reflection pattern
                    {
                        // Created on the first fire frame, then replaced with probability 2
                        // divided by the timer's selected rate each frame, for example 1 frame in
                        // 15 at a rate of 30. The second stop lands between 0.45 and 0.55.
                        fireReflectionRadii = new float[]{
                                0,
                            0.45f + 0.1f * rng.nextFloat()};
                    }

                    // Colors blend with the square of the fade ratio, so the glow builds slowly: a
                    // fade ratio of 0.5 moves only a quarter of the way from barrel color to the
                    // fire colors.
                    barrelPaint = new RadialGradientPaint(
                            Hatch.BOUNDS.x + Hatch.BOUNDS.width*0.5f,
                            Hatch.BOUNDS.y + Hatch.HATCH_DIAMETER,
                            Hatch.HATCH_DIAMETER,
                            fireReflectionRadii,
                            new Color[]{
                                    ColorUtil.interpolateColor(
                                            fadeRatio*fadeRatio,
                                            BARREL_COLOR, FIRE_BACKGROUND1),
                                    ColorUtil.interpolateColor(
                                            fadeRatio*fadeRatio,
                                            BARREL_COLOR, FIRE_BACKGROUND2)});
                }
                else
                {
                    // Normal barrel background window
                    barrelPaint = BARREL_COLOR;
                }

                g2.setPaint(barrelPaint);

                // Fill barrel content rectangle
                g2.fill(WATER_RECT);
            }

            // Draw moving warning stripes for USER_IN_DANGER indication
            if (failureMode == FailureMode.USER_IN_DANGER)
            {
                // Stripes shift one unit every 20 ms and repeat every 30 units, so the pattern
                // cycles every 600 ms; the stripe color swings between orange and magenta with a
                // 2-second period.
                long now = System.currentTimeMillis();
                int edgeWidth = 30;
                int dx = (int) ((now / 20) % edgeWidth);
                Color c2 = ColorUtil.interpolateColor((0.5 + 0.5 * Math.sin(now * Math.PI / 1000)), Color.ORANGE, Color.MAGENTA);
                g2.setPaint(new LinearGradientPaint(dx, 0, edgeWidth + dx, 0,
                        new float[]{0, 0.4f, 0.6f, 1},
                        new Color[]{Color.BLACK, c2, c2, Color.BLACK},
                        MultipleGradientPaint.CycleMethod.REPEAT));
                g2.fill(USER_DANGER_AREA);
            }

            //
            // Clothes (selected program)
            //

            // Perform translations and rotations on a copied Graphics2D context
            // to avoid disturbing the main graphics state
            Graphics2D gearGraphics = (Graphics2D)g2.create();

            // One full turn takes 45 seconds of wall-clock time. The two gears turn in opposite
            // directions, each about its own center.
            if (failureMode == FailureMode.MECHANICAL_DAMAGE)
            {
                // Compute angle depending on system time. This animates gears independently of
                // system frame rate
                double theta = (System.currentTimeMillis()%45000)*2*Math.PI/45000.0;

                // Compute gear shapes at current animation angle
                Area gearwheel1 = GEARWHEEL1.createTransformedArea(
                        AffineTransform.getRotateInstance(
                                -theta,
                                GEARWHEEL1_X,
                                GEARWHEEL1_Y));
                Area gearwheel2 = GEARWHEEL2.createTransformedArea(
                        AffineTransform.getRotateInstance(
                                theta,
                                GEARWHEEL2_X,
                                GEARWHEEL2_Y));

                // Enable anti-aliasing while drawing vector graphics
                if (quality == FrameTimer.Quality.FULL)
                {
                    // gearGraphics was copied from g2 before these hints were set, so the copy
                    // needs them separately to reach the smoke and barrel rim drawn through it.
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    gearGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                            RenderingHints.VALUE_STROKE_PURE);
                }

                // Draw gears
                g2.setColor(Color.GRAY);
                g2.fill(gearwheel2);
                g2.setPaint(GEARWHEEL1_PAINT);
                g2.fill(gearwheel1);
                g2.setColor(Color.BLACK);
                g2.draw(gearwheel1);
                // Only g2 returns to no antialiasing; gearGraphics keeps it for the rest of the
                // frame when quality is FULL.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);
                // Shifts only the copy, so the smoke, barrel shadow, rim and later the clothes are
                // offset while g2 is not.
                gearGraphics.translate(-10, 82.5);
                // Smoke is skipped at MINIMUM quality; otherwise it gains energy and disperses
                // each frame before it is drawn.
                if (failureMode == FailureMode.MECHANICAL_DAMAGE && quality != FrameTimer.Quality.MINIMUM)
                {
                    smoke.addEnergy();
                    smoke.disperse();
                    smoke.draw(gearGraphics,
                            Hatch.HATCH_WINDOW_RECT.x,
                            (int) Math.ceil(Hatch.HATCH_WINDOW_RECT.y - Hatch.WINDOW_DIAMETER - 25.0 + Heat.FLIPPED_RADIAL_DY + Heat.SMOKE_DY),
                            0);
                }
                // The shaded barrel and its 8-unit rim are drawn after the gears and smoke, so
                // they paint over them wherever BARREL_PERIMETER overlaps.
                gearGraphics.setPaint(BARREL_SHADOWED_PAINT); // Shadow
                gearGraphics.fill(Hatch.BARREL_PERIMETER);
                gearGraphics.setStroke(BARREL_PERIMETER_STROKE);
                gearGraphics.setPaint(BARREL_PERIMETER_PAINT); // Barrel perimeter
                gearGraphics.draw(Hatch.BARREL_PERIMETER);
            }

            // Clothes go through gearGraphics, so during mechanical damage they also get the
            // offset applied above.
            if (currentClothes != null)
            {
                // Compute current shrinkage multipliers
                double clothesBoundsFactorX = 1.0 - CLOTHES_SHRINKAGE_X * supervisor.clothesDamage();
                double clothesBoundsFactorY = 1.0 - CLOTHES_SHRINKAGE_Y * supervisor.clothesDamage();

                // Use bi-linear interpolation to get some smoothing on clothes graphics
                gearGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                // Draw normal or dirty texture based on progress in wash program
                if (fadeRatio < 1 || sootedClothes == null)
                {
                    // Fade in while hatch is closing
                    float alpha = hatchIsClosing ? (float)Math.pow(1-hatchOpenRatio, 2) : 1;
                    // The clean clothes are drawn until the fire has fully faded in and a sooted
                    // image exists. While the hatch closes, opacity is (1 - open ratio) squared
                    // and the clothes shrink by up to 15% in width and 20% in height. At an open
                    // ratio of 0.5 that is alpha 0.25 with factors 0.925 and 0.9, applied on top
                    // of the damage shrinkage.
                    if (hatchIsClosing)
                    {
                        gearGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

                        // Scale clothes a bit smaller while hatch is closing
                        clothesBoundsFactorX *= (1- 0.15 * hatchOpenRatio);
                        clothesBoundsFactorY *= (1- 0.2 * hatchOpenRatio);
                    }

                    currentClothes.paintTransformed(gearGraphics, CLOTHES_X, CLOTHES_Y, barrelRotationAngle, clothesBoundsFactorX, clothesBoundsFactorY);

                    // Dirt opacity is dirtiness times the clothes' alpha, so dirt fades together
                    // with the clothes; this composite stays on gearGraphics for any later drawing
                    // through it.
                    if (currentDirt != null && dirtiness > 0)
                    {
                        gearGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dirtiness*alpha));
                        currentDirt.paintTransformed(gearGraphics, CLOTHES_X, CLOTHES_Y, barrelRotationAngle, clothesBoundsFactorX, clothesBoundsFactorY);
                    }
                }

                // On overheating the sooted render covers the whole hatch window with
                // nearest-neighbor scaling, at an opacity equal to the fire fade ratio while that
                // is below 1.
                if (failureMode == FailureMode.OVERHEATING)
                {
                    gearGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

                    // Fade-in sooted clothes on overheat failure
                    if (fadeRatio < 1)
                    {
                        gearGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeRatio));
                    }

                    gearGraphics.drawImage(
                            sootedClothes,
                            Hatch.HATCH_WINDOW_RECT.x, Hatch.HATCH_WINDOW_RECT.y,
                            Hatch.HATCH_WINDOW_RECT.width, Hatch.HATCH_WINDOW_RECT.height,
                            null);
                }
            }

            // Releases the copy; the drawing that follows goes through g2, untouched by the
            // offset, composites and hints set on the copy.
            gearGraphics.dispose();

            if (failureMode == FailureMode.OVERHEATING && quality != FrameTimer.Quality.MINIMUM)
            {
                // The fire origin moves up to 24 units left and, at full opening, down by window
                // radius times the perspective factor as the hatch opens; an open ratio of 0.5
                // shifts it 12 units left.
                int fireCenterX = (int) (Hatch.HATCH_WINDOW_RECT.x - 20*hatchOpenRatio*1.2);
                int fireCenterY = 1 + (int) (Hatch.HATCH_WINDOW_RECT.y + Hatch.WINDOW_RADIUS*Hatch.PERSPECTIVE_DY_FACTOR*hatchOpenRatio);
                fire.addEnergy();
                fire.disperse();
                fire.draw(g2, fireCenterX, fireCenterY, 0);
            }

            //
            // Water volume indicator and gas above water
            //

            // Boiling water indicator and steam above water surface
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

            // Raise water level to meet the overflow wave while the hatch is open
            double overflowHeight;
            // A closed hatch shows only the program's own water. When the hatch is open,
            // overflowHeight measures, in window pixels, how far the effect layer's wave from its
            // latest frame reaches above the bottom of the barrel water.
            if (hatchOpenRatio <= 0)
            {
                overflowHeight = 0;
            }
            else
            {
                // Pixels between the bottom of the machine pane and the bottom of the content
                // pane.
                int maxWaterHeight = WashingView.this.getContentPane().getHeight()-WashingView.this.centeredPane.getY()-WashingView.this.centeredPane.getHeight();
                // This gives the scaled distance from the barrel water's bottom to the machine's
                // bottom edge.
                double bottomHeight = scale*(MachineCover.MACHINE_HEIGHT-WATER_RECT.y-WATER_RECT.height);
                // overflowWaveTop is counted up from the window bottom. Subtracting the free space
                // below the machine and the scaled gap between the water bottom and the machine
                // bottom leaves the wave's height above the barrel water. Example: a wave top of
                // 300, 100 pixels below the machine and a gap of 50 give 150.
                overflowHeight = WashingView.this.overflowWaveTop - bottomHeight - maxWaterHeight;
            }

            // Shows the larger of the program's water and the overflow converted back to machine
            // units, capped at the full area. At scale 1.5 an overflow of 150 pixels is 100 units;
            // a negative overflow loses to waterHeight.
            int visibleWaterHeight = Math.min(WATER_RECT.height, (int) Math.round(Math.max(this.waterHeight, overflowHeight/scale)));

            // Contribution of bubbles to water level height
            int bubbleHeight = 0;
            boolean isBoiling = false;

            // Without visible water, no water, bubbles or new steam energy are drawn.
            if (visibleWaterHeight != 0)
            {
                if (quality != FrameTimer.Quality.MINIMUM)
                {
                    // Bubbles get the water bottom and current surface in machine units plus the
                    // state's boiling flag; the result is used as whether the water boils this
                    // frame.
                    isBoiling = bubbles.update(
                        CLOTHES_X + 56,
                        WATER_RECT.y + WATER_RECT.height,
                        112,
                        2,
                        WATER_RECT.y + WATER_RECT.height - visibleWaterHeight,
                        state.isBoiling(),
                        1.f);
                    if (isBoiling)
                    {
                        // While boiling, the surface jumps by a random 0 to 7 units each frame.
                        bubbleHeight = rng.nextInt(8);
                    }
                }

                // Draw water figure, extended with bubble fudge factor
                g2.setPaint(createWaterGradient(
                    WATER_RECT.y + WATER_RECT.height - visibleWaterHeight,
                    WATER_RECT.y + WATER_RECT.height));
                // The gradient spans only the calm water, while the filled rectangle also covers
                // the bubble rise above it.
                g2.fillRect(
                    WATER_RECT.x, WATER_RECT.y + WATER_RECT.height - visibleWaterHeight - bubbleHeight,
                    WATER_RECT.width, visibleWaterHeight + bubbleHeight);

                // Paint bubbles
                if (quality != FrameTimer.Quality.MINIMUM && !bubbles.isEmpty())
                {
                    // Saving and restoring the hints keeps bubble drawing from changing the steam,
                    // cover and hatch drawn later.
                    RenderingHints previousHints = g2.getRenderingHints();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_OFF);
                    bubbles.draw(g2, 1.f);

                    // Generate steam if boiling
                    if(isBoiling)
                    {
                        steam.addEnergy();
                    }
                    g2.setRenderingHints(previousHints);
                }
            }

            // Show steam if water is boiling or is cooling off
            if (state.isBoiling() || steam.containsEnergy())
            {
                // The steam origin moves up one unit for each unit of visible water. Steam keeps
                // drawing after boiling stops for as long as it holds energy.
                int steamCenterY = Hatch.HATCH_WINDOW_RECT.y - (visibleWaterHeight + WATER_RECT.y - Hatch.HATCH_WINDOW_RECT.y);
                steam.disperse();
                steam.draw(g2, Hatch.HATCH_WINDOW_RECT.x, steamCenterY, bubbleHeight);
            }

            // Draw machine cover
            GraphicsConfiguration gc = getGraphicsConfiguration();
            // Cover and hatch come after the interior so they are painted on top of it; the hatch
            // also gets the quality level.
            cover.draw(gc, g2, 0, 0, scale);

            // Draw hatch
            hatch.draw(gc, g2, hatchOpenRatio, scale, quality);

            // If:
            //      1) Program has finished
            //      2) There is a sparkle texture
            //      3) There is no dirt left
            //      4) There is no failure mode causing problems
            // Then draw sparkles
            if(supervisor.programCompleted()
                    && sparkles != null
                    && dirtiness == 0
                    && failureMode == null)
            {
                // The clip and translation stay on g2 for the rest of this paint, and only the
                // frame timer call follows. Sparkles are clipped to the hatch window at its
                // current opening and placed in the clothes' frame without the damage shrinkage.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);

                // Clip to hatch window
                g2.clip(hatch.getWindowMask(hatchOpenRatio));

                // Configure clothes as sparkle placement area but disregard shrinking
                g2.translate(CLOTHES_X, CLOTHES_Y);

                // Rotate sparkles along with barrel
                AffineTransform transform = AffineTransform.getRotateInstance(
                        barrelRotationAngle, Hatch.CLOTHES_WIDTH/2, Hatch.CLOTHES_HEIGHT/2);
                // One timestamp for all sparkles, so they share the same moment relative to
                // programFinishTime.
                long currentTime = System.currentTimeMillis();
                for(Sparkle spr : sparkles)
                {
                    spr.draw(g2, transform, currentTime, programFinishTime);
                }
            }

            // Frame marking for profiling
            frameTimer.endFrame();
        }

        /**
         * Renders sooted clothes off the Swing thread. Rotation and shrinkage are captured in the
         * constructor, so the image matches the clothes when the worker was created; the result
         * goes back to the canvas through invokeLater.
         */
        private class SootingWorker extends SwingWorker<Void, Void>
        {
            private final double theta;
            private final double xscale;
            private final double yscale;
            private final HiResIcon clothes, dirt;
            private final RenderingHints hints = new RenderingHints(Map.of(
                    RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED,
                    RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED,
                    RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE,
                    RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR,
                    RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED));
            /**
             * Converts linear RGB to gray, draining all color from the render.
             */
            private final BufferedImageOp gray = new ColorConvertOp(
                    ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB),
                    ColorSpace.getInstance(ColorSpace.CS_GRAY),
                    hints);
            private final BufferedImage img;

            public SootingWorker(HiResIcon clothes, HiResIcon dirt)
            {
                theta = state.getBarrelRotationAngle();
                xscale = 1.0 - CLOTHES_SHRINKAGE_X * supervisor.clothesDamage();
                yscale = 1.0 - CLOTHES_SHRINKAGE_Y * supervisor.clothesDamage();
                this.clothes = clothes;
                this.dirt = dirt;
                // When GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED is set, the image has twice
                // the window's pixels each way, and doInBackground scales its drawing by 2 so
                // machine units still apply.
                this.img = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED ?
                        new BufferedImage(
                                2 * Hatch.HATCH_WINDOW_RECT.width,
                                2 * Hatch.HATCH_WINDOW_RECT.height,
                                BufferedImage.TYPE_INT_ARGB)
                        : new BufferedImage(
                                Hatch.HATCH_WINDOW_RECT.width,
                                Hatch.HATCH_WINDOW_RECT.height,
                                BufferedImage.TYPE_INT_ARGB);
            }

            @Override
            protected Void doInBackground()
            {
                Graphics2D g = img.createGraphics();

                if (GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED)
                    g.scale(2, 2);

                g.setRenderingHints(this.hints);
                // Offsets move the clothes from window placement into the image, whose origin is
                // the window's top-left corner.
                clothes.paintTransformed(g,
                        CLOTHES_X - Hatch.HATCH_WINDOW_RECT.x,
                        CLOTHES_Y - Hatch.HATCH_WINDOW_RECT.y,
                        theta,
                        xscale,
                        yscale);
                // Uses the canvas's dirtiness field as it is when this line runs, not a value
                // captured at creation.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dirtiness));
                dirt.paintTransformed(g,
                        CLOTHES_X - Hatch.HATCH_WINDOW_RECT.x,
                        CLOTHES_Y - Hatch.HATCH_WINDOW_RECT.y,
                        theta,
                        xscale,
                        yscale);

                // SrcAtop darkens only pixels that already hold clothes and leaves the transparent
                // background clear; the gradient runs from transparent at the top to black at 80%
                // of the window height and stays black below that.
                g.setComposite(AlphaComposite.SrcAtop);

                g.setPaint(new GradientPaint(
                        0f, 0f, new Color(0f, 0f, 0f, 0f),
                        0f, 0.8f*Hatch.HATCH_WINDOW_RECT.height, Color.BLACK));

                g.fillRect(
                        0, 0,
                        Hatch.HATCH_WINDOW_RECT.width, Hatch.HATCH_WINDOW_RECT.height);

                g.dispose();

                // Converts the finished image to gray in place, with the same image as source and
                // destination.
                gray.filter(img, img);

                // The assignment runs on the Swing thread; until then paintComponent keeps drawing
                // the clean clothes.
                SwingUtilities.invokeLater(() -> sootedClothes = img);
                return null;
            }
        }
    }

    /**
     * Modes of the effect layer - specific to some error modes.
     */
    private enum EffectMode
    {
        /**
         * Default - no error or need for animation.
         */
        NO_EFFECT,

        /**
         * Used for overflow with hatch open (unlocked with water, or overflowing while filling).
         */
        OVERFLOW_FROM_OPEN_HATCH,

        /**
         * Used for overflow with hatch closed (due to overfilling).
         */
        OVERFLOW_FROM_CLOSED_HATCH,

        /**
         * Used for overflow from drain spout.
         */
        OVERFLOW_FROM_DRAIN
    }

    /**
     * Transparent top layer for overflow failures, hidden until a failure listener calls start.
     * From then on its 30 Hz timer calls update, which raises the water and moves the jaws, and
     * paintComponent draws them over the whole window. Each frame it writes overflowWaveTop so the
     * canvas can raise its own water to meet the wave.
     */
    private class EffectLayer extends JPanel
    {
        // Timer for 30Hz animation loop
        private final FrameTimer effectLayerTime =
                new FrameTimer("EffectLayer", EFFECT_FRAME_RATE, () -> SwingUtilities.invokeLater(this::update));

        // Bubbles in overflowing water
        private final Bubbles bubbles = new Bubbles(OVERFLOW_BUBBLE_INTERVAL, 1.0f);

        // Effect graphics
        private final BufferedImage jawsImage;

        // Jaws animation state
        private double jawsX = JAWS_INITIAL_X;
        /**
         * The sign is the direction, positive meaning rightward, and also mirrors the image.
         */
        private int jawsDx = JAWS_DX;

        // State
        private final Hatch hatch;
        /**
         * While NO_EFFECT, update only repaints and paintComponent draws nothing.
         */
        private EffectMode mode = EffectMode.NO_EFFECT;
        private long startTime = -1;

        // Overflow wave state
        private double overflowWaterHeight = 0;

        /**
         * Activates the effect layer. While the animation runs, {@link #paintComponent}
         * will paint overflowing water and jaws.
         */
        private void start(EffectMode mode)
        {
            // Records the start time that drives both the water's acceleration and the wave phase,
            // shows the layer, and stops the canvas timer so the machine no longer repaints on its
            // own timer. Calling it again restarts the clock but keeps the water height and jaws
            // position.
            this.mode = mode;
            startTime = System.currentTimeMillis();
            setVisible(true);
            effectLayerTime.start();
            if (refreshTimer != null) refreshTimer.stop();
        }

        /**
         * Creates the effect layer that displays overflow wave and jaws.
         */
        public EffectLayer(Hatch hatch)
        {
            super(null); // manual layout

            BufferedImage jawsImg = null;
            try
            {
                // A failed load is only logged; jawsImage stays null and the jaws are not drawn.
                jawsImg = ImageIO.read(HiResIcon.class.getResource("/resources/wash/jaws.png"));
            }
            catch (IOException e)
            {
                Logging.log("failed to load image resource 'jaws.png'");
            }

            setOpaque(false);
            scaleState.scaleAutomatically(this, MACHINE_RECT);
            // Hidden until start, so it never paints over the machine during normal operation.
            setVisible(false);

            // Overflow condition and automatic hatch operation
            state.when(
                    () -> state.getFailureMode() == FailureMode.UNLOCKED_WITH_WATER
                            || state.getFailureMode() == FailureMode.OVERFLOWING_WHILE_FILLING,
                    () -> state.openHatchAndThen(
                            () -> SwingUtilities.invokeLater(
                                    () -> start(EffectMode.OVERFLOW_FROM_OPEN_HATCH))));

            // Overflow from water drain
            state.addErrorSwingListener(
                    FailureMode.DRAIN_OVERFLOWING,
                    () -> start(EffectMode.OVERFLOW_FROM_DRAIN));

            // Overflow from closed hatch due to overfilling failure mode
            state.addErrorSwingListener(
                    FailureMode.OVERFILLING,
                    () -> start(EffectMode.OVERFLOW_FROM_CLOSED_HATCH));

            // State
            this.jawsImage = jawsImg;
            this.hatch = hatch;
        }

        @Override
        public void paintComponent(Graphics g)
        {
            effectLayerTime.beginFrame();
            Graphics2D g2 = (Graphics2D) g;
            double scale = scaleState.getScale();

            // Without an active mode only the frame-timer markers run.
            if (mode != EffectMode.NO_EFFECT)
            {
                // Draw overflowing water and jaws
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                        RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);

                // The reflection sways: its direction tilts up to 15 degrees each way over 20
                // seconds, and its start moves up and down by 20% of the height over 12 seconds.
                double stretchAngle =
                        Math.PI / 12 *
                                Math.cos(System.currentTimeMillis() * 2 * Math.PI / REFLECTION_WAVE_PERIOD_X);
                float reflectiondX = (float) (getHeight() * Math.sin(stretchAngle));
                float reflectionDeltaY =
                        0.5f + (float) (0.2 * getHeight() * Math.cos(System.currentTimeMillis() * 2 * Math.PI / REFLECTION_WAVE_PERIOD_Y));
                g2.setPaint(new LinearGradientPaint(
                        0, reflectionDeltaY,
                        reflectiondX, reflectionDeltaY + getHeight(),
                        REFLECTION_WAVE_FRACTIONS,
                        REFLECTION_WAVE_COLORS));

                // Top of the water surface
                int waveY = (int)Math.round(Math.max(0, getHeight() - overflowWaterHeight));
                // The wave surface exists only while the water is below a third of the height. The
                // amplitude (H - 3h)/10 reaches 0 exactly at h = H/3, so switching to a flat
                // surface shows no jump. With H = 600: h = 0 gives 60, h = 100 gives 30, h = 200
                // gives 0.
                if (overflowWaterHeight < (getHeight()/3))
                {
                    // Wave amplitude shrinks as the water rises
                    double waveAmplitude = (getHeight() - 3 * overflowWaterHeight) / 10;

                    // Generate wave shape
                    Path2D wave = new Path2D.Double();
                    // Phase over a 2.5-second cycle, offset by half a cycle; at the start it is
                    // pi, so the control point lies 0.3 widths left of the layer and level with
                    // the surface.
                    double animationRadians = 2 * Math.PI *
                            ((System.currentTimeMillis() - startTime + SURFACE_WAVE_PHASE)
                                    % SURFACE_WAVE_PERIOD) / SURFACE_WAVE_PERIOD;
                    // The control point sweeps from -0.3 to 1.3 widths horizontally and by the
                    // amplitude vertically, rocking the single quadratic curve from side to side.
                    double controlX = 0.5 * getWidth() + 0.8 * getWidth() * Math.cos(animationRadians);
                    double controlY = waveY - waveAmplitude * Math.sin(animationRadians);
                    wave.moveTo(0, waveY);
                    wave.quadTo(controlX, controlY, getWidth(), waveY);
                    wave.lineTo(getWidth(), getHeight());
                    wave.lineTo(0, getHeight());
                    wave.closePath();
                    // Distance from the layer bottom to the top of the wave's bounding box; the
                    // canvas reads it when its hatch is open.
                    overflowWaveTop = getHeight() - wave.getBounds2D().getMinY();

                    // Transform trickle shapes from machine coordinates to
                    // window coordinates
                    AffineTransform tx = AffineTransform.getTranslateInstance(
                            centeredPane.getX(), centeredPane.getY());
                    // Maps machine units to layer pixels: scale first, then offset by the machine
                    // pane's position.
                    tx.scale(scale, scale);

                    // Generate water shape as sum of trickle channel and wave rect
                    Area w;
                    switch (mode)
                    {
                        case OVERFLOW_FROM_OPEN_HATCH:
                        case OVERFLOW_FROM_CLOSED_HATCH:
                            // Both hatch modes use the hatch's trickle shape, with the flag
                            // choosing the open or closed variant; drain overflow has no trickle,
                            // only the rising wave. The controls are cut from the trickle only, so
                            // the wave added afterward still covers them.
                            w = new Area(hatch.getTrickleArea(mode == EffectMode.OVERFLOW_FROM_OPEN_HATCH)
                                    .createTransformedArea(tx));
                            break;
                        case OVERFLOW_FROM_DRAIN:
                        default:
                            w = new Area();
                            break;
                    }

                    // Cut out manual controls from water shape
                    if (manualControls.isVisible())
                        w.subtract(new Area(manualControls.getBounds()));

                    // Add wave to water shape
                    w.add(new Area(wave));

                    // Fill water
                    g2.fill(w);
                }
                else
                {
                    // Full rect - no wave
                    g2.fillRect(0, waveY, getWidth(), (int) Math.round(overflowWaterHeight));
                    // With a flat surface the wave top is simply the water height, measured from
                    // the bottom as above.
                    overflowWaveTop = overflowWaterHeight;
                }

                // Draw bubbles
                if (overflowWaterHeight > getHeight() / 2)
                {
                    // Bubbles appear only once the water passes half the layer height, the same
                    // threshold update uses to emit them; the stroke width follows the scale.
                    g2.setStroke(new BasicStroke((float) scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    bubbles.draw(g2, (float) scale);
                }

                if (jawsImage != null)
                {
                    // Jaws fill the layer height and keep the image's aspect ratio: a 400x200
                    // image on a 600-pixel layer is drawn 1200 pixels wide.
                    int jawsHeight = getHeight(); // Fill full height
                    int jawsWidth = jawsHeight * jawsImage.getWidth() / jawsImage.getHeight();
                    // jawsX is in machine units, so it is scaled to pixels. Mirroring by the sign
                    // of jawsDx and drawing from -jawsWidth keep the leading edge at jawsX. Moving
                    // right, the image spans jawsX - width to jawsX; moving left, it is flipped
                    // and spans jawsX to jawsX + width.
                    g2.translate(scale * jawsX, 0);
                    g2.scale(Math.signum(jawsDx), 1); // Mirror image horizontally depending on direction of motion
                    g2.drawImage(jawsImage, -jawsWidth, 0, jawsWidth, jawsHeight, null);
                }
            }

            effectLayerTime.endFrame();
        }

        private void update()
        {
            // Reached from the effect timer through invokeLater, so every field here is touched on
            // the Swing thread.
            if (mode != EffectMode.NO_EFFECT)
            {
                // Raise water with increasing speed until it fills the component,
                // then move the jaws back and forth
                double scale = scaleState.getScale();
                if (overflowWaterHeight < getHeight())
                {
                    // Each tick adds the seconds since start times the scale, so the rise speeds
                    // up linearly. At scale 1 a tick at 1 s adds 1 pixel and one at 3 s adds 3.
                    // With 30 ticks per second the height is about 15*t*t pixels after t seconds.
                    double frameTime = (System.currentTimeMillis() - startTime) / 1000.0;
                    overflowWaterHeight += frameTime * scale;
                } else
                {
                    // Once the water fills the layer, the jaws sweep. Turning back requires x past
                    // JAWS_TURN_LEFT_X plus the layer width in machine units and also past the
                    // width in pixels; turning forward requires x at or below JAWS_TURN_RIGHT_X.
                    // Starting at -3030 and moving 10 units per tick, the first rightward sweep
                    // covers at least 6060 units.
                    if (jawsDx > 0 && jawsX >= JAWS_TURN_LEFT_X + getWidth() / scale && jawsX >= getWidth())
                    {
                        // Turn at right end
                        jawsDx = -JAWS_DX;
                    } else if (jawsDx < 0 && jawsX <= JAWS_TURN_RIGHT_X)
                    {
                        // Turn at left end
                        jawsDx = JAWS_DX;
                    }

                    // Move jaws along
                    jawsX += jawsDx;
                    // From here the height stays at this fixed value, so the check above keeps
                    // choosing the jaws branch while the layer is no taller than that.
                    overflowWaterHeight = 214748;
                }

                // Emit bubbles in overflowing water
                double waterTop = getHeight() - overflowWaterHeight;
                // Bubbles are emitted along the bottom across the full width once the water passes
                // half height, with the current surface as their top.
                if (overflowWaterHeight > getHeight() / 2)
                {
                    bubbles.update(
                            0, getHeight(),
                            getWidth(), 5,
                            waterTop,
                            true,
                            (float) scale);
                }
            }

            // Repaints on every tick, even without an active mode.
            repaint();
        }
    }
}
