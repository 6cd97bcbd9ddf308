/*
 * Draws one seven-segment character, and optionally a decimal dot, in a fixed design coordinate
 * space. Two path templates, one horizontal and one vertical, are placed by offsets to form
 * segments A–G. CHARACTERS maps an index (0–9, then the LEDS_ constants) to the segments to draw.
 * setColors picks a shared PaintConfig per tone and must run before paint, since config starts
 * null. paint draws only the segments in image: in lit paints with a glow when active, otherwise
 * in dimmed paints.
 */
package util.ui.led;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import util.ui.ColorUtil;
import util.ui.led.LedPanel.Tone;

/*
 * Creates a 8-segment LED drawing.
 * 7-segment plus dot is supported as well.
 */
public class LedDigit extends LedPanel.Item
{
	/**
	 * A hexagon spanning x 85..475 and y 30..110, so its bounds are 390 by 80.
	 */
	private static final Path2D HORIZONTAL_SEGMENT_SHAPE = new Path2D.Double()
	{{
		moveTo(125, 30);
		lineTo(85, 70);
		lineTo(125, 110);
		lineTo(435, 110);
		lineTo(475, 70);
		lineTo(435, 30);
		closePath();
	}};
	
	/**
	 * A hexagon spanning x 30..110 and y 85..385, so its bounds are 80 by 300.
	 */
	private static final Path2D VERTICAL_SEGMENT_SHAPE = new Path2D.Double()
	{{
		moveTo(30, 125);
		lineTo(70, 85);
		lineTo(110, 125);
		lineTo(110, 345);
		lineTo(70, 385);
		lineTo(30, 345);
		closePath();
	}};
	
	/**
	 * These bounds place the glow and centre the gradients. The horizontal centre is (280, 70) and
	 * the vertical centre is (70, 235).
	 */
	private static final Rectangle2D HORIZONTAL_SEGMENT_BOUNDS = HORIZONTAL_SEGMENT_SHAPE.getBounds2D();
	private static final Rectangle2D VERTICAL_SEGMENT_BOUNDS = VERTICAL_SEGMENT_SHAPE.getBounds2D();
	private static final int DIGIT_WIDTH = 560;
	
	private static final int DOT_DIAMETER = 100;
	private static final Ellipse2D DECIMAL_DOT = new Ellipse2D.Double(590, 660, DOT_DIAMETER, DOT_DIAMETER);
	/**
	 * A 150-pixel square centred on the dot's centre (640, 710).
	 */
	private static final Rectangle2D DECIMAL_DOT_GLOW_AREA = new Rectangle2D.Double(DECIMAL_DOT.getCenterX() - 75, DECIMAL_DOT.getCenterY() - 75, 150, 150);
	
	/*
    segments:
	      A
	     ---
	    |   |
	  F |   | B
	    |   |
	     -G-
	    |   |
	  E |   | C
	    |   |
	     ---
      D
	 */
	private static final Segment SEG_A = new Segment(true);
	/**
	 * Rows are 325 apart, so A starts at y 30, G at 355 and D at 680.
	 */
	private static final Segment SEG_G = SEG_A.translated(0, 325);
	private static final Segment SEG_D = SEG_G.translated(0, 325);
	
	private static final Segment SEG_F = new Segment(false);
	/**
	 * Offset 420 puts B at x 450..530.
	 */
	private static final Segment SEG_B = SEG_F.translated(420, 0);
	private static final Segment SEG_C = SEG_B.translated(0, 325);
	private static final Segment SEG_E = SEG_F.translated(0, 325);
	
	/**
	 * Indices into CHARACTERS that follow the ten digits.
	 */
	public static final int LEDS_SPACE = 10;
	public static final int LEDS_DASH = 11;
	public static final int LEDS_C = 12;
	public static final int LEDS_E = 13;
	public static final int LEDS_O = 14;
	public static final int LEDS_R = 15;
	public static final int LEDS_DEG = 16;
	
	/**
	 * setDigit indexes this array directly, so any index outside 0..16 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final Segment[][] CHARACTERS = new Segment[][] {
			// numbers
			{ SEG_A, SEG_B, SEG_C, SEG_D, SEG_E, SEG_F }, // 0
			{ SEG_B, SEG_C }, // 1
			{ SEG_A, SEG_B, SEG_D, SEG_E, SEG_G }, // 2
			{ SEG_A, SEG_B, SEG_C, SEG_D, SEG_G }, // 3
			{ SEG_B, SEG_C, SEG_F, SEG_G }, // 4
			{ SEG_A, SEG_C, SEG_D, SEG_F, SEG_G }, // 5
			{ SEG_A, SEG_C, SEG_D, SEG_E, SEG_F, SEG_G }, // 6
			{ SEG_A, SEG_B, SEG_C }, // 7
			{ SEG_A, SEG_B, SEG_C, SEG_D, SEG_E, SEG_F, SEG_G }, // 8
			{ SEG_A, SEG_B, SEG_C, SEG_D, SEG_F, SEG_G }, // 9
			// others
			{}, // 10 SPACE
			{SEG_G}, // 11 DASH
			{ SEG_A, SEG_D, SEG_E, SEG_F }, // 12 C
			{ SEG_A, SEG_D, SEG_E, SEG_F, SEG_G }, // 13 E
			{ SEG_C, SEG_D, SEG_E, SEG_G }, // 14 O
			{ SEG_E, SEG_G }, // 15 R
			{ SEG_A, SEG_B, SEG_F, SEG_G } // 16 DEGREE SYMBOL
	};
	
	/**
	 * Built once per tone at class load and shared by every digit.
	 */
	private static final PaintConfig RED_CFG = new PaintConfig(Tone.RED);
	private static final PaintConfig YELLOW_CFG = new PaintConfig(Tone.YELLOW);
	
	private Segment[] image = {};
	private boolean dotVisible = false;
	private PaintConfig config;
	
	public LedDigit()
	{
		super(DIGIT_WIDTH);
	}
	
	public void setDigit(int digit)
	{
		image = CHARACTERS[digit];
		repaint();
	}
	
	public void setDotVisible(boolean visible)
	{
		this.dotVisible = visible;
		repaint();
	}
	
	@Override
	protected void setColors(Tone tone)
	{
		// default falls through to RED, so every tone except YELLOW gets the red paints.
		switch (tone)
		{
			default:
			case RED:
				config = RED_CFG;
				break;
			case YELLOW:
				config = YELLOW_CFG;
				break;
		}
	}
	
	@Override
	protected void paint(Graphics2D g, boolean active)
	{
		for (Segment segment : image) segment.paint(g, active, config);
		if (dotVisible)
		{
			g.setPaint(config.dotPaint);
			g.fill(DECIMAL_DOT);
			g.setPaint(config.dotGlow);
			g.fill(DECIMAL_DOT_GLOW_AREA);
		}
	}
	
	private static class Segment
	{
		private final Rectangle2D bounds;
		private final boolean horizontal;
		/**
		 * Offsets add up through translated. Example: SEG_C is F moved by (420, 0) and then (0,
		 * 325).
		 */
		private double dx = 0, dy = 0;
		
		public Segment(boolean horizontal)
		{
			this.horizontal = horizontal;
			bounds = horizontal ? HORIZONTAL_SEGMENT_BOUNDS : VERTICAL_SEGMENT_BOUNDS;
		}
		
		public Segment translated(double dx, double dy)
		{
			Segment segment = new Segment(horizontal);
			segment.dx = this.dx + dx;
			segment.dy = this.dy + dy;
			return segment;
		}
		
		public void paint(Graphics2D g, boolean active, PaintConfig cfg)
		{
			// Saved so that both the glow step and the fill can restore it.
			AffineTransform oldTransform = g.getTransform();
			
			if (active)
			{
				// Moves to the segment's top-left, shifts a quarter of its length, and stretches
				// along its length by half the length-to-thickness ratio. Horizontal example:
				// scale = 0.5·390/80 = 2.4375, so the 140-wide glow rectangle covers about x
				// 97..438.
				g.translate(bounds.getMinX() + dx, bounds.getMinY() + dy);
				double scale;
				if (horizontal)
				{
					scale = 0.5 * bounds.getWidth() / bounds.getHeight();
					g.translate(0.25 * bounds.getWidth(), 0);
					g.scale(scale, 1.0);
				} else
				{
					scale = 0.5 * bounds.getHeight() / bounds.getWidth();
					g.translate(0, 0.25 * bounds.getHeight());
					g.scale(1.0, scale);
				}
				// The glow gradient is in the stretched local space, centred at (35, 35), which
				// matches the fillRect square.
				g.setPaint(cfg.glow);
				g.fillRect(-35, -35, 140, 140);
				
				// Restored before the fill so the segment shape itself is not stretched.
				g.setTransform(oldTransform);
			}
			
			// The gradients are defined in template coordinates, so this translation carries them
			// along with the shape.
			g.translate(dx, dy);
			Path2D shape = horizontal ? HORIZONTAL_SEGMENT_SHAPE : VERTICAL_SEGMENT_SHAPE;
			g.setPaint(active ? (horizontal ? cfg.horizontalPaint : cfg.verticalPaint) : (horizontal ? cfg.horizontalDimmedPaint : cfg.verticalDimmedPaint));
			g.fill(shape);
			
			g.setTransform(oldTransform);
		}
	}
	
	private static class PaintConfig
	{
		private final Paint horizontalPaint, verticalPaint, horizontalDimmedPaint, verticalDimmedPaint, glow, dotPaint, dotGlow;
		
		PaintConfig(Tone tone)
		{
			horizontalPaint = new RadialGradientPaint((float) HORIZONTAL_SEGMENT_BOUNDS.getCenterX(), (float) HORIZONTAL_SEGMENT_BOUNDS.getCenterY(),
					350,
					new float[]{0.3f, 1.0f},
					new Color[]{tone.active, Color.BLACK});
			verticalPaint = new RadialGradientPaint((float) VERTICAL_SEGMENT_BOUNDS.getCenterX(), (float) VERTICAL_SEGMENT_BOUNDS.getCenterY(),
					350,
					new float[]{0.2f, 1.0f},
					new Color[]{tone.active, Color.BLACK});
			horizontalDimmedPaint = new RadialGradientPaint((float) HORIZONTAL_SEGMENT_BOUNDS.getCenterX(), (float) HORIZONTAL_SEGMENT_BOUNDS.getCenterY(),
					350,
					new float[]{0.0f, 0.8f},
					new Color[]{tone.dimmed, Color.BLACK});
			verticalDimmedPaint = new RadialGradientPaint((float) VERTICAL_SEGMENT_BOUNDS.getCenterX(), (float) VERTICAL_SEGMENT_BOUNDS.getCenterY(),
					350,
					new float[]{0.0f, 0.7f},
					new Color[]{tone.dimmed, Color.BLACK});
			// Radius 70 from centre (35, 35) reaches the edges of the 140 square drawn at -35. The
			// colour is solid out to 31.5 and then fades to transparent.
			glow = new RadialGradientPaint(35, 35, 70,
					new float[]{0.45f, 1.0f},
					new Color[]{tone.active, ColorUtil.TRANSPARENT});
			dotPaint = new RadialGradientPaint((float) DECIMAL_DOT.getCenterX(), (float) DECIMAL_DOT.getCenterY(),
					DOT_DIAMETER,
					new float[]{0.3f, 1.0f},
					new Color[]{tone.active, Color.BLACK});
			// Fades from 40 to 80 pixels from the dot's centre. Beyond that, the rest of the 150
			// square takes the transparent end colour.
			dotGlow = new RadialGradientPaint((float) DECIMAL_DOT.getCenterX(), (float) DECIMAL_DOT.getCenterY(),
					DOT_DIAMETER,
					new float[]{0.4f, 0.8f},
					new Color[]{tone.active, ColorUtil.TRANSPARENT});
		}
	}
}
