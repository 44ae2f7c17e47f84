package unnamed;

/**
 * The information box: text pieces joined one after the other, drawn at its y.
 */
public class Hud
{

	private final StringBuilder text = new StringBuilder();
	public int y;

	/**
	 * Keeps the first keep characters.
	 */
	public final void clear(int keep)
	{
		text.setLength(keep);
	}

	public final void add(Text piece)
	{
		text.append(piece);
	}

	public final boolean isEmpty()
	{
		return text.length() == 0;
	}

	public final void draw(Graphics g, int x, int width)
	{
		Rect r = new Rect();
		// A measuring pass with draw false sizes the box to the wrapped rows, so the box is filled
		// before the text goes on it.
		r.set(x, y, width, g.drawWrapped(text.toString(), x + 2, y + 1, width - 4, 0, false) * g.lineHeight() + 2);
		g.fillBox(r, 0, 16777168);
		g.drawWrapped(text.toString(), x + 2, y + 1, width - 4, 0, true);
	}
}
