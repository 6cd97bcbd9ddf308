/*
 * Draws a round widget on the conveyor as two stacked half-discs, one stretched to bottomHeight
 * and one to topHeight, shaded with a sphere-like radial gradient that shifts toward the paint
 * colour. A press stroke goes to squash, which calls smash only if the stroke reaches deeper than
 * the current cutRatio. smash cuts a jagged top off the upper half and turns the removed area into
 * debris fragments. draw reads the volatile upperHalf and adds sway from belt acceleration plus a
 * fading wobble timed from the first smash.
 */
package factory.view.widgets;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.control.PressControl;
import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

import util.ui.ColorUtil;

abstract class RoundWidgetView extends WidgetView {

	/**
	 * Half-width of the body and the unscaled radius of both arcs; the real heights are reached by
	 * vertical scaling in draw.
	 */
	protected final static int RADIUS = 15;
	protected final static float LIGHT_Y_FACTOR = 0.7f;
	protected final static Point2D PAINT_GRADIENT_CENTER = new Point2D.Double(0, -19.5);

	/**
	 * A 180° sweep from 180° covers the bottom of a circle centred at (0, -RADIUS), so the chord
	 * closes this half along y = -RADIUS.
	 */
	private final static Shape LOWER_HALF = new Arc2D.Double(-RADIUS, -2*RADIUS, 2*RADIUS, 2*RADIUS, 180, 180, Arc2D.CHORD);
	/**
	 * Starting at -1° and sweeping 182° makes the upper half overlap the lower one by a sliver at
	 * both ends of the seam.
	 */
	private final static Shape UPPER_HALF = new Arc2D.Double(-RADIUS, -2*RADIUS, 2*RADIUS, 2*RADIUS, -1, 182, Arc2D.CHORD);

	private final int height;
	private final int bottomHeight;
	private final int topHeight;
	private final Color fill;
	private final Color reflection;
	private final Paint unpaintedGradient;
	private final double wobbliness;
	private final double glossiness;
	private final double reflectionSpread;
	private final boolean showRunningPaint;

	/**
	 * Negative until the first smash while the belt moves forward; it is set at most once, so the
	 * wobble in draw is timed from that first smash.
	 */
	private double smashTime = -1;

	protected RoundWidgetView(Widget kind, Simulation<WidgetView> sim, int bottomHeight, int topHeight, Color fill, Color reflection, double wobbliness, double glossiness, double reflectionSpread, boolean showRunningPaint) {
		super(kind, sim);
		this.bottomHeight = bottomHeight;
		this.topHeight = topHeight;
		this.height = bottomHeight + topHeight;
		this.fill = fill;
		this.reflection = reflection;
		this.wobbliness = wobbliness;
		this.glossiness = glossiness;
		this.reflectionSpread = reflectionSpread;
		this.showRunningPaint = showRunningPaint;
		// Built once for the unpainted state; draw reuses it while paintRatio is 0 and builds a
		// fresh gradient otherwise.
		this.unpaintedGradient = createSphereGradient(interpolateFillColor(fill), reflection, 0, (float)PAINT_GRADIENT_CENTER.getY(), glossiness, reflectionSpread);
	}

	/**
	 * Example with bottomHeight 10 and topHeight 20: the point (15, 25) gives 15*15/20 = 11.25 <
	 * 15, so it hits.
	 */
	@Override
	public boolean hit(double x, double y) {
		// The vertical distance is rescaled so that each half, bottomHeight tall below the middle
		// and topHeight above it, counts as a circle of RADIUS.
		return Math.hypot(x - RADIUS, (y - bottomHeight)*RADIUS/(y < bottomHeight ? bottomHeight : height-bottomHeight)) < RADIUS;
	}

	@Override
	public void squash(double absoluteVelocity, Debris fragments) {
		// How far the press tip enters the widget, as a share of MAX_EXTENT; the widget is smashed
		// only when this is deeper than the current cut, and zero when the stroke stops above the
		// widget's top.
		if (Math.max(0, absoluteVelocity*PressControl.MAX_EXTENT - (Simulation.ITEM_MAX_HEIGHT-height))/PressControl.MAX_EXTENT > cutRatio)
			smash(Math.min(absoluteVelocity+0.2, 1), fragments);
	}

	/**
	 * Replaced by a smaller Area on each smash and read by draw.
	 */
	private volatile Shape upperHalf = UPPER_HALF;
	/**
	 * Horizontal jitter in [-2, 2); the vertical jitter below lies in [-3, 5).
	 */
	private static DoubleSupplier xdev = () -> 4*ThreadLocalRandom.current().nextDouble()-2;
	private static DoubleSupplier ydev = () -> 8*ThreadLocalRandom.current().nextDouble()-3;

	@Override
	public void smash(double debrisVelocity, Debris debris) {
		super.smash(debrisVelocity, debris);
		double velocity = sim.conveyor.getVelocity();
		// The room left above the middle once the press reaches debrisVelocity of its extent,
		// converted from top-half height into unscaled arc units.
		double limit = (Simulation.ITEM_MAX_HEIGHT-bottomHeight-debrisVelocity*PressControl.MAX_EXTENT)*RADIUS/topHeight;

		if (velocity > 0 && smashTime < 0)
			smashTime = sim.getElapsedTime();

		// The volatile field is read once, so the cut and the containment checks below use the
		// same outline.
		final Shape upperHalf = this.upperHalf;

		// Don't do anything that needs write access to Shape s outside Shape.intersect/.subtract, because Shape isn't thread-safe for writes at all.

		Area pos = new Area(upperHalf) {{
			// The polygon runs from a jagged line near the cut height down to y = 0, so the
			// intersection keeps only material below that line.
			intersect(new Area(new Path2D.Double() {{
				double y = -0.95*(RADIUS+limit);
				moveTo(-RADIUS, y);
				lineTo(-7.5 + xdev.getAsDouble(), y + ydev.getAsDouble());
				lineTo(xdev.getAsDouble(), y + Math.max(-2*RADIUS, ydev.getAsDouble()));
				lineTo(22.5 + xdev.getAsDouble(), y + Math.max(-2*RADIUS, ydev.getAsDouble()));
				lineTo(RADIUS, y);
				lineTo(RADIUS, 0);
				lineTo(-RADIUS, 0);
				closePath();
			}}));
		}};
		this.upperHalf = pos;

		// Seven rings with 5, 8, 11 … 23 sample points, 98 in all, spread over the top half-circle
		// from angle 0 to π.
		for (int i = 5, a = 0; a < 7; a++, i += 3) { // radius
			final double r = (a+0.5)/7.;
			for (int j = 0; j < i; j++) { // angle
				double angle = Math.PI*j/(i-1);
				double x = r*RADIUS*Math.cos(angle);
				double y = -RADIUS - r*RADIUS*Math.sin(angle);
				// A sample inside the old outline but outside the new one lies in the cut-off
				// piece, so it becomes a fragment.
				if (!pos.contains(x, y) && upperHalf.contains(x, y)) { // Shape.contains is thread-safe
					Path2D fragment = new Path2D.Double() {
						// Each vertex redraws the supplier, so with probability 0.8 every
						// coordinate is in [1, 4); otherwise all are 1.
						DoubleSupplier debrisSizeDeviation = Math.random() >= 0.2 ? () -> DEBRIS_SIZE_MIN + Math.random()*DEBRIS_SIZE_RANGE : () -> DEBRIS_SIZE_MIN;
						{
							moveTo(-debrisSizeDeviation.getAsDouble(), -debrisSizeDeviation.getAsDouble());
							lineTo(-debrisSizeDeviation.getAsDouble(), +debrisSizeDeviation.getAsDouble());
							lineTo(+debrisSizeDeviation.getAsDouble(), +debrisSizeDeviation.getAsDouble());
							// A coin flip makes the fragment a triangle or a quadrilateral.
							if (ThreadLocalRandom.current().nextBoolean())
								lineTo(+debrisSizeDeviation.getAsDouble(), -debrisSizeDeviation.getAsDouble());
							closePath();
						}
					};
					// Height is rescaled by topHeight to the real top. A belt that is stopped or
					// reversed scatters fragments sideways by their angle; a forward belt gives a
					// spread proportional to its speed.
					debris.add(new Debris.Fragment(x + position, -bottomHeight - r*topHeight*Math.sin(angle) + Simulation.BELT_TOP,
							(velocity <= 0) ? -100*Math.cos(angle)*(Math.random()-0.3) : velocity*(Math.random()-0.5),
							-(velocity+30)*Math.pow(Math.random(), 2), Math.random()*10, Math.random()*20) {
						// Each fragment gets its own random mix of black and the darkened fill,
						// with a ratio in [0.7, 1).
						final Color color = ColorUtil.interpolateColor(0.7 + 0.3*ThreadLocalRandom.current().nextDouble(), Color.BLACK, fill.darker());
						@Override
						public void draw(Graphics2D g) {
							g.translate(x, y);
							g.rotate(rot1);
							g.scale(1, Math.cos(rot2));
							g.setColor(color);
							g.fill(fragment);
						}
					});
				}
			}
		}
	}

	/**
	 * Four stops, each mixing light toward the base colour by k/3 and then toward dark by √(k/3).
	 * fractions must strictly increase within [0, 1] for RadialGradientPaint, so reflectionSpread
	 * must be in [0, 1).
	 */
	protected static Paint createSphereGradient(Color c, Color reflection, float x, float y, double glossiness, double reflectionSpread) {
		Color light = ColorUtil.interpolateColor(glossiness, c, reflection), dark = c.darker().darker();
		Color[] colors = new Color[4];
		float[] fractions = new float[4];
		float invSpread = (float)(1 - reflectionSpread);
		for (int k = 0; k < 4; k++) {
			double ratio = k*1/3.;
			double darkRatio = Math.pow(ratio, 0.5);
			// Equals spread + (1 - spread)·sin(ratio·π/2); with spread 0.2 the stops are 0.2, 0.6,
			// 0.89 and 1.0.
			fractions[k] = 1 - invSpread + invSpread*(float)Math.cos(Math.PI/2 - ratio*Math.PI/2);
			colors[k] = ColorUtil.interpolateColor(darkRatio, ColorUtil.interpolateColor(k*1/3., light, c), dark);
		}
		return new RadialGradientPaint(x, y, 17f, fractions, colors);
	}

	@Override
	public void draw(Graphics2D g, DynamicState state, double scale, boolean detailed, boolean isIcon) {
		g.translate(position, Simulation.BELT_TOP);

		if (detailed) {
			double currentAcceleration = state.getCurrentAcceleration(),
					accelerationAgo = state.getAcceleration(INERTIA_DELAY);
			// Wobbliness scales the cube of the delayed acceleration minus a term linear in the
			// current acceleration.
			double displacement = wobbliness*(2*1E-10*accelerationAgo*accelerationAgo*accelerationAgo - 0.00015*currentAcceleration);

			if (smashTime > 0) {
				double t = sim.getElapsedTime() - smashTime;
				// A damped oscillation whose size follows cutRatio and which fades over a few
				// seconds.
				displacement += -cutRatio*0.5*Math.sin(7*t + 0.1)*Math.exp(-0.7*t);
			}

			// Tilting around the middle, bottomHeight above the belt, with a small sideways and
			// downward shift.
			double dx = bottomHeight*Math.sin(displacement);
			g.translate(dx, Math.abs(dx)/8);
			g.rotate(displacement, 0, -bottomHeight);
		}

		Paint paint;
		if (!detailed)
			paint = interpolateFillColor(fill);
		else if (paintRatio == 0)
			paint = unpaintedGradient; // reuse previous gradient object
		else
			paint = createSphereGradient(interpolateFillColor(fill), reflection, 0, (float)PAINT_GRADIENT_CENTER.getY(), glossiness, reflectionSpread);
		
		g.setPaint(paint);
		// Stretches the lower arc so its RADIUS-tall span covers bottomHeight.
		g.scale(1, bottomHeight/(double)RADIUS);
		g.fill(LOWER_HALF);

		if (detailed && showRunningPaint)
			drawRunningPaint(g, 0, -2*RADIUS, 2*RADIUS, LOWER_HALF);

		double scaleY = topHeight/(double)bottomHeight;
		// Set again because drawRunningPaint replaces the paint.
		g.setPaint(paint);
		// Translating by (scaleY-1)·RADIUS before scaling keeps the seam at -bottomHeight, while
		// the top lands at -(bottomHeight + topHeight).
		g.translate(0, (scaleY-1)*RADIUS);
		g.scale(1, scaleY);
		g.fill(upperHalf); // connecting border has imperfections from anti-aliasing
		if (detailed && showRunningPaint)
			drawRunningPaint(g, 0, -2*RADIUS, 2*RADIUS, upperHalf);
	}

	private final static int DEBRIS_SIZE_MIN = 1;
	private final static int DEBRIS_SIZE_RANGE = 3;
}
