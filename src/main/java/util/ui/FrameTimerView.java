/*
 * Builds and runs one Swing window of graphics-timing measurements, configured by a system
 * property that is read once when the class loads. A zero or absent value disables it, a negative
 * value gives a minimal layout with rate text only, and a positive value adds CPU and EDT load
 * graphs plus frame-time histograms. display lazily creates the shared frame and adds one
 * StatisticsPanel per titled FrameTimer; Swing timers then sample load every 50 ms and repaint the
 * statistics panels about every 16 ms. Probes post on/off events to a shared queue that colors the
 * load bars, and painting time is summed in a shared overhead counter that the EDT load sampler
 * subtracts and resets.
 */
package util.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import util.ThreadUtil;

public class FrameTimerView {

	private static final String GRAPHICS_INSTRUMENTATION_KEY = "se.lth.cs.instrument_graphics";
	private static final int GRAPHICS_INSTRUMENTATION_NONE = 0;
	private static final int GRAPHICS_INSTRUMENTATION_MINIMAL = -1;
	public static final int GRAPHICS_INSTRUMENTATION_PERIOD = getConfig();

	// the property holds the period in ms; unset means no instrumentation, an unparsable value the minimal view
	private static final int getConfig() {
		String value = System.getProperty(GRAPHICS_INSTRUMENTATION_KEY);
		if (value == null)
			return GRAPHICS_INSTRUMENTATION_NONE;
		try {
			// A parsed negative number also ends up in the minimal layout, since callers only test
			// > -1 and != 0; for example -5 fails > -1 in PANEL_SIZE and display.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return GRAPHICS_INSTRUMENTATION_MINIMAL;
		}
	}

	/**
	 * One on/off change of a probe, stamped in wall-clock milliseconds so it can be compared with
	 * sample times in LoadPanel.paintComponent.
	 */
	private static class ProbeEvent {
		public final ViewProbe p;
		public final long timestamp;
		public final boolean active;

		public ProbeEvent(ViewProbe p, long timestamp, boolean active) {
			this.p = p;
			this.timestamp = timestamp;
			this.active = active;
		}
	}

	/**
	 * Appended only from invokeLater tasks, so this plain LinkedList is touched only on the EDT;
	 * LoadPanel walks it from the front in queue order.
	 */
	private static final Deque<ProbeEvent> probeEvents = new LinkedList<>();

	/**
	 * Histogram geometry: 18 ms, 10 bars per ms, 3 px per bar gives an 18*10*3 = 540 px wide chart
	 * inside the 570 px logical panel.
	 */
	private static final int MAX_MILLIS = 18;
	private static final int BARS_PER_MILLIS = 10;
	private static final int BAR_WIDTH = 3;
	private static final int WINDOW_DEFAULT_WIDTH = 500;
	/**
	 * Integer division makes this 16, not 16.67.
	 */
	private final static int FRAMETIMES_REFRESH_PERIOD = 1000 / 60; // =16ms
	private final static int LOAD_REFRESH_PERIOD = 50; // [20Hz]

	/**
	 * The time is taken on the calling thread, while the queue append is deferred to the EDT.
	 */
	private static class ViewProbe implements FrameTimer.Probe {
		public final Color color;

		private ViewProbe(Color color) {
			this.color = color;
		}

		@Override
		public void on() {
			long now = System.currentTimeMillis();
			SwingUtilities.invokeLater(() -> probeEvents.addLast(new ProbeEvent(this, now, true)));
		}

		@Override
		public void off() {
			long now = System.currentTimeMillis();
			SwingUtilities.invokeLater(() -> probeEvents.addLast(new ProbeEvent(this, now, false)));
		}
	}

	/**
	 * Logical drawing size; panels draw in these coordinates and scale them to their real size
	 * with xscale and yscale.
	 */
	static final Dimension PANEL_SIZE =
			FrameTimerView.GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_MINIMAL
					? new Dimension(570, 300)
					: new Dimension(200, 100);

	static class StatisticsPanel extends JPanel {

		private static final int SCALE_DISPLAY_HEIGHT = 16;

		private final List<FrameTimer.Sample> samples = new LinkedList<>();

		private final FrameTimer timer;

		double xscale = 1.0;
		double yscale = 1.0;

		StatisticsPanel(FrameTimer timer) {
			// A null layout means the button gets no automatic position; componentResized places
			// it by hand.
			super(null);
			setPreferredSize(PANEL_SIZE);
			setBackground(Color.WHITE);
			setOpaque(true);

			this.timer = timer;

			JButton button = new JButton("drop frames");
			button.addActionListener(e -> timer.simulateFramesDropped());
			add(button);

			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// Real size over logical size; for example a panel resized to 1140 px wide
					// gives xscale 2.0, so the 540 px grid edge is drawn at 1080.
					xscale = (double)getWidth() / PANEL_SIZE.width;
					yscale = (double)getHeight() / PANEL_SIZE.height;
					if (button != null) {
						// The button is a child component, not drawn through g2.scale, so it is
						// placed in real pixels 160 px from the right edge.
						button.setBounds(getWidth() - 160, 10 + 40, 140, 30);
					}
					repaint();
				}
			});
		}

		@Override
		public void paintComponent(Graphics g) {
			long now = System.currentTimeMillis();
			super.paintComponent(g);

			// draw graphics using measured values:
			// - show details about distribution of frame times for the last X ms
			// - show current average frame rate

			Graphics2D g2 = (Graphics2D)g;
			// Saved so the scale can be undone at the end, leaving anything painted later with
			// this Graphics unscaled.
			final AffineTransform at = g2.getTransform();
			g2.scale(xscale, yscale);

			samples.removeIf(x -> x.t < now - GRAPHICS_INSTRUMENTATION_PERIOD);

			if (timer != null) {
				if (GRAPHICS_INSTRUMENTATION_PERIOD > 0) {
					FrameTimer.Statistics stats = timer.collectFrameStatistics(MAX_MILLIS, BARS_PER_MILLIS);

					// draw grid to encode real time (in division for each ms) and relative amounts:
					g.setColor(Color.LIGHT_GRAY);
					// Grid line i sits at i*30 px, which lines up with bar 10*i, marking i ms.
					for (int i = 1; i <= MAX_MILLIS; i++)
						g.drawLine(i * BAR_WIDTH * BARS_PER_MILLIS, 0, i * BAR_WIDTH * BARS_PER_MILLIS, PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT - 1);
					// draw the frametimes measured:
					if (stats.max > 0) {
						for (int i = 0; i < stats.counts.length; i++) {
							// Heights are normalized to the largest count; the tallest bar fills
							// 300-16 = 284 px, and a count of 5 with max 20 gives round(5*284/20)
							// = 71 px.
							int length = (int)Math.round((double)(stats.counts[i] * (PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT)) / stats.max);
							// When the 95th-percentile bucket equals the median bucket, the red
							// branch never applies and only the median bar stands out.
							if (i == stats.median)
								g.setColor(Color.BLACK);                    // median
							else if (i >= stats.percentile95 && stats.percentile95 != stats.median)
								g.setColor(Color.RED);                        // %95 percentile
							else
								g.setColor(DISTRIBUTION_COLOR);
							// Bars are 2 px wide on a 3 px stride, leaving a 1 px gap between
							// them.
							g.fillRect(i * BAR_WIDTH, (PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT) - length, 2, length);
						}
					}

					// draw scale:
					g.setColor(Color.BLACK);
					FontMetrics fontMetrics = g.getFontMetrics();
					for (int i = 1; i <= MAX_MILLIS; i++) {
						String textValue = Integer.toString(i);
						g.drawString(textValue,
								i * BAR_WIDTH * BARS_PER_MILLIS - fontMetrics.stringWidth(textValue) / 2,
								SwingAccess.verticallyAlignedStringY(PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT + 8, fontMetrics));
					}
				}

				final int measuredRate = timer.getMeasuredRate();
				// Text is drawn only when the measured rate is zero or more.
				if (measuredRate >= 0) {
					final int selectedRate = timer.getSelectedRate();
					FrameTimer.Quality q = timer.currentQuality();
					String text = String.format(Locale.US,"%d / %d fps [%s]", measuredRate, selectedRate, q);
					g.setFont(FPS_FONT);
					final FontMetrics fontMetrics = g.getFontMetrics();
					final int sw = fontMetrics.stringWidth(text);
					// Right-aligned 20 px from the logical right edge, with its baseline one font
					// height from the top.
					g.drawString(text,
							PANEL_SIZE.width - sw - 20,
							fontMetrics.getHeight()
					);
				}
			}

			g2.setTransform(at);
			// Painting milliseconds are added here so EdtLoadPanel can exclude them from the EDT
			// load.
			FrameTimerView.overhead += System.currentTimeMillis() - now;
		}
	}

	private static final List<StatisticsPanel> statisticsPanels = new ArrayList<>();

	private static final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

	static abstract class LoadPanel extends JPanel {

		protected static final int LABEL_WIDTH = 30;

		/**
		 * With the full layout this is (570-30)/3 = 180 bar slots; the trimming in addSample keeps
		 * at most 179 samples, about 9 s at one sample per 50 ms.
		 */
		protected static final int MAX_NBR_SAMPLES = (PANEL_SIZE.width - LABEL_WIDTH) / BAR_WIDTH;

		protected final Deque<FrameTimer.Sample> samples = new LinkedList<>();

		protected double xscale = 1.0;
		protected double yscale = 1.0;

		protected LoadPanel() {
			setPreferredSize(FrameTimerView.PANEL_SIZE);
			setBackground(Color.WHITE);
			setOpaque(true);
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					xscale = (double)getWidth() / PANEL_SIZE.width;
					yscale = (double)getHeight() / PANEL_SIZE.height;
					repaint();
				}
			});
		}

		public abstract void addSample();

		@Override
		protected void paintComponent(Graphics g) {
			long now = System.currentTimeMillis();
			super.paintComponent(g);

			Graphics2D g2 = (Graphics2D)g;
			g2.scale(xscale, yscale);

			List<ViewProbe> currentlyActive = new ArrayList<>();
			Iterator<ProbeEvent> itProbeEvents = probeEvents.iterator();
			ProbeEvent nextProbeEvent = itProbeEvents.hasNext() ? itProbeEvents.next() : null;
			// Starts so the newest sample lands in the last slot before the label column; with 100
			// samples the first bar is in slot 80.
			int xkoordinat = MAX_NBR_SAMPLES - samples.size();
			for (FrameTimer.Sample s : samples) {
				// update current color depending on whether some probes have been added or removed since the last sample:
				while (nextProbeEvent != null && nextProbeEvent.timestamp < s.t) {
					if (nextProbeEvent.active)
						currentlyActive.add(nextProbeEvent.p);
					else
						currentlyActive.remove(nextProbeEvent.p);
					nextProbeEvent = itProbeEvents.hasNext() ? itProbeEvents.next() : null;
				}
				g2.setColor(currentlyActive.isEmpty() ? Color.LIGHT_GRAY : currentlyActive.get(0).color);

				// draw sample value:
				final int length = (int)Math.round(s.duration * PANEL_SIZE.height);
				g2.fillRect(xkoordinat * BAR_WIDTH, PANEL_SIZE.height - length, BAR_WIDTH, length);
				xkoordinat++;
			}

			// draw horizontal grid and percentages at the right axis:
			FontMetrics fontMetrics = g2.getFontMetrics();
			for (int i = 10; i < 100; i += 10) {
				// Measured from the bottom, so the 10% line is at y = 90*300/100 = 270.
				final int y = (100 - i) * PANEL_SIZE.height / 100;
				g.setColor(Color.GRAY);
				g2.drawLine(0, y, PANEL_SIZE.width - LABEL_WIDTH - 1, y);
				g.setColor(Color.BLACK);
				g2.drawString(String.format("%2d%%", i), PANEL_SIZE.width - LABEL_WIDTH, SwingAccess.verticallyAlignedStringY(y, fontMetrics));
			}

			FrameTimerView.overhead += System.currentTimeMillis() - now;
		}
	}

	private static class CpuLoadPanel extends LoadPanel {

		@Override
		public void addSample() {
			double load;
			// The com.sun bean reports this process's CPU load as a 0..1 fraction of all cores;
			// the fallback is the system load average, which is not on that scale.
			if (osBean instanceof com.sun.management.OperatingSystemMXBean)
				load = ((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuLoad();
			else
				load = osBean.getSystemLoadAverage();
			samples.addLast(new FrameTimer.Sample(load));

			// Trimming while size >= max leaves at most MAX_NBR_SAMPLES - 1 entries.
			while (samples.size() >= MAX_NBR_SAMPLES) {
				samples.removeFirst();
			}
			repaint();
		}
	}

	private static class EdtLoadPanel extends LoadPanel {

		/**
		 * -1 marks that no previous sample exists yet, so the first call only records a baseline.
		 */
		private long lastSample = -1;
		private long timeOfLastSample = -1;

		@Override
		public void addSample() {
			final long now = System.nanoTime();
			// save the previous sample values before we lose them:
			final long previousSampleTime = timeOfLastSample;
			final long previousSample = lastSample;
			// read the CPU time used so far by the current thread:
			long threadCpuTime = ThreadUtil.getCurrentThreadCpuTime();
			// only do something if we had been running before (because we can only compute diff to a previous sample):
			if (previousSampleTime >= 0) {
				// Wall-clock span in nanoseconds, matching the nanosecond CPU time below.
				final long timeSpan = now - previousSampleTime;
				// leave out the time spent painting the measurement panels themselves, which is
				// counted in ms
				// may be negative because the overhead is subtracted
				final long busyNanos = threadCpuTime - previousSample - FrameTimerView.overhead * 1000000;
				// Reset so each painted millisecond is subtracted only once.
				FrameTimerView.overhead = 0;

				// this measures the load over the last round (i.e between previousSampleTime and now).
				samples.addLast(new FrameTimer.Sample((double)busyNanos / timeSpan));
				while (samples.size() >= MAX_NBR_SAMPLES) {
					samples.removeFirst();
				}
				repaint();
			}

			lastSample = threadCpuTime;
			timeOfLastSample = now;
		}
	}

	/**
	 * Set once by display and holds the main panel; the shared constraints' gridy is bumped for
	 * each added panel so each panel gets its own row.
	 */
	private static Container grid;
	private static final GridBagConstraints constraints = new GridBagConstraints();

	private static JPanel createFrame() {
		JFrame frame = new JFrame("Graphics measurements");
		// GridBagLayout stacks the full layout in rows, while the minimal layout just flows panels
		// from the left.
		JPanel maingrid = new JPanel(FrameTimerView.GRAPHICS_INSTRUMENTATION_PERIOD > 0 ? new GridBagLayout() : new FlowLayout(FlowLayout.LEADING));
		frame.add(maingrid, BorderLayout.CENTER);
		constraints.gridy = 1;
		constraints.gridx = 1;
		constraints.weightx = constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = 1;
		if (FrameTimerView.GRAPHICS_INSTRUMENTATION_PERIOD > 0) {
			EdtLoadPanel edtPanel = new EdtLoadPanel();
			CpuLoadPanel cpuPanel = new CpuLoadPanel();
			JPanel cpuPanelWrapper = new JPanel(new BorderLayout());
			cpuPanelWrapper.add(cpuPanel);
			cpuPanelWrapper.setBorder(BorderFactory.createTitledBorder("JVM load on CPU (100% = " + Runtime.getRuntime().availableProcessors() + " cores busy)"));
			maingrid.add(cpuPanelWrapper, constraints);
			constraints.gridy++;
			JPanel edtPanelWrapper = new JPanel(new BorderLayout());
			edtPanelWrapper.add(edtPanel);
			edtPanelWrapper.setBorder(BorderFactory.createTitledBorder("EDT load (100% = one core busy running EDT)"));
			maingrid.add(edtPanelWrapper, constraints);

			// Swing timers fire on the EDT, so the thread CPU time read in EdtLoadPanel.addSample
			// is the EDT's.
			Timer t = new Timer(LOAD_REFRESH_PERIOD, e -> {
				edtPanel.addSample();
				cpuPanel.addSample();
			});
			t.start();

			// The window is made as tall as the screen and maximized vertically to fit the stacked
			// graphs.
			frame.setPreferredSize(new Dimension(WINDOW_DEFAULT_WIDTH, Toolkit.getDefaultToolkit().getScreenSize().height));
			frame.setExtendedState(Frame.NORMAL | Frame.MAXIMIZED_VERT);
		}

		Timer t = new Timer(FRAMETIMES_REFRESH_PERIOD, e -> {
			for (StatisticsPanel statisticsPanel : statisticsPanels) {
				statisticsPanel.repaint();
			}
		});
		t.start();

		// Closing this window ends the whole JVM.
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.pack();
		frame.setLocation(0, 0);
		frame.setVisible(true);

		return maingrid;
	}

	/**
	 * True for any period above -1, which includes the disabled value 0.
	 */
	public static final boolean NEEDS_CPU_THREAD_TIME = GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_MINIMAL;
	private static long overhead = 0;

	private static final Color DISTRIBUTION_COLOR = new Color(0.9f, 0.9f, 0.9f);

	private static final Font FPS_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 20);

	static void display(String title, FrameTimer timer) {
		if (GRAPHICS_INSTRUMENTATION_PERIOD != GRAPHICS_INSTRUMENTATION_NONE) {
			if (grid == null) {
				grid = createFrame();
			}

			// A null title adds no panel; the call then only ensures the frame exists.
			if (title != null) {
				JPanel wrapper = new JPanel(new BorderLayout());
				if (FrameTimerView.GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_MINIMAL) {
					constraints.gridwidth = 1;
					constraints.weighty = constraints.weightx = 1;
					constraints.anchor = GridBagConstraints.CENTER;
					constraints.ipady = 0;
					constraints.gridy++;
					StatisticsPanel sp = new StatisticsPanel(timer);
					statisticsPanels.add(sp);
					wrapper
							.setBorder(BorderFactory.createTitledBorder("" + (title == null ? "" : title + ": ") + "last " +
									(FrameTimerView.GRAPHICS_INSTRUMENTATION_PERIOD % 1000 == 0 ? FrameTimerView.GRAPHICS_INSTRUMENTATION_PERIOD / 1000 + "s" :
											FrameTimerView.GRAPHICS_INSTRUMENTATION_PERIOD + "ms") +
									" (black=median, red=top 5%)"));
					wrapper.add(sp, BorderLayout.CENTER);
					grid.add(wrapper, constraints);
				} else {
					StatisticsPanel sp = new StatisticsPanel(timer);
					statisticsPanels.add(sp);

					if (title != null)
						wrapper.setBorder(BorderFactory.createTitledBorder(title));

					wrapper.add(sp, BorderLayout.CENTER);
					grid.add(wrapper);
					// FlowLayout does not grow the frame by itself, so it is repacked after each
					// panel is added.
					SwingUtilities.getWindowAncestor(grid).pack();
				}
			}

		}
	}

	/**
	 * Each probe's color is used for load bars drawn while it is on.
	 */
	static FrameTimer.Probe createProbe(Color color) {
		return new ViewProbe(color);
	}
}
