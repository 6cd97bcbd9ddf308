/*
 * Builds a fixed closed outline of 24 straight segments that starts and ends at (43, 48). Its
 * points range from about -14.6 to 119.1 in x and from -16.5 to 48 in y, so the shape extends
 * beyond the 100 by 35 box given by WIDTH and HEIGHT.
 */
package lift.view.autogen;

import java.awt.geom.Path2D;

public class GrawlixBubble extends Path2D.Float
{
	public static final int WIDTH  = 100;
	public static final int HEIGHT =  35;
	
	public GrawlixBubble()
	{
		moveTo(43.000f,  48.000f);
		lineTo(35.224f,  34.2184f);
		lineTo(8.8049f,  43.0018f);
		lineTo(11.0759f, 28.4842f);
		lineTo(-14.5534f, 27.2383f);
		lineTo(0.0031f,  17.6944f);
		lineTo(-4.8347f, 13.9116f);
		lineTo(2.5421f,  11.991f);
		lineTo(-8.272f,  -3.8863f);
		lineTo(18.9174f,  3.7924f);
		lineTo(15.3738f, -16.5322f);
		lineTo(34.7301f,  0.8361f);
		lineTo(49.582f, -11.4097f);
		lineTo(64.5454f,  0.7569f);
		lineTo(91.3914f, -14.7829f);
		lineTo(88.8456f,  6.4818f);
		lineTo(104.8741f, 6.4479f);
		lineTo(99.9335f,  16.5976f);
		lineTo(119.0955f, 23.4892f);
		lineTo(96.4545f,  23.9724f);
		lineTo(99.6934f,  31.3218f);
		lineTo(85.1561f,  29.9437f);
		lineTo(81.6762f,  43.8044f);
		lineTo(42.000f,   35.0f);
		closePath();
	}
}
