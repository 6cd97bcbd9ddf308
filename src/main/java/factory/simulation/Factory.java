package factory.simulation;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.test.FactoryTest;
import factory.view.FactoryView;

import util.ui.GraphicsAcceleration;

/**
 * This class represents an actual widget factory that can be controlled via the interfaces in the
 * factory.model package.
 */
public class Factory
{
    static {
        GraphicsAcceleration.enable();
    }

    /**
     * Both flags are volatile because enableTestMode and the constructor may run on different
     * threads. Test mode can only be switched on while instanceCreated is still false.
     */
    private static volatile boolean testModeEnabled = false;
    private static volatile boolean instanceCreated = false;

    /**
     * Enables the "test mode" that is used to test the threading of a factory implementation.
     * <p>
     * This method can only be called before any instance of this class is created. Calling this
     * method will enable test mode for all instances created thereafter.
     */
    public static void enableTestMode() {
        if (Factory.instanceCreated)
            throw new Error("must enable test mode before creating Factory objects");
        Factory.testModeEnabled = true;
    }

    private final Conveyor conveyor;
    private final Tool press;
    private final Tool painter;

    public Factory() {
        // This is set before testModeEnabled is read, so an enableTestMode call after this point
        // throws instead of silently not applying.
        Factory.instanceCreated = true;
        // In test mode the conveyor and tools come from FactoryTest, which checks how they are
        // used across threads, and no simulation view is built.
        if (Factory.testModeEnabled) {
            FactoryTest test = new FactoryTest();
            this.conveyor = test.getConveyor();
            this.press = test.getPressTool();
            this.painter = test.getPaintTool();
        }
        else {
            FactoryView view = new FactoryView();
            view.startSimulation();
            this.conveyor = view.getConveyor();
            this.press = view.getPressTool();
            this.painter = view.getPaintTool();
        }
    }

    public Conveyor getConveyor() {
        return this.conveyor;
    }

    public Tool getPressTool() {
        return this.press;
    }

    public Tool getPaintTool() {
        return this.painter;
    }

}
