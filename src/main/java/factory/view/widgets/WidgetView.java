/*
 * Base for conveyor items that draw themselves and report their own defects. isOk gathers
 * "smashed" or the compression status, plus the paint status, and turns them into one warning
 * sentence through the shared simulation. Paint helpers blend colours toward PAINT_COLOR by
 * paintRatio and draw a spreading paint overlay clipped to a given shape.
 */
package factory.view.widgets;

import factory.control.ConveyorItem;
import factory.control.DynamicState;
import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.util.Deque;
import java.util.LinkedList;

import util.ui.ColorUtil;

/** Base UI class for moving widgets. */
public abstract class WidgetView extends ConveyorItem {

	/**
	 * How many seconds back the conveyor's acceleration is read, so that widgets sway after the
	 * belt changes speed rather than with it.
	 */
	protected static final double INERTIA_DELAY = 0.15;

	/**
	 * The paint colour that fills are blended toward as paintRatio goes from 0 to 1.
	 */
	public static final Color PAINT_COLOR = new Color(255, 20, 0);

	protected final Simulation<WidgetView> sim;

	WidgetView(Widget kind, Simulation<WidgetView> sim) {
		super(kind);
		this.sim = sim;
	}

	public abstract void draw(Graphics2D g, DynamicState state, double scale, boolean detailed, boolean isIcon);

	/**
	 * Uses the last underscore-separated part of the kind's name, lower-cased. The fallback "--"
	 * applies when the split yields nothing, as for a name made only of underscores.
	 */
	protected String getDescription() {
		String[] splitName = kind.toString().split("_");
		return splitName.length > 0 ? splitName[splitName.length-1].toLowerCase() : "--";
	}

	/**
	 * Returns true only when no problem was found; any problem triggers exactly one warning.
	 */
	public boolean isOk() {
		Deque<String> problems = new LinkedList<>();

		if (isSmashed())
			problems.add("smashed");
		else {
			String compression = compressionStatus();
			if (compression != null)
				problems.add(compression);
		}

		String paint = paintStatus();
		if (paint != null)
			problems.add(paint);

		boolean isOk = problems.isEmpty();
		if (!problems.isEmpty()) {
			// show warning
			String description = getDescription();
			// Only an initial "e" gets "an".
			String article = description.startsWith("e") ? "an" : "a"; // grammar!
			switch (problems.size()) {
			case 1: sim.warning("%s %s was %s", article, description, problems.removeFirst()); break;
			case 2: sim.warning("%s %s was both %s and %s", article, description, problems.removeFirst(), problems.removeFirst()); break;
			default:
				// The last problem is removed first, so the rest are joined by commas before the
				// final "and".
				String last = problems.removeLast();
				sim.warning("%s %s was %s, and %s", article, description, String.join(", ", problems), last);
			}
		}
		return isOk;
	}

	protected String compressionStatus() {
		return null; // no compression check implemented yet!
	}

	protected abstract String paintStatus();

	/**
	 * Blends fill toward PAINT_COLOR by paintRatio.
	 */
	protected final Color interpolateFillColor(Color fill) {
		return ColorUtil.interpolateColor(paintRatio, fill, PAINT_COLOR);
	}

	/**
	 * Interpolates transparency too!
	 * @param paintVisibility the maximum opacity
	 */
	protected final Color interpolateFillColor(Color fill, double paintVisibility) {
		return ColorUtil.interpolateColor(paintRatio, fill, PAINT_COLOR, paintVisibility);
	}

	/**
	 * Draws nothing while the widget is unpainted.
	 */
	protected final void drawRunningPaint(Graphics2D g, float x, float y, double radius, Shape s) {
		if (paintRatio > 0) {
			if (cutRatio > 0) {
				// A cut shifts the centre down and shrinks the radius by up to 40 % when cutRatio
				// reaches 1.
				y += radius*0.4*cutRatio;
				radius *= 1 - 0.4*cutRatio;
			}
			float opaqueness = (float)paintRatio;
			// The alpha is half of paintRatio, so a fully painted widget gets a half-transparent
			// overlay.
			Color color = new Color(PAINT_COLOR.getRed()/255f, PAINT_COLOR.getGreen()/255f, PAINT_COLOR.getBlue()/255f, opaqueness*0.5f);
			// Example: with paintRatio 0.25 the alpha is 0.125, the gradient radius is a quarter
			// of hypot(radius, x), and it stays solid up to stop 0.5.
			if (opaqueness < 1)
				g.setPaint(new RadialGradientPaint(x, y, (float)(paintRatio*Math.hypot(radius, x)), new float[] {(float)Math.sqrt(paintRatio), 1}, new Color[] {color, ColorUtil.TRANSPARENT}));
			else
				g.setColor(color);
			// The hint stays set on g after this method returns.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.fill(s);
		}
	}

}
