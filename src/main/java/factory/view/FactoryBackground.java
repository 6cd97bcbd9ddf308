/*
 * Paints the fixed parts of the factory scene onto a CachedScalableImage of 400 by 164 units: the
 * press piston, the two halves of the paint gun, a rounded tool box over each tool position, the
 * upper and lower belt strips with curved ends, and half wheel hubs at both edges. render fixes
 * the drawing order and calls drawTool once per tool. Shared coordinates come from Simulation and
 * the package constants declared here.
 */
package factory.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import factory.control.Simulation;

import util.ui.CachedScalableImage;
import util.ui.RoundedGradientParams;

/**
 * Draws the static factory parts: the tool boxes, the press piston, the paint gun, and the
 * conveyor belt with its wheels.
 */
public class FactoryBackground extends CachedScalableImage
{
    public final static Color
        TOOL_METAL = new Color(160, 160, 180),
        TOOL_METAL_BRIGHT = new Color(220, 220, 242),
        TOOL_METAL_DARK = new Color(150, 150, 172),
        WHEEL_COLOR = TOOL_METAL;
    private final static Color LU_WARM_GREY = new Color(191, 184, 175);

    /**
     * Package-visible geometry shared with the other view classes so that moving parts line up
     * with this background.
     */
    static final int CONVEYOR_WHEEL_HUB_RADIUS = 6, CONVEYOR_WHEEL_RIM = 6,
        PRESS_HEAD_HEIGHT = 12, PRESS_RETRACTED_PISTON_LENGTH = 25,
        SENSOR_Y = 116,
        TOOL_BOX_HEIGHT = 20, TOOL_BOX_WIDTH = 60, TOOL_BOX_ROUNDING = 4,
        TOOL_INDICATOR_RADIUS = 3,
        TOOL_TOTAL_HEIGHT = 42;

    public final static int
        CANVAS_WIDTH = 400, CANVAS_HEIGHT = 164;


    /**
     * Left and right halves of the paint gun; the left one reaches x 280.1, so it overlaps the
     * right half by 0.1 instead of only touching it.
     */
    private final static Path2D PAINTER_SHAPE_LEFT = new Path2D.Double() {{
            moveTo(275, 20);
            quadTo(278, 32, 275, 42);
            lineTo(280 + 0.1, 42);
            lineTo(280 + 0.1, 20);
            closePath();
    }},
    PAINTER_SHAPE_RIGHT = new Path2D.Double() {{
            moveTo(280, 20);
            lineTo(280, 42);
            lineTo(285, 42);
            quadTo(282, 32, 285, 20);
            closePath();
    }};
    /**
     * Centres at x 230 and 330 lie exactly 50 from the meeting line at x 280: a point at x 276.5
     * has fraction 0.93, so each half stays dark up to there and brightens only in its last 3.5
     * units.
     */
    private final static float PAINT_GRADIENT_RADIUS = 50;

    /**
     * Spans x 117 to 123 in the piston paint below, exactly the 6-wide piston rectangle drawn in
     * render.
     */
    static final RoundedGradientParams PISTON_PARAMS
        = new RoundedGradientParams(TOOL_METAL_BRIGHT, TOOL_METAL_DARK, 3).mirrored();

    private final static Paint
        PRESS_PISTON_PAINT = new LinearGradientPaint(117, 0, 123, 0,
            PISTON_PARAMS.fractions, PISTON_PARAMS.colors),
        PAINT_GUN_PAINT_LEFT = new RadialGradientPaint(230, 30, PAINT_GRADIENT_RADIUS,
            new float[] {0, 0.93f, 1},
            new Color[] { TOOL_METAL_DARK, TOOL_METAL_DARK, TOOL_METAL_BRIGHT }),
        PAINT_GUN_PAINT_RIGHT = new RadialGradientPaint(330, 30, PAINT_GRADIENT_RADIUS,
            new float[] {0, 0.93f, 1},
            new Color[] { TOOL_METAL_DARK, TOOL_METAL_DARK, TOOL_METAL_BRIGHT });

    public FactoryBackground() {
        super(CANVAS_WIDTH, CANVAS_HEIGHT, Color.WHITE);
    }

    /**
     * Builds a tool box centred on x from left and right 4-unit walls, a bottom band and two
     * rounded bottom corners, each filled with its own gradient, then adds a dark indicator dot.
     * The corner radius is 4·√2 ≈ 5.66.
     */
    private void drawTool(Graphics2D g, int x) {
        final Color dark = Color.DARK_GRAY, light = Color.GRAY;
        final double radius = TOOL_BOX_ROUNDING * Math.sqrt(2);
        final int n = 8;
        RoundedGradientParams rgp = new RoundedGradientParams(light, dark, n);

        // gradient stops for the rounded corners, shifted outwards by one slot
        float f0 = (float)(Math.sqrt(2) - 1 - 1f / (n - 1));
        // One extra stop: index 0 holds the first colour at fraction 0, and the eight base stops
        // are rescaled into [f0, 1] with f0 = √2 − 1 − 1/7 ≈ 0.271, so a base fraction of 0 lands
        // at about 0.271.
        final float fractions[] = new float[n+1];
        final Color colors[] = new Color[n+1];
        for (int i=n; --i >= 0; ) {
            colors[i + 1] = rgp.colors[i];
            fractions[i + 1] = f0 + (1 - f0) * rgp.fractions[i];
        }
        colors[0] = rgp.colors[0];
        fractions[0] = 0;

        // The gradient runs from the inner edge (x−26) out to x−30; under the default no-cycle
        // mode the rest of the 57-wide rectangle takes the fraction-0 colour, filling the box body
        // in one pass.
        g.setPaint(new LinearGradientPaint(x - TOOL_BOX_WIDTH/2 + 4, 0, x - TOOL_BOX_WIDTH/2, 0,
            rgp.fractions, rgp.colors));
        g.fill(new Rectangle2D.Double(x - TOOL_BOX_WIDTH/2, 0,
            TOOL_BOX_WIDTH - 3, TOOL_BOX_HEIGHT - radius + 0.5));

        g.setPaint(new LinearGradientPaint(x + TOOL_BOX_WIDTH/2 - 4, 0,
            x + TOOL_BOX_WIDTH/2, 0,
            rgp.fractions, rgp.colors));
        g.fill(new Rectangle2D.Double(x + TOOL_BOX_WIDTH/2 - 4, 0,
            4, TOOL_BOX_HEIGHT - radius + 0.5));

        g.setPaint(new LinearGradientPaint(0, TOOL_BOX_HEIGHT - 4, 0, TOOL_BOX_HEIGHT,
            rgp.fractions, rgp.colors));
        // Bottom band from about x−24.84, 49.7 wide, overlapping each corner pie by 0.5 so no gap
        // shows between them.
        g.fill(new Rectangle2D.Double(x - TOOL_BOX_WIDTH/2 + radius - 0.5,
                                    TOOL_BOX_HEIGHT - radius - 1,
                                    TOOL_BOX_WIDTH - 2*radius + 1, radius + 1));

        // rounded bottom corners
        g.setPaint(new RadialGradientPaint((float)(x - TOOL_BOX_WIDTH/2 + radius), (float)(TOOL_BOX_HEIGHT - radius), (float)radius,
            fractions, colors));
        // Arc2D angles 180 to 270 sweep from west to south, giving the lower-left quarter; 270 to
        // 360 below gives the lower-right.
        g.fill(new Arc2D.Double(x - TOOL_BOX_WIDTH/2, TOOL_BOX_HEIGHT - 2*radius,
            2*radius, 2*radius, 180, 90, Arc2D.PIE));

        g.setPaint(new RadialGradientPaint((float)(x + TOOL_BOX_WIDTH/2 - radius), (float)(TOOL_BOX_HEIGHT - radius), (float)radius,
            fractions, colors));
        g.fill(new Arc2D.Double(x + TOOL_BOX_WIDTH/2 - 2*radius, TOOL_BOX_HEIGHT - 2*radius,
            2*radius, 2*radius, 270, 90, Arc2D.PIE));


        g.setColor(Color.DARK_GRAY);
        // An 8-wide disc from x−4, so it is centred on the tool position, spanning y 4 to 12.
        g.fillOval(x - TOOL_INDICATOR_RADIUS - 1, 4, 8, 8);
    }

    @Override
    protected void render(Graphics2D g) {
        // Order matters where shapes overlap: later fills cover earlier ones.
        g.setPaint(PRESS_PISTON_PAINT);
        g.fillRect(117, 20, 6, 37);
        g.setPaint(PAINT_GUN_PAINT_LEFT);
        g.fill(PAINTER_SHAPE_LEFT);
        g.setPaint(PAINT_GUN_PAINT_RIGHT);
        g.fill(PAINTER_SHAPE_RIGHT);

        g.setColor(Color.DARK_GRAY);
        drawTool(g, Simulation.PRESS_POSITION);
        drawTool(g, Simulation.PAINTER_POSITION);

        g.setColor(LU_WARM_GREY);
        g.fillRect(0, Simulation.BELT_TOP, CANVAS_WIDTH, Simulation.BELT_THICKNESS);
        g.fillRect(0, 152, CANVAS_WIDTH, Simulation.BELT_THICKNESS);

        // Grey half-discs of diameter 44 with white half-discs of diameter 32 painted over them,
        // both centred at y 132 on the canvas edges, leave a 6-wide curved band joining the top
        // and bottom belt strips.
        g.setColor(Color.GRAY);
        g.fillArc(-22, 110, 44, 44, 270, 180);
        g.fillArc(400 - 22, 110, 44, 44, 90, 180);
        g.setColor(Color.WHITE);
        g.fillArc(-16, 116, 32, 32, 270, 180);
        g.fillArc(400 - 16, 116, 32, 32, 90, 180);

        RoundedGradientParams conveyorWheelParams
            = new RoundedGradientParams(TOOL_METAL_BRIGHT, TOOL_METAL_DARK, 6);
        // Hub gradients are centred at y 132 on each edge; only the half facing into the canvas is
        // filled.
        g.setPaint(new RadialGradientPaint(0, 126 + CONVEYOR_WHEEL_HUB_RADIUS,
            CONVEYOR_WHEEL_HUB_RADIUS,
            conveyorWheelParams.fractions, conveyorWheelParams.colors));
        g.fillArc(0 - CONVEYOR_WHEEL_HUB_RADIUS, 126, CONVEYOR_WHEEL_HUB_RADIUS*2,
            CONVEYOR_WHEEL_HUB_RADIUS*2, 270, 180);
        g.setPaint(new RadialGradientPaint(400, 126 + CONVEYOR_WHEEL_HUB_RADIUS,
            CONVEYOR_WHEEL_HUB_RADIUS, conveyorWheelParams.fractions, conveyorWheelParams.colors));
        g.fillArc(400 - CONVEYOR_WHEEL_HUB_RADIUS, 126, CONVEYOR_WHEEL_HUB_RADIUS*2,
            CONVEYOR_WHEEL_HUB_RADIUS*2, 90, 180);
    }

}
