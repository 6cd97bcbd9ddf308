/*
 * Checks that the cage's parking allocator gives two passengers different places and hands a
 * released place to the next passenger.
 */
package lift.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class LiftStateTest {

    private final LiftState lift = new LiftState(3, 2);

    private PassengerState passenger() {
        // Each call makes a new passenger from floor 0 to floor 1 on the shared lift; the
        // anonymous subclass adds nothing.
        return new PassengerState(0, 1, lift) { };
    }

    @Test
    void parkingGivesDistinctPlacesAndFreesThem() {
        PassengerState a = passenger(), b = passenger(), c = passenger();
        int placeA = lift.cageParking.allocate(a), placeB = lift.cageParking.allocate(b);
        assertNotEquals(placeA, placeB);
        lift.cageParking.release(a);
        assertEquals(placeA, lift.cageParking.allocate(c));
    }
}
