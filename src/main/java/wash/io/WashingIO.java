package wash.io;

/**
 * The washing machine as its control program sees it: actuators, sensors and the program buttons.
 */
public interface WashingIO {

    /**
     * IDLE is the only mode in which the barrel stands still.
     */
    enum Spin { IDLE, LEFT, RIGHT, FAST }

    /** Turns the heater on or off. */
    void heat(boolean on);

    /** Opens or closes the water inlet valve. */
    void fill(boolean on);

    /** Turns the drain pump on or off. */
    void drain(boolean on);

    /** Locks or unlocks the hatch. */
    void lock(boolean on);

    /** Sets the barrel's spin: idle, slowly left or right, or fast (centrifuge). */
    void setSpinMode(Spin kind);

    /** Waits for a program button (0 stops, 1-3 start a program) and returns its number. */
    int awaitButton() throws InterruptedException;

    /** The water level: 0 is empty, 20 is full. */
    double getWaterLevel();

    /** The water temperature, in degrees Celsius. */
    double getTemperature();
}
