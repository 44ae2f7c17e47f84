package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws 0xRRGGBB colours on an image. Coordinates are moved by the origin set last.
 */
public class Graphics
{

	public final BufferedImage image;
	private final Graphics2D g;
	private int originX, originY;

	public Graphics(int width, int height)
	{
		// TYPE_INT_RGB has no alpha channel, so the image stays opaque and shade's translucent
		// black blends into what is already drawn.
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		g = image.createGraphics();
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	/**
	 * The origin stays until the next call and is added to every drawing and clipping call;
	 * lineHeight and textWidth ignore it.
	 */
	public final void setOrigin(int x, int y)
	{
		originX = x;
		originY = y;
	}

	public final void clearRect(Rect r, int colour)
	{
		fillRect(r, colour);
	}

	public final void fillRect(Rect r, int colour)
	{
		// Color(int) takes only the low 24 bits, so any alpha byte in colour is dropped and the
		// fill is opaque.
		g.setColor(new Color(colour));
		g.fillRect(r.x + originX, r.y + originY, r.width, r.height);
	}

	/**
	 * Darkens the area by half.
	 */
	public final void shade(Rect r)
	{
		g.setColor(new Color(0, 0, 0, 128));
		g.fillRect(r.x + originX, r.y + originY, r.width, r.height);
	}

	public final void fillBox(Rect r, int border, int fill)
	{
		fillRect(r, fill);
		g.setColor(new Color(border));
		// drawRect covers width+1 by height+1 pixels, so the minus one puts the border on the
		// fill's outermost pixels.
		g.drawRect(r.x + originX, r.y + originY, r.width - 1, r.height - 1);
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int colour)
	{
		g.setColor(new Color(colour));
		g.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY);
	}

	public final void setClip(Rect r)
	{
		g.setClip(r.x + originX, r.y + originY, r.width, r.height);
	}

	public final void resetClip()
	{
		g.setClip(null);
	}

	public final int lineHeight()
	{
		return g.getFontMetrics().getHeight();
	}

	public final int textWidth(String s)
	{
		return g.getFontMetrics().stringWidth(s);
	}

	/**
	 * Draws s with its top at y.
	 */
	public final void drawString(String s, int x, int y, int colour)
	{
		g.setColor(new Color(colour));
		// drawString places the baseline at the given y, so the ascent is added to put the text's
		// top at y.
		g.drawString(s, x + originX, y + originY + g.getFontMetrics().getAscent());
	}

	/**
	 * Breaks s into rows no wider than width at spaces, draws them from y when draw is set, and
	 * returns the number of rows.
	 */
	public final int drawWrapped(String s, int x, int y, int width, int colour, boolean draw)
	{
		// The result is always at least 1, even for an empty string. A word wider than width still
		// gets its own row and overflows it.
		int rows = 0;
		String row = "";
		for (String word : s.split(" "))
		{
			if (!row.isEmpty() && textWidth(row + " " + word) > width)
			{
				if (draw)
					drawString(row, x, y + rows * lineHeight(), colour);
				++rows;
				row = word;
			}
			else
				row = row.isEmpty() ? word : row + " " + word;
		}
		if (draw)
			drawString(row, x, y + rows * lineHeight(), colour);
		return rows + 1;
	}

	/**
	 * Copies the area (sx, sy, w, h) of source to (x, y).
	 */
	public final void drawImage(Graphics source, int sx, int sy, int w, int h, int x, int y)
	{
		// Source and destination are the same size, so nothing is scaled. The origin moves only
		// the destination; sx and sy are pixels of the source image.
		g.drawImage(source.image, x + originX, y + originY, x + originX + w, y + originY + h, sx, sy, sx + w, sy + h, null);
	}
}
