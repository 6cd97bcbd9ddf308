package util.ui;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static util.ui.ColorUtil.interpolateColor;

import java.awt.Color;

/*
 * A helper class that builds fractions and colors for a gradient paint.
 * Colors gradually move from start to end, with fractions spaced along a cosine curve so the gradient looks rounded rather than linear.
 */
public class RoundedGradientParams
{
	public final float[] fractions;
	public final Color[] colors;
	
	public RoundedGradientParams(Color start, Color end, int n)
	{
		this(start, end, n, 0.0f, 1.0f);
	}
	
	/*
	 * scale and offset can be used to map [0,1] to another range.
	 * fraction = scale * f(position) + offset
	 */
	public RoundedGradientParams(Color start, Color end, int n, float offset, float scale)
	{
		this(n);
		for (int i = 0; i < n; i++)
		{
			// This needs n >= 2. With n = 1 this is 0/0, which is NaN.
			double position = (double) i / (n - 1); // index / maximum index
			// This equals sin(position * PI/2), so stops crowd toward the end. For n=3 the
			// fractions are 0, 0.707 and 1.
			fractions[i] = offset + scale * (float) cos((PI / 2) - position * (PI / 2));
			colors[i] = interpolateColor(position, start, end);
		}
	}
	
	private RoundedGradientParams(int n)
	{
		this.colors = new Color[n];
		this.fractions = new float[n];
	}
	
	/**
	 * Returns 2n-1 stops. The reversed copy is squeezed into [0,0.5] and the original into
	 * [0.5,1], sharing index n-1. Example: 0, .707, 1 becomes 0, .146, .5, .854, 1.
	 */
	public RoundedGradientParams mirrored()
	{
		int n = fractions.length;
		RoundedGradientParams mirror = new RoundedGradientParams(2 * n - 1);
		for (int i = 0; i < n; i++)
		{
			mirror.fractions[i] = 0.5f - 0.5f * fractions[n - i - 1];
			mirror.fractions[i + n - 1] = 0.5f + 0.5f * fractions[i];
			mirror.colors[i] = colors[n - i - 1];
			mirror.colors[i + n - 1] = colors[i];
		}
		return mirror;
	}
}
