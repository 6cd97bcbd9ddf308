/*
 * Holds the pose data for drawing a passenger: a table of 25 frames of 13 points each. Index
 * constants split the table into a walking block (0–15), a waiting block (16–19) and an angry
 * block (20–24). Short index sequences play frames from those blocks in a fixed order. Every
 * constant and sequence refers into FRAMES, so each frame's position in the array is what ties
 * them together. Everything is static and needs no setup beyond class initialisation.
 */
package lift.view.autogen;

import java.awt.geom.Point2D;

import lift.view.passenger.Animation;

/**
 * Has only static constants and no instance state. Because the arrays are final, every user shares
 * the same array instances.
 */
public class AnimationFrames
{
	/**
	 * Frames 0 to 15 of FRAMES form the walking block. The waiting and angry indices below are
	 * derived from this count, so changing it shifts both blocks, and FRAMES would have to be
	 * reordered to match.
	 */
	public static final int NBR_WALKING_FRAMES = 16;
	
	/**
	 * A fixed literal rather than a derived value: it names frame 0, the first frame of the
	 * walking block.
	 */
	public static final int HALTED_IDX         =  0;
	
	/**
	 * Equals 16, the first index after the walking block.
	 */
	public static final int FIRST_WAITING_IDX  = NBR_WALKING_FRAMES;
	/**
	 * Equals 16 + 3 = 19, and the bound is inclusive, so the waiting block is the four frames 16,
	 * 17, 18 and 19.
	 */
	public static final int LAST_WAITING_IDX   = NBR_WALKING_FRAMES + 3;
	/**
	 * The same index as LAST_WAITING_IDX, 19, under a second name; both constants must stay equal.
	 */
	public static final int FULLY_WAITING_IDX  = LAST_WAITING_IDX;

	/**
	 * Equals 16 + 4 = 20, just past the last waiting frame. It is derived from FIRST_WAITING_IDX
	 * while LAST_ANGRY_IDX is derived from LAST_WAITING_IDX, so both assume the waiting block
	 * stays exactly four frames long.
	 */
	public static final int FIRST_ANGRY_IDX    = FIRST_WAITING_IDX + 4;
	/**
	 * Equals 19 + 5 = 24, the last valid index of FRAMES, whose length is 25. The angry block
	 * therefore holds the five frames 20 to 24, and any sequence index above this is out of range.
	 */
	public static final int LAST_ANGRY_IDX     = LAST_WAITING_IDX + 5;
	
	/**
	 * Every point in FRAMES lies within x 1.01 to 30.99 and y 6.21 to 57.29, so each frame fits
	 * inside this 32 by 60 box.
	 */
	public static final int PASSENGER_HEIGHT = 60;
	public static final int PASSENGER_WIDTH  = 32;

	/**
	 * Resolves to {16, 17, 18, 19}: the whole waiting block played in ascending order, ending on
	 * FULLY_WAITING_IDX.
	 */
	public static final int[] HALTING_SEQUENCE = new int[] {
		FIRST_WAITING_IDX, FIRST_WAITING_IDX + 1, FIRST_WAITING_IDX + 2, FIRST_WAITING_IDX + 3
	};
	/**
	 * Resolves to {24, 23, 22, 23, 24}. It starts and ends on the last angry frame and goes down
	 * only to 22 in between. Across frames 22 to 24, only the final four points move, with the
	 * last point's y going from 23.87 to 6.21.
	 */
	public static final int[] SHAKE_FIST_SEQUENCE = new int[] {
		LAST_ANGRY_IDX, LAST_ANGRY_IDX - 1, LAST_ANGRY_IDX - 2, LAST_ANGRY_IDX - 1, LAST_ANGRY_IDX
	};
	/**
	 * Resolves to {24, 23, 22, 21, 20}. It runs through all five angry frames in descending order
	 * and finishes on FIRST_ANGRY_IDX, never returning to 24.
	 */
	public static final int[] LOWER_HAND_SEQUENCE = new int[] {
		LAST_ANGRY_IDX, LAST_ANGRY_IDX - 1, LAST_ANGRY_IDX - 2, LAST_ANGRY_IDX - 3, LAST_ANGRY_IDX - 4
	};
	
	/**
	 * Array order must match the index constants above: entry i is frame #i. In walking frames 0
	 * to 15, the first three points keep x at 18.45, 17.17 and 14.76 while the others vary. Angry
	 * frames 20 to 24 share their first nine points exactly and differ only in the last four,
	 * whose y values fall from frame 20 to frame 24.
	 */
	public static final Animation.Frame[] FRAMES = new Animation.Frame[] {
		new Animation.Frame( // frame #0
			new Point2D.Float(18.45f,  8.36f),
			new Point2D.Float(17.17f, 14.64f),
			new Point2D.Float(14.76f, 31.03f),
			new Point2D.Float(19.86f, 39.39f),
			new Point2D.Float(11.14f, 49.42f),
			new Point2D.Float(13.08f, 54.43f),
			new Point2D.Float(16.23f, 42.65f),
			new Point2D.Float(13.95f, 56.1f),
			new Point2D.Float(18.65f, 56.82f),
			new Point2D.Float(16.5f, 26.98f),
			new Point2D.Float(21.06f, 31.67f),
			new Point2D.Float(14.29f, 21.33f),
			new Point2D.Float(21.13f, 27.21f)
		),
		new Animation.Frame( // frame #1
			new Point2D.Float(18.45f,  8.99f),
			new Point2D.Float(17.17f, 15.04f),
			new Point2D.Float(14.76f, 31.27f),
			new Point2D.Float(19.25f, 39.95f),
			new Point2D.Float(12.08f, 50.13f),
			new Point2D.Float(14.83f, 54.83f),
			new Point2D.Float(14.62f, 41.78f),
			new Point2D.Float(11.87f, 54.99f),
			new Point2D.Float(16.57f, 56.82f),
			new Point2D.Float(13.69f, 24.51f),
			new Point2D.Float(17.44f, 30.56f),
			new Point2D.Float(14.22f, 22.44f),
			new Point2D.Float(21.4f,  27.29f)
		),
		new Animation.Frame( // frame #2
			new Point2D.Float(18.45f,  9.63f),
			new Point2D.Float(17.17f, 15.44f),
			new Point2D.Float(14.76f, 31.51f),
			new Point2D.Float(18.65f, 40.58f),
			new Point2D.Float(13.01f,  50.93f),
			new Point2D.Float(16.64f, 55.23f),
			new Point2D.Float(13.01f,  40.9f),
			new Point2D.Float(9.79f, 53.95f),
			new Point2D.Float(14.49f, 56.82f),
			new Point2D.Float(10.87f, 22.12f),
			new Point2D.Float(13.82f, 29.44f),
			new Point2D.Float(14.22f, 23.55f),
			new Point2D.Float(21.74f, 27.45f)
		),
		new Animation.Frame( // frame #3
			new Point2D.Float(18.45f,  9.71f),
			new Point2D.Float(17.17f, 16.15f),
			new Point2D.Float(14.76f, 31.99f),
			new Point2D.Float(18.72f, 41.38f),
			new Point2D.Float(15.83f, 52.76f),
			new Point2D.Float(19.92f, 54.43f),
			new Point2D.Float(12.55f,  41.14f),
			new Point2D.Float(7.98f, 53.32f),
			new Point2D.Float(12.34f, 56.66f),
			new Point2D.Float(10.87f, 21.88f),
			new Point2D.Float(12.48f, 30.32f),
			new Point2D.Float(16.84f, 23.87f),
			new Point2D.Float(24.29f, 27.93f)
		),
		new Animation.Frame( // frame #4
			new Point2D.Float(18.45f,  9.79f),
			new Point2D.Float(17.17f, 16.87f),
			new Point2D.Float(14.76f, 32.47f),
			new Point2D.Float(18.78f, 42.25f),
			new Point2D.Float(18.65f, 54.59f),
			new Point2D.Float(23.21f, 53.71f),
			new Point2D.Float(12.08f, 41.38f),
			new Point2D.Float(6.24f, 52.68f),
			new Point2D.Float(10.2f, 56.5f),
			new Point2D.Float(10.87f, 21.64f),
			new Point2D.Float(11.14f, 31.19f),
			new Point2D.Float(19.52f, 24.19f),
			new Point2D.Float(26.83f, 28.41f)
		),
		new Animation.Frame( // frame #5
			new Point2D.Float(18.45f, 10.27f),
			new Point2D.Float(17.17f, 17.35f),
			new Point2D.Float(14.76f, 32.94f),
			new Point2D.Float(19.39f, 42.97f),
			new Point2D.Float(20.73f, 54.75f),
			new Point2D.Float(25.36f, 53.08f),
			new Point2D.Float(11.81f, 42.57f),
			new Point2D.Float(5.03f, 52.28f),
			new Point2D.Float(8.59f, 56.34f),
			new Point2D.Float(9.66f, 21.41f),
			new Point2D.Float(9.53f, 31.03f),
			new Point2D.Float(20.66f, 24.67f),
			new Point2D.Float(27.97f, 26.5f)
		),
		new Animation.Frame( // frame #6
			new Point2D.Float(18.45f, 10.74f),
			new Point2D.Float(17.17f, 17.9f),
			new Point2D.Float(14.76f, 33.42f),
			new Point2D.Float(19.99f, 43.77f),
			new Point2D.Float(22.81f, 54.91f),
			new Point2D.Float(27.51f, 52.52f),
			new Point2D.Float(11.54f, 43.77f),
			new Point2D.Float(3.82f, 51.88f),
			new Point2D.Float(7.04f, 56.18f),
			new Point2D.Float(8.45f, 21.17f),
			new Point2D.Float(7.92f, 30.88f),
			new Point2D.Float(21.87f, 25.15f),
			new Point2D.Float(29.12f, 24.67f)
		),
		new Animation.Frame( // frame #7
			new Point2D.Float(18.45f, 11.06f),
			new Point2D.Float(17.17f, 17.9f),
			new Point2D.Float(14.76f, 33.74f),
			new Point2D.Float(20.73f, 43.77f),
			new Point2D.Float(24.49f, 54.11f),
			new Point2D.Float(28.85f, 52.12f),
			new Point2D.Float(10.4f, 43.21f),
			new Point2D.Float(2.75f, 51.33f),
			new Point2D.Float(5.17f, 56.18f),
			new Point2D.Float(7.65f, 20.37f),
			new Point2D.Float(5.43f, 29.76f),
			new Point2D.Float(21.74f, 24.51f),
			new Point2D.Float(29.72f, 22.84f)
		),
		new Animation.Frame( // frame #8
			new Point2D.Float(18.45f, 11.38f),
			new Point2D.Float(17.17f, 17.9f),
			new Point2D.Float(14.76f, 34.06f),
			new Point2D.Float(21.47f, 43.77f),
			new Point2D.Float(26.16f, 53.32f),
			new Point2D.Float(30.19f, 51.72f),
			new Point2D.Float(9.26f, 42.73f),
			new Point2D.Float(1.74f, 50.85f),
			new Point2D.Float(3.35f, 56.18f),
			new Point2D.Float(6.84f, 19.58f),
			new Point2D.Float(3.02f, 28.65f),
			new Point2D.Float(21.6f, 23.87f),
			new Point2D.Float(30.32f, 21.01f)
		),
		new Animation.Frame( // frame #9
			new Point2D.Float(18.45f, 11.06f),
			new Point2D.Float(17.17f, 17.98f),
			new Point2D.Float(14.76f, 33.74f),
			new Point2D.Float(21.67f, 43.77f),
			new Point2D.Float(25.96f, 54.91f),
			new Point2D.Float(29.85f, 52.68f),
			new Point2D.Float(9.93f, 42.89f),
			new Point2D.Float(1.81f, 49.58f),
			new Point2D.Float(2.15f, 55.62f),
			new Point2D.Float(8.72f, 20.77f),
			new Point2D.Float(6.17f, 30.88f),
			new Point2D.Float(22.34f, 24.75f),
			new Point2D.Float(30.66f, 23.0f)
		),
		new Animation.Frame( // frame #10
			new Point2D.Float(18.45f, 10.74f),
			new Point2D.Float(17.17f, 18.14f),
			new Point2D.Float(14.76f, 33.42f),
			new Point2D.Float(21.87f, 43.77f),
			new Point2D.Float(25.76f, 56.5f),
			new Point2D.Float(29.52f, 53.63f),
			new Point2D.Float(10.6f, 43.13f),
			new Point2D.Float(1.88f, 48.38f),
			new Point2D.Float(1.01f, 55.15f),
			new Point2D.Float(10.6f, 21.96f),
			new Point2D.Float(9.39f, 33.18f),
			new Point2D.Float(23.14f, 25.62f),
			new Point2D.Float(30.99f, 24.99f)
		),
		new Animation.Frame( // frame #11
			new Point2D.Float(18.45f, 10.27f),
			new Point2D.Float(17.17f, 18.3f),
			new Point2D.Float(14.76f, 32.94f),
			new Point2D.Float(20.73f, 44.4f),
			new Point2D.Float(23.61f, 56.9f),
			new Point2D.Float(27.51f, 54.67f),
			new Point2D.Float(11.67f, 43.45f),
			new Point2D.Float(2.62f, 49.66f),
			new Point2D.Float(3.82f, 55.38f),
			new Point2D.Float(11.0f, 22.68f),
			new Point2D.Float(10.2f, 33.18f),
			new Point2D.Float(22.14f, 25.94f),
			new Point2D.Float(29.85f, 26.9f)
		),
		new Animation.Frame( // frame #12
			new Point2D.Float(18.45f,  9.79f),
			new Point2D.Float(17.17f, 18.46f),
			new Point2D.Float(14.76f, 32.47f),
			new Point2D.Float(19.59f, 45.12f),
			new Point2D.Float(21.47f, 57.29f),
			new Point2D.Float(25.49f, 55.7f),
			new Point2D.Float(12.75f, 43.77f),
			new Point2D.Float(3.35f, 50.93f),
			new Point2D.Float(6.71f, 55.7f),
			new Point2D.Float(11.4f, 23.4f),
			new Point2D.Float(11.07f, 33.18f),
			new Point2D.Float(21.2f, 26.26f),
			new Point2D.Float(28.71f, 28.81f)
		),
		new Animation.Frame( // frame #13
			new Point2D.Float(18.45f,  9.47f),
			new Point2D.Float(17.17f, 18.3f),
			new Point2D.Float(14.76f, 32.15f),
			new Point2D.Float(18.92f, 44.4f),
			new Point2D.Float(19.86f, 57.14f),
			new Point2D.Float(24.15f, 56.1f),
			new Point2D.Float(13.95f, 43.93f),
			new Point2D.Float(5.03f, 50.53f),
			new Point2D.Float(8.05f, 55.46f),
			new Point2D.Float(12.48f, 22.12f),
			new Point2D.Float(13.48f, 32.31f),
			new Point2D.Float(20.86f, 26.02f),
			new Point2D.Float(27.57f, 29.68f)
		),
		new Animation.Frame( // frame #14
			new Point2D.Float(18.45f,  9.15f),
			new Point2D.Float(17.17f, 18.14f),
			new Point2D.Float(14.76f, 31.83f),
			new Point2D.Float(18.25f, 43.77f),
			new Point2D.Float(18.25f, 57.06f),
			new Point2D.Float(22.81f, 56.5f),
			new Point2D.Float(15.16f, 44.08f),
			new Point2D.Float(6.71f, 50.13f),
			new Point2D.Float(9.39f, 55.23f),
			new Point2D.Float(13.55f, 20.85f),
			new Point2D.Float(15.97f, 31.51f),
			new Point2D.Float(20.53f, 25.78f),
			new Point2D.Float(26.43f, 30.56f)
		),
		new Animation.Frame( // frame #15
			new Point2D.Float(18.45f,  8.75f),
			new Point2D.Float(17.17f, 16.39f),
			new Point2D.Float(14.76f, 31.43f),
			new Point2D.Float(17.24f, 43.21f),
			new Point2D.Float(16.1f, 56.58f),
			new Point2D.Float(20.73f, 56.66f),
			new Point2D.Float(17.51f, 41.7f),
			new Point2D.Float(8.92f, 49.73f),
			new Point2D.Float(11.2f, 54.83f),
			new Point2D.Float(13.89f, 21.09f),
			new Point2D.Float(18.52f, 29.36f),
			new Point2D.Float(18.52f, 26.34f),
			new Point2D.Float(23.75f, 31.11f)
		),

		// Idle/Waiting
		new Animation.Frame( // frame #16
			new Point2D.Float(18.05f,  7.80f),
			new Point2D.Float(17.11f, 14.32f),
			new Point2D.Float(15.30f, 30.95f),
			new Point2D.Float(19.12f, 40.03f),
			new Point2D.Float(12.61f, 50.37f),
			new Point2D.Float(14.96f, 53.95f),
			new Point2D.Float(15.70f, 43.13f),
			new Point2D.Float(13.55f, 56.02f),
			new Point2D.Float(18.05f, 56.90f),
			new Point2D.Float(15.16f, 25.78f),
			new Point2D.Float(18.72f, 31.27f),
			new Point2D.Float(16.03f, 21.96f),
			new Point2D.Float(21.74f, 27.93f)
		),
		new Animation.Frame( // frame #17
			new Point2D.Float(17.71f,  7.24f),
			new Point2D.Float(17.11f, 14.08f),
			new Point2D.Float(15.90f, 30.88f),
			new Point2D.Float(18.45f, 40.66f),
			new Point2D.Float(14.09f, 51.33f),
			new Point2D.Float(16.91f, 53.55f),
			new Point2D.Float(15.23f, 43.61f),
			new Point2D.Float(13.15f, 56.02f),
			new Point2D.Float(17.44f, 57.06f),
			new Point2D.Float(13.89f, 24.67f),
			new Point2D.Float(16.44f, 30.95f),
			new Point2D.Float(17.78f, 22.68f),
			new Point2D.Float(22.41f, 28.73f)
		),
		new Animation.Frame( // frame #18
			new Point2D.Float(17.38f,  6.68f),
			new Point2D.Float(17.04f, 13.77f),
			new Point2D.Float(16.44f, 30.80f),
			new Point2D.Float(17.71f, 41.30f),
			new Point2D.Float(15.56f, 52.28f),
			new Point2D.Float(18.78f, 53.08f),
			new Point2D.Float(14.76f, 44.08f),
			new Point2D.Float(12.75f, 56.02f),
			new Point2D.Float(16.84f, 57.14f),
			new Point2D.Float(12.61f, 23.55f),
			new Point2D.Float(14.16f, 30.56f),
			new Point2D.Float(19.52f, 23.40f),
			new Point2D.Float(23.08f, 29.44f)
		),
		new Animation.Frame( // frame #19
			new Point2D.Float(17.04f,  6.21f),
			new Point2D.Float(17.04f, 13.53f),
			new Point2D.Float(17.04f, 30.80f),
			new Point2D.Float(17.04f, 42.02f),
			new Point2D.Float(17.04f, 53.32f),
			new Point2D.Float(20.73f, 52.68f),
			new Point2D.Float(14.29f, 44.56f),
			new Point2D.Float(12.34f, 56.02f),
			new Point2D.Float(16.30f, 57.29f),
			new Point2D.Float(11.34f, 22.44f),
			new Point2D.Float(11.87f, 30.24f),
			new Point2D.Float(21.27f, 24.11f),
			new Point2D.Float(23.75f, 30.24f)
		),	

		// Angry
		new Animation.Frame( // frame #20
			new Point2D.Float(17.04f,  6.21f),
			new Point2D.Float(17.04f, 13.53f),
			new Point2D.Float(17.04f, 29.20f),
			new Point2D.Float(19.39f, 44.56f),
			new Point2D.Float(21.06f, 56.50f),
			new Point2D.Float(23.41f, 56.50f),
			new Point2D.Float(14.69f, 44.56f),
			new Point2D.Float(13.01f, 56.50f),
			new Point2D.Float(10.60f, 56.50f),
			new Point2D.Float(11.00f, 24.35f),
			new Point2D.Float( 6.98f, 26.26f),
			new Point2D.Float(23.41f, 24.35f),
			new Point2D.Float(27.10f, 26.26f)
		),
		new Animation.Frame( // frame #21
			new Point2D.Float(17.04f,  6.21f),
			new Point2D.Float(17.04f, 13.53f),
			new Point2D.Float(17.04f, 29.20f),
			new Point2D.Float(19.39f, 44.56f),
			new Point2D.Float(21.06f, 56.50f),
			new Point2D.Float(23.41f, 56.50f),
			new Point2D.Float(14.69f, 44.56f),
			new Point2D.Float(13.01f, 56.50f),
			new Point2D.Float(10.60f, 56.50f),
			new Point2D.Float(11.00f, 23.16f),
			new Point2D.Float( 6.98f, 25.07f),
			new Point2D.Float(23.41f, 23.16f),
			new Point2D.Float(27.10f, 25.07f)
		),
		new Animation.Frame( // frame #22
			new Point2D.Float(17.04f,  6.21f),
			new Point2D.Float(17.04f, 13.53f),
			new Point2D.Float(17.04f, 29.20f),
			new Point2D.Float(19.39f, 44.56f),
			new Point2D.Float(21.06f, 56.50f),
			new Point2D.Float(23.41f, 56.50f),
			new Point2D.Float(14.69f, 44.56f),
			new Point2D.Float(13.01f, 56.50f),
			new Point2D.Float(10.60f, 56.50f),
			new Point2D.Float(11.00f, 21.96f),
			new Point2D.Float( 6.98f, 23.87f),
			new Point2D.Float(23.41f, 21.96f),
			new Point2D.Float(27.10f, 23.87f)
		),
		new Animation.Frame( // frame #23
			new Point2D.Float(17.04f,  6.21f),
			new Point2D.Float(17.04f, 13.53f),
			new Point2D.Float(17.04f, 29.20f),
			new Point2D.Float(19.39f, 44.56f),
			new Point2D.Float(21.06f, 56.50f),
			new Point2D.Float(23.41f, 56.50f),
			new Point2D.Float(14.69f, 44.56f),
			new Point2D.Float(13.01f, 56.50f),
			new Point2D.Float(10.60f, 56.50f),
			new Point2D.Float( 9.86f, 18.94f),
			new Point2D.Float( 6.98f, 15.04f),
			new Point2D.Float(23.41f, 18.94f),
			new Point2D.Float(27.10f, 15.04f)
		),
		new Animation.Frame( // frame #24
			new Point2D.Float(17.04f,  6.21f),
			new Point2D.Float(17.04f, 13.53f),
			new Point2D.Float(17.04f, 29.20f),
			new Point2D.Float(19.39f, 44.56f),
			new Point2D.Float(21.06f, 56.50f),
			new Point2D.Float(23.41f, 56.50f),
			new Point2D.Float(14.69f, 44.56f),
			new Point2D.Float(13.01f, 56.50f),
			new Point2D.Float(10.60f, 56.50f),
			new Point2D.Float( 8.72f, 15.92f),
			new Point2D.Float( 6.98f,  6.21f),
			new Point2D.Float(23.41f, 15.92f),
			new Point2D.Float(27.10f,  6.21f)
		)
	};

	/**
	 * Being a static final double with a literal initialiser, this is a compile-time constant.
	 * Other classes get its value inlined rather than read from this class at run time.
	 */
	public static final double STEP_SIZE = 2.0;
}
