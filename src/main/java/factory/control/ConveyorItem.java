package factory.control;

import factory.model.Widget;

/**
 * Common superclass for any special kinds of items that can be added to the conveyor. Provides basic
 * life cycle-related events and checks.
 *
 */
public abstract class ConveyorItem {
    /** How wide does an item appear in the graphics? */
    public static final int WIDTH = 30;
    /** Which kind of widget is this? */
    public final Widget kind;
    /** Where is the item located? */
    public volatile double position;
    /** How much paint is painted onto the item so far? */
    protected volatile double paintRatio;
    /** How much of the item has already been smashed? */
    protected volatile double cutRatio;

    /**
     * Position starts at 0 until the conveyor assigns one on dispensing.
     */
    public ConveyorItem(Widget kind) {
        this.kind = kind;
    }
    /**
     * Performs what it takes so that the item should get squashed by the press at the given
     * extent.
     */
    public abstract void squash(double extent, Debris debris);
    /**
     * Checks whether the press tip, at the given horizontal offset from the item and the given
     * height, touches the item.
     */
    public abstract boolean hit(double whereFromCenter, double size);
    /**
     * @param cutRatio How much the item has been smashed
     */
    public void smash(double cutRatio, Debris debris) {
        // Any positive ratio marks the item smashed. The conveyor passes the press extent, which
        // is always above 0 on a hit.
        this.cutRatio = cutRatio;
    }
    /**
     * @param paintRatio How much the item has been painted
     */
    public void paint(double paintRatio) {
        // Overwrites rather than adds. Callers pass the cumulative coverage, capped at 1.
        this.paintRatio = paintRatio;
    }

    //------------------------------------------------------------------------------------------

    public void setState(double cutRatio, double paintRatio) {
        this.cutRatio = cutRatio;
        this.paintRatio = paintRatio;
    }

    /**
     * @return {@code true} if the item has been smashed by the press, {@code false} otherwise.
     */
    public boolean isSmashed() {
        // A ratio of exactly 0 leaves the item unsmashed.
        return cutRatio > 0;
    }
}
