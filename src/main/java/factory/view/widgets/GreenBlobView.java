/*
 * Draws a squashable green blob whose outline is built from random lobe sizes, with bubbles that
 * drift on sine waves of simulation time. setState and squash store a compression that lowers the
 * drawn height and darkens the gradient. smash cuts the blob, queues a crack mask on the Swing
 * event thread and throws the part above the crack off as debris. draw rebuilds the outline and
 * bubble paint only when the effective compression changes, caching them in outline and
 * outlineCompression. Shapes live in a 3000x3000 model space that is scaled back down when
 * drawing.
 */
package factory.view.widgets;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.control.PressControl;
import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

import javax.swing.SwingUtilities;

import util.ui.ColorUtil;

public class GreenBlobView extends WidgetView {

    private static final int BASE_HEIGHT = 30, NBR_BUBBLES = 8, NBR_LARGE_BUBBLES = 3;

    /**
     * The model space is the 30-unit width times 100 and the 50-unit height times 60, which gives
     * 3000 by 3000.
     */
    private static final int BLOB_X_SCALE = 100, BLOB_Y_SCALE = 60;

    /**
     * These random lobe radii, offset and side bulges are fixed per instance in the constructor
     * and shrink with compression in createBlobOutline.
     */
    private final float leftRadius, rightRadius;
    private final float dx1, rx1, rx2;
    private final double wobbliness;

    private final double[] bubbleR = new double[NBR_BUBBLES];
    private final DoubleSupplier[] bubbleX = new DoubleSupplier[NBR_BUBBLES],
            bubbleY = new DoubleSupplier[NBR_BUBBLES],
            glow = new DoubleSupplier[NBR_BUBBLES];

    /**
     * Set by setState or squash; compressionStatus passes once it reaches 0.99.
     */
    private double compression;

    /**
     * Once smash has set this, outlines are intersected with it and bubbles are clipped to it.
     */
    private Path2D crackedMask = null; // constructed on demand

    /**
     * The -1.0 value can never equal a real compression, so it forces maskShape to be rebuilt on
     * the next outline build.
     */
    private double maskShapeCompression = -1.0;
    private Shape maskShape;

    /**
     * This fixed shape is used for hit tests and for cutting debris. outline and
     * outlineCompression cache the last drawn outline and the compression it was built for.
     */
    private final Shape uncompressedOutline;
    private double outlineCompression = 0.0;
    private Shape outline;

    /**
     * density is 1 - 0.3*max, so it drops below this only when max exceeds about 1.4. From then on
     * a flat fill replaces the gradient.
     */
    private static final float FULLY_COMPRESSED_DENSITY = 0.58000004f;

    private static final Color UNCOMPRESSED_WIDGET_COLOR = new Color(0.8f, 1.0f, 0.95f),
        COMPRESSED_WIDGET_COLOR = ColorUtil.interpolateColor(0.3, UNCOMPRESSED_WIDGET_COLOR, Color.BLACK),
        WIDGET_CORE_COLOR = new Color(0.55f, 0.8f, 0.75f), TRANSPARENT_WHITE = ColorUtil.transparent(Color.WHITE);

    private static final float[] BLOB_GRADIENT_FRACTIONS = new float[] {0.2f, 1.0f},
            BUBBLE_GRADIENT_FRACTIONS = new float[] {0.0f, 0.75f, 1.0f};

    /**
     * Shared by every instance until its first compressed draw, so a new blob does not build its
     * own paint.
     */
    private static final Paint UNCOMPRESSED_WIDGET_BUBBLE_PAINT = createBubblePaint(0.0);

    /**
     * Covers the whole model box; it is drawn as the outline once the blob is fully pressed and
     * uncracked.
     */
    private static final Shape COMPRESSED_BLOB = new Rectangle2D.Double(0.0, 0.0,
            3000.0, 3000.0);

    private Paint bubblePaint = UNCOMPRESSED_WIDGET_BUBBLE_PAINT, uncompressedBlobGradient = createBlobGradient(0.0, 0.0);

    public GreenBlobView(final Simulation<WidgetView> sim) {
        super(Widget.GREEN_BLOB, sim);

        final Random random = ThreadLocalRandom.current();
        // radiusA lies in [4, 14) and dx1 in [4, 11), so the range factor for radiusB is always at
        // least 1. For example, radiusA 10 and dx1 6 leave radiusB in [4, 14).
        final float radiusA = 4f + random.nextFloat() * 10f;
        dx1 = 4f + random.nextFloat() * 7f;
        final float radiusB = 4f + random.nextFloat() * (30f - dx1 - radiusA - 4f);
        rx1 = random.nextFloat() * 10f;
        rx2 = random.nextFloat() * 10f;
        // A coin flip decides which side gets the constrained radius, so blobs are not always
        // lopsided the same way.
        if (random.nextBoolean()) {
            leftRadius = radiusA;
            rightRadius = radiusB;
        } else {
            leftRadius = radiusB;
            rightRadius = radiusA;
        }
        wobbliness = 0.5 + 0.5 * random.nextDouble();

        // Compression 0 gives the full-size shape, which serves both hit tests and the first draw.
        uncompressedOutline = outline = createBlobOutline(1.7 * BASE_HEIGHT, 0.0);

        // Large bubbles have a radius of 5 to 7 and glow over a period of 4 to 7 seconds. Their x
        // drift spans 0 to 30-2r, so with r = 6 the bubble moves within [0, 18] and its far edge
        // never passes 30.
        for (int i = 0; i < NBR_LARGE_BUBBLES; i++) {
            bubbleR[i] = 5 + random.nextInt(3);
            glow[i] = periodic(1.0, 4.0 + random.nextDouble() * 3.0);
            bubbleX[i] = periodic(30.0 - 2.0 * bubbleR[i], 40.0 + random.nextDouble() * 20.0);
            bubbleY[i] = periodic(50.0 - 2.0 * bubbleR[i],
                    40.0 + random.nextDouble() * 20.0);
        }

        // Small bubbles have a fixed radius of 1.5 and a constant glow of 0.7, so only their
        // position moves.
        for (int i = NBR_LARGE_BUBBLES; i < NBR_BUBBLES; i++) {
            bubbleR[i] = 1.5;
            glow[i] = () -> 0.7;
            bubbleX[i] = periodic(30.0 - 2.0 * bubbleR[i], 50.0 + random.nextDouble() * 10.0);
            bubbleY[i] = periodic(50.0 - 2.0 * bubbleR[i],
                    50.0 + random.nextDouble() * 10.0);
        }
    }

    /**
     * Shifts every wave's phase by the class-load time in seconds, so the bubbles do not start at
     * the same point in each run.
     */
    private static final double PERIOD_OFFSET = System.currentTimeMillis() * 1.0e-3;

    /**
     * Returns a value from 0 to amplitude. For amplitude 18 it gives 18 when the sine is 1, 9 when
     * it is 0 and 0 when it is -1.
     */
    private DoubleSupplier periodic(final double amplitude, final double period) {
        return () -> (1.0 + Math.sin(2.0 * Math.PI * (PERIOD_OFFSET + sim.getElapsedTime()) / period)) * amplitude / 2.0;
    }

    @Override
    public boolean hit(double x, double y) {
        // Scales the point into model space and always tests the uncompressed outline, whatever
        // the compression or crack.
        return uncompressedOutline.contains(x * BLOB_X_SCALE, y * BLOB_Y_SCALE);
    }

    @Override
    public void setState(final double compressionUnits, final double paintRatio) {
        // A blob's state is its compression, which is no cut.
        super.setState(0, paintRatio);
        // Stored after the super call, so the cut stays zero and compression carries the press
        // amount.
        compression = compressionUnits;
    }

    @Override
    public final String compressionStatus() {
        return (compression < 0.99) ? "insufficiently pressed" : null;
    }

    @Override
    public final String paintStatus() {
        return (paintRatio > 0.0) ? "painted" : null;
    }

    @Override
    public void squash(final double totalImpact, final Debris debris) {
        // Replaces the previous compression rather than adding to it.
        compression = totalImpact;
    }

    @Override
    public final void smash(final double totalImpact, final Debris debris) {
        super.smash(totalImpact, debris);

        // The crack's base depth in model units. For example, cutRatio 0.5 gives 0.4*0.5*50*60 =
        // 600, which is 10 units below the top.
        final double crackHeight = 0.4 * cutRatio * 50.0 * BLOB_Y_SCALE;

        final Random random = ThreadLocalRandom.current();

        // The curve spans the full 3000 width, with random downward bulges of up to 3 and 8 units
        // at its control points.
        final CubicCurve2D.Double crack = new CubicCurve2D.Double(
                0.0,
                crackHeight + random.nextDouble() * 3.0 * BLOB_Y_SCALE,
                900.0,
                crackHeight + random.nextDouble() * 8.0 * BLOB_Y_SCALE,
                1800.0,
                crackHeight + random.nextDouble() * 8.0 * BLOB_Y_SCALE,
                3000.0,
                crackHeight);

        // draw reads the mask fields, so they are set on the Swing event thread. Resetting both
        // cache keys to -1.0 forces the outline and mask to be rebuilt on the next draw.
        SwingUtilities.invokeLater(() -> {
            crackedMask = new Path2D.Double() {{
                append(crack, false);
                // The path closes far below the box, so the mask keeps everything under the crack.
                lineTo(3000.0, 300000.0);
                lineTo(0.0, 300000.0);
                closePath();
            }};
            maskShapeCompression = -1.0;
            outlineCompression = -1.0;
        });

        // For example, velocity 100 and impact 1 give vx 50, vy -50 and spin 1.5. A larger impact
        // reduces both the upward speed and the spin.
        final double velocity = sim.conveyor.getVelocity();
        final double vx = 0.5 * velocity;
        final double vy = -0.5 * velocity / Math.pow(totalImpact, 0.1);
        final double rot1 = 0.015 * velocity / Math.pow(totalImpact, 0.65);

        debris.add(new Debris.Fragment(position - 15.0,
                58.0,
                vx, vy, rot1, 0.0) {
            // This is the part of the uncompressed outline above the crack, scaled back to real
            // units so the fragment draws without the model-space transform.
            private final Shape choppedOff = AffineTransform.getScaleInstance(
                        1.0 / BLOB_X_SCALE, 1.0 / BLOB_Y_SCALE)
                    .createTransformedShape(new Area(uncompressedOutline) {{
                        intersect(new Area(new Path2D.Double() {{
                            append(crack, false);
                            lineTo(3000.0, 0.0);
                            lineTo(0.0, 0.0);
                            closePath();
                        }}));
                    }});

            private final Paint PAINT = new GradientPaint(
                    0.0f, 0.0f, UNCOMPRESSED_WIDGET_COLOR,
                    0.0f, 50.0f, COMPRESSED_WIDGET_COLOR);

            @Override
            public void draw(final Graphics2D g) {
                g.setPaint(PAINT);
                g.translate(x, y);
                // Rotates about the horizontal centre (x 15) and halfway down to the crack.
                g.rotate(rot1, 15.0, 0.5 * crackHeight / BLOB_Y_SCALE);
                g.fill(choppedOff);
            }
        });
    }

    /**
     * Joins two top arcs and two quadratic sides that run to the bottom corners into one path.
     * Lobe radii, offset and bulges scale by 1 - compression and are clamped at zero, so at
     * compression 1 the outline collapses toward a box.
     */
    private Shape createBlobOutline(final double height, final double maskShapeCompression) {
        final Shape o = new Path2D.Double() {{
            final double leftR = Math.max(0.0, leftRadius * (1.0 - maskShapeCompression)),
                    rightR = Math.max(0.0, rightRadius * (1.0 - maskShapeCompression));
            final double dxScaled = dx1 * Math.max(0.0, 1.0 - maskShapeCompression),
                    rx1Scaled = rx1 * Math.max(0.0, 1.0 - maskShapeCompression),
                    rx2Scaled = rx2 * Math.max(0.0, 1.0 - maskShapeCompression);

            // The left lobe is a quarter arc that starts at 180 degrees and sweeps clockwise to
            // the top.
            append(new Arc2D.Double(
                    BLOB_X_SCALE * dxScaled / 2.0,
                    0.0,
                    BLOB_X_SCALE * leftR * 2,
                    BLOB_Y_SCALE * leftR * 2,
                    180,
                    -90,
                    Arc2D.OPEN), false);
            append(new Arc2D.Double(
                    BLOB_X_SCALE * (30.0 - rightR * 2.0 - dxScaled / 2.0),
                    0.0,
                    BLOB_X_SCALE * rightR * 2,
                    BLOB_Y_SCALE * rightR * 2,
                    90,
                    -90,
                    Arc2D.OPEN), true);
            // The right side curves from the end of the right lobe to the bottom-right corner
            // (3000, 3000), bulging inward by rx2.
            append(new QuadCurve2D.Double(BLOB_X_SCALE * (30.0 - dxScaled / 2.0),
                    BLOB_Y_SCALE * rightR,
                    BLOB_X_SCALE * (30.0 - rx2Scaled),
                    1500.0,
                    3000.0, 3000.0),
                    true);

            // The left side runs from the bottom-left corner back up to the start of the left
            // lobe, and closePath finishes the shape.
            append(new QuadCurve2D.Double(0.0, 3000.0,
                    BLOB_X_SCALE * rx1Scaled, 1500.0,
                    BLOB_X_SCALE * dxScaled / 2.0,
                    BLOB_Y_SCALE * leftR),
                    true);

            closePath();
        }}; // origin is at top left

        if (crackedMask == null) {
            return o;
        } else {
            // The mask is cached per compression and squeezed vertically by 1 - 0.99c, so the
            // crack follows the flattened drawing.
            if (maskShapeCompression != this.maskShapeCompression) {
                maskShape = crackedMask.createTransformedShape(
                        AffineTransform.getScaleInstance(1.0, 1.0 - 0.99 * maskShapeCompression));
                this.maskShapeCompression = maskShapeCompression;
            }

            return new Area(o) {
                {
                    intersect(new Area(maskShape));
                }
            };
        }
    }

    /**
     * A radial gradient centred at the bottom middle with radius 3000. Both stops move toward
     * COMPRESSED_WIDGET_COLOR as compression rises.
     */
    private static Paint createBlobGradient(final double totalCompression, final double paintJuiciness) {
        return new RadialGradientPaint(1500.0f, 3000.0f,
                3000.0f, BLOB_GRADIENT_FRACTIONS,
                new Color[] {
                        ColorUtil.interpolateColor(totalCompression, WIDGET_CORE_COLOR, COMPRESSED_WIDGET_COLOR),
                        ColorUtil.interpolateColor(totalCompression, UNCOMPRESSED_WIDGET_COLOR, COMPRESSED_WIDGET_COLOR)
                });
    }

    private static Paint createBubblePaint(final double totalCompression) {
        // Alpha falls linearly with compression and reaches zero at 1.0, where the bubbles vanish.
        final Color color = new Color(0.7f, 1.0f, 0.9f, 0.5f * (float) (1.0 - totalCompression)),
                color1 = new Color(1.0f, 1.0f, 1.0f, 0.15f * (float) (1.0 - totalCompression));
        return new RadialGradientPaint(1500.0f, 1500.0f, 1500.0f,
                BUBBLE_GRADIENT_FRACTIONS,
                new Color[] {color, color1, TRANSPARENT_WHITE});
    }

    private void drawBubbles(final Graphics2D g) {
        for (int i = 0; i < NBR_BUBBLES; i++) {
            // Glow shrinks the drawn radius to between 0.65r and r around a centre fixed at the
            // drift position plus r. For example, r 6 and glow 0 give s = 3.9.
            final double r = bubbleR[i], s = r * (0.65 + 0.35 * glow[i].getAsDouble());
            g.fillOval((int) (BLOB_X_SCALE * (r + bubbleX[i].getAsDouble() - s)),
                    (int) (BLOB_Y_SCALE * (r + bubbleY[i].getAsDouble() - s)),
                    (int) (2.0 * BLOB_X_SCALE * s),
                    (int) (2.0 * BLOB_Y_SCALE * s)
            );
        }
    }

    @Override
    public final void draw(final Graphics2D g, final DynamicState state, final double scale,
            final boolean detailed, final boolean isIcon) {

        // The cut is subtracted from the compression, clamped at zero. height is 30 plus the
        // unused part of PressControl.MAX_EXTENT, so max 1 gives a height of exactly 30.
        final double max = Math.max(compression - cutRatio, 0.0), height = BASE_HEIGHT + (1.0 - max) * PressControl.MAX_EXTENT;

        final double left = position - 15.0,
                top = Simulation.BELT_TOP - height;

        final float density = (float) (1.0 - 0.3 * max);

        // An untouched blob reuses its precomputed gradient instead of building a new one each
        // frame.
        if (compression == 0.0 && paintRatio == 0.0) {
            g.setPaint(uncompressedBlobGradient);
        } else {
            if (density > FULLY_COMPRESSED_DENSITY) {
                g.setPaint(createBlobGradient(max, paintRatio));
            } else {
                g.setColor(interpolateFillColor(COMPRESSED_WIDGET_COLOR));
            }
        }

        // 254/255
        final boolean fullyCompressed = max > 0.996078431372549;

        g.translate(left, top);

        // The shear leans the blob by the difference between current and delayed acceleration. The
        // translate cancels the shift at y = height, so the base stays in place and only the top
        // sways.
        if (detailed && !fullyCompressed) {
            final double currentAcceleration = state.getCurrentAcceleration(),
                    acceleration = state.getAcceleration(INERTIA_DELAY);
            final double shear = wobbliness * 1.5e-4 * (1.0 - max / 2.0)
                    * (currentAcceleration - 0.75 * acceleration);
            g.shear(shear, 0.0);
            g.translate(-shear * height, 0.0);
        }

        // Maps the 3000-unit model box onto 30 pixels of width and the current height.
        g.scale(1.0 / BLOB_X_SCALE, height / 3000.0);

        // Outline caching is skipped here, so outlineCompression keeps its older value.
        if (fullyCompressed && crackedMask == null) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            outline = COMPRESSED_BLOB;
        } else if (max != outlineCompression) {
            outline = createBlobOutline(height, max);
            bubblePaint = createBubblePaint(max);
            outlineCompression = max;
        }

        g.fill(outline);

        // Antialiasing is turned off for the bubbles, and the previous clip is restored so the
        // running paint is not limited to the crack mask.
        if (detailed) {
            if (!fullyCompressed) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g.setPaint(bubblePaint);
                final Shape clip = g.getClip();
                if (crackedMask != null) {
                    g.clip(crackedMask);
                }
                drawBubbles(g);
                g.setClip(clip);
            }

            // This still runs under the model-space transform, so 1500 and 3000 are in model
            // units.
            drawRunningPaint(g, 1500.0f, 0f, 3000.0, outline);
        }
    }

}
