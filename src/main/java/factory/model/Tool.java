package factory.model;

/** A tool beside the conveyor belt: the press or the paint gun. */
public interface Tool {

    /** Blocks until a new widget of the given kind is under the tool. */
    void waitFor(Widget widget);

    /** Performs one cycle of the tool and blocks until it is done. */
    void performAction();
}
