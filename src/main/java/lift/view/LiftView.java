package lift.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.JFrame;
import javax.swing.JPanel;

import lift.model.LiftState;
import lift.view.backdrops.EntryFloorsBackdrop;
import lift.view.backdrops.ExitFloorsBackdrop;
import lift.view.backdrops.LiftCageBackdrop;
import lift.view.passenger.PassengerView;

import util.ui.FrameTimer;
import util.ui.GraphicsAcceleration;
import util.ui.SwingAccess;

/**
 * The lift's window: the floors with their entry and exit corridors, the cage in its shaft, the
 * doors, and the passengers. A user's program moves the lift and its doors, and creates and drives
 * the passengers, from its own threads.
 */
public class LiftView
{
	static
	{
		// Runs before this class opens any window.
		GraphicsAcceleration.enable();
	}

	/** Room above the top floor for the cage's roof. */
	private static final int MARGIN_TOP = 40, MARGIN_BOTTOM = 10;
	/** Simulated ms per pixel the cage moves, and per step of the doors. */
	private static final int LIFT_STEP_DELAY = 8, DOOR_STEP_DELAY = 25, DOOR_STEPS = 20;
	private static final int DOOR_WIDTH = 6, DOOR_TOP = 4, DOOR_BOTTOM = 84;
	private static final Color DOOR_COLOR = Color.GRAY;

	private final LiftState lift;
	private final int nbrFloors;
	private final FrameTimer frameTimer;
	/**
	 * Painted on the event thread while passenger threads add and remove.
	 */
	private final List<ViewPassenger> passengers = new CopyOnWriteArrayList<>();
	private final Set<ViewPassenger> riders = ConcurrentHashMap.newKeySet();

	public LiftView(int nbrFloors, int maxPassengers)
	{
		this.nbrFloors = nbrFloors;
		this.lift = new LiftState(nbrFloors, maxPassengers);
		LiftPanel panel = SwingAccess.getConfined(LiftPanel::new);
		frameTimer = panel.frameTimer;
		frameTimer.start();
	}

	/** A new passenger, with a start and a destination floor chosen at random and different. */
	public Passenger createPassenger()
	{
		ThreadLocalRandom random = ThreadLocalRandom.current();
		// to is drawn from one value fewer and shifted past from, so it never equals from: with 5
		// floors and from = 2, 0 and 1 stay, 2 and 3 become 3 and 4.
		int from = random.nextInt(nbrFloors), to = random.nextInt(nbrFloors - 1);
		ViewPassenger passenger = new ViewPassenger(from, to >= from ? to + 1 : to);
		passengers.add(passenger);
		return passenger;
	}

	/**
	 * Moves the cage from one floor to the next, a pixel at a time. While a floor's doors are not
	 * fully closed, the cage stays: its riders flash and yell in it, and the call throws.
	 */
	public void moveLift(int here, int next)
	{
		int openFloor = lift.doors.getFloor();
		// Any openness above 0 means the doors are not fully closed.
		if (lift.doors.openness(openFloor) > 0)
		{
			lift.clock.significantEventDetected();
			PassengerView[] inCage = riders.toArray(new PassengerView[0]);
			if (inCage.length > 0)
			{
				PassengerView.requestUserAttention(lift, frameTimer, inCage);
				// the riders yell together, each on a thread of its own, before the call throws
				List<Thread> yells = new ArrayList<>();
				for (PassengerView rider : inCage)
				{
					Thread yell = new Thread(() -> rider.yell(true));
					yell.start();
					yells.add(yell);
				}
				for (Thread yell : yells)
				{
					try
					{
						// The yells finish before the call throws; an interrupt is kept for the
						// caller.
						yell.join();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
				}
			}
			throw new IllegalStateException("Moved the lift with the doors open on floor " + openFloor);
		}
		// step is +1 or -1 per pixel, and 0 when here equals next, in which case the loop does not
		// run.
		int y = lift.floorY(here), target = lift.floorY(next), step = Integer.signum(target - y);
		for (; y != target; y += step)
		{
			lift.setY(y);
			lift.clock.delay(LIFT_STEP_DELAY);
		}
		// The loop stops one step short, so the target is set here.
		lift.setY(target);
	}

	public void openDoors(int floor)
	{
		for (int i = 1; i <= DOOR_STEPS; i++)
		{
			// Starts at 1/20 and ends at exactly 1, so fullyOpenOnFloor becomes true at the last
			// step.
			lift.doors.set(floor, i / (double) DOOR_STEPS);
			lift.clock.delay(DOOR_STEP_DELAY);
		}
	}

	public void closeDoors()
	{
		int floor = lift.doors.getFloor();
		// Runs from 19/20 down to exactly 0, on the floor where the doors were last set.
		for (int i = DOOR_STEPS - 1; i >= 0; i--)
		{
			lift.doors.set(floor, i / (double) DOOR_STEPS);
			lift.clock.delay(DOOR_STEP_DELAY);
		}
	}

	/** A passenger as this view keeps it: drawn until it has walked out, and known as a rider while in the cage. */
	private class ViewPassenger extends PassengerView
	{
		ViewPassenger(int from, int to)
		{
			super(from, to, LiftView.this.lift, LiftView.this.frameTimer);
		}

		@Override
		public void enterLift()
		{
			super.enterLift();
			// A rider only once the walk in is done.
			riders.add(this);
		}

		@Override
		public void exitLift()
		{
			// Removed first, so the leaving passenger is not told to move, and does not yell in
			// moveLift.
			riders.remove(this);
			try
			{
				super.exitLift();
			}
			finally
			{
				// the others may move away from the door, each in its own time
				for (ViewPassenger rider : riders)
				{
					// Each rider on its own thread, so exitLift does not wait for their walks;
					// this runs even if the exit throws.
					new Thread(rider::tryFindBetterPlaceToStand).start();
				}
			}
		}

		@Override
		public void end()
		{
			super.end();
			// Removed only after the walk out, so the passenger is drawn until gone.
			passengers.remove(this);
		}
	}

	private class LiftPanel extends JPanel
	{
		private final FrameTimer frameTimer = new FrameTimer("LiftView", this::repaint);
		private final ExitFloorsBackdrop exitBackdrop = new ExitFloorsBackdrop(lift.exitX, nbrFloors);
		private final LiftCageBackdrop cageBackdrop = new LiftCageBackdrop(lift.exitX - LiftState.CAGE_X);
		private final EntryFloorsBackdrop entryBackdrop = new EntryFloorsBackdrop(nbrFloors);

		LiftPanel()
		{
			setBackground(Color.WHITE);
			// Wide enough for the exit corridor; tall enough for every floor and both margins.
			setPreferredSize(new Dimension(lift.exitX + ExitFloorsBackdrop.WIDTH,
					MARGIN_TOP + nbrFloors * LiftState.FLOOR_HEIGHT + MARGIN_BOTTOM));
			JFrame frame = new JFrame("Lift");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(this);
			frame.pack();
			frame.setResizable(false);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			frameTimer.beginFrame();
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			GraphicsConfiguration gc = getGraphicsConfiguration();
			// The device scale is taken from the transform and handed to the backdrops and
			// passengers.
			double scale = g2.getTransform().getScaleX();
			// Everything below is drawn with the top floor at y = 0.
			g2.translate(0, MARGIN_TOP);
			int liftY = lift.getY();
			exitBackdrop.draw(gc, g2, scale, 0);
			cageBackdrop.draw(gc, g2, scale, liftY - 34);
			entryBackdrop.draw(gc, g2, scale, 0);
			g2.setColor(DOOR_COLOR);
			for (int floor = 0; floor < nbrFloors; floor++)
			{
				// A closed door is 6 px wide, a half-open one 3 px, and an open one 0.
				int width = (int) Math.round(DOOR_WIDTH * (1 - lift.doors.openness(floor))), y = lift.floorY(floor);
				for (int doorX : new int[] { LiftState.ENTRY_LINE, lift.exitX - 4 })
				{
					g2.fillRect(doorX - width / 2, y + DOOR_TOP, width, DOOR_BOTTOM - DOOR_TOP);
				}
			}
			// Three passes: every shadow is under every figure, and every grawlix is on top.
			for (PassengerView passenger : passengers)
			{
				passenger.drawShadow(g2, liftY, gc, scale);
			}
			g2.setStroke(PassengerView.WALKER_STROKE);
			for (PassengerView passenger : passengers)
			{
				passenger.drawPassenger(g2, liftY, gc, scale);
			}
			g2.setStroke(PassengerView.GRAWLIX_OUTLINE_STROKE);
			for (PassengerView passenger : passengers)
			{
				passenger.drawGrawlix(g2, liftY);
			}
			frameTimer.endFrame();
		}
	}
}
