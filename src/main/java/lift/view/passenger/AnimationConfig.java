/*
 * Holds one passenger color, randomly chosen by pick, with a cached bitmap for every animation
 * frame; the shadow bitmaps are static and shared by all colors. Passengers are drawn either from
 * those bitmaps or, for the angry pose, as rotated vector frames through drawPassenger. Each
 * shadow is built once: the frame is stroked thickly with a fading black gradient, blurred twice,
 * then drawn squashed vertically and passed a shear transform.
 */
package lift.view.passenger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lift.view.autogen.AnimationFrames;
import lift.view.passenger.Animation.Frame;

import util.RandomSet;
import util.ui.CachedScalableImage;
import util.ui.ColorUtil;

/**
 * Draws all elements of an animation in a specific color.
 *
 * The passenger is rotated around the point (16, 60).
 * The shadow's image is scaled vertically and sheared horizontally.
 */
class AnimationConfig {

    /**
     * ceil(3 × .5) = ceil(1.5) = 2 pixels of padding per side, so stroke pixels that reach past
     * the frame's geometric bounds stay inside the bitmap.
     */
    static final int RENDERING_MARGIN = (int) Math.ceil(3 * .5);

    /**
     * Boxed so ShadowImage can test whether a frame index is a standing frame with contains.
     */
    static final List<Integer> STAND_SEQUENCE = IntStream.of(AnimationFrames.HALTING_SEQUENCE).boxed().collect(Collectors.toList());

    /**
     * In frame coordinates; keeps only the part of a standing shadow that lies left of the
     * diagonal from (32, 0) to (9.6, 60).
     */
    private static final Shape CLIP_FOR_STANDING_SHADOW = new Path2D.Double() {{
        moveTo( 0,  0);
        lineTo( 32, 0);
        lineTo( 9.6 , 60f);
        lineTo( 0, 60f);
        closePath();
    }};

    /**
     * Must stay below STAND_SEQUENCE and CLIP_FOR_STANDING_SHADOW: ShadowImage reads both while
     * this static initializer runs, and they would still be null if declared later.
     */
    private static final CachedScalableImage[] SHADOWS = IntStream.range(0, AnimationFrames.FRAMES.length)
                                                                  .mapToObj(i -> new ShadowImage(i)).toArray(CachedScalableImage[]::new);

    /**
     * All four configs are built at class initialization, each wrapping every frame in its own
     * PassengerImage.
     */
    private static final RandomSet<AnimationConfig> CONFIGS = new RandomSet<>(
            new AnimationConfig(new Color(0, 0, 0)),
            new AnimationConfig(new Color(0, 0, 224)),
            new AnimationConfig(new Color(0, 112, 0)),
            new AnimationConfig(new Color(208, 0, 0))
    );

    public static AnimationConfig pick() {
        return CONFIGS.pick();
    }

    private final Color color;

    /**
     * Cached image for each animation frame.
     */
    private final CachedScalableImage[] images;

    /**
     * Creates a configuration for the specified color.
     * All animation frames will be transformed into a cached image.
     */
    private AnimationConfig(Color c) {
        color = c;
        // Same order as FRAMES, so a frame index from Animation selects the matching bitmap
        // directly.
        images = Stream.of(AnimationFrames.FRAMES).map(PassengerImage::new).toArray(CachedScalableImage[]::new);
    }

    public final void drawPassengerBitmap(GraphicsConfiguration graphicsConfig, Graphics2D g, int frameIndex, double cx, double cy, double scale) {
        images[frameIndex].draw(graphicsConfig, g, cx, cy, scale);
    }

    /**
     * Uncached vector drawing; rotation is in radians about (16, 60) after moving to (cx, cy), and
     * the original transform is restored so callers see no change.
     */
    public final void drawPassenger(Graphics2D g, Frame frame, double rotation, double cx, double cy) {
        final AffineTransform saved = g.getTransform();
        g.translate(cx, cy);
        g.rotate(rotation, 16, 60);
        g.setColor(color);
        frame.draw(g);
        g.setTransform(saved);
    }

    public final void drawShadowBitmap(GraphicsConfiguration graphicsConfig, Graphics2D g, int frameIndex, double cx, double cy, double scale) {
        SHADOWS[frameIndex].draw(graphicsConfig, g, cx, cy, scale);
    }

    /**
     * Represents the rendered bitmap of a specific animation frame.
     */
    private class PassengerImage extends CachedScalableImage {

        private final Frame frame;

        /**
         * Offsets in case the frame does not start at (0,0)
         */
        private final int dx, dy;

        /**
         * Creates the bitmap for the specified frame.
         */
        private PassengerImage(Frame frame) {
            // Example: bounds 20 × 60 gives a 24 × 64 bitmap.
            super(frame.bounds.width + 2 * RENDERING_MARGIN,
                  frame.bounds.height + 2 * RENDERING_MARGIN);
            this.frame = frame;
            // Example: bounds.x 5 gives dx 3; render shifts by −3, so x 5 lands on column 2, and
            // draw adds 3 back, so column 2 appears at cx + 5, where the vector frame would be.
            dx = (int) frame.bounds.x - RENDERING_MARGIN;
            dy = (int) frame.bounds.y - RENDERING_MARGIN;
        }

        @Override
        protected void render(Graphics2D g) {
            g.setStroke(PassengerView.WALKER_STROKE);
            // Being a non-static inner class is what gives each bitmap its config's color.
            g.setColor(AnimationConfig.this.color);
            g.translate(-dx, -dy);
            frame.draw(g);
        }

        @Override
        public void draw(GraphicsConfiguration graphicsConfig, Graphics2D g, double cx, double cy, double scale) {
            super.draw(graphicsConfig, g, cx + dx, cy + dy, scale);
        }
    }

    private static class ShadowImage extends CachedScalableImage {

        private final BufferedImage shadow;

        /**
         * Offsets in case the frame does not start at (0,0)
         */
        private final double dx, dy;

        /**
         * Vertical squash factor for the shadow; SHEAR_X is 1, so the render scale leaves x
         * unchanged.
         */
        private static final double SCALE = 0.26;
        private static final double SHEAR_X = 1f;
        private static final AffineTransform
                SHEAR_TRANSFORM = AffineTransform.getShearInstance(SHEAR_X, 0);

        private static final RenderingHints RENDERING_HINTS = new RenderingHints(Map.of(
                        RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED,
                        RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE,
                        RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR
               ));

        /**
         * Only the top three rows are non-zero; the weights add up to 9 + 9 + 4 = 22, so dividing
         * by 22 keeps the total weight at 1 and the blur neither darkens nor lightens overall.
         */
        private static final float[] SMOOTHING_COEFFICIENTS = {
                r(1), r(2), r(3), r(2), r(1),
                r(1), r(2), r(3), r(2), r(1),
                 0,   r(1), r(2), r(1),  0,
                 0,    0,     0,   0,    0,
                 0,    0,     0,   0,    0
        };

        /**
         * EDGE_ZERO_FILL clears the 2-pixel border the 5 × 5 kernel cannot reach; PADDING keeps
         * the drawn strokes clear of it.
         */
        private static final BufferedImageOp SMOOTH =
                new ConvolveOp(new Kernel(5, 5, SMOOTHING_COEFFICIENTS), ConvolveOp.EDGE_ZERO_FILL, RENDERING_HINTS);

        /**
         * Kernel weight normalized by the sum of all weights (22).
         */
        private static float r(int i) {
            return i / 22f;
        }

        /**
         * Fully opaque at (64, 60), fading to 5 % alpha at (16, 0), in frame coordinates.
         */
        private static final Paint SHADOW_PAINT = new LinearGradientPaint(64, 60, 16, 0, new float[] {0, 1},
                                                                          new Color[] {Color.BLACK, ColorUtil.colorWithAlpha(Color.BLACK, .05f)});

        private static final Stroke SHADOW_STROKE = new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        private static final int PADDING = 6;

        /**
         * Example: height 60 gives ceil(60 × 0.26 + 2 × 6 × 0.26) = ceil(18.72) = 19.
         */
        private ShadowImage(int frame) {
            // Because no vertical shearing is performed, the height must be adjusted to the scale
            super(AnimationFrames.FRAMES[frame].bounds.width + 2 * PADDING,
                  (int) Math.ceil(AnimationFrames.FRAMES[frame].bounds.height * SCALE + 2 * PADDING * SCALE), SHEAR_TRANSFORM);
            final Frame theFrame = AnimationFrames.FRAMES[frame];
            final Rectangle bounds = theFrame.bounds;
            final boolean isStanding = STAND_SEQUENCE.contains(frame);

            // Standing frames are shifted by one pixel
            final double dx = isStanding ? 1 : 0, dy = isStanding ? -1 : 0;

            // Example: bounds.x 0, height 60, not standing gives dx = −15.6 − 6 − 1.5 = −23.1.
            this.dx = dx + bounds.x - bounds.height * SCALE - PADDING - 3 * .5;
            // Example: height 60 gives dy = bounds.y + 44.4 − 1.56; the squashed image is (60 +
            // 12) × 0.26 = 18.72 tall, so its bottom sits at bounds.y + 61.56, the frame bottom
            // plus the scaled padding.
            this.dy = dy + bounds.y + bounds.height * (1 - SCALE) - PADDING * SCALE;

            // Unscaled working size; only the cached image height passed to super is scaled.
            final int sw = bounds.width + 2 * PADDING, sh = bounds.height + 2 * PADDING;

            shadow =  new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
            final BufferedImage buffer = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g = shadow.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Puts the bounds' top-left corner at (PADDING, PADDING).
            g.translate(PADDING - bounds.x, PADDING - bounds.y);

            // Set after the translate, so the clip is read in frame coordinates.
            if(isStanding) g.clip(CLIP_FOR_STANDING_SHADOW);

            g.setStroke(SHADOW_STROKE);
            g.setPaint(SHADOW_PAINT);
            theFrame.draw(g);
            g.dispose();

            // Smooth the shadow twice
            SMOOTH.filter(shadow, buffer);
            // ConvolveOp cannot filter an image into itself, so the first pass writes into buffer
            // and this second pass writes back into shadow.
            SMOOTH.filter(buffer, shadow);
        }

        @Override
        protected void render(Graphics2D g) {
            // Bilinear interpolation smooths the 0.26 vertical downscale of the blurred bitmap.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.scale(SHEAR_X, SCALE);
            g.drawImage(shadow, 0, 0, null);
        }

        @Override
        public void draw(GraphicsConfiguration graphicsConfig, Graphics2D g, double cx, double cy, double scale) {
            super.draw(graphicsConfig, g, cx + dx, cy + dy, scale);
        }
    }

}
