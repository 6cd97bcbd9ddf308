/*
 * Sets the speed of a SimulationClock from an integer slider position: the halt position sets rate
 * 0, the top position sets an infinite rate when isMax is true, and any other value v sets 2^v.
 * Labels mark halt, 0 ("1x") and the top. A mouse press jumps straight to the clicked position.
 * Key events step or pick positions only if some component passes them in, because the slider
 * makes itself non-focusable and never adds itself as a key listener.
 */
package util.ui;

import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.abs;
import static java.lang.Math.pow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.plaf.SliderUI;
import javax.swing.plaf.basic.BasicSliderUI;

import util.SimulationClock;

/*
 * A RateSlider is used to control the speed of a SimulationClock.
 */
public class RateSlider extends JSlider implements KeyListener
{
	/**
	 * The value is an exponent of BASE, not a rate: the fallback 0 means 2^0 = 1x.
	 */
	private static final int DEFAULT_RATE = Integer.getInteger("se.lth.cs.simulation_default_rate", 0);
	
	private static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 10);
	private static final Color TEXT_COLOR = Color.GRAY;
	private static final double BASE = 2.0;
	
	private final int haltSetting;
	
	public RateSlider(SimulationClock clock)
	{
		// Default range -4..6 with labelled ticks every 2: -4 halts, -3 gives 1/8x, 5 gives 32x,
		// and 6 gives an infinite rate.
		this(clock, -4, 6, 2, true);
	}
	
	public RateSlider(SimulationClock clock, int halt, int inf, int tickSpacing, boolean isMax)
	{
		super(SwingConstants.VERTICAL, halt, inf, 0);
		this.haltSetting = halt;
		setSnapToTicks(true);
		setPaintTicks(true);
		setPaintLabels(true);
		setFocusable(false);
		setMinorTickSpacing(1);
		setMajorTickSpacing(tickSpacing);
		// The labels are made in the order "0", "1x", "+", and the next line hands them out in the
		// order halt, 0, inf. If halt or inf equals 0, the later put replaces the earlier label
		// for that key.
		Iterator<JLabel> ts = Stream.of("0", "1x", "+").map(JLabel::new).peek(l -> l.setFont(FONT)).peek(l -> l.setForeground(TEXT_COLOR)).collect(Collectors.toList()).iterator();
		Hashtable<Integer, Component> labels = new Hashtable<>();
		Stream.of(halt, 0, inf).forEach(i -> labels.put(i, ts.next()));
		setLabelTable(labels);
		// These overrides take effect only under the Nimbus look and feel.
		UIDefaults overrides = new UIDefaults();
		overrides.put("Slider.tickColor", Color.LIGHT_GRAY);
		putClientProperty("Nimbus.Overrides", overrides);
		putClientProperty("JComponent.sizeVariant", "mini");
		addChangeListener(event -> {
			int value = getValue();
			// The halt test comes before the others. Example: a value of -2 sets pow(2, -2) =
			// 0.25.
			if (value == halt)
				clock.setRate(0.0);
			else if (value == inf && isMax)
				clock.setRate(POSITIVE_INFINITY);
			else
				clock.setRate(pow(BASE, value));
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event)
			{
				// valueForYPosition exists only on BasicSliderUI, so other UIs keep their own
				// click handling.
				SliderUI abstractUI = getUI();
				if (abstractUI instanceof BasicSliderUI)
				{
					BasicSliderUI ui = (BasicSliderUI) abstractUI;
					setValue(ui.valueForYPosition(event.getY()));
				}
			}
		});
		// The second lambda puts setValue(DEFAULT_RATE) on the Swing thread. It is paired with a
		// test that the clock's rate is within 1e-3 of 1.0.
		clock.when(() -> abs(clock.getRate() - 1.0) < 1e-3, () -> SwingUtilities.invokeLater(() -> setValue(DEFAULT_RATE)));
		setValue(DEFAULT_RATE);
	}
	
	@Override
	public void keyTyped(KeyEvent event)
	{
		// Typed '-' and '+' move one step and stop at the ends of the range.
		switch (event.getKeyChar())
		{
			case '-':
				int valueDown = getValue();
				if (valueDown > getMinimum())
					setValue(valueDown - 1);
				break;
			case '+':
				int valueUp = getValue();
				if (valueUp < getMaximum())
					setValue(valueUp + 1);
				break;
		}
	}

	@Override
	public void keyPressed(KeyEvent event)
	{
		// Digit keys pick fixed exponents: 0 halts, 1 gives 1x, 2–3 give 2x, 4–7 give 4x, and 8–9
		// give 8x.
		switch(event.getKeyCode())
		{
			case KeyEvent.VK_0:
				setValue(haltSetting);
				break;
			case KeyEvent.VK_1:
				setValue(0);
				break;
			case KeyEvent.VK_2:
			case KeyEvent.VK_3:
				setValue(1);
				break;
			case KeyEvent.VK_4:
			case KeyEvent.VK_5:
			case KeyEvent.VK_6:
			case KeyEvent.VK_7:
				setValue(2);
				break;
			case KeyEvent.VK_8:
			case KeyEvent.VK_9:
				setValue(3);
				break;
			case KeyEvent.VK_UP:
			case KeyEvent.VK_KP_UP:
				int value = getValue();
				if (value < getMaximum())
					setValue(value + 1);
				break;
			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_KP_DOWN:
				value = getValue();
				if (value > getMinimum())
					setValue(value - 1);
				break;
		}
	}

	@Override
	public void keyReleased(KeyEvent event)
	{
		// not used
	}
}
