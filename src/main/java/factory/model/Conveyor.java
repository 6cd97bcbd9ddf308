package factory.model;

/** The conveyor belt that carries widgets past the tools. */
public interface Conveyor {

    /** Starts the belt. */
    void on();

    /** Stops the belt. */
    void off();
}
