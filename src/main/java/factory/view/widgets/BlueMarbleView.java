/*
 * Draws a blue marble as a round widget. When drawn in detail, outside an icon and with no cut, it
 * copies one of two cached 30x30 sphere images: the plain one when the paint ratio is zero, the
 * paint-coloured one once the ratio reaches 0.99. Any other state falls back to the superclass
 * drawing. The paint check uses the same 0.99 threshold.
 */
package factory.view.widgets;

import factory.control.DynamicState;
import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;

import util.ui.CachedScalableImage;

public class BlueMarbleView extends RoundWidgetView {

    private static final Color MARBLE_COLOR = new Color(0x00aaff);
    private static final Color MARBLE_REFLECTION = new Color(0xdcffff);
    private static final double GLOSSINESS = 0.75;

    /**
     * Fills a 30x30 oval with a sphere gradient in colour c and the shared reflection colour. It
     * uses the same GLOSSINESS that the constructor passes to the superclass, so the cached images
     * match the fallback drawing.
     */
    private static CachedScalableImage createStaticImage(final Color c) {
        return new CachedScalableImage(30, 30) {
            @Override
            protected void render(final Graphics2D g) {
                g.setPaint(createSphereGradient(c, MARBLE_REFLECTION,
                        15.0f,
                        10.5f, GLOSSINESS, 0.0));
                g.fillOval(0, 0, 30, 30);
            }
        };
    }

    /**
     * Both images are built once, when the class loads, and shared by every marble view.
     */
    private static final CachedScalableImage DEFAULT_IMAGE = createStaticImage(MARBLE_COLOR),
            PAINTED_IMAGE = createStaticImage(WidgetView.PAINT_COLOR);

    private static final double FULLY_PAINTED = 0.99;

    public BlueMarbleView(final Simulation<WidgetView> sim) {
        super(Widget.BLUE_MARBLE, sim, 15,
                15, MARBLE_COLOR, MARBLE_REFLECTION, 0.0, GLOSSINESS, 0.0, false);
    }

    @Override
    public final String paintStatus() {
        // Null means the marble passes. A ratio of 0.98, for example, still reports insufficiently
        // painted.
        return (paintRatio < FULLY_PAINTED) ? "insufficiently painted" : null;
    }

    @Override
    public final void draw(final Graphics2D g, final DynamicState state, final double scale,
            final boolean detailed, final boolean isIcon) {
        if (detailed && !isIcon) {
            if (cutRatio == 0.0) {
                if (paintRatio == 0.0) {
                    // The x offset is half the 30-pixel image width, which centres the marble on
                    // position.
                    DEFAULT_IMAGE.draw(g.getDeviceConfiguration(), g,
                            position - 15.0,
                            78.0,
                            scale);
                    return;
                } else if (paintRatio >= FULLY_PAINTED) {
                    PAINTED_IMAGE.draw(g.getDeviceConfiguration(), g,
                            position - 15.0,
                            78.0,
                            scale);
                    return;
                }
            }
        }

        // default
        super.draw(g, state, scale, detailed, isIcon);
    }

}
