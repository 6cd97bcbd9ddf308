/*
 * Drives a LiftView through one passenger's trip, calling the view in the order a controller
 * would. Afterwards the passenger must report completion and refuse a second begin. A second test
 * checks that moving the cage while its doors are open throws and leaves the cage where it was.
 */
package lift.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import lift.model.LiftState;

class LiftViewTest {

    @Test
    void aPassengersWholeTripEndsDoneAndThePassengerCannotBeReused() {
        LiftView view = new LiftView(3, 2);
        Passenger passenger = view.createPassenger();
        int from = passenger.getStartFloor(), to = passenger.getDestinationFloor();
        assertNotEquals(from, to);
        passenger.begin();
        // The cage starts at floor 0, so it is first brought to the start floor; doors open before
        // enterLift and close before the move.
        view.moveLift(0, from);
        view.openDoors(from);
        passenger.enterLift();
        view.closeDoors();
        view.moveLift(from, to);
        view.openDoors(to);
        passenger.exitLift();
        passenger.end();
        assertTrue(passenger.toString().contains("completed"), passenger.toString());
        assertThrows(IllegalStateException.class, passenger::begin);
    }

    @Test
    void movingWithTheDoorsOpenThrowsAndTheCageStays() throws Exception {
        LiftView view = new LiftView(3, 2);
        // The view keeps its LiftState private, so reflection is used to reach its clock and the
        // cage's position.
        Field field = LiftView.class.getDeclaredField("lift");
        field.setAccessible(true);
        LiftState lift = (LiftState) field.get(view);
        // An infinite rate lets the clock's delays return without waiting.
        lift.clock.setRate(Double.POSITIVE_INFINITY);
        Passenger passenger = view.createPassenger();
        int from = passenger.getStartFloor();
        passenger.begin();
        view.moveLift(0, from);
        view.openDoors(from);
        passenger.enterLift();
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> view.moveLift(from, passenger.getDestinationFloor()));
        // The message ends with the floor whose doors are open, here the start floor, and the
        // cage's y stays at that floor's height.
        assertTrue(e.getMessage().endsWith("floor " + from), e.getMessage());
        assertEquals(lift.floorY(from), lift.getY());
    }
}
