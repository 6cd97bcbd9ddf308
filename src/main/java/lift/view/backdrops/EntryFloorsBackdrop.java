package lift.view.backdrops;

import java.awt.Graphics2D;

/**
 * Backdrop for the building entry floors.
 */
public class EntryFloorsBackdrop extends Backdrop {

    private final int nbrFloors;

    /**
     * Creates an instance for the specified number of floors.
     * @param nbrFloors number of floors to display.
     */
    public EntryFloorsBackdrop(int nbrFloors) {
        // Each floor is 105 units tall. A left wing draws from x = -26, so the stacked floors
        // start at the image's left edge.
        super(0, 378, 105 * nbrFloors, true);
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
            g.setStroke(ACCENT_LINE_STROKE);
            g.draw(wallEdge);
            // The translation accumulates across iterations, so each pass draws the next floor 105
            // units lower.
            g.translate(0, 105);
        }
    }
}
