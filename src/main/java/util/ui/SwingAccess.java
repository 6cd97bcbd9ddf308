/*
 * Static helpers that move work onto the Swing event thread, plus small font and text-placement
 * helpers. getConfined queues a Callable on the event thread and blocks the caller until it has
 * the result. It must not be called on the event thread itself, because the queued task could not
 * run while that thread waits. The defer methods run a task with invokeAndWait and can pad the
 * total time to a minimum.
 */
package util.ui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

public class SwingAccess
{
	public static <T> T getConfined(Callable<T> callable)
	{
		try
		{
			CompletableFuture<T> future = new CompletableFuture<>();
			SwingUtilities.invokeLater(() -> {
				try
				{
					future.complete(callable.call());
				} catch (Exception e)
				{
					// An exception from the callable comes out of get as an ExecutionException and
					// is rethrown wrapped in an Error.
					future.completeExceptionally(e);
				}
			});
			return future.get();
		} catch (InterruptedException | ExecutionException e)
		{
			throw new Error(e);
		}
	}
	
	public static void deferToSwingThreadAndSleep(Runnable task, long ms)
	{
		try
		{
			// The goal is fixed before the task runs, so task time counts toward ms. Example:
			// ms=100 and a 30 ms task sleep 70 ms; a 150 ms task does not sleep.
			long goal = System.currentTimeMillis() + ms;
			// invokeAndWait throws an Error if called from the event dispatch thread.
			SwingUtilities.invokeAndWait(task);
			long t2 = System.currentTimeMillis();
			if (t2 < goal)
			{
				Thread.sleep(goal - t2);
			}
		} catch (InterruptedException e)
		{
			// Restores the interrupt flag and returns at once, skipping any remaining delay.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e)
		{
			throw new Error(e);
		}
	}
	
	public static void deferToSwingThread(Runnable task)
	{
		deferToSwingThreadAndSleep(task, 0);
	}
	
	public static Font fontWithTracking(Font font, double tracking)
	{
		Map<TextAttribute, Object> map = new HashMap<>();
		map.put(TextAttribute.TRACKING, tracking);
		return font.deriveFont(map);
	}
	
	public static Font fontWithNameOrDefault(String name, int style, int size, String def)
	{
		// Needs an exact, case-sensitive family-name match; otherwise def is used.
		for (String s : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
		{
			if (s.equals(name)) return new Font(name, style, size);
		}
		return new Font(def, style, size);
	}
	
	public static int verticallyAlignedStringY(int centerY, FontMetrics metrics)
	{
		// Gives a baseline that centres the text on centerY. Example: ascent 12, descent 4,
		// leading 0 gives centerY + 4.
		return centerY + (metrics.getAscent() - metrics.getDescent() - metrics.getLeading()) / 2;
	}
	
	public static void setEdtPriorityToMax()
	{
		// invokeLater runs the lambda on the event thread, so the priority raised is that
		// thread's.
		SwingUtilities.invokeLater(() -> Thread.currentThread().setPriority(Thread.MAX_PRIORITY));
	}
}
