package lift.view.backdrops;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;

import util.ui.CachedScalableImage;
import util.ui.ColorUtil;

/**
 * Base class for all backdrops.
 */
public abstract class Backdrop extends CachedScalableImage {

    /**
     * Width 0.5 is in backdrop units, so the accent line scales with the cached image.
     */
    public static final Stroke ACCENT_LINE_STROKE = new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);

    public static final Color FLOOR_EDGE_COLOR = new Color(0xbf, 0xb8, 0xaf);
    public static final Color FLOOR_COLOR = ColorUtil.interpolateColor(.75, FLOOR_EDGE_COLOR, Color.WHITE);

    /**
     * The gradient spans y = -26 to 79, which is 105 units, the same as the floor pitch. With
     * REPEAT, every floor drawn after translate(0, 105) gets the same shading. It reaches white at
     * 130/175 of that span, about y = 52.
     */
    protected static final Paint WALL_PAINT = new LinearGradientPaint(0, -26, 0, 79, new float[] {0f, 130.f/175}, new Color[] {Color.LIGHT_GRAY, Color.WHITE}, MultipleGradientPaint.CycleMethod.REPEAT);

    public static final int SHADOW_HEIGHT = 78;

    protected final Shape wall;
    protected final Shape wallEdge;
    protected final Shape floor;
    protected final Shape floorEdge;
    private final int x;

    /**
     * Creates an empty({@link CachedScalableImage}) backdrop.
     * If <i>leftWing</i> is true, this backdrop will have a left wing.
     * If <i>leftWing</i> is false, this backdrop will have a right wing.
     * @param width width of the backdrop
     * @param height height of the backdrop
     * @param leftWing whether to generate a left wing.
     */
    protected Backdrop(int x, int width, int height, boolean leftWing) {
        this(x, width, height, leftWing, false, null);
    }

    /**
     * Creates an empty({@link CachedScalableImage}) backdrop.
     * If <i>leftWing</i> is true, this backdrop will have a left wing.
     * If <i>leftWing</i> is false, this backdrop will (possibly) have a right wing and a background color.
     * @param width max width of the backdrop - plus a margin of 26px.
     * @param height height of the backdrop
     * @param leftWing whether to generate a left wing.
     * @param flush whether this is an exit wing (this will remove the right wing margin).
     * @param backgroundColor if not null, specifies the background color of this wing.
     */
    protected Backdrop(int x, int width, int height, boolean leftWing, boolean flush, Color backgroundColor) {
        super(width, height, backgroundColor);
        this.x = x;

        // A left wing starts 26 units left of the origin so the 26-unit diagonal at the top-left
        // is included. A right wing that is not flush loses 26 units of width, which keeps room
        // for the floor that overhangs by 26. Example: width 256 gives wallWidth 230, or 256 when
        // flush.
        final int wallX = leftWing ? -26 : 0;
        final int wallWidth = (leftWing || flush) ? width : width - 26;

        wall = new Path2D.Double() {{
            moveTo(wallX, -26);
            lineTo(wallX + 26, 0);
            lineTo(wallX + wallWidth, 0);
            lineTo(wallX + wallWidth, 72);
            lineTo(wallX, 72);
            closePath();
        }};

        // The wall edge is placed from width alone and does not follow wallX.
        wallEdge = new Path2D.Double() {{
            moveTo(width - 26, 0);
            lineTo(width - 26, 71);
            lineTo(width    , 97);
        }};

        floor = new Path2D.Double() {{
            moveTo(wallX,             71);
            lineTo(wallX +  26,       97);
            lineTo(wallX +  wallWidth + 26,  97);
            lineTo(wallX +  wallWidth, 71);
            closePath();
        }};

        // The y values work out to 79, 105 and 97, so the edge band ends at 105, exactly one floor
        // pitch.
        floorEdge = new Path2D.Double() {{
            moveTo(wallX,             71);
            lineTo(wallX,             205 - 126);
            lineTo(wallX + 26,        231 - 126);
            lineTo(wallX + width + 26,  231 - 126);
            lineTo(wallX + width + 26,  231 - 126);
            lineTo(wallX + width + 26,  227 - 130);
            lineTo(wallX + 26,        227 - 130);
            closePath();
        }};
    }

    /**
     * The horizontal position is the x fixed at construction; only y varies per call.
     */
    public void draw(GraphicsConfiguration graphicsConfiguration, Graphics2D g, double scale, int y) {
        super.draw(graphicsConfiguration, g, x, y, scale);
    }
}
