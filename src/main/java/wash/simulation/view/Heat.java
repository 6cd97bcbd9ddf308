/*
 * Simulates a fire, steam or smoke effect on a small ARGB grid that is double-buffered. Each
 * addEnergy call stamps random heat items into the newest buffer, and each disperse call convolves
 * that buffer into the other one, swaps them, and rescans which visible rows still hold energy.
 * draw scales the newest buffer's visible part up by PIXEL_SCALE and recolours it through the
 * kind's lookup tables. Nothing is drawn until a disperse has found energy. The number of items
 * added grows with the count of propagations, through fadeRatio.
 */
package wash.simulation.view;

import static java.awt.RenderingHints.KEY_ANTIALIASING;
import static java.awt.RenderingHints.KEY_COLOR_RENDERING;
import static java.awt.RenderingHints.KEY_DITHERING;
import static java.awt.RenderingHints.KEY_INTERPOLATION;
import static java.awt.RenderingHints.VALUE_ANTIALIAS_OFF;
import static java.awt.RenderingHints.VALUE_COLOR_RENDER_SPEED;
import static java.awt.RenderingHints.VALUE_DITHER_DISABLE;
import static java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ByteLookupTable;
import java.awt.image.ConvolveOp;
import java.awt.image.ImagingOpException;
import java.awt.image.Kernel;
import java.awt.image.LookupOp;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import wash.simulation.view.autogen.HeatData;

class Heat {
  /**
   * Per-buffer storage: view is a subimage that shares its pixels with data and skips the
   * one-pixel border, where the edge-zero-fill convolution writes zeros.
   */
  private class Buffer {
    private final BufferedImage data = new BufferedImage(COLS, ROWS, BufferedImage.TYPE_INT_ARGB);
    /** This sub-dimensioned view is used to detect energy. */
    private final BufferedImage view = data.getSubimage(
        CONVOLUTION_BORDER, CONVOLUTION_BORDER,
        VISIBLE_COLS, VISIBLE_ROWS);
  }

  private static final int NOISE_MARGIN = 1;
  private static final int CONVOLUTION_BORDER = 1;
  /** Pixels to draw, on the final window, per pixel in a buffer. */
  private static final int PIXEL_SCALE = 4;
  /** Number of heat items added per call once fully active. */
  private static final int NOISE_COUNT = 13;
  private static final int SMOKE_COUNT = 5;
  /**
   * COLS is VISIBLE_COLS plus a border column on each side, 44 + 2 = 46; the view starts at row 1
   * and spans 39 of the 42 rows.
   */
  private static final int
      SKIPPED_COLS = 12, SKIPPED_ROWS = 30,
      COLS = 46, ROWS = 42,
      VISIBLE_COLS = 44,
      VISIBLE_ROWS = 39;

  public enum Kind {
    FIRE(HeatData.FIRE_COLORING, FAST_PROPAGATION, Color.YELLOW, Color.DARK_GRAY, RADIAL_BOTTOM),
    STEAM(HeatData.STEAM_COLORING, FAST_PROPAGATION, Color.WHITE, Color.WHITE, HORIZONTAL),
    SMOKE(HeatData.STEAM_COLORING, SLOW_PROPAGATION, SMOKE_COLOR, Color.LIGHT_GRAY, RADIAL_TOP);

    private final BufferedImageOp propagation, coloring;
    private final Color heatColor, smokeColor;
    private final Function<Double, AffineTransform> distribution;
    /** Needed for computing whether there are non-transparent pixels. */
    private final byte[] alphaMap;

    /**
     * Builds a 3x3 zero-fill convolution from the kernel values and a per-band byte lookup
     * starting at offset 0; the alpha band's table is kept apart so updateEnergy can test whether
     * a pixel would colour to a visible alpha.
     */
    Kind(final byte[][] colorTables,
         final float[] kernelValues, final Color heatColor, final Color smokeColor,
         final Function<Double, AffineTransform> distribution) {
      this.propagation = new ConvolveOp(
          new Kernel(3, 3, kernelValues), ConvolveOp.EDGE_ZERO_FILL, RENDERING_HINTS);
      this.coloring = new LookupOp(new ByteLookupTable(0, colorTables), RENDERING_HINTS);
      this.heatColor = heatColor;
      this.smokeColor = smokeColor;
      this.distribution = distribution;
      this.alphaMap = colorTables[ALPHA_SAMPLE_BAND];
    }

    /**
     * Scales a Gaussian sample by amount, so at amount 0 the transform gets 0, giving a zero
     * rotation or shift and leaving the item in place.
     */
    public Shape distribute(final Shape of, final float amount) {
      final double gaussianAmount = ThreadLocalRandom.current().nextGaussian() * amount;
      return distribution.apply(gaussianAmount).createTransformedShape(of);
    }
  }

  // Static heat distribution stuff
  public static final double FLIPPED_RADIAL_DY
      = Hatch.WINDOW_RADIUS - Math.sqrt(Math.pow(Hatch.WINDOW_RADIUS, 2) - Math.pow(92, 2));
  public static final double SMOKE_DY = 8;
  private static final RenderingHints RENDERING_HINTS = new RenderingHints(Map.of(
      KEY_COLOR_RENDERING, VALUE_COLOR_RENDER_SPEED,
      KEY_DITHERING, VALUE_DITHER_DISABLE,
      KEY_INTERPOLATION, VALUE_INTERPOLATION_BILINEAR
  ));
  /**
   * A 180° rotation about the centre derived from the window radius and the chord half-width 92,
   * in buffer pixels.
   */
  private static final AffineTransform FLIP_TRANSFORM
      = AffineTransform.getQuadrantRotateInstance(2, 0,
          (Hatch.WINDOW_RADIUS - 0.5 * FLIPPED_RADIAL_DY) / PIXEL_SCALE);
  /**
   * Rotates about the origin, which addEnergy places at the energy source; a Gaussian sample of 1
   * at full ratio gives π/8, i.e. 22.5°.
   */
  private static final Function<Double, AffineTransform> RADIAL_BOTTOM
      = value -> AffineTransform.getRotateInstance(value * Math.PI / 8d);
  /**
   * Applies the bottom rotation first, then the 180° flip, so the spread fans out from the
   * opposite side.
   */
  private static final Function<Double, AffineTransform> RADIAL_TOP
      = value -> {
          final AffineTransform result = new AffineTransform(FLIP_TRANSFORM);
          result.concatenate(Heat.RADIAL_BOTTOM.apply(value));
          return result;
        };
  /**
   * A sample of 1 shifts the item by half the visible width, 22 columns.
   */
  private static final Function<Double, AffineTransform> HORIZONTAL
      = value -> AffineTransform.getTranslateInstance(value * VISIBLE_COLS / 2d, 0);

  // Static propagation stuff
  private static final float[] FAST_PROPAGATION = {
      0.05f, 0.40f, 0.05f,
      0.05f, 0.3955f, 0.05f,
      0, 0, 0
  };
  /**
   * The six nonzero weights sum to 0.999, against 0.9955 for FAST_PROPAGATION, so energy fades
   * more slowly with each pass.
   */
  private static final float[] SLOW_PROPAGATION = {
      0.05f, 0.10f, 0.05f,
      0.10f, 0.599f, 0.10f,
      0, 0, 0
  };
  private static final int ALPHA_SAMPLE_BAND = 3;
  /**
   * Relative to the translated source, this 1.5x1 rectangle sits about 35 rows below it, centred
   * on x = 0.
   */
  private static final Shape HEAT_ITEM = new Rectangle2D.Double(-0.75, 34.99, 1.5, 1);

  // Static ascension stuff
  private static final int PROPAGATIONS_UNTIL_FULLY_ACTIVE = 84;
  /**
   * One row below HEAT_ITEM, so each smoke pass paints two stacked items.
   */
  private static final Shape SMOKE_ITEM = AffineTransform.getTranslateInstance(0, 1).createTransformedShape(HEAT_ITEM);
  private static final Color SMOKE_COLOR = new Color(30, 20, 0, 128);

  // Render data
  private int[] buffer = new int[VISIBLE_ROWS * VISIBLE_COLS]; // for counting non-transparent pixels
  // Per-instance members
  private final Kind kind;
  private final Buffer b1 = new Buffer(), b2 = new Buffer();
  /** Whether b1 holds the most recent state. */
  private boolean isB1PreviousBuffer = true;
  private int firstRowWithEnergy = -1;
  private int lastRowWithEnergy = -1;
  private int propagations = 0;

  public Heat(final Kind kind) {
    this.kind = kind;
  }

  public void addEnergy() {
    // Paints into the buffer the flag marks as newest, which is the one the next disperse reads.
    final Buffer buffer = isB1PreviousBuffer ? b1 : b2;
    final Graphics2D g = buffer.data.createGraphics();
    g.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_OFF);

    g.translate(22.5, 5); // position of the energy source

    final float ratio = fadeRatio();
    g.setColor(kind.smokeColor);
    // The i == 0 clause forces at least one pass even at ratio 0; at ratio 0.5 this loop runs 3
    // times (i < 2.5) and the noise loop 7 times (i < 6.5).
    for (int i = 0; i < SMOKE_COUNT * ratio || i == 0; i += 1) {
      g.fill(kind.distribute(HEAT_ITEM, ratio));
      g.fill(kind.distribute(SMOKE_ITEM, ratio));
    }
    g.setColor(kind.heatColor);
    for (int i = 0; i < NOISE_COUNT * ratio || i == 0; i += 1)
      g.fill(kind.distribute(HEAT_ITEM, ratio));
    g.dispose();
  }

  public void disperse() {
    try {
      final Buffer previous = isB1PreviousBuffer ? b1 : b2,
          next = isB1PreviousBuffer ? b2 : b1;
      // Flipping before filtering makes the flag point at next, so draw and addEnergy both use the
      // freshly filtered buffer.
      isB1PreviousBuffer = !isB1PreviousBuffer;
      kind.propagation.filter(previous.data, next.data);
      updateEnergy(next);
    } catch (final ImagingOpException ignored) {}
  }

  public void draw(final Graphics2D g, final int x, final int y, final int crop) {
    if (lastRowWithEnergy >= 0) {
      // The clip height follows the last row with energy, e.g. last row 9 and crop 0 give 40
      // pixels; crop trims further from the bottom.
      final Graphics2D clipped = (Graphics2D) g.create(x + 52, y + 124, VISIBLE_COLS * PIXEL_SCALE,
          (lastRowWithEnergy + 1) * PIXEL_SCALE - crop);
      clipped.setRenderingHints(RENDERING_HINTS);
      clipped.scale(PIXEL_SCALE, PIXEL_SCALE);
      // The lookup op recolours the raw intensities per band as the view is drawn, so the buffers
      // themselves keep uncoloured values.
      clipped.drawImage((isB1PreviousBuffer ? b1 : b2).view, kind.coloring, 0, 0);
      clipped.dispose();
    }
  }

  /**
   * Finds the first and last visible rows that contain energy, and counts propagations while any
   * energy is present.
   */
  private void updateEnergy(final Buffer buffer) {
    buffer.view.getData().getSamples(0, 0, VISIBLE_COLS, VISIBLE_ROWS, ALPHA_SAMPLE_BAND, this.buffer);
    lastRowWithEnergy = -1;
    firstRowWithEnergy = -1;
    for (int row = 0; row < VISIBLE_ROWS; row += 1) {
      for (int col = 0; col < VISIBLE_COLS; ++col) {
        final int pixel = this.buffer[row * VISIBLE_COLS + col];
        // The alpha sample ranges 0–255 and indexes the table, whose bytes are unsigned values.
        if ((kind.alphaMap[pixel] & 0xff) == 0) continue;
        lastRowWithEnergy = row;
        if (firstRowWithEnergy < 0) firstRowWithEnergy = row;
        break;
      }
    }
    // Counted only while energy is present, so fadeRatio does not ramp up while the grid is empty.
    if (lastRowWithEnergy >= 0) propagations += 1;
  }

  public boolean containsEnergy() {
    return firstRowWithEnergy >= 0;
  }

  public float fadeRatio() {
    // Ramps linearly from 0 to 1 over 84 propagations, e.g. 42 propagations give 0.5, and stays
    // capped at 1.
    return Math.min(1, propagations / (float) PROPAGATIONS_UNTIL_FULLY_ACTIVE);
  }
}
