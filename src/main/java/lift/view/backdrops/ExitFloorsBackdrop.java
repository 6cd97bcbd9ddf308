package lift.view.backdrops;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Backdrop for the building exit floors.
 */
public class ExitFloorsBackdrop extends Backdrop {

    /** The exit corridor's width. */
    public static final int WIDTH = 256;

    private final int nbrFloors;

    /**
     * Creates an instance for the specified number of floors.
     * @param nbrFloors number of floors to display.
     */
    public ExitFloorsBackdrop(int x, int nbrFloors) {
        // flush keeps the full 256 width because an exit wing has no right margin. The wall edge
        // is not drawn here, unlike the entry floors.
        super(x, WIDTH, 105 * nbrFloors, false, true, Color.LIGHT_GRAY);
        this.nbrFloors = nbrFloors;
    }

    @Override
    protected void render(Graphics2D g) {
        for(int i = 0; i < nbrFloors; i++) {
            g.setPaint(WALL_PAINT);
            g.fill(wall);
            g.setColor(FLOOR_COLOR);
            g.fill(floor);
            g.setColor(FLOOR_EDGE_COLOR);
            g.fill(floorEdge);
            g.translate(0, 105);
        }
    }
}
