package lift.view.passenger;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import lift.view.autogen.AnimationFrames;

import util.SimulationClock;

/**
 * Configures and controls the animation for passengers in a specific color.
 */
public class Animation {

    /**
     * A <i>frame</i> (pose) of the walking animation.
     */
    public static class Frame {

        private final static int HEAD_RADIUS = 5;

        public final Rectangle bounds;

        private final Path2D body;
        private final Ellipse2D head;
        private final Point2D[] points;

        /**
         * @param points Absolute coordinates of all nodes that can be connected by the renderer.
         *               The first point is the center of the head.
         */
        public Frame(Point2D... points) {
            // The point indices used below require at least 13 points.
            this.points = points;
            head = new Ellipse2D.Double(points[0].getX() - HEAD_RADIUS, points[0].getY() - HEAD_RADIUS, 2 * HEAD_RADIUS, 2 * HEAD_RADIUS);
            body = new Path2D.Double() {{

                // The three paths share points 1 and 2, joining the limbs to the trunk.
                addPath(0, 1, 2, 3, 4, 5);
                addPath(2, 6, 7, 8);
                addPath(10, 9, 1, 11, 12);
            }

            /**
             * Adds a path to the enclosing path.
             *
             * @param start index of the starting point
             * @param next indices of successive points that this method connects
             */
            private void addPath(int start, int... next) {
                moveTo(points[start].getX(), points[start].getY());
                for(int n : next)
                    lineTo(points[n].getX(), points[n].getY());
            }};

            // Bounds cover only the geometry, not the stroke width; callers add their own margins.
            bounds = body.getBounds().union(head.getBounds());
        }

        /**
         * Interpolates 'this' frame with the 'angry' frame and returns the resulting frame.
         * @param position interpolation position with {@code 0 <= position < 1}.
         * @return the resulting frame.
         */
        public Frame interpolatedToAngry(float position) {

            // The last angry frame is the angry pose. It must have at least as many points as this
            // frame, in the same order.
            final Frame angry = AnimationFrames.FRAMES[AnimationFrames.LAST_ANGRY_IDX];
            final Point2D[] morphed = new Point2D[points.length];

            // Each point moves linearly toward the angry pose. At position 0.25, x = 10 with angry
            // x = 20 gives 12.5.
            for(int i = 0; i < morphed.length; i++ )
                morphed[i] = new Point2D.Double(
                        (1 - position) * points[i].getX() + position * angry.points[i].getX(),
                        (1 - position) * points[i].getY() + position * angry.points[i].getY());

            // A new Frame is built on every call, so this allocates per draw.
            return new Frame(morphed);
        }

        public final void draw(Graphics2D g) {
            g.draw(body);
            g.fill(head);
        }
    }

    private final SimulationClock clock;
    private final AnimationConfig config = AnimationConfig.pick();

    /**
     * These fields are volatile so that drawing threads see frames set by the thread running
     * animateAnger.
     */
    private volatile int frameIndex = 0;
    private volatile float interpolation = 0;

    public Animation(SimulationClock clock) {
        this.clock = clock;
    }

    public void drawPassengerBitmap(Graphics2D g, GraphicsConfiguration graphicsConfig, double cx, double cy, double scale) {
        config.drawPassengerBitmap(graphicsConfig, g, frameIndex, cx, cy, scale);
    }

    public void drawInterpolatedPassenger(Graphics2D g, GraphicsConfiguration graphicsConfig, double cx, double cy) {
        // The tilt is -0.15·sin(π·interpolation). It is 0 at both ends and peaks at -0.15 radians
        // at 0.5.
        config.drawPassenger(g, AnimationFrames.FRAMES[frameIndex].interpolatedToAngry(interpolation), -.15 * Math.sin(interpolation * Math.PI), cx, cy);
    }

    public void drawShadowBitmap(Graphics2D g, GraphicsConfiguration graphicsConfig, double cx, double cy, double scale) {
        config.drawShadowBitmap(graphicsConfig, g, frameIndex, cx, cy, scale);
    }

    public void drawYellingShadowBitmap(Graphics2D g, GraphicsConfiguration graphicsConfig, double cx, double cy, double scale, float alpha) {
        // The angry shadow (the last angry frame) appears only past the halfway point of the
        // interpolation. The previous composite is restored afterwards.
        if(interpolation > .5f) {
            final Composite composite = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            config.drawShadowBitmap(graphicsConfig, g, AnimationFrames.LAST_ANGRY_IDX, cx, cy, scale);
            g.setComposite(composite);
        }
    }

    /**
     * Sets the frame that is currently displayed.
     */
    public void setFrame(int index) {
        frameIndex = index;
    }

    public void advance(int frames) {
        // Wraps within walking frames 0 to 15 even if the current frame is higher, for example 24
        // + 1 gives 9. The sum must stay non-negative, because % keeps the sign.
        setFrame((frameIndex + frames) % AnimationFrames.NBR_WALKING_FRAMES);
    }

    /**
     * Returns the current/last value set using {@link #setFrame(int index)} or {@link Animation#advance(int frames)}.
     */
    public int currentFrame() {
        return frameIndex;
    }

    public void interpolateToAngry(float position) {
        interpolation = position;
    }

    /**
     * Makes this passenger animate in an angry manner and swear at humanity.
     * @param animation an array frame indices that in combination display an animation.
     * @param sleepMillis time between each animation frame in milliseconds.
     */
    public void animateAnger(int[] animation, long sleepMillis) {
        // Blocks the caller for about animation.length × sleepMillis of simulation time. The last
        // index stays set afterwards.
        for(int i : animation) {
            setFrame(i);
            clock.delay(sleepMillis);
        }
    }

    /**
     * Returns the left-most point of any graphics primitive that is part of the current frame.
     */
    public double leftMostPoint() {
        // This uses the uninterpolated frame, so the angry morph is not reflected.
        return AnimationFrames.FRAMES[frameIndex].bounds.getMinX();
    }

    /**
     * Returns the right-most point of any graphics primitive that is part of the current frame.
     */
    public double rightMostPoint() {
        return AnimationFrames.FRAMES[frameIndex].bounds.getMaxX();
    }
}
