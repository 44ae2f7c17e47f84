package unnamed;

public class Rect
{

	public int x, y, width, height;

	public final void set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void set(Rect r)
	{
		set(r.x, r.y, r.width, r.height);
	}

	/**
	 * Takes r moved in by dx on the left and right and by dy on the top and bottom.
	 */
	public final void setShrunk(Rect r, int dx, int dy)
	{
		set(r.x + dx, r.y + dy, r.width - (dx << 1), r.height - (dy << 1));
	}

	/**
	 * True when r lies wholly inside this rectangle.
	 */
	public final boolean contains(Rect r)
	{
		// The right and bottom edges are x+width and y+height, so a rectangle equal to this one
		// counts as inside.
		return r.x >= x && r.y >= y && r.x + r.width <= x + width && r.y + r.height <= y + height;
	}
}
