package lift.view;

/**
 * A passenger, driven by a thread of the user's program: it walks in and waits on its floor,
 * enters the lift when the lift stands there with its doors open, rides, exits at its
 * destination and walks out. Each call blocks while the passenger walks.
 */
public interface Passenger
{
	/**
	 * Fixed when the passenger is created; LiftView.createPassenger always makes the start and the
	 * destination floor differ.
	 */
	int getStartFloor();

	int getDestinationFloor();

	/** Walks into the entry corridor of the start floor and waits there. */
	void begin();

	/** Walks into the lift; the lift must stand at the start floor with its doors open. */
	void enterLift();

	/** Walks out of the lift; the lift must stand at the destination with its doors open. */
	void exitLift();

	/** Walks off the exit corridor and leaves the view. */
	void end();
}
