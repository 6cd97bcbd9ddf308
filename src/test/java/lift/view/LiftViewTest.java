package lift.view;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LiftViewTest {

    @Test
    void aPassengersWholeTripEndsDoneAndThePassengerCannotBeReused() {
        LiftView view = new LiftView(3, 2);
        Passenger passenger = view.createPassenger();
        int from = passenger.getStartFloor(), to = passenger.getDestinationFloor();
        assertNotEquals(from, to);
        passenger.begin();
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
}
