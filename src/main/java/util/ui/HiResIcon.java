package util.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * Simply wraps an Image, but dynamically down-scales the image to half the dimensions at paint-time only when
 * we have double resolution display (i.e. Apple "Retina display").
 */
public class HiResIcon implements Icon {

	public final Image img;

	private final boolean isPixelDoubled;

	/**
	 * The image is stored at double size, and on normal displays it is halved once at load time.
	 */
	public HiResIcon(String imgPathNoSuffix) {
		this(imgPathNoSuffix, true);
	}

	public HiResIcon(String imgPathNoSuffix, boolean canBeScaled) {
		isPixelDoubled = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED && canBeScaled;

		try {
			BufferedImage img = ImageIO.read(HiResIcon.class.getResource("/resources/" + imgPathNoSuffix + ".png"));
			if (canBeScaled && !GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED)
				// on lower res, scale with anti-aliasing from default double-size resolution to display resolution
				this.img = img.getScaledInstance(img.getWidth() / 2, img.getHeight() / 2, Image.SCALE_SMOOTH);
				else
					this.img = img;
		} catch (IOException e) {
			// A missing resource is fatal. A null URL from getResource would make ImageIO.read
			// throw IllegalArgumentException rather than IOException.
			throw new Error("failed to load image resource: " + imgPathNoSuffix, e);
		}
	}

	private HiResIcon(HiResIcon icon, int width, int height) {
		this.isPixelDoubled = icon.isPixelDoubled;
		// The stored image is kept at twice the logical size on doubled displays, so that the 0.5
		// scale at paint time yields width by height.
		img = icon.img.getScaledInstance(isPixelDoubled ? width * 2: width, isPixelDoubled ? height * 2 : height, Image.SCALE_SMOOTH);
	}

	/**
	 * Return a new HiResIcon (referring to the same image resource), but scaled to size widthxheight. Note that
	 * the scaling is dynamically adjusted (doubled) for 2x resolution displays such that the final actual size will
	 * be doubled as well.
	 */
	public HiResIcon downsampled(int width, int height) {
		return new HiResIcon(this, width, height);
	}

	public int getIconWidth() {
		// Reports the logical size; on doubled displays the backing image is twice as large.
		return isPixelDoubled ? img.getWidth(null) / 2 : img.getWidth(null);
	}

	public int getIconHeight() {
		return isPixelDoubled ? img.getHeight(null) / 2: img.getHeight(null);
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		AffineTransform at = AffineTransform.getTranslateInstance(x, y);
		if (isPixelDoubled)
			// if have more resolution, paint down-scaling back at display resolution
			at.scale(0.5, 0.5);
		((Graphics2D)g).drawImage(img, at, null);
	}

	public void paintTransformed(Graphics2D g, int x, int y, double theta, double xscale, double yscale) {
		// Half the icon size, which is the centre used as the pivot for rotation and scaling.
		int w = getIconWidth()/2;
		int h = getIconHeight()/2;
		AffineTransform at = new AffineTransform();
		// The offset keeps the scaled icon centred on the unscaled icon's centre. For example,
		// w=10 with xscale 2 shifts x by -10.
		at.translate( x + w * (1.0 - xscale), y + h * (1.0 - yscale));
		at.rotate(theta, w * xscale, h * yscale);
		at.scale(isPixelDoubled ? xscale/2.0 : xscale, isPixelDoubled ? yscale/2.0 : yscale);
		g.drawImage(img, at, null);
	}
}
