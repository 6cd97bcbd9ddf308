/*
 * Paints a fixed 500×600 washing-machine front into a cached image: the metal chassis, the upper
 * control panel, the detergent slot, the display frame and the ring around the hatch. render
 * stacks these layers in order, so each later fill covers the earlier ones where they overlap. It
 * then clears the barrel area to full transparency, so whatever is drawn behind this image shows
 * through the opening. When the base class reports that rescaling is complete, the component
 * passed to the constructor is asked to repaint.
 */
package wash.simulation.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import util.ui.CachedScalableImage;

class MachineCover extends CachedScalableImage {

    /**
     * Component that is asked to repaint once a rescaled copy of this image is ready.
     */
    private final Component toBeRepainted;

    public static final int MACHINE_WIDTH = 500;
    public static final int MACHINE_HEIGHT = 600;
    public static final Rectangle DISPLAY_RECT = new Rectangle(186, 22, 290, 37);
    @SuppressWarnings("WeakerAccess")
    public static final Rectangle BUTTONS_RECT = new Rectangle(184, 63, 294, 31);
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final Color METAL_DARK = new Color(195, 201, 209),
                              METAL_INTERMEDIATE = new Color(221, 224, 229),
                              METAL_BRIGHT = new Color(241, 244, 249);
    public static final Color GRAY_SHADOW = new Color(220, 220, 220);
    /**
     * Vertical gradient across the barrel perimeter: gray at the top and bottom edges and
     * METAL_DARK at the middle, so the 4-pixel outline drawn in render looks rounded.
     */
    private static final Paint BARREL_OUTLINE_PAINT = new LinearGradientPaint(
            0, (float)Hatch.BARREL_PERIMETER.getMinY(),
            0, (float)Hatch.BARREL_PERIMETER.getMaxY(),
            new float[] { 0f, 0.5f, 1f },
            new Color[] { Color.GRAY, METAL_DARK, Color.GRAY });

    /**
     * White with zero alpha, used as the far end of the shadow gradient so the shadow fades to
     * nothing.
     */
    private static final Color TRANSPARENT = new Color(1f, 1f, 1f, 0f),
                               TRANSPARENT_SHADOW = new Color(0.5f, 0.5f, 0.5f, 0.2f);
    

    
    /**
     * Two pixels larger than DISPLAY_RECT on every side, giving (184, 20, 294, 41).
     */
    private static final Rectangle DISPLAY_RECT_OUTER =
            new Rectangle(DISPLAY_RECT.x - 2, DISPLAY_RECT.y - 2,
                          DISPLAY_RECT.width + 4, DISPLAY_RECT.height + 4);
    private static final RoundRectangle2D UPPER_PANEL_OUTLINE =
            new RoundRectangle2D.Double(1, 1, 498, 112, 4, 10);
    /**
     * Reflection polygon with outer height 41 (half is 20 in integer division): (184,61) up to
     * (204,40), along to (458,40), up to (478,20), down to (478,61), then closed. This lights the
     * lower half of the frame plus a triangle at its upper right.
     */
    private static final Path2D DISPLAY_REFLECTION = new Path2D.Double() {{
        moveTo(DISPLAY_RECT_OUTER.x, DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height);
        lineTo(DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.height/2,
               DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height/2);
        lineTo(DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.width - DISPLAY_RECT_OUTER.height/2,
               DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height/2);
        lineTo(DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.width,
               DISPLAY_RECT_OUTER.y);
        lineTo(DISPLAY_RECT_OUTER.x + DISPLAY_RECT_OUTER.width,
               DISPLAY_RECT_OUTER.y + DISPLAY_RECT_OUTER.height);
        closePath();
    }};

    private static final Rectangle2D DETERGENT_SLOT =
            new Rectangle2D.Double(30, 30, 124, 54);
    /**
     * Lower lip of the slot, spanning x 40–144 and y 74–94, with its bottom corners rounded on a
     * radius of 10. render uses its bounds to span the slot gradient.
     */
    private static final Path2D DETERGENT_SLOT_CUT = new Path2D.Double() {{
        moveTo(40, 74);
        lineTo(40, 84);
        quadTo(40, 94, 50, 94);
        lineTo(134, 94);
        quadTo(144, 94, 144, 84);
        lineTo(144, 74);
        closePath();
    }};

    
    /**
     * Starts at y=100, so it overlaps the upper panel, which reaches down to y=113.
     */
    private static final Rectangle2D MAIN_CHASSIS = new Rectangle2D.Double(1, 100, 498, 499);
    

    public MachineCover(Component toBeRepainted) {
        super(MACHINE_WIDTH, MACHINE_HEIGHT);
        this.toBeRepainted = toBeRepainted;
    }


    @Override
    public void render(Graphics2D g) {
        // Horizontal gradient from x=1 to x=250. REFLECT mirrors it over the right half, so both
        // side edges are dark and the middle is bright.
        g.setPaint(new LinearGradientPaint(
                (float)MAIN_CHASSIS.getX(), 0, (float)(MAIN_CHASSIS.getX() + MAIN_CHASSIS.getWidth()/2), 0,
                new float[] { 0f, 0.04f, 0.6f },
                new Color[] { METAL_DARK, METAL_INTERMEDIATE, METAL_BRIGHT },
                MultipleGradientPaint.CycleMethod.REFLECT));
        g.fill(MAIN_CHASSIS);
        
        // Second pass over the chassis: 20% gray above y=112, fading to transparent by y=119. The
        // upper panel painted next hides the part above y=113, so only a thin shadow under the
        // panel stays visible.
        g.setPaint(new GradientPaint(
                0, (float)UPPER_PANEL_OUTLINE.getHeight(), TRANSPARENT_SHADOW,
                0, (float)(UPPER_PANEL_OUTLINE.getHeight() + 7), TRANSPARENT));
        g.fill(MAIN_CHASSIS);

        // Vertical gradient over the top half of the panel (56 px), reflected below that point.
        g.setPaint(new LinearGradientPaint(
                0, 0, 0, (float)(UPPER_PANEL_OUTLINE.getHeight()/2),
                new float[] { 0f, 0.07f, 0.2f },
                new Color[] { METAL_DARK, METAL_INTERMEDIATE, METAL_BRIGHT },
                MultipleGradientPaint.CycleMethod.REFLECT));
        g.fill(UPPER_PANEL_OUTLINE);
        
        // The gradient runs from the top to the bottom of the slot cut's bounds (y 74 to 94).
        Rectangle r = DETERGENT_SLOT_CUT.getBounds();
        g.setPaint(new GradientPaint(
                0, r.y, Color.LIGHT_GRAY,
                0, r.y + r.height, METAL_BRIGHT));
        g.fill(DETERGENT_SLOT_CUT);
        
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setColor(METAL_INTERMEDIATE);
        g.draw(DETERGENT_SLOT);
        
        g.setColor(METAL_DARK);
        g.fill(DISPLAY_RECT_OUTER);
        g.setColor(METAL_BRIGHT);
        g.fill(DISPLAY_REFLECTION);
        g.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setColor(METAL_DARK);
        g.draw(DISPLAY_RECT_OUTER);

        // The radius is half the hatch height, and the stops start at 0.92. The hatch area stays
        // METAL_INTERMEDIATE and only the outer 8% forms a dark-then-bright rim.
        g.setPaint(new RadialGradientPaint(
                    (float)Hatch.BOUNDS.getCenterX(),
                    (float)Hatch.BOUNDS.getCenterY(),
                    (float)Hatch.BOUNDS.getHeight()/2,
                    new float[] { 0.92f, 0.96f, 1 },
                    new Color[] { METAL_INTERMEDIATE, METAL_DARK, METAL_BRIGHT }));
        g.fill(new Ellipse2D.Double(Hatch.BOUNDS.x, Hatch.BOUNDS.y,
                                    Hatch.BOUNDS.width, Hatch.BOUNDS.height));

        // Clear the barrel area so it becomes transparent
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
        g.setColor(new Color(255, 255, 255, 255));
        g.fill(Hatch.BARREL_PERIMETER);

        // SRC_OVER is restored so the outline blends normally. The outline is drawn after the
        // clear so it is not erased, and the 4-pixel stroke is centered on the perimeter.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        g.setStroke(new BasicStroke(4, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setPaint(BARREL_OUTLINE_PAINT);
        g.draw(Hatch.BARREL_PERIMETER);
    }

    /**
     * Runs when the base class reports that rescaling has finished, so the owning component can
     * paint the updated image.
     */
    @Override
    protected void onRescalingCompleted() {
        toBeRepainted.repaint();
    }
}
