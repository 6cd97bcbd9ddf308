/*
 * Tracks one passenger's trip as a chain of states, together with the coordinates a view reads to
 * draw it. Each State names the one state it must follow. enterState moves to a new state only
 * from that predecessor, using an atomic compare-and-exchange, so two racing callers cannot both
 * make the same step. States with no predecessor are set outright. While a state has yFollowsLift,
 * the drawn Y comes from the lift, and y is refreshed from the lift when such a state is left.
 */
package lift.model;

import java.util.concurrent.atomic.AtomicReference;

public abstract class PassengerState
{
	/**
	 * The columns are label, required predecessor, labelVisible and yFollowsLift. Only IN_LIFT and
	 * EXITING follow the lift, and the three error states share one label.
	 */
	public static enum State
	{
		NOT_STARTED           ("(not started)"     , null            , false, false),
		WALKING_IN             ("entering corridor" , NOT_STARTED, false, false),
		WAITING_TO_ENTER       ("waiting for lift"  , WALKING_IN, true , false),
		ENTERING               ("entering lift"     , WAITING_TO_ENTER, true , false),
		IN_LIFT                ("in lift"           , ENTERING, true , true),
		EXITING                ("exiting lift"      , IN_LIFT, true , true),
		EXITED                 ("exited lift"       , EXITING, false, false),
		WALKING_OUT            ("leaving corridor"  , EXITED, false, false),
		DONE                   ("completed"         , WALKING_OUT, false, false),
		ERROR_FLASHING         ("in ERROR state"    , null, true , false),
		ERROR_TRANSFERRING     ("in ERROR state"    , null, false, false),
		ERROR_ANGRY            ("in ERROR state"    , null, false, false);

		private final String label;
		public final State  prev;
		public final boolean   labelVisible;
		private final boolean   yFollowsLift;
		
		State(final String label, final State prev, final boolean labelVisible, final boolean yFollowsLift)
		{
			this.label = label;
			this.prev = prev;
			this.labelVisible = labelVisible;
			this.yFollowsLift = yFollowsLift;
		}
		
		/**
		 * For IN_LIFT the liftY argument is returned unchanged; for WAITING_TO_ENTER the
		 * passenger's own y is used instead.
		 */
		public int getDrawingY(final PassengerState passenger, final int liftY)
		{
			return (yFollowsLift ? liftY : passenger.y);
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	protected final int from;
	protected final int to;
	
	protected final AtomicReference<State> state = new AtomicReference<>(State.NOT_STARTED);
	
	protected final LiftState lift;
	
	protected volatile double x = -32.0; // our X coordinate changes dynamically while walking; view checks
	protected volatile int    y; // our Y coordinate follows the Lift while in the lift; view checks

	public PassengerState(final int from, final int to, final LiftState lift)
	{
		this.from = from;
		this.to   = to;
		this.lift = lift;
		
		// Starts on the origin floor's Y, so drawing before any state change places the passenger
		// on that floor.
		y = lift.floorY(from);
	}
	
	public void enterState(final State newState)
	{
		final State prevState = newState.prev;
		
		if (prevState == null)
		{
			state.set(newState);
		}
		else
		{
			// Done before the exchange: leaving EXITING for EXITED freezes y at the lift's current
			// height rather than an older value. This copy still happens if the exchange below
			// then fails.
			if (prevState.yFollowsLift && !newState.yFollowsLift) { setYToLiftY(); }
			
			final State curState = state.compareAndExchange(prevState, newState);
			
			if (curState != prevState)
			{
				// A finished passenger being started again gets this explanation on stderr before
				// the exception below.
				if ((curState == State.DONE) && (newState == State.WALKING_IN))
				{
					System.err.println("** ERROR:\n**");
					System.err.println("** begin() was called for a previously used Passenger object.");
					System.err.println("** Perhaps your passenger thread re-uses Passenger objects?\n**");
					System.err.println("** HINT:\n**");
					System.err.println("** Use a new Passenger for each iteration in your passenger thread.\n");
				}
				
				// Example: IN_LIFT requires ENTERING, so a call made while WAITING_TO_ENTER throws
				// and leaves the state as it was.
				throw new IllegalStateException("passenger " + newState + ", expected to be " + prevState + ", but was instead " + curState + ":\n  " + this);
			}
		}
	}
	
	/**
	 * Returns how far across the screen this passenger should be drawn.
	 *
	 * @return	this passenger's current X-position to display on screen
	 */
	public double getX()
	{
		return x;
	}
	
	/**
	 * True if this Passenger is currently inside the Lift, false if not.
	 * 
	 * @return	true if this Passenger is inside the Lift, false if not
	 */
	public boolean isInLift()
	{
		return state.get().yFollowsLift;
	}
	
	protected void setYToLiftY()
	{
		y = lift.getY();
	}
	
	@Override
	public String toString()
	{
		final State curState = state.get();
		
		final StringBuilder sb = new StringBuilder("[passenger (").append(from).append("->").append(to).append("), ").append(curState.toString());
		if (curState == State.EXITING)
		{
			// The passenger is reported as mid-air when y is not exactly the Y of the floor that
			// floorAt maps it to.
			final int floorAt = lift.floorAt(y);
			if (lift.floorY(floorAt) != y) { sb.append(" mid-air"); }
			sb.append(" on floor ").append(lift.floorAt(y));
		}
		sb.append(']');
		
		return sb.toString();
	}
}
