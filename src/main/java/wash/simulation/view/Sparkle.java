/*
 * Draws a flickering four-pointed white star at a fixed point. Each instance picks a random period
 * and shape when it is built. The caller passes a transform and the current and previous tick
 * counts to draw, which paints only when a period boundary falls between them and the phase lies
 * early in an eight-period cycle.
 */
package wash.simulation.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import wash.simulation.view.autogen.SparkleData;

class Sparkle
{
    public static final Sparkle[] SHIRT_SPARKLE =
            Stream.of(SparkleData.SHIRT_SPARKLE_POINTS).map(Sparkle::new).toArray(Sparkle[]::new);
    public static final Sparkle[] SOCKS_SPARKLE =
            Stream.of(SparkleData.SOCKS_SPARKLE_POINTS).map(Sparkle::new).toArray(Sparkle[]::new);


    private static final float[] GRADIENT_FRACTIONS = new float[] { 0.2f, 1 };
    private static final Color[] GRADIENT_COLORS = new Color[] { Color.WHITE, new Color(1f, 1f, 1f, 0f) };

    private final Point2D p;
    /**
     * A random period in ticks, from 3000 up to but not including 6000.
     */
    private final long period = 3000 + ThreadLocalRandom.current().nextLong(3000);
    private final int xwidth, ywidth, xdiv, ydiv;
    /**
     * The phase repeats every LONG_PERIOD periods, and only the first half period of each
     * repetition can paint.
     */
    private static final int LONG_PERIOD = 8;

    public Sparkle(Point2D p)
    {
        this.p = p;
        // variant is 0, 1 or 2, giving (xdiv, ydiv) = (1,1), (1,2) or (2,1). Both are never 2 at
        // once.
        int variant = ThreadLocalRandom.current().nextInt(3);
        this.xdiv = 1 + variant / 2;
        this.ydiv = 1 + variant % 2;

        // The base half-width is 10 to 19. It is doubled on the axis whose divisor is 2, so that
        // axis spans 20 to 38.
        this.xwidth = (10 + ThreadLocalRandom.current().nextInt(10)) * xdiv;
        this.ywidth = (10 + ThreadLocalRandom.current().nextInt(10)) * ydiv;
    }

    public void draw(Graphics2D graphics, AffineTransform at, long ticks, long oldTicks)
    {
        // Nothing is drawn unless ticks and oldTicks lie in different multiples of period.
        if (oldTicks / period != ticks / period) // Cycle separation
        {
            long offset = ticks % (period * LONG_PERIOD);
            if (offset < (period / 2))
            {
                // Because offset is below period/2, a runs from 0 up to pi. With div 1 the sine
                // grows and then shrinks back, and with div 2 the angle stays below pi/2, so that
                // axis only grows. For example, at offset = period/4, a = pi/2, which gives the
                // full width with div 1 and about 0.35 of it with div 2.
                double a = (2 * Math.PI) * offset / period;
                double xr = (xwidth) * Math.pow(Math.sin(a / xdiv), 3);
                double yr = (ywidth) * Math.pow(Math.sin(a / ydiv), 3);

                Point2D tp = at.transform(p, null);
                // Four quadratic curves, each with its control point at the centre, join the left,
                // top, right and bottom tips into a pinched star.
                Path2D path = new Path2D.Double();
                path.moveTo(tp.getX() - xr, tp.getY());
                path.quadTo(tp.getX(), tp.getY(), tp.getX(), tp.getY() - yr);
                path.quadTo(tp.getX(), tp.getY(), tp.getX() + xr, tp.getY());
                path.quadTo(tp.getX(), tp.getY(), tp.getX(), tp.getY() + yr);
                path.quadTo(tp.getX(), tp.getY(), tp.getX() - xr, tp.getY());

                // The radius is clamped to at least 1 because RadialGradientPaint rejects a
                // non-positive radius, which would otherwise occur at offset 0.
                float size = .7f * (float) Math.max(1, Math.max(Math.abs(xr), Math.abs(yr)));
                graphics.setPaint(new RadialGradientPaint(tp, size, GRADIENT_FRACTIONS, GRADIENT_COLORS));
                graphics.fill(path);
            }

        }

    }
}
