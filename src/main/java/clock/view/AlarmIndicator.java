/*
 * Draws a bell-shaped alarm symbol as an 850-unit-wide LED panel item: bright red with a glow when
 * active, dim red otherwise. Its shapes and paints are static and shared by every instance.
 */
package clock.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import util.ui.ColorUtil;
import util.ui.led.LedPanel;

/**
 * A simple illustration of an alarm.
 */
class AlarmIndicator extends LedPanel.Item {

	private static final int WIDTH = 850;
	private static final Point2D CENTER = new Point2D.Float(WIDTH / 2f, 450f);

	/**
	 * The active gradient stays full red out to half the radius (312.5 units from CENTER), while
	 * the dimmed one fades from a quarter (156.25).
	 */
	private static final Paint ACTIVE_PAINT = new RadialGradientPaint(CENTER, 625f,
			new float[] { 0.5f, 1 },
			new Color[] { LedPanel.Tone.RED.active, Color.BLACK });

	private static final Paint DIMMED_PAINT = new RadialGradientPaint(CENTER, 625f,
			new float[] { 0.25f, 1 },
			new Color[] { LedPanel.Tone.RED.dimmed, Color.BLACK });

	private static final Paint GLOW = new RadialGradientPaint(CENTER, 375f,
			new float[] { 0, 1 },
			new Color[] { LedPanel.Tone.RED.active, ColorUtil.TRANSPARENT });

	static final Shape CUTOUT = new Ellipse2D.Double(50, 550, WIDTH - 100, 150);

	/**
	 * Bell body traced by two curves from (50,625) up to the peak at (425,50) and back to
	 * (800,625), with CUTOUT removed to open a gap above the rim.
	 */
	private static final Shape TOP_PART = new Area() {{
		add(new Area(new Path2D.Double() {{
			moveTo(50, 625);
			curveTo(425,375, 175,50, 425,50);
			curveTo(675,50, 425,375, 800,625);
			closePath();
		}}));
		subtract(new Area(CUTOUT));
	}};

	/**
	 * An open arc from -65 degrees spanning 310 leaves a 50-degree gap at the bottom of the rim,
	 * where the clapper hangs.
	 */
	private static final Shape BOTTOM_PART = new Arc2D.Double(CUTOUT.getBounds2D(), -65, 310, Arc2D.OPEN);

	private static final Stroke STROKE = new BasicStroke(50, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	public AlarmIndicator() {
		super(WIDTH);
	}

	@Override
	protected void paint(Graphics2D graphics, boolean active) {
		// Glow is painted first so the bell draws over it; the item's full height covers the
		// clapper bottom at 625+150.
		if(active) {
			graphics.setPaint(GLOW);
			graphics.fillRect(0, 0, WIDTH, UNSCALED_HEIGHT);
		}

		// The 50-unit round stroke adds 25 units around every drawn outline.
		graphics.setStroke(STROKE);
		graphics.setPaint(active ? ACTIVE_PAINT : DIMMED_PAINT);

		graphics.draw(TOP_PART);
		graphics.fill(TOP_PART);

		graphics.draw(BOTTOM_PART);
		// Clapper centred at x=425, the same x as CENTER.
		graphics.fillOval(350, 625, 150, 150);
	}

}
