/*
 * Animates one passenger through the lift simulation. begin, enterLift, exitLift and end each set
 * a state, claim or release a parking slot in the lift model, then call walkTo, which moves x and
 * the animation frame step by step with clock delays on the calling thread. On every step
 * checkLiftLevel checks the passenger against the entry or exit line, the doors and the lift
 * level; on a violation it sends the passenger back to the entry corridor, flashes and yells, then
 * throws IllegalStateException. The draw methods paint the current state and position, and
 * walkLock keeps walkTo and the halting-animation thread from interleaving frame changes.
 */
package lift.view.passenger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.SwingUtilities;

import lift.model.LiftState;
import lift.model.PassengerState;
import lift.view.Passenger;
import lift.view.backdrops.ExitFloorsBackdrop;
import lift.view.autogen.AnimationFrames;
import lift.view.autogen.GrawlixBubble;

import util.ui.FrameTimer;
import util.ui.SwingAccess;

public class PassengerView extends PassengerState implements Passenger {

	public static final Stroke WALKER_STROKE = new BasicStroke(3.0f,
			BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	public static final Stroke GRAWLIX_OUTLINE_STROKE = new BasicStroke(1.0f);

	/**
	 * Pixel band in which the yelling shadow fades in at the start floor: a distance of 0 gives
	 * alpha 1.0, a distance of 9 gives alpha 0.1.
	 */
	private static final int SHADOW_VISIBILITY_RANGE = 10;

	/**
	 * Serves as the grawlix font size, as the upward offset of the label and the bubble, and as
	 * the fade range of the yelling shadow.
	 */
	private static final int Z = 15;
	/**
	 * A hidden flash phase always lasts this long; the visible phase uses the low-framerate value
	 * instead when frame quality is MINIMUM.
	 */
	private static final long PASSENGER_ERROR_FLASH_TIME = 100;
	private static final long PASSENGER_ERROR_FLASH_TIME_LOW_FRAMERATE = 200;

	private static final String WTF = "#@$%?!";
	private static final Font WTF_FONT = SwingAccess.fontWithNameOrDefault(
			"Comic Sans MS", Font.PLAIN, Z, "SansSerif");
	private static final Color GRAWLIX_BUBBLE_COLOR = new Color(0, 0, 0, 0.6f);

	private final Animation animation;
	private final int stepDelay;
	private final FrameTimer frameTimer;
	private final String label;
	private final Object walkLock = new Object();

	/**
	 * Written on the Swing event thread by requestUserAttention and read by the draw methods.
	 */
	private boolean isVisible = true;

	/**
	 * Stays -1 until the first draw with a visible label, then holds the label offset from the
	 * passenger's left edge.
	 */
	private float labelX = -1;
	/**
	 * Static, so it is computed once from the first passenger's font metrics and shared by every
	 * passenger.
	 */
	private static int labelY = -1;

	/**
	 * Built on the first angry draw at the position the passenger has then, and never rebuilt
	 * afterwards.
	 */
	private Shape grawlixBubble = null;
	private float grawlixLabelX, grawlixLabelY;

	public PassengerView(int from, int to, LiftState lift, FrameTimer frameTimer) {
		super(from, to, lift);
		this.animation = new Animation(lift.clock);
		// Each passenger gets a per-step delay of 25 to 34 ms, so neighbouring walkers step at
		// different paces.
		this.stepDelay = 25 + ThreadLocalRandom.current().nextInt(10);
		this.frameTimer = frameTimer;
		label = Integer.toString(to);
	}

	@Override
	public int getStartFloor() {
		return from;
	}

	@Override
	public int getDestinationFloor() {
		return to;
	}

	@Override
	public void begin() {
		enterState(State.WALKING_IN);
		// allocate returns the x of the claimed slot, and walkTo blocks until the passenger stands
		// there.
		walkTo(lift.entryParking[from].allocate(this), true);
		enterState(State.WAITING_TO_ENTER);
	}

	@Override
	public void enterLift() {
		enterState(State.ENTERING);
		// The cage slot is claimed before the entry slot is released, so the passenger always
		// holds at least one slot.
		final int cageX = lift.cageParking.allocate(this);
		lift.entryParking[from].release(this);
		walkTo(cageX, true);
		enterState(State.IN_LIFT);
	}

	@Override
	public void exitLift() {
		enterState(State.EXITING);
		lift.cageParking.release(this);
		// Far enough that no part is left of the exit line.
		walkTo(lift.exitX + 8, true);
		enterState(State.EXITED);
	}

	@Override
	public void end() {
		enterState(State.WALKING_OUT);
		// At the exit corridor's end, the passenger is off screen.
		walkTo(lift.exitX + ExitFloorsBackdrop.WIDTH, true);
		enterState(State.DONE);
	}

	public final void drawPassenger(final Graphics2D g, int scrollY, GraphicsConfiguration gc, double zoomFactor) {
		if (!isVisible)
			return;

		State state = this.state.get();
		// The state turns the scroll offset into this passenger's drawing y.
		scrollY = state.getDrawingY(this, scrollY);

		if (state.labelVisible) {
			g.setColor(Color.BLACK);

			// Centres the label over the passenger: a 40 px passenger width and a 10 px string
			// give labelX 15.
			if (labelX < 0) {
				FontMetrics metrics = g.getFontMetrics();
				labelX = 0.5f
						* (AnimationFrames.PASSENGER_WIDTH - metrics
								.stringWidth(label));

				if (labelY < 0) {
					labelY = SwingAccess.verticallyAlignedStringY(
							30,
							metrics);
				}
			}

			g.drawString(label, labelX + (float) x, labelY + scrollY
					- PassengerView.Z);
		}

		// Top of the bitmap, placed so the figure ends 15 px above the bottom of its floor band.
		int y = scrollY + LiftState.FLOOR_HEIGHT - AnimationFrames.PASSENGER_HEIGHT - 15;

		if (state == State.ERROR_TRANSFERRING)
			animation.drawInterpolatedPassenger(g, gc, x, y);
		else
			animation.drawPassengerBitmap(g, gc, x, y, zoomFactor);
	}

	public final void drawShadow(final Graphics2D g, int scrollY, final GraphicsConfiguration gc, final double zoomFactor) {
		State state = this.state.get();
		scrollY = state.getDrawingY(this, scrollY);

		int y = scrollY + LiftState.FLOOR_HEIGHT - AnimationFrames.PASSENGER_HEIGHT - 15;

		// While transferring, a shadow shows only near the start floor: if the drawing y is 4 px
		// above the floor, it is drawn at the floor with alpha 0.6; if it is 5 px below, it is
		// drawn at the passenger with alpha 10/15.
		if (state == State.ERROR_TRANSFERRING) {
			int floorY = lift.floorY(from);
			int yDiff = floorY - scrollY;

			if (yDiff >= 0 && yDiff < SHADOW_VISIBILITY_RANGE)
				animation.drawYellingShadowBitmap(g, gc, x, floorY + LiftState.FLOOR_HEIGHT - AnimationFrames.PASSENGER_HEIGHT - 15, zoomFactor, (SHADOW_VISIBILITY_RANGE - yDiff) / (float) SHADOW_VISIBILITY_RANGE);
			else if (yDiff < 0 && yDiff >= -Z)
				animation.drawYellingShadowBitmap(g, gc, x, y, zoomFactor, (Z + yDiff) / (float) Z);
		} else if (!(!isVisible || state == State.ERROR_FLASHING))
			animation.drawShadowBitmap(g, gc, x, y, zoomFactor);
	}

	public final void drawGrawlix(final Graphics2D g, int scrollY) {
		if (state.get() != State.ERROR_ANGRY)
			return;

		// The font is set before the bubble is built, so the metrics measure the grawlix font.
		g.setFont(WTF_FONT);

		if (grawlixBubble == null)
			initializeGrawlixBubble(g, state.get().getDrawingY(this, scrollY)
					- Z);

		g.setColor(GRAWLIX_BUBBLE_COLOR);
		g.fill(grawlixBubble);

		g.setColor(Color.WHITE);
		g.draw(grawlixBubble);
		g.drawString(WTF, grawlixLabelX, grawlixLabelY);
	}

	/**
	 * Places the bubble 34 px left of the passenger and 5 px below bubbleTop, with the text
	 * centred on the passenger's width.
	 */
	private final void initializeGrawlixBubble(final Graphics graphics,
			final int bubbleTop) {
		final FontMetrics metrics = graphics.getFontMetrics();
		final int wtfWidth = metrics.stringWidth(WTF);
		double bubbleX = x - 34.0,
		bubbleY = bubbleTop + 5.0;

		grawlixLabelX = (float) (x + 0.5 * (AnimationFrames.PASSENGER_WIDTH - wtfWidth));
		grawlixLabelY = SwingAccess.verticallyAlignedStringY(
				bubbleTop + 22, metrics);

		// Keep the bubble from leaving the top edge, shifting the text along
		if (bubbleY < 0) {
			// For example, bubbleY of -12 moves the text down 7 px and pins the bubble at -5.
			grawlixLabelY -= bubbleY + 5.0;
			bubbleY = -5.0;
		}

		grawlixBubble = AffineTransform.getTranslateInstance(bubbleX, bubbleY)
				.createTransformedShape(new GrawlixBubble());
	}

	/**
	 * Holds walkLock for the whole walk, so the caller blocks until arrival and the halting thread
	 * cannot change frames meanwhile.
	 */
	public void walkTo(double targetX, final boolean withAnimation) {
		synchronized (walkLock) {
			// Switch to walking if currently standing
			int standFrameIndex = AnimationConfig.STAND_SEQUENCE
					.indexOf(animation.currentFrame());

			if (standFrameIndex >= 0) {
				if (frameTimer.currentQuality() == FrameTimer.Quality.MINIMUM
						|| lift.clock.getRate() == Double.POSITIVE_INFINITY) {
					// Jump straight to the first walk frame
					animation.setFrame(0);
				} else {
					// Animate back to walk
					for (int i = standFrameIndex - 1; i >= 0; i--) {
						animation.setFrame(AnimationConfig.STAND_SEQUENCE
								.get(i));
						lift.clock.delay(stepDelay);
					}
				}
			}

			double deltaX = targetX - x;
			int frameCount = (int) Math.round(deltaX / AnimationFrames.STEP_SIZE);

			if (!withAnimation) {
				// Without animation, the exact distance is split evenly over the rounded frame
				// count.
				advanceImage(frameCount, deltaX);
			} else {
				// interframe is (frameCount minus current frame) modulo the walk-cycle length; 0
				// means no round-up is needed.
				int interframe = (frameCount + AnimationFrames.NBR_WALKING_FRAMES - animation.currentFrame())
						% AnimationFrames.NBR_WALKING_FRAMES;
				int truncatedFrames = frameCount - interframe;

				// Far targets get whole walk cycles; near ones move the image
				// along and skip the rest of the cycle halfway
				if (frameCount >= 32 || interframe >= 12.8) {
					if (interframe != 0)
						frameCount = (frameCount / AnimationFrames.NBR_WALKING_FRAMES + 1) * AnimationFrames.NBR_WALKING_FRAMES;

					advanceImage(frameCount, deltaX);
				} else {
					// Walks the whole-cycle part, then splits the remaining distance into two
					// halves with a jump of the animation in between, so the cycle still ends
					// complete.
					advanceImage(truncatedFrames);
					int intransitFrames = (int) ((targetX - x) / AnimationFrames.STEP_SIZE);
					int frame1 = intransitFrames / 2;
					int frame2 = intransitFrames - frame1;

					advanceImage(frame1);
					animation.advance(AnimationFrames.NBR_WALKING_FRAMES - intransitFrames);
					advanceImage(frame2);
				}

				// Snapping to the target removes the rounding drift left by the stepping.
				x = targetX;
				adjustToStandingPosition();
			}
		}
	}

	/**
	 * At minimum quality or infinite clock rate, jumps straight to the standing frame; otherwise
	 * plays HALTING_SEQUENCE on a new thread so the walker's caller does not wait for it.
	 */
	private void adjustToStandingPosition() {
		final double startX = x;

		if (frameTimer.currentQuality() == FrameTimer.Quality.MINIMUM
				|| lift.clock.getRate() == Double.POSITIVE_INFINITY) {
			// Jump straight to the standing frame
			animation.setFrame(AnimationFrames.FULLY_WAITING_IDX);
		} else {
			new Thread(() -> {
				for (final int frame : AnimationFrames.HALTING_SEQUENCE) {
					lift.clock.delay(stepDelay);

					// Takes walkLock for each frame, and checks under it, so a new walkTo cannot
					// interleave its frame changes with the halting sequence.
					synchronized (walkLock) {
						// Stops once the passenger has moved or has left the three standing
						// states, leaving later frames to whoever changed them.
						if (x != startX ||
								!(state.get() == State.WAITING_TO_ENTER
								|| state.get() == State.IN_LIFT
								|| state.get() == State.ERROR_FLASHING)
								)
							return;

						animation.setFrame(frame);
					}
				}
			}).start();
		}
	}

	private void advanceImage(final int frameCount) {
		advanceImage(frameCount, AnimationFrames.STEP_SIZE * frameCount);
	}

	/**
	 * Each step advances one frame, moves x by an equal share, checks collisions and waits; with a
	 * frameCount of 0 the loop is skipped and x jumps to the target.
	 */
	private void advanceImage(final int frameCount, double deltaX) {
		final double deltaDx = deltaX / frameCount;
		final double targetX = x + deltaX;

		for (int i = 0; i < frameCount; i++) {
			animation.advance(1);
			x += deltaDx;
			checkLiftLevel();
			lift.clock.delay(stepDelay);
		}

		this.x = targetX;
	}

	/**
	 * The passenger counts as crossing when it straddles the entry line or exitX minus 4. Door
	 * checks run before the level checks, and each failure rewinds the passenger, then throws out
	 * of walkTo, which releases walkLock.
	 */
	private void checkLiftLevel() {
		final State state = this.state.get();
		final boolean enteringDetected = state == State.ENTERING
				&& anyPartLeftOf(LiftState.ENTRY_LINE)
				&& anyPartRightOf(LiftState.ENTRY_LINE);
		final boolean exitingDetected = state == State.EXITING
				&& anyPartLeftOf(lift.exitX - 4)
				&& anyPartRightOf(lift.exitX - 4);

		// Entering while the doors on the start floor are not fully open.
		if (enteringDetected && !lift.doors.fullyOpenOnFloor(from)) {
			final String s = toString();
			returnToEntryCorridorAndYell();
			throw new IllegalStateException("Collided with entry door: " + s);
		}

		if (exitingDetected && !lift.doorsFullyOpenOnCurrentFloor()) {
			setYToLiftY();
			final String s = toString();
			returnToEntryCorridorAndYell();
			throw new IllegalStateException("Collided with exit door: " + s);
		}

		// The lift is level with a floor, but that floor is not the destination.
		if (exitingDetected && lift.levelWithCurrentFloor()
				&& !lift.levelWithFloor(to)) {
			setYToLiftY();
			final String s = toString();
			returnToEntryCorridorAndYell();
			throw new IllegalStateException("Exiting to wrong floor: " + s);
		}

		if (enteringDetected && !lift.levelWithFloor(from)) {
			final String s = toString();
			returnToEntryCorridorAndYell();
			throw new IllegalStateException(
					"Entering lift not level with floor: " + s);
		}

		if (exitingDetected && !lift.levelWithCurrentFloor()) {
			setYToLiftY();
			final String s = toString();
			returnToEntryCorridorAndYell();
			throw new IllegalStateException(
					"Exiting lift not level with floor: " + s);
		}
	}

	/**
	 * Blocks on the lift clock for 15 blink cycles; visibility changes are queued to the Swing
	 * thread, and at the end every given passenger is set to ERROR_TRANSFERRING.
	 */
	public static void requestUserAttention(final LiftState lift,
			final FrameTimer frameTimer, final PassengerView... passengers) {
		for (final PassengerView passenger : passengers) {
			if (passenger.isInLift())
				passenger.setYToLiftY();

			passenger.state.set(State.ERROR_FLASHING);
		}

		for (int i = 0; i < 15; i++) {
			// The first cycle hides at once; later cycles stay visible for 100 or 200 ms first.
			if (i > 0)
				lift.clock
				.delay(frameTimer.currentQuality() == FrameTimer.Quality.MINIMUM ? PASSENGER_ERROR_FLASH_TIME_LOW_FRAMERATE
						: PASSENGER_ERROR_FLASH_TIME);
			SwingUtilities.invokeLater(() -> {
                for (final PassengerView passenger : passengers)
                    passenger.isVisible = false;
            });
			lift.clock.delay(PASSENGER_ERROR_FLASH_TIME);
			SwingUtilities.invokeLater(() -> {
                for (final PassengerView passenger : passengers)
                    passenger.isVisible = true;
            });
		}

		for (final PassengerView passenger : passengers)
			passenger.state.set(State.ERROR_TRANSFERRING);
	}

	/**
	 * Releases both slots and claims a fresh entry slot, flashes, then hops back along a sine arc
	 * before yelling.
	 */
	public void returnToEntryCorridorAndYell() {
		lift.clock.significantEventDetected();
		lift.cageParking.release(this);
		lift.entryParking[from].release(this);
		final int entryX = lift.entryParking[from].allocate(this);
		requestUserAttention(lift, frameTimer, this);

		final int iStartY = this.y, iEndY = lift.floorY(from);
		final double deltaX = entryX - x;
		// One frame per pixel of distance: a deltaX of -120 gives 120 steps of -1 px.
		final int frameCount = (int) Math.round(Math.abs(deltaX));
		final double deltaDx = deltaX / frameCount;
		final double p = (iStartY - iEndY) / deltaX;
		// The hop height is at least 30 px, and the sine is 0 at both ends, so the arc starts and
		// ends on the straight line.
		final double q = Math.max(30, deltaDx);
		// Caps the whole hop at about one second: 200 px of distance gives 5 ms per step.
		final double stepDelay = Math.min(1000.0 / Math.abs(deltaX),
				this.stepDelay);

		double angle, yOffset;

		for (int i = 0; i < frameCount - 1; i++) {
			angle = (i + 1) * Math.PI / Math.abs(deltaX);
			yOffset = -q * Math.sin(angle);
			x += deltaDx;
			y = (int) Math.round(iStartY + i * p + yOffset);

			// The fraction (i+1)/|deltaX| morphs the figure toward the angry pose as the hop
			// proceeds.
			animation.interpolateToAngry((float) (angle / Math.PI));
			lift.clock.delay(stepDelay);
		}

		x = entryX;
		y = iEndY;
		animation.setFrame(AnimationFrames.LAST_ANGRY_IDX);

		yell(false);
	}

	/**
	 * With yellingShadow, the passenger is first set to ERROR_TRANSFERRING and morphed toward the
	 * angry pose over 7 steps; in every case it then shakes a fist three times and lowers the
	 * hand.
	 */
	public void yell(final boolean yellingShadow) {
		if (yellingShadow) {
			if (isInLift())
				setYToLiftY();

			if (state.get() == State.IN_LIFT)
				animation.setFrame(18);

			state.set(State.ERROR_TRANSFERRING);

			for (int i = 0; i < 7; i++) {
				lift.clock.delay(stepDelay);
				animation.interpolateToAngry(i / 7f);
			}
		}

		animation.setFrame(AnimationFrames.LAST_ANGRY_IDX);
		state.set(State.ERROR_ANGRY);

		for (int i = 0; i < 3; i++)
			animation.animateAnger(AnimationFrames.SHAKE_FIST_SEQUENCE, 2 * stepDelay);

		animation.animateAnger(AnimationFrames.LOWER_HAND_SEQUENCE, 3 * stepDelay);
	}

	/**
	 * Only a passenger reaching left of LEFTMOST_LIFT_POSITION asks cageParking for another slot,
	 * and it walks only if it is not already parked there.
	 */
	public void tryFindBetterPlaceToStand() {
		if (anyPartLeftOf(LiftState.LEFTMOST_LIFT_POSITION)) {
			final int targetX = lift.cageParking.reallocate(this,
					LiftState.LEFTMOST_LIFT_POSITION, Comparator.reverseOrder());

			if (!lift.cageParking.currentlyParkedAt(this, x))
				walkTo(targetX, true);
		}
	}

	/**
	 * Adds the current frame's leftmost offset to x before comparing.
	 */
	public boolean anyPartLeftOf(final int floor) {
		if (x + animation.leftMostPoint() < floor)
			return true;

		return false;
	}

	public boolean anyPartRightOf(final int floor) {
		if (x + animation.rightMostPoint() > floor)
			return true;

		return false;
	}
}
