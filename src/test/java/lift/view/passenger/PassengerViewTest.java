/*
 * Builds PassengerViews on one LiftState, setting doors and cage height directly instead of
 * through a view. It checks the messages thrown for entering through closed doors, exiting at a
 * floor other than the destination, and calls made in the wrong state.
 */
package lift.view.passenger;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import lift.model.LiftState;
import util.ui.FrameTimer;

/** A passenger's checks, with the lift set by hand and time running without waits. */
class PassengerViewTest {

    private final LiftState lift = new LiftState(3, 2);
    /**
     * The timer's callback does nothing; the timer is only needed to construct each view.
     */
    private final FrameTimer frameTimer = new FrameTimer("test", () -> { });

    PassengerViewTest() {
        lift.clock.setRate(Double.POSITIVE_INFINITY);
    }

    /**
     * Only the start of the message is compared, so text after it is not pinned.
     */
    private static void assertThrowsWith(String message, Runnable call) {
        IllegalStateException e = assertThrows(IllegalStateException.class, call::run);
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }

    @Test
    void enteringWhileTheDoorsAreClosedCollides() {
        PassengerView passenger = new PassengerView(0, 2, lift, frameTimer);
        passenger.begin();
        assertThrowsWith("Collided with entry door", passenger::enterLift);
    }

    @Test
    void exitingAtAnotherFloorThanTheDestinationIsRefused() {
        PassengerView passenger = new PassengerView(0, 1, lift, frameTimer);
        passenger.begin();
        // Floor 0's doors are opened for entry and closed again, then the cage moves to floor 2
        // and its doors open there. The destination is floor 1, so the floor is the only thing
        // wrong.
        lift.doors.set(0, 1);
        passenger.enterLift();
        lift.doors.set(0, 0);
        lift.setY(lift.floorY(2));
        lift.doors.set(2, 1);
        assertThrowsWith("Exiting to wrong floor", passenger::exitLift);
    }

    @Test
    void callsOutOfOrderAreRefused() {
        PassengerView passenger = new PassengerView(1, 0, lift, frameTimer);
        // Before begin the passenger is not yet waiting, so enterLift is refused. After begin it
        // is waiting but not inside, so exitLift is refused.
        assertThrowsWith("passenger entering lift, expected to be waiting", passenger::enterLift);
        passenger.begin();
        assertThrowsWith("passenger exiting lift", passenger::exitLift);
    }
}
