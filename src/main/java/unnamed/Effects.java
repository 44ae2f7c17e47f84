package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Frames that move from one point to another over a time, after a delay, and hold at the end.
 * Frame -1 is a dot in the mix of colours A and B; frames 32 and up are the dice,
 * showing Board's die (frame & 1); the others are small boxes. Motion 3 and 7 rise in an arc.
 */
public class Effects
{

	private static final int[] colours = { 16711680, 16744448, 16776960, 65280, 65535, 255, 16711935, 16777215 };

	private final ArrayList<int[]> items = new ArrayList<>();
	private final Rect box = new Rect();

	public final void spawn(int layer, int x1, int y1, int x2, int y2, int colourA, int colourB, int duration, int motion, int frame)
	{
		spawnTimed(layer, x1, y1, x2, y2, colourA, colourB, duration, motion, frame, 0, 0);
	}

	public final void spawnDelayed(int layer, int x1, int y1, int x2, int y2, int colourA, int colourB, int duration, int motion, int frame, int delay)
	{
		spawnTimed(layer, x1, y1, x2, y2, colourA, colourB, duration, motion, frame, delay, 0);
	}

	public final void spawnTimed(int layer, int x1, int y1, int x2, int y2, int colourA, int colourB, int duration, int motion, int frame, int delay, int hold)
	{
		// Layout: from, to, colours A and B, duration, motion, frame, delay, hold, elapsed.
		// Duration is at least 1 because draw divides by it.
		items.add(new int[] { x1, y1, x2, y2, colourA, colourB, Math.max(duration, 1), motion, frame, delay, hold, 0 });
	}

	public final void update(int ms)
	{
		for (Iterator<int[]> it = items.iterator(); it.hasNext();)
		{
			int[] e = it.next();
			e[11] += ms;
			// An item is removed once its delay, travel and hold have all passed.
			if (e[11] > e[9] + e[6] + e[10])
				it.remove();
		}
	}

	public final void draw(Graphics g)
	{
		for (int[] e : items)
		{
			int t = e[11] - e[9];
			if (t < 0)
				continue;
			int p = Math.min(t, e[6]);
			// Motion is linear: halfway through a 400 ms move from x 0 to 100, the item draws at
			// 50.
			int x = e[0] + (e[2] - e[0]) * p / e[6];
			int y = e[1] + (e[3] - e[1]) * p / e[6];
			// Motion bit 2 lifts the point by up to 30 pixels at mid-travel.
			if ((e[7] & 2) != 0)
				y -= (int) (30 * Math.sin(Math.PI * p / e[6]));
			int frame = e[8];
			if (frame >= 32)
			{
				box.set(x - 7, y - 7, 15, 15);
				g.fillBox(box, 0, 16777215);
				g.drawString(Integer.toString(Board.getDie(frame & 1)), x - 3, y - 6, 0);
			}
			else
			{
				// Frames 30 and 31 are large boxes. Other frames below 32 cycle through eight
				// colours.
				int size = (frame == 30 || frame == 31) ? 12 : 4;
				box.set(x - size / 2, y - size / 2, size, size);
				g.fillRect(box, frame < 0 ? Game.blend(e[4], e[5]) : colours[frame & 7]);
			}
		}
	}
}
