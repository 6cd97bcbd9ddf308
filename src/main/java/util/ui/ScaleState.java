/*
 * Holds one scale factor and tells registered listeners when setScale changes it. Components
 * registered to scale automatically keep the rectangle or font they had at registration. Each
 * change is worked out from those originals, so repeated changes don't compound.
 */
package util.ui;

import static java.lang.Math.round;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.function.Consumer;

import util.Observable;

public class ScaleState
{
	private final Observable om = new Observable();
	private double scale = 1.0;
	
	public void scaleAutomatically(Component c, Rectangle b)
	{
		c.setBounds(b);
		addScaleChangeListener(scale ->
		{
			// Example: a base x of 10 at scale 1.5 becomes 15.
			c.setBounds((int) round(b.x * scale), (int) round(b.y * scale), (int) round(b.width * scale), (int) round(b.height * scale));
			c.revalidate();
		});
	}
	
	public void scaleAutomatically(Component c, int x, int y, int w, int h)
	{
		scaleAutomatically(c, new Rectangle(x, y, w, h));
	}
	
	public void scaleFontAutomatically(Component c)
	{
		Font font = c.getFont();
		addScaleChangeListener(scale ->
		{
			c.setFont(font.deriveFont((float) (font.getSize() * scale)));
		});
	}
	
	public void repaint(Component c, Rectangle r)
	{
		repaint(c, r.x, r.y, r.width, r.height);
	}
	
	public void repaint(Component c, int x, int y, int w, int h)
	{
		// The casts truncate, and the extra 2 pixels widen the area past that loss. Example: w=10
		// at scale 1.5 gives 17.
		c.repaint((int) (x * scale), (int) (y * scale), (int) (w * scale + 2), (int) (h * scale + 2));
	}
	
	public double getScale()
	{
		return scale;
	}
	
	public void setScale(double scale)
	{
		this.scale = scale;
		// The field is set first, so listeners that read getScale see the new value.
		om.runStateChangeListeners();
	}
	
	public void addScaleChangeListener(Consumer<Double> listener)
	{
		om.addOnStateChangeListener(this::getScale, listener);
	}
}
