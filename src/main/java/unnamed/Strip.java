package unnamed;

/**
 * Stand-in for an image strip whose art is missing: every frame is a blank placeholder box of the
 * strip's frame size.
 */
public class Strip
{

	private final int width, height;
	private final Rect box = new Rect();
	/**
	 * Only the lowest bit of the frame matters: even frames get one fill and odd frames the other.
	 */
	private int frame;

	public Strip(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public final void setFrame(int frame)
	{
		this.frame = frame;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final void draw(Graphics g, int x, int y)
	{
		box.set(x, y, width, height);
		g.fillBox(box, 8421504, (frame & 1) == 0 ? 15263976 : 14211288);
	}
}
