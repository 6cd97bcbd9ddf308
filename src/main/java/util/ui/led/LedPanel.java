/*
 * Lays out a fixed array of Item objects left to right in an unscaled coordinate space
 * UNSCALED_HEIGHT units tall, then paints them scaled so that this space fills the panel height.
 * The constructor assigns each item its x offset and its colors once. paintComponent scales the
 * graphics, applies the shear and moves to each item's offset before calling its paint. Every item
 * shares the panel's shear width, so an item's repaint asks the panel to redraw only its own
 * sheared strip.
 */
package util.ui.led;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

/**
 * Black panel that lays out LED items side by side and paints them
 * scaled to the panel height and sheared by a fixed factor.
 */
public class LedPanel extends JPanel {
    public enum Tone {
        RED(new Color(1f,0f,0f), new Color(.65f,0,0)), 
        YELLOW(new Color(1f,.9f,.7f), new Color(.6f,.55f,.5f)); 
        public final Color active, dimmed;
        Tone(Color active, Color dimmed) {
            this.active = active;
            this.dimmed = dimmed;
        }
    }
    public static abstract class Item {
        /**
         * The height, in unscaled units, that every item draws into; x offsets, widths and the
         * shear offset all use these units and are multiplied by panelHeight / UNSCALED_HEIGHT to
         * get pixels.
         */
        public static final int UNSCALED_HEIGHT = 5*158;
        protected boolean visible = true, enabled = true;
        protected abstract void paint(Graphics2D g, boolean enabled);
        protected LedPanel parent;
        protected double x;
        private final int unscaledWidth;
        protected Item(int unscaledWidth) {
            this.unscaledWidth = unscaledWidth;
        }
        public void setVisible(boolean visible) {
            this.visible = visible; repaint();
        }
        public void setEnabled(boolean enabled) {
            this.enabled = enabled; repaint();
        }
        public boolean isVisible() {
            return visible;
        }
        /**
         * Converts the item's unscaled strip to pixels: with a 79-pixel panel, x = 400, width 100
         * and shear offset 50 give xLeft = floor(400*79/790) = 40 and width = ceil(150*79/790) =
         * 15, and the extra pixel covers rounding; nothing happens until layout has set the
         * parent.
         */
        protected void repaint() {
            if (parent != null) {
                final int height = parent.getHeight();
                final int xLeft = (int)Math.floor(x*height / UNSCALED_HEIGHT),
                          width = (int)Math.ceil((unscaledWidth+parent.shearMaxDx)*height / UNSCALED_HEIGHT);
                parent.repaint(xLeft, 0, width + 1, height);
            }
        }
        protected void layout(LedPanel parent, double x) {
            this.parent = parent;
            this.x = x;
        }
        /**
         * A no-op hook that subclasses can override to take colors from the tone; the panel
         * constructor calls it once per item.
         */
        protected void setColors(Tone tone) {}
    }

    private final Item[] items;
    private final double shearMaxDx, letterSpacing;
    private final AffineTransform shearTransform;

    public LedPanel(Tone tone, double letterSpacing, double shear, Item... items) {
        // A null layout manager, because items are not Swing components and the loop below
        // positions them.
        super(null);
        this.items = items;
        this.shearMaxDx = shear * Item.UNSCALED_HEIGHT;
        setOpaque(true);
        setBackground(Color.BLACK);
        // Maps (x, y) to (x - shear*y + shearMaxDx, y): the top row moves right by shearMaxDx and
        // the bottom row (y = UNSCALED_HEIGHT) stays put, so each item slants within an extra
        // shearMaxDx of width.
        shearTransform = AffineTransform.getTranslateInstance(shearMaxDx, 0);
        shearTransform.shear(-shear, 0);
        this.letterSpacing = letterSpacing;
        // The gap between items in unscaled units; it comes from the height, not from each item's
        // width.
        final double SPACE = letterSpacing * Item.UNSCALED_HEIGHT;
        double x = 0;
        for (Item item: items) {
            item.layout(this, x);
            item.setColors(tone);
            x += item.unscaledWidth + SPACE;
        }
    }

    /**
     * Gives the pixel width that fits all items at the given height, which is the last item's
     * right edge plus the shear offset, rounded up; it needs at least one item.
     */
    public int calculateWidth(int height) {
        final Item lastItem = items[items.length-1];
        return (int)Math.ceil((shearMaxDx + lastItem.x + lastItem.unscaledWidth)
                * height / Item.UNSCALED_HEIGHT);
    }

    /**
     * Scales the item width enlarged by the letterSpacing fraction: width 400, height 79 and
     * spacing 0.25 give 400*79*1.25/790 = 50.
     */
    public double widthOf(Item item, int height) {
        return item.unscaledWidth * height * (1. + letterSpacing) / Item.UNSCALED_HEIGHT;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        final Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final double scale = getHeight() / (double)Item.UNSCALED_HEIGHT;
        g2.scale(scale, scale);
        g2.transform(shearTransform);
        // Translations accumulate on g2, so each step moves only by the difference from the
        // previous offset, which leaves the origin at item.x when that item paints.
        double prevX = 0.;
        final boolean enabled = isEnabled();
        for (Item item: items) {
            double x = item.x;
            g2.translate(x - prevX, 0);
            prevX = x;
            // An item is drawn enabled only if both the panel and the item are enabled; hidden
            // items still keep their slot.
            if (item.visible)
                item.paint(g2, enabled && item.enabled);
        }
    }
}
