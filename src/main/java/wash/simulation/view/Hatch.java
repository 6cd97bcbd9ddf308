package wash.simulation.view;

import static java.awt.BasicStroke.CAP_SQUARE;
import static java.awt.BasicStroke.JOIN_MITER;
import static java.awt.RenderingHints.KEY_ANTIALIASING;
import static java.awt.RenderingHints.VALUE_ANTIALIAS_OFF;
import static java.awt.RenderingHints.VALUE_ANTIALIAS_ON;
import static java.lang.Math.atan;
import static java.lang.Math.ceil;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;
import static wash.simulation.view.MachineCover.METAL_BRIGHT;
import static wash.simulation.view.MachineCover.METAL_DARK;
import static wash.simulation.view.MachineCover.METAL_INTERMEDIATE;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import util.ui.CachedScalableImage;
import util.ui.FrameTimer;

/**
 * The hatch on the washing machine's front cover.
 */
public class Hatch {
  public static final int WINDOW_DIAMETER = 280, WINDOW_RADIUS = 140;
  public static final int BARREL_DIAMETER = 330;
  public static final int HATCH_DIAMETER = 390;
  /**
   * Size of the visible, de-scaled region of an incoming cloth.
   */
  public static final int CLOTHES_WIDTH = 224, CLOTHES_HEIGHT = 224;
  /**
   * Rectangle, in the view's coordinate system, that contains the hatch when closed.
   */
  public static final Rectangle HATCH_WINDOW_RECT = new Rectangle(110, 200, WINDOW_DIAMETER, WINDOW_DIAMETER);
  /**
   * Bounds in the view's coordinate system that includes shadows and rotation.
   */
  public static final Rectangle BOUNDS = new Rectangle(55, HATCH_WINDOW_RECT.y - 55, HATCH_DIAMETER, HATCH_DIAMETER);
  /**
   * Circle, in the view's coordinate system, that represents the visible outer perimeter of the
   * hatch when closed.
   */
  public static final Ellipse2D BARREL_PERIMETER =
      new Ellipse2D.Double(BOUNDS.x + 30, HATCH_WINDOW_RECT.y - 25, BARREL_DIAMETER, BARREL_DIAMETER);
  /**
   * Allow the hatch to be rendered as if open at this angle.
   */
  private static final double MAX_OPEN_RADIANS = 0.55;
  // Dimensions & offsets for more or less simulating rotation in 3D, but only the necessary part.
  public static final int PERSPECTIVE_DX = 20;
  /**
   * Vertical stretch per unit of sin(angle). At MAX_OPEN_RADIANS (sin 0.55 ≈ 0.523) the hatch
   * grows by about 4.3%, so 390 px becomes about 407 px.
   */
  public static final double PERSPECTIVE_DY_FACTOR = 0.083;
  /**
   * Half of the extra height at full opening: 390 * 0.083 * 0.523 / 2 ≈ 8.5 px. The bitmaps
   * reserve ceil(8.5) = 9 px above and below for it.
   */
  public static final double WINDOW_PERSPECTIVE_MARGIN_Y
      = HATCH_DIAMETER * PERSPECTIVE_DY_FACTOR * Math.sin(MAX_OPEN_RADIANS) / 2;
  // For pre-rendering
  public static final int BITMAP_Y = BOUNDS.y - (int) Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y);
  /**
   * 390 + 2 * 9 = 408 rows, which fits the stretched hatch at full opening without clipping.
   */
  public static final int BITMAP_HEIGHT
      = BOUNDS.height + 2 * (int) Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y);

  //// AREAS & COLORS FOR RENDERING ////

  private static final Ellipse2D HATCH_WINDOW = new Ellipse2D.Double(
      HATCH_WINDOW_RECT.x - BOUNDS.x,
      HATCH_WINDOW_RECT.y - BOUNDS.y,
      HATCH_WINDOW_RECT.width,
      HATCH_WINDOW_RECT.height
  );
  /**
   * A white with zero alpha, so the gradient toward it fades out without darkening.
   */
  private static final Color TRANSPARENT = new Color(1f, 1f, 1f, 0f);
  private static final Color TRANSPARENT_SHADOW1 = new Color(229, 231, 234, 42);
  private static final Color TRANSPARENT_SHADOW2 = new Color(204, 208, 213, 85);
  private static final Color TRANSPARENT_SHADOW3 = new Color(179, 185, 193, 128);
  private static final Color GLASS_REFLECTION = new Color(0.9f, 0.95f, 1f, 0.4f);
  private static final int HATCH_INSET_DIAMETER = 330;
  private static final int HATCH_INSET_RADIUS = HATCH_INSET_DIAMETER / 2;
  private static final int HATCH_INSET_X = 30, HATCH_INSET_Y = 30;
  private static final int HATCH_CENTER_X = HATCH_INSET_X + HATCH_INSET_RADIUS;
  private static final int HATCH_CENTER_Y = HATCH_INSET_Y + HATCH_INSET_RADIUS;
  private static final Ellipse2D HATCH_INSET_PERIMETER = new Ellipse2D.Double(
      HATCH_INSET_X, HATCH_INSET_Y, HATCH_INSET_DIAMETER, HATCH_INSET_DIAMETER);
  /**
   * The inset is the metal ring between the inset circle and the glass window.
   */
  private static final Area HATCH_INSET = new Area(HATCH_INSET_PERIMETER) {{
    subtract(new Area(HATCH_WINDOW));
  }};
  /**
   * The outer ring is the full disc minus a smaller circle inset by PERSPECTIVE_DX. It also loses
   * a left half-disc of window size, shifted left by PERSPECTIVE_DX. When the hatch is tilted and
   * shifted, that cut keeps the ring from covering the window's side edge.
   */
  private static final Area HATCH_OUTER_PERIMETER
      = new Area(new Ellipse2D.Double(0, 0, BOUNDS.width, BOUNDS.height)) {{
        subtract(new Area(new Ellipse2D.Double(
            HATCH_INSET_PERIMETER.getX() + PERSPECTIVE_DX,
            HATCH_INSET_PERIMETER.getY() + PERSPECTIVE_DX,
            HATCH_INSET_PERIMETER.getWidth() - 2 * PERSPECTIVE_DX,
            HATCH_INSET_PERIMETER.getHeight() - 2 * PERSPECTIVE_DX))
        );
        subtract(new Area(new Arc2D.Double(
            HATCH_WINDOW.getMinX() - PERSPECTIVE_DX,
            HATCH_WINDOW.getMinY(), HATCH_WINDOW.getWidth(), HATCH_WINDOW.getHeight(),
            90, 180, Arc2D.PIE
        )));
  }};
  /**
   * The stops at 0.7299 and 0.73 make a hard edge. Inside 73% of the radius the paint is solid
   * METAL_INTERMEDIATE, and outside it the paint is transparent before darkening toward the rim.
   * Filling over the metal gradient therefore gives the flat inner band plus a rounded shadow.
   */
  private static final Paint HATCH_ROUNDING_SHADOW = new RadialGradientPaint(
      BOUNDS.width / 2f, BOUNDS.height / 2f, BOUNDS.height / 2f,
      new float[] {0.7299F, 0.73F, 0.8F, 0.9F, 0.97F, 1F},
      new Color[] {METAL_INTERMEDIATE,
          TRANSPARENT, TRANSPARENT,
          TRANSPARENT_SHADOW1, TRANSPARENT_SHADOW2, TRANSPARENT_SHADOW3
      }
  );
  private static final Stroke OUTLINE_STROKE = new BasicStroke(1f, CAP_SQUARE, JOIN_MITER);
  private static final Stroke OUTLINE_REFLECTION_STROKE = new BasicStroke(2f, CAP_SQUARE, JOIN_MITER);
  /**
   * The handle is a wedge on the right side of the inset. Its outer arc spans ±12° on the inset
   * circle, and two 20 px quarter-arcs at x = 310 join that arc back toward the centre.
   */
  private static final Path2D HATCH_HANDLE = new Path2D.Double() {
    private final double HANDLE_OUTER_DIAMETER = HATCH_INSET_PERIMETER.getWidth() - 5;
    private final double HANDLE_EXTENT_DEGREES = 12;
    private final double HANDLE_INNER_ROUNDING_RADIUS = 20;
    // y1 and y2 are where the outer arc ends: 165 ∓ 162.5 * sin(12°) ≈ 165 ∓ 33.8.
    private final double y1 = HATCH_CENTER_Y
        - 0.5 * HANDLE_OUTER_DIAMETER * sin(toRadians(HANDLE_EXTENT_DEGREES));
    private final double y2 = HATCH_CENTER_Y
        + 0.5 * HANDLE_OUTER_DIAMETER * sin(toRadians(HANDLE_EXTENT_DEGREES));
    {
      // Shoulder starting at positive X axis, forming an arc on the hatch's inner perimeter
      append(new Arc2D.Double(
          (BOUNDS.width  - HANDLE_OUTER_DIAMETER) / 2,
          (BOUNDS.height - HANDLE_OUTER_DIAMETER) / 2,
          HANDLE_OUTER_DIAMETER, HANDLE_OUTER_DIAMETER,
          -HANDLE_EXTENT_DEGREES, 2 * HANDLE_EXTENT_DEGREES, Arc2D.OPEN
      ), true);

      // Upper inner rounding
      append(new Arc2D.Double(310, y1,
          HANDLE_INNER_ROUNDING_RADIUS, HANDLE_INNER_ROUNDING_RADIUS,
          90, 90, Arc2D.OPEN
      ), true);

      // Lower inner rounding
      append(new Arc2D.Double(
          310, y2 - HANDLE_INNER_ROUNDING_RADIUS,
          HANDLE_INNER_ROUNDING_RADIUS, HANDLE_INNER_ROUNDING_RADIUS,
          180, 90, Arc2D.OPEN
      ), true);

      // Each append passes connect=true, so the arcs join into one outline. closePath then ends it
      // at the start of the outer arc.
      closePath();
    }
  };
  /**
   * The glass clip leaves out the handle, so when the hatch opens the window never paints over the
   * handle.
   */
  private static final Area OPEN_HATCH_WINDOW_MASK = new Area(HATCH_WINDOW) {{
    subtract(new Area(HATCH_HANDLE));
  }};

  //// MEMBERS ////

  /**
   * Set on the first request for the trickle area.
   */
  private long trickleStartTime = -1;
  /**
   * Pre-rendered hatch in closed state.
   */
  private final CachedScalableImage closedHatch;
  /**
   * Pre-rendered hatch in open state.
   */
  private final CachedScalableImage openHatch;

  /**
   * Both pre-rendered bitmaps are BITMAP_HEIGHT tall so that both can be drawn at BITMAP_Y. The
   * open one is drawn at the fixed MAX_OPEN_RADIANS.
   */
  public Hatch(final Component toBeRepainted) {
    closedHatch = new CachedScalableImage(BOUNDS.width, BITMAP_HEIGHT) {
      @Override protected void render(final Graphics2D g) {
        drawHatch(g, 0);
      }
      // Rescaling finishes in the background, so the owning component has to be repainted to show
      // the new bitmap.
      @Override protected void onRescalingCompleted() {
        toBeRepainted.repaint();
      }
    };
    openHatch = new CachedScalableImage(BOUNDS.width, BITMAP_HEIGHT) {
      @Override protected void render(final Graphics2D g) {
        drawHatch(g, MAX_OPEN_RADIANS);
      }
      @Override protected void onRescalingCompleted() {
        toBeRepainted.repaint();
      }
    };
  }


  //// PUBLIC API ////

  /** Barrel trickling uses its own animation loop parametrized with time. **/
  private static final long TRICKLE_INITIAL_TIME = 1000;
  /**
   * The first call starts the clock, and the area then widens over TRICKLE_INITIAL_TIME ms. The
   * clock is never reset, so later calls return the fully open shape. When tilting, the hatch ring
   * is subtracted in its open, scaled pose rather than its closed pose.
   */
  public Area getTrickleArea(final boolean isTilting) {
    // Parameter that animation evolves along
    final long currentTimeMillis = System.currentTimeMillis();
    final double timeParameter;
    if (trickleStartTime<0) {
      trickleStartTime = currentTimeMillis;
      timeParameter = 0;
    }
    else timeParameter = min(1, (currentTimeMillis - trickleStartTime) / (double) TRICKLE_INITIAL_TIME);
    final double openness = smooth(timeParameter);
    // Polygonal, bottom-up animated area
    final Path2D trickleArea = new Path2D.Double();
    // Start angle of the water's edge on the barrel rim. It runs from -1.45 rad at openness 0 to
    // -0.95 rad at openness 1, so the opening widens upward as it animates.
    final double baseAngle = -0.95 - 0.5 * (1 - openness),
        radius = 0.5 * BARREL_PERIMETER.getWidth();
    // A fixed view-coordinate y where the stream ends, below the barrel (centre y 340, radius 165,
    // so the barrel bottom is at 505).
    final int baseY = 600;
    trickleArea.moveTo(
        BARREL_PERIMETER.getCenterX(),
        BARREL_PERIMETER.getCenterY() + radius);
    trickleArea.lineTo(
        BARREL_PERIMETER.getCenterX() + radius * cos(baseAngle),
        BARREL_PERIMETER.getCenterY() - radius * sin(baseAngle));
    trickleArea.quadTo(
        BARREL_PERIMETER.getCenterX() + radius * 0.33 * openness, baseY - 50,
        BARREL_PERIMETER.getCenterX() + radius * 0.30 * openness, baseY);
    trickleArea.lineTo(
        BARREL_PERIMETER.getCenterX() - radius * 0.30 * openness, baseY);
    trickleArea.quadTo(
        BARREL_PERIMETER.getCenterX() - radius * 0.33 * openness, baseY - 50,
        BARREL_PERIMETER.getCenterX() - radius * cos(baseAngle),
        BARREL_PERIMETER.getCenterY() - radius * sin(baseAngle));
    trickleArea.closePath();
    final Area area = new Area(trickleArea);
    // If not closed, rotate the water-intersecting area to erase
    final AffineTransform rotationTransform
        = AffineTransform.getTranslateInstance(
            BOUNDS.x, isTilting ? BOUNDS.y - ceil(WINDOW_PERSPECTIVE_MARGIN_Y) : BOUNDS.y);
    if (isTilting) rotationTransform.scale(cos(MAX_OPEN_RADIANS),
        1 + PERSPECTIVE_DY_FACTOR * sin(MAX_OPEN_RADIANS));
    area.subtract(HATCH_OUTER_PERIMETER.createTransformedArea(rotationTransform));
    return area;
  }

  public void draw(final GraphicsConfiguration currentGraphicsConfiguration,
                   final Graphics2D g, final double openness, final double alpha,
                   final FrameTimer.Quality displayQuality) {
    // This hint only affects the animated, non-cached path. The cached bitmaps are drawn the same
    // at every quality.
    final Object
        antialiasingIfGoodQuality = displayQuality == FrameTimer.Quality.FULL
          ? VALUE_ANTIALIAS_ON : VALUE_ANTIALIAS_OFF;

    // Exactly 0 and anything ≥ 1 use the cached bitmaps. Values in between, including negative
    // ones, are drawn live each frame.
    if (openness == 0)
      closedHatch.draw(currentGraphicsConfiguration, g, BOUNDS.x, BITMAP_Y, alpha);
    else if (openness >= 1)
      openHatch.draw(currentGraphicsConfiguration, g, BOUNDS.x, BITMAP_Y, alpha);
    else {
      // Drawing goes through a copy so the translate, scale and hints done in drawHatch do not
      // leak into the caller's Graphics2D.
      final Graphics2D hatchGraphics = (Graphics2D) g.create();
      // Antialiasing hint is used to reduce visuals if animation lags
      hatchGraphics.setRenderingHint(KEY_ANTIALIASING, antialiasingIfGoodQuality);
      hatchGraphics.translate(BOUNDS.x, BITMAP_Y);
      // The rendered angle is eased, so openness 0.5 gives smooth(0.5) = 0.5 → 0.275 rad.
      drawHatch(hatchGraphics, smooth(openness) * MAX_OPEN_RADIANS);
      hatchGraphics.dispose();
    }
  }

  /**
   * Mask for clipping the window glass into a shape that does not collide with the hatch, when
   * the hatch is open.
   */
  public Shape getWindowMask(final double openness) {
    // Use the same eased angle as draw so the mask lines up with the hatch drawn for the same
    // openness.
    final double angle = smooth(openness) * MAX_OPEN_RADIANS;
    // The steps of drawHatch in reverse: the glass's shift, the scale, then the placement of the
    // bitmap at BITMAP_Y, which with drawHatch's shift by the margin puts the hatch at BOUNDS.y.
    return OPEN_HATCH_WINDOW_MASK
        .createTransformedArea(AffineTransform.getTranslateInstance(-PERSPECTIVE_DX * sin(angle), 0))
        .createTransformedArea(AffineTransform.getScaleInstance(
            cos(angle), 1 + PERSPECTIVE_DY_FACTOR * sin(angle)))
        .createTransformedArea(AffineTransform.getTranslateInstance(
            BOUNDS.x, BOUNDS.y - PERSPECTIVE_DY_FACTOR * 0.5 * sin(angle) * BOUNDS.height));
  }

  /**
   * Starts preparing the pre-rendered open and closed hatches in the background at the given scaling.
   */
  public void ensurePreRenderedHatchesAvailable(final GraphicsConfiguration currentGraphicsConfiguration,
                                                final double scaling) {
    // Both bitmaps have to be prepared again at every new scaling, because each one caches only a
    // single scale.
    openHatch.prepareInBackground(currentGraphicsConfiguration, scaling);
    closedHatch.prepareInBackground(currentGraphicsConfiguration, scaling);
  }


  //// PRIVATE METHODS ////

  /**
   * Easing function mapping 0 to 0 and 1 to 1.
   */
  private static double smooth(final double value) {
    // An arctangent S-curve over [-2, 2], normalised by atan(2). smooth(0) = 0, smooth(0.5) = 0.5,
    // smooth(1) = 1. Inputs outside [0, 1] go past those ends without clamping.
    return (atan(-2 + 4 * value) / atan(2) + 1) / 2d;
  }

  private void drawHatch(final Graphics2D hatchGraphics, final double angle) {
    // Shift down by the reserved margin, then back up by half the growth at this angle, so the
    // stretched hatch stays vertically centred in the bitmap. At angle 0 the shift is 9 px.
    hatchGraphics.translate(0,
        ceil(WINDOW_PERSPECTIVE_MARGIN_Y) - PERSPECTIVE_DY_FACTOR * 0.5 * sin(angle) * BOUNDS.height);
    // Horizontal cos narrowing plus vertical stretch give a rough 3D turn about the vertical axis.
    hatchGraphics.scale(cos(angle), 1 + PERSPECTIVE_DY_FACTOR * sin(angle));

    // Offset the gradient so that the emphasized part is visible when the hatch is open
    hatchGraphics.setPaint(new LinearGradientPaint(
        0, 0, BOUNDS.width, BOUNDS.height,
        new float[] {(float) sin(angle), 1},
        new Color[] {METAL_BRIGHT, METAL_DARK}
    ));
    hatchGraphics.fill(HATCH_OUTER_PERIMETER);
    hatchGraphics.setPaint(HATCH_ROUNDING_SHADOW);
    hatchGraphics.fill(HATCH_OUTER_PERIMETER);

    // Reflection in glass
    final float glassIllumination = (float) min(1, max(0, 0.7 * angle));
    // At angle 0 the glass is not filled at all, so the closed hatch shows no reflection.
    if (glassIllumination > 0) {
      // This translate stays in effect for everything drawn after it, including the outline, inset
      // and handle, not only the glass.
      hatchGraphics.translate(-PERSPECTIVE_DX * sin(angle), 0);
      final Color whiteAlpha = new Color(0.7f, 0.85f, 0.95f, glassIllumination);
      // A large factor makes the highlight sweep across the window quickly. At 0.55 rad the offset
      // is 3700 * (1 - 0.853) ≈ 545 px.
      final double illuminationOffset = 3700 * (1 - cos(angle));

      hatchGraphics.setPaint(new LinearGradientPaint(
          (float) (HATCH_WINDOW.getMaxX() - illuminationOffset), 0,
          (float) (HATCH_WINDOW.getMaxX() + HATCH_WINDOW.getWidth() - illuminationOffset), 0,
          new float[] {0f, 0.5f, 1f}, new Color[] {whiteAlpha, GLASS_REFLECTION, whiteAlpha}
      ));
      hatchGraphics.fill(HATCH_WINDOW);
    }

    // Outline
    hatchGraphics.setStroke(OUTLINE_STROKE);
    // Stroke and colour set here are still in effect for every shape drawn later unless changed.
    hatchGraphics.setColor(METAL_DARK);
    hatchGraphics.draw(HATCH_WINDOW);

    // Inset
    hatchGraphics.setPaint(new LinearGradientPaint(
        30, 30, 360, 360,
        new float[] {0f, (float) (1 - 1.2 * sin(angle))}, // offset makes adjustment to simulate rotation in 3D
        new Color[] {METAL_DARK, METAL_BRIGHT}
    ));
    hatchGraphics.fill(HATCH_INSET);

    // Reflection
    final double reflectionCenterAngle = 3 * Math.PI / 4 - 0.7 * angle;
    hatchGraphics.setStroke(OUTLINE_REFLECTION_STROKE);
    hatchGraphics.setPaint(new LinearGradientPaint(
        (float) (HATCH_CENTER_X + HATCH_INSET_RADIUS * cos(reflectionCenterAngle)),
        (float) (HATCH_CENTER_Y - HATCH_INSET_RADIUS * sin(reflectionCenterAngle)),
        (float) (HATCH_CENTER_X + HATCH_INSET_RADIUS * cos(reflectionCenterAngle + Math.PI)),
        (float) (HATCH_CENTER_Y - HATCH_INSET_RADIUS * sin(reflectionCenterAngle + Math.PI)),
        new float[] {0, 0.3f}, new Color[] {
        METAL_BRIGHT,
        new Color(METAL_INTERMEDIATE.getRed(), METAL_INTERMEDIATE.getGreen(),
                  METAL_INTERMEDIATE.getBlue(), (int) (255 - 255 * glassIllumination))
    }));
    hatchGraphics.draw(HATCH_INSET_PERIMETER);

    // Handle: opaque

    hatchGraphics.setColor(METAL_INTERMEDIATE);
    hatchGraphics.fill(HATCH_HANDLE);

    // Handle: overlay, alpha depending on angle
    hatchGraphics.setColor(new Color(1, 1, 1, 0.5f * (float) sin(angle)));
    hatchGraphics.fill(HATCH_HANDLE);

    // Handle: outline
    hatchGraphics.setColor(METAL_DARK);
    hatchGraphics.setStroke(OUTLINE_STROKE);
    hatchGraphics.draw(HATCH_HANDLE);
  }
}
