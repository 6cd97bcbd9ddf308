package lift.model;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import util.SimulationClock;

/**
 * The lift as the passengers see it: the floors, the cage, its doors, and the places where
 * passengers stand. The geometry is the backdrops': floors 105 px apart with floor 0 at the
 * bottom, the entry corridor from 0 to 378 with the entry line at x = 374, the cage from x = 352,
 * and the exit corridor after the shaft.
 */
public class LiftState
{
	public static final int FLOOR_HEIGHT = 105, ENTRY_LINE = 374, CAGE_X = 352;
	/** Where the cage's floor begins, right of the cage wall's diagonal. */
	private static final int CAGE_FLOOR_X = CAGE_X + 26;
	/** Passenger figures are 32 px wide; standing places are this far apart. */
	private static final int PASSENGER_WIDTH = 32, SPACING = 20;
	/** Passengers standing with any part left of this are close to the entry door. */
	public static final int LEFTMOST_LIFT_POSITION = CAGE_FLOOR_X + PASSENGER_WIDTH;

	public final SimulationClock clock = new SimulationClock();
	public final int exitX;
	public final Doors doors = new Doors();
	public final Parking cageParking;
	public final Parking[] entryParking;

	private final int nbrFloors;
	/**
	 * Written by the lift's thread and read by painting and passenger threads.
	 */
	private volatile int y;

	public LiftState(int nbrFloors, int maxPassengers)
	{
		this.nbrFloors = nbrFloors;
		// With four passengers the cage places are 380, 400, 420 and 440.
		int firstPlace = CAGE_FLOOR_X + 2;
		cageParking = new Parking(IntStream.range(0, maxPassengers).map(i -> firstPlace + i * SPACING));
		// room for the last place, and a margin before the exit line
		exitX = firstPlace + (maxPassengers - 1) * SPACING + PASSENGER_WIDTH + 8;
		entryParking = new Parking[nbrFloors];
		for (int floor = 0; floor < nbrFloors; floor++)
		{
			// the entry corridor, from just left of the entry line down to its start
			entryParking[floor] = new Parking(IntStream.iterate(ENTRY_LINE - PASSENGER_WIDTH - 6, x -> x >= 0, x -> x - SPACING));
		}
		y = floorY(0);
	}

	/** The y of a floor; floor 0 is at the bottom. */
	public int floorY(int floor)
	{
		// With 5 floors, floor 0 is at y = 420 and floor 4 at y = 0.
		return (nbrFloors - 1 - floor) * FLOOR_HEIGHT;
	}

	/** The floor nearest to the given y. */
	public int floorAt(int y)
	{
		// With 5 floors, y = 160 gives 160 / 105 = 1.52, rounded to 2, so floor 2; the result is
		// then clamped to a real floor.
		int floor = nbrFloors - 1 - Math.round(y / (float) FLOOR_HEIGHT);
		return Math.max(0, Math.min(nbrFloors - 1, floor));
	}

	/** The cage's y. */
	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public boolean doorsFullyOpenOnCurrentFloor()
	{
		return doors.fullyOpenOnFloor(floorAt(y));
	}

	public boolean levelWithCurrentFloor()
	{
		return levelWithFloor(floorAt(y));
	}

	public boolean levelWithFloor(int floor)
	{
		// True only when y is exactly at the floor, not near it.
		return y == floorY(floor);
	}

	/** The lift's doors: open, or opening or closing, on one floor at a time. */
	public static class Doors
	{
		private volatile int floor = 0;
		private volatile double openness = 0;

		/** 0 is closed, 1 is fully open. */
		public double openness(int floor)
		{
			// Every floor but the current one reads as closed.
			return floor == this.floor ? openness : 0;
		}

		public boolean fullyOpenOnFloor(int floor)
		{
			return openness(floor) >= 1;
		}

		public int getFloor()
		{
			return floor;
		}

		public synchronized void set(int floor, double openness)
		{
			this.floor = floor;
			this.openness = openness;
		}
	}

	/**
	 * The places where passengers stand, each held by one passenger at a time. A passenger gets the
	 * rightmost free place; when none is free, it shares the leftmost.
	 */
	public static class Parking
	{
		private final List<Integer> places;
		private final Map<PassengerState, Integer> taken = new HashMap<>();

		Parking(IntStream places)
		{
			// Sorted right to left, so the first free place is the rightmost.
			this.places = places.boxed().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		}

		public synchronized int allocate(PassengerState p)
		{
			// Released first, so p's own place counts as free.
			release(p);
			// When every place is taken, p shares the leftmost place, the last in the list.
			int x = places.stream().filter(place -> !taken.containsValue(place)).findFirst().orElse(places.get(places.size() - 1));
			taken.put(p, x);
			return x;
		}

		/** Nothing happens when p holds no place. */
		public synchronized void release(PassengerState p)
		{
			taken.remove(p);
		}

		/**
		 * Moves p to the first free place at or right of bound, in the given order, and returns
		 * its x; p keeps its place (if any) when there is none.
		 */
		public synchronized int reallocate(PassengerState p, int bound, Comparator<Integer> order)
		{
			// Removed first, so p's current place can be chosen again.
			Integer current = taken.remove(p);
			// min(order) picks among the free places: natural order gives the leftmost, reverse
			// order the rightmost.
			int x = places.stream().filter(place -> place >= bound && !taken.containsValue(place)).min(order)
					.orElseGet(() -> current != null ? current : allocate(p));
			taken.put(p, x);
			return x;
		}

		public synchronized boolean currentlyParkedAt(PassengerState p, double x)
		{
			Integer place = taken.get(p);
			// The Integer is unboxed and compared with the double as a number.
			return place != null && place == x;
		}
	}
}
