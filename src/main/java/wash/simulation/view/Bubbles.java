/*
 * Simulates and paints rising bubbles. Each update call may spawn one bubble after a randomised
 * delay, moves every bubble upward with sideways jitter, and drops the bubbles that pass the death
 * line. draw then paints the remaining bubbles with a gradient fill and a gradient outline. The
 * bubble list is shared between the two calls.
 */
package wash.simulation.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ThreadLocalRandom;

class Bubbles {

    private static final int MAX_BUBBLES = 80;

    private static final float[] BUBBLE_SURFACE_GRADIENT_FRACTIONS = new float[]{ 0.6f, 1f };
    private static final float[] BUBBLE_OUTLINE_GRADIENT_FRACTIONS = new float[]{ 0f, 1f };
    private static final Color[] BUBBLE_SURFACE_GRADIENT_COLORS = new Color[]{ new Color(1f, 1f, 1f, 0.3f), new Color(0.2f, 0.5f, 1f, 0.7f) },
                                 BUBBLE_OUTLINE_GRADIENT_COLORS = new Color[]{ new Color(1f, 1f, 1f, 0.8f), new Color(0.2f, 0.5f, 1f, 0.8f) };

    private final Collection<Bubble> points = new LinkedList<>();
    private final int millisBetweenBubbles;
    private long timeOfNextBubble = Long.MIN_VALUE; // make sure that we add a bubble when first asked
    private final float dyVariance;
    /**
     * Sticky flag: it is set once any bubble is removed and cleared only when update finds the
     * list empty.
     */
    private boolean anyBubbleReachedSurface = false;

    private class Bubble {
        float x, y;
        final int r;
        final float dy;

        Bubble(int originX, int originY, int spreadX, int r) {
            // x falls in [originX, originX + spreadX) and the radius in [r, 2r); both spreadX and
            // r must be positive, or nextInt throws.
            this.x = originX + ThreadLocalRandom.current().nextInt(spreadX);
            this.y = originY;
            this.r = r + ThreadLocalRandom.current().nextInt(r);
            // Upward speed per update is 1.5 plus up to dyVariance, before speedMultiplier is
            // applied.
            this.dy = 1.5f + ThreadLocalRandom.current().nextFloat() * dyVariance;
        }
    }

    public Bubbles(int millisBetweenBubbles, float dyVariance) {
        this.millisBetweenBubbles = millisBetweenBubbles;
        this.dyVariance = dyVariance;
    }

    public boolean isEmpty() {
        return this.points.isEmpty();
    }

    public boolean update(int originX, int originY, int spreadX, int r, double bubbleDeathY, boolean addParticle, float speedMultiplier) {
        long millis = System.currentTimeMillis();
        // At most 80 bubbles exist at a time; extra spawn requests are ignored until some are
        // removed.
        if (addParticle && this.points.size() < MAX_BUBBLES && millis >= this.timeOfNextBubble) {
            this.points.add(new Bubble(originX, originY, spreadX, r));
            // The next spawn waits a random 0 to 2 × millisBetweenBubbles - 1 ms, about
            // millisBetweenBubbles on average; millisBetweenBubbles must be positive, or nextInt
            // throws.
            this.timeOfNextBubble = millis + ThreadLocalRandom.current().nextInt(2*this.millisBetweenBubbles);
        }

        // This check runs after spawning, so the flag resets only when no bubble was added and
        // none remain.
        if (this.points.isEmpty()) {
            this.anyBubbleReachedSurface = false;
        }

        for (Iterator<Bubble> iter = this.points.iterator(); iter.hasNext(); ) {
            Bubble p = iter.next();
            // Sideways jitter is up to ±2 units, scaled by speedMultiplier.
            p.x += speedMultiplier * (4 * ThreadLocalRandom.current().nextFloat() - 2);
            p.y -= p.dy * speedMultiplier;
            // A bubble is removed once its top edge passes bubbleDeathY, or once it lies wholly
            // above zero (y < -r).
            if (p.y - p.r < bubbleDeathY ||  p.y < -p.r) {
                this.anyBubbleReachedSurface = true;
                iter.remove();
            }
        }

        return this.anyBubbleReachedSurface;
    }

    public void draw(Graphics2D g2d, float zoomFactor) {
        for (Bubble p : this.points) {
            // The highlight centre sits two scaled radii above the bubble centre and reaches 3.3
            // radii, so the top of the bubble shows the translucent white end of the gradient.
            g2d.setPaint(new RadialGradientPaint(p.x, p.y - zoomFactor * p.r * 2, zoomFactor * p.r * 3.3f,
                                                 BUBBLE_SURFACE_GRADIENT_FRACTIONS, BUBBLE_SURFACE_GRADIENT_COLORS));
            g2d.fillOval(Math.round(p.x - zoomFactor * p.r), Math.round(p.y - zoomFactor * p.r),
                         Math.round(zoomFactor * p.r * 2), Math.round(zoomFactor * p.r * 2));
            // The outline runs from translucent white at the top to blue at the bottom of the
            // bubble.
            g2d.setPaint(new LinearGradientPaint(p.x, p.y - zoomFactor * p.r, p.x, p.y + zoomFactor * p.r,
                                                 BUBBLE_OUTLINE_GRADIENT_FRACTIONS, BUBBLE_OUTLINE_GRADIENT_COLORS));
            g2d.drawOval(Math.round(p.x - zoomFactor * p.r), Math.round(p.y - zoomFactor * p.r),
                         Math.round(zoomFactor * p.r * 2), Math.round(zoomFactor * p.r * 2));
        }
    }
}
