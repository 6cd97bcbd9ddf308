package util.ui;

import java.awt.Color;

/**
 * Color-related utility functions.
 *
 */
public class ColorUtil {
    /**
     * A transparent color, empty alpha channel.
     */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Linear interpolation of colors with alpha channel, with the fade parameter linearly interpolated in 0..1.
     *
     * @param fade parameter at which interpolation should be evaluated; output will equal c1 at zero, and c2 at 1
     * @param c1 first color
     * @param c2 second color
     * @param scale factor by which to multiply the alpha channel of the resulting color
     * @return interpolated color
     */
    public static Color interpolateColor(double fade, Color c1, Color c2, double scale) {
        // Within one alpha step of either end with full alpha scale the result would round to an
        // input colour, so the input is returned without allocating.
        if (fade < 1/255.0 && scale > 254/255.0) {
            return c1;
        } else if (fade > 254/255.0 && scale > 254/255.0) {
            return c2;
        } else {
            int r1 = c1.getRed();
            int g1 = c1.getGreen();
            int b1 = c1.getBlue();
            int a1 = c1.getAlpha();
            int r2 = c2.getRed();
            int g2 = c2.getGreen();
            int b2 = c2.getBlue();
            int a2 = c2.getAlpha();
            // Each channel is truncated, not rounded; only alpha is multiplied by scale, so scale
            // above 1 can push alpha past 255 and Color then throws.
            return new Color(
                (int)(r1 * (1 - fade) + r2 * fade),
                (int)(g1 * (1 - fade) + g2 * fade),
                (int)(b1 * (1 - fade) + b2 * fade),
                (int)((a1 * (1 - fade) + a2 * fade) * scale));
        }
    }

    /**
     * Linear interpolation of colors with alpha channel, with the fade parameter linearly interpolated in 0..1.
     *
     * @param fade parameter at which interpolation should evaluated; output will equal the first color at zero, and the second color at 1
     * @param c1 first color
     * @param c2 second color
     * @return interpolated color
     */
    public static Color interpolateColor(double fade, Color c1, Color c2) {
        return interpolateColor(fade, c1, c2, 1.0);
    }

    /**
     * Get the transparent version of the given color.
     * @param c input color (alpha channel is ignored)
     * @return output color (RGB channel unchanged, alpha zero)
     */
    public static Color transparent(Color c) {
        return colorWithAlpha(c, 0);
    }

    /**
     * Get the given color with modified alpha value.
     * @param c input color (alpha channel is ignored)
     * @param alpha output alpha value (between zero and one)
     * @return output color (RGB channel unchanged, alpha as specified)
     */
    public static Color colorWithAlpha(Color c, float alpha) {
        // Float components in 0..1 keep RGB exactly; alpha outside 0..1 makes the Color
        // constructor throw.
        return new Color(c.getRed() / 255.f, c.getGreen() / 255.f, c.getBlue() / 255.f, alpha);
    }

}
