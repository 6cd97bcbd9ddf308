/*
 * Paints one lift cage as a cached image: the shaft wall, a fading shadow on the shaft floor and
 * on its slanted right side, the floor and its edge, and an accent line. It then repaints the same
 * floor shapes in roof colors one storey (105 px) higher.
 */
package lift.view.backdrops;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;

import util.ui.ColorUtil;

/**
 * Backdrop for each cage.
 */
public class LiftCageBackdrop extends Backdrop {

    private static final Color ROOF_COLOR = new Color(0x9c, 0x61, 0x14);
    private static final Color ROOF_EDGE_COLOR = ColorUtil.interpolateColor(.15, ROOF_COLOR, Color.BLACK);

    private static final Paint CAGE_SHADOW_PAINT = new GradientPaint(0, 71, Color.GRAY, 0, 149, ColorUtil.transparent(Color.GRAY));
    private final Shape shaftShadow;
    private final Shape rightShadow;

    /**
     * @param shaftWidth the available shaft width - this does not account for the cage's margin.
     */
    public LiftCageBackdrop(int shaftWidth) {
        // With leftWing and flush both false, wallWidth = width − 26 = shaftWidth, so the wall
        // stops at the shaft edge, where wallEdge also starts.
        super(352, shaftWidth + 26, 217, false);
        // It spans y = 79 to 157, like the first edge of rightShadow.
        shaftShadow = new Rectangle(0, SHADOW_HEIGHT + 1, shaftWidth, SHADOW_HEIGHT);
        // Parallelogram slanting 26 px right and 26 px down, the same slant as the floor, so the
        // side shadow lines up with the floor's depth edge.
        rightShadow = new Path2D.Double() {{
            moveTo(shaftWidth,      SHADOW_HEIGHT + 1);
            lineTo(shaftWidth,      SHADOW_HEIGHT*2 + 1);
            lineTo(shaftWidth + 26, SHADOW_HEIGHT*2 + 27);
            lineTo(shaftWidth + 26, SHADOW_HEIGHT + 27);
            closePath();
        }};
    }

    @Override
    protected void render(Graphics2D g) {

        // The roof is later drawn at 34 − 105 = −71, which moves the floor shape's top (y 71) to
        // image row 0; without this shift the roof would be clipped off the top.
        g.translate(0, 34);

        g.setPaint(WALL_PAINT);
        g.fill(wall);

        g.setPaint(CAGE_SHADOW_PAINT);
        g.fill(shaftShadow);
        g.fill(rightShadow);

        g.setColor(FLOOR_COLOR);
        g.fill(floor);

        g.setColor(FLOOR_EDGE_COLOR);
        g.fill(floorEdge);

        g.setColor(FLOOR_EDGE_COLOR);
        g.setStroke(ACCENT_LINE_STROKE);
        g.draw(wallEdge);

        // Draw the roof one floor above
        g.translate(0, -105);
        g.setColor(ROOF_COLOR);
        g.fill(floor);
        g.setColor(ROOF_EDGE_COLOR);
        g.fill(floorEdge);
    }
}
