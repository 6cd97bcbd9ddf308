/*
 * Sets up a golden egg as a round widget with an 18-unit bottom, a 32-unit top and orange colours,
 * and it reports any paint on it as a fault.
 */
package factory.view.widgets;

import factory.control.Simulation;
import factory.model.Widget;

import java.awt.Color;
import java.util.concurrent.ThreadLocalRandom;

public class GoldenEggView extends RoundWidgetView {

    private static final int EGG_BOTTOM_HEIGHT = 18, EGG_TOP_HEIGHT = 32;
    private static final Color EGG_COLOR = new Color(0xffb450);
    private static final Color EGG_REFLECTION = new Color(0xffffb4);

    public GoldenEggView(final Simulation<WidgetView> sim) {
        // Each egg draws its own value from [0.5, 1.0).
        super(Widget.GOLDEN_EGG, sim, EGG_BOTTOM_HEIGHT, EGG_TOP_HEIGHT, EGG_COLOR,
                EGG_REFLECTION, 0.5 + 0.5 * ThreadLocalRandom.current().nextDouble(),
                1.0, 0.1, true);
    }

    @Override
    public final String paintStatus() {
        return (paintRatio > 0.0) ? "painted" : null;
    }

}
