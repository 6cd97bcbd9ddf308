package util.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.VolatileImage;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import util.Logging;

/**
 * A scalable image that caches its appearance at a given size. That is the object should be laid out ahead of drawing
 * once the scale factor is known, at which point it will render itself to an off-screen bitmap. Subsequent requests to
 * draw the object will use this cached image.
 */
public abstract class CachedScalableImage {

    private final int unscaledWidth, unscaledHeight;
    private final int transparency;
    private final AffineTransform drawingTransform;
    private final Color backgroundColor;

    /**
     * Scale requested by the latest draw or prepareInBackground call; -1 matches no real scale, so
     * the first request always differs. Renderers reread it to detect that the target moved while
     * they worked.
     */
    private volatile double desiredScale = -1;
    /**
     * Current cached bitmap, shared between the drawing thread and the background rendering
     * thread; replaced atomically so a reader sees either the old or the new image, never a
     * half-built one.
     */
    private final AtomicReference<ScaledImage> rendered = new AtomicReference<>();

    /**
     * Constructor.
     *
     * @param unscaledWidth  width of the object being drawn, in unscaled coordinates
     * @param unscaledHeight height of the object being drawn, in unscaled coordinates
     */
    public CachedScalableImage(int unscaledWidth, int unscaledHeight) {
        this(unscaledWidth, unscaledHeight, (AffineTransform) null);
    }

    /**
      * Constructor.
      *
      * @param unscaledWidth width of the object being drawn, in unscaled coordinates
      * @param unscaledHeight height of the object being drawn, in unscaled coordinates
      * @param transform an additional transformation to apply when drawing the rendered bitmap
      */
    public CachedScalableImage(int unscaledWidth, int unscaledHeight, AffineTransform transform) {
        this(unscaledWidth, unscaledHeight, transform, null);
    }

    /**
     * Constructor.
     *
     * @param unscaledWidth width of the object being drawn, in unscaled coordinates
     * @param unscaledHeight height of the object being drawn, in unscaled coordinates
     * @param background the color to fill the background of the drawing with; if null, the drawing will be
     *        done with transparency enabled (background will be clear) and the alpha channel will be used to
     *        render translucent elements
     */
    public CachedScalableImage(int unscaledWidth, int unscaledHeight, Color background) {
        this(unscaledWidth, unscaledHeight, null, background);
    }

    /**
     * Constructor.
     *
     * @param unscaledWidth width of the object being drawn, in unscaled coordinates
     * @param unscaledHeight height of the object being drawn, in unscaled coordinates
     * @param transform an additional transformation to apply when drawing the rendered bitmap
     * @param background the color to fill the background of the drawing with; if null, the drawing will be
     *        done with transparency enabled (background will be clear) and the alpha channel will be used to
     *        render translucent elements
     */
    public CachedScalableImage(int unscaledWidth, int unscaledHeight, AffineTransform transform, Color background) {
        this.unscaledWidth = unscaledWidth;
        this.unscaledHeight = unscaledHeight;
        this.drawingTransform = transform;
        // OPAQUE lets the volatile image skip an alpha channel; TRANSLUCENT is needed so the CLEAR
        // fill below leaves a see-through background.
        transparency = background == null ? Transparency.TRANSLUCENT : Transparency.OPAQUE;
        backgroundColor = background;
    }

    /**
     * Draw the image object to the given graphics at the given position and scale.
     * This method may use an internal cached bitmap and therefore be slow the first time it is called with a given
     * scale factor.
     * @param configuration graphics configuration used to create the cached bitmap
     * @param graphics graphics to which to render the object
     * @param x horizontal position (in pixels of the drawing context)
     * @param y vertical position (in pixels of the drawing context)
     * @param scaleFactor scale at which the object is rendered
     */
    public void draw(GraphicsConfiguration configuration, Graphics2D graphics, double x, double y, double scaleFactor) {
        ScaledImage cached;
        // A volatile image can lose its contents between validation and drawing, so the draw is
        // repeated until it sticks.
        do {
            ensureScaledImageAvailable(configuration, scaleFactor);
            cached = rendered.get();
            cached.draw(graphics, x, y);
        } while (cached.image.contentsLost());
    }

    public void prepareInBackground(GraphicsConfiguration configuration, double desiredScale) {
        // Repeated requests for the same scale submit nothing, so a layout pass can call this
        // every frame cheaply.
        if (this.desiredScale != desiredScale) {
            this.desiredScale = desiredScale;
            renderingQueue.submit(new RenderingTask(this, configuration));
        }
    }

    public void invalidate() {
        // note that below will free the old image but we still have a volatile reference to it, so that could potentially cause an error
        updateScaledImage(null);
    }

    protected abstract void render(Graphics2D graphics);
    protected void onRescalingCompleted() {}

    /**
     * Drawing at a new scale first shows the bitmap at its old scale (stretched by
     * ScaledImage.draw) and queues a re-render; only a missing or invalidated bitmap is rebuilt
     * synchronously on the caller's thread.
     */
    private void ensureScaledImageAvailable(GraphicsConfiguration configuration, double desiredScale) {
        ScaledImage image = rendered.get();
        double previousScale;
        previousScale = this.desiredScale;
        this.desiredScale = desiredScale;
        if (image == null) {
            updateScaledImage(new ScaledImage(configuration));
        } else {
            int validation = image.image.validate(configuration);
            if (validation != VolatileImage.IMAGE_OK) {
                // IMAGE_RESTORED keeps the surface and only repaints it; IMAGE_INCOMPATIBLE makes
                // ScaledImage allocate a new one.
                updateScaledImage(new ScaledImage(configuration, image.image, validation));
            } else if (desiredScale != previousScale) {
                renderingQueue.submit(new RenderingTask(this, configuration));
            }
        }
    }

    /**
     * Flushes the replaced bitmap unless the new entry reuses the same VolatileImage, since
     * flushing it would discard the surface just painted.
     */
    private void updateScaledImage(ScaledImage image) {
        ScaledImage prev = rendered.getAndSet(image);
        if (prev != null && (image == null || prev.image != image.image)) {
            prev.image.flush();
        }
    }

    private class RenderingTask implements Runnable {
        final CachedScalableImage owner;
        final GraphicsConfiguration gc;
        final long timestamp = System.currentTimeMillis();

        public RenderingTask(CachedScalableImage owner, GraphicsConfiguration gc) {
            this.owner = owner;
            this.gc = gc;
        }

        @Override
        public void run() {
            ScaledImage current = rendered.get();
            // The task may run long after submission, by which time a synchronous draw can already
            // have produced the wanted scale; then nothing is rendered.
            if (current == null || desiredScale != current.scale) {
                updateScaledImage(new ScaledImage(gc));
                onRescalingCompleted();
            }
        }
    }

    private class ScaledImage {

        private final VolatileImage image;
        private final double scale;

        public ScaledImage(GraphicsConfiguration configuration) {
            this(configuration, null, VolatileImage.IMAGE_INCOMPATIBLE);
        }

        /**
         * Renders at desiredScale; if desiredScale changes during the render, or the surface is
         * lost, the loop renders again so the stored scale always matches the pixels.
         */
        public ScaledImage(GraphicsConfiguration configuration, VolatileImage reuse, int validation) {
            double targetScale;
            do {
                targetScale = desiredScale;
                // Rounded up so the bitmap covers the whole object, e.g. width 101 at scale 1.5
                // gives 152 pixels, not 151.
                int scaledW = (int)Math.ceil(unscaledWidth * targetScale);
                int scaledH = (int)Math.ceil(unscaledHeight * targetScale);

                // A same-sized compatible surface is repainted in place; any other case needs a
                // new allocation and the old one is flushed first.
                if (reuse == null || validation == VolatileImage.IMAGE_INCOMPATIBLE || reuse.getWidth() != scaledW || reuse.getHeight() != scaledH) {
                    if (reuse != null) {
                        reuse.flush();
                    }
                    reuse = configuration.createCompatibleVolatileImage(scaledW, scaledH, transparency);
                    validation = reuse.validate(configuration);
                }

                Graphics2D g = reuse.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                if (backgroundColor != null) {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, scaledW, scaledH);
                } else {
                    // CLEAR zeroes every pixel including alpha; the colour is irrelevant. SRC_OVER
                    // is restored so render() composites normally.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
                    g.setColor(new Color(255, 255, 255, 255));
                    g.fillRect(0, 0, scaledW, scaledH);
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                }

                g.scale(targetScale, targetScale);

                Logging.log("rendering %dx%d bitmap for %s (in %s)", scaledW, scaledH, CachedScalableImage.this, SwingUtilities.isEventDispatchThread() ? "EDT" : "background");
                render(g);
                g.dispose();
            } while (reuse.contentsLost() || targetScale != desiredScale);
            image = reuse;
            scale = targetScale;
        }

        private void draw(Graphics2D g, double x, double y) {
            AffineTransform transform = AffineTransform.getTranslateInstance(x, y);
            // The bitmap holds pixels at its own scale, so dividing by it maps back to unscaled
            // units; the caller's Graphics2D applies the current on-screen scale.
            transform.scale(1 / scale, 1 / scale);
            if (drawingTransform != null) {
                transform.concatenate(drawingTransform);
            }
            Object restore = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            // Nearest neighbour keeps the pre-rendered pixels sharp; the previous hint is put back
            // afterwards unless it was unset.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(image, transform, null);
            if (restore != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, restore);
            }
        }
    }

    private static class RenderingQueue {
        private static final int GRACE_PERIOD = 500;

        private final Queue<RenderingTask> q = new LinkedList<>();

        /**
         * Returns a task only once it is GRACE_PERIOD ms old, so a burst of scale changes during
         * zooming renders once for the final scale.
         */
        private synchronized Runnable awaitTask() throws InterruptedException {
            RenderingTask task = q.poll();
            long now = System.currentTimeMillis();
            while (task == null || task.timestamp + GRACE_PERIOD > now) {
                if (task == null) {
                    wait();
                    task = q.poll();
                } else {
                    // The head task stays queued while waiting; a newer submit for the same owner
                    // removes it, so re-polling would skip it.
                    wait(task.timestamp + GRACE_PERIOD - now);
                }
                now = System.currentTimeMillis();
            }
            return task;
        }

        private synchronized void submit(RenderingTask task) {
            // Keeps at most one pending task per image; the newest supersedes older ones since all
            // render the current desiredScale anyway.
            q.removeIf(t -> t.owner == task.owner);
            q.add(task);
            notifyAll();
        }
    }

    private static final RenderingQueue renderingQueue = new RenderingQueue();

    static {
        // One shared worker renders all images serially; the class's static initializer starts it,
        // so it lives for the whole process. It is a daemon, so that it does not keep the process
        // alive once the last window has closed.
        Thread worker = new Thread(() -> {
            try {
                for (;;) {
                    renderingQueue.awaitTask().run();
                }
            } catch (InterruptedException ie) {
                throw new Error(ie);
            }
        }, "CachedScalableImage rendering thread");
        worker.setDaemon(true);
        worker.start();
    }

}
