package util.ui.led;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Ellipse2D;
import java.util.List;

/*
 * Draws an LED colon made of two round dots.
 */
public class LedColon extends LedPanel.Item
{
	private static final int RADIUS = 70;
	/**
	 * Coordinates are in the item's own units. The dot centers sit at y 285 and 505.
	 */
	private static final List<Ellipse2D> DOTS = List.of(
			new Ellipse2D.Double(0, 215, 2 * RADIUS, 2 * RADIUS),
			new Ellipse2D.Double(0, 435, 2 * RADIUS, 2 * RADIUS)
	);
	
	private static final float[] ACTIVE_FRACTIONS = new float[] { 0.5f, 1.0f };
	private static final float[] DIMMED_FRACTIONS = new float[] { 0.0f, 0.8f };
	
	private Color[] colors, dimmedColors;
	
	public LedColon()
	{
		super(2 * RADIUS);
	}
	
	@Override
	protected void setColors(LedPanel.Tone tone)
	{
		// Each state has its own colour, as a digit's segments do. paint needs setColors to have
		// run first.
		colors = new Color[]{tone.active, Color.BLACK};
		dimmedColors = new Color[]{tone.dimmed, Color.BLACK};
	}

	@Override
	protected void paint(Graphics2D g, boolean active)
	{
		// When active, the colour stays solid to half the radius before fading. When dimmed, it
		// fades from the centre and reaches black at 0.8.
		float[] fractions = active ? ACTIVE_FRACTIONS : DIMMED_FRACTIONS;
		for (Ellipse2D dot : DOTS)
		{
			g.setPaint(new RadialGradientPaint(RADIUS, (float) dot.getCenterY(), RADIUS, fractions, active ? colors : dimmedColors));
			g.fill(dot);
		}
	}
}
