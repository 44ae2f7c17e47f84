package unnamed;

import java.util.ArrayList;

/**
 * A list of lines and entries drawn over the screen. Style 1 is a choosable entry whose option is
 * handed back, 2 the title, 64 a line in the accent colour, 256 an indented line and 512 a number
 * entry typed with digits, whose number is its option.
 */
public class Menu
{

	private final ArrayList<Text> texts = new ArrayList<>();
	/**
	 * Each entry sits at the same index as its text. For a number entry, type() changes the option
	 * in place.
	 */
	private final ArrayList<int[]> entries = new ArrayList<>(); // option, style
	private final int rows;
	private int selected, option, layout, offset, background, border;
	public int highlightColor, accentColor;

	/**
	 * rows is how many lines fit on the screen.
	 */
	public Menu(int rows)
	{
		this.rows = rows;
		reset();
	}

	public final void reset()
	{
		texts.clear();
		entries.clear();
		// -1 means no line is selected.
		selected = -1;
		layout = 0;
		offset = 0;
		setColors(3158128, 16777215);
		highlightColor = 16776960;
		accentColor = 10526975;
	}

	public final boolean isOpen()
	{
		return !texts.isEmpty();
	}

	public final void addLine(int id)
	{
		addTextEntry(Strings.get(id), -1, 0);
	}

	public final void addTextLine(Text text)
	{
		addTextEntry(text, -1, 0);
	}

	public final void addEntry(int textId, int option, int style)
	{
		addTextEntry(Strings.get(textId), option, style);
	}

	public final void addTextEntry(Text text, int option, int style)
	{
		texts.add(text);
		entries.add(new int[] { option, style });
		// a selection made before its entry was added goes on to the first choosable one
		if ((style & 1) != 0 && selected >= 0 && selected < texts.size() - 1 && !choosable(selected))
			selected = texts.size() - 1;
	}

	private boolean choosable(int i)
	{
		return (entries.get(i)[1] & 1) != 0;
	}

	/**
	 * Selects line i, or the next choosable line after it.
	 */
	public final void select(int i)
	{
		// When no choosable line lies at or after i, selected stays i even though that line cannot
		// be chosen.
		selected = i;
		for (int j = i; j < texts.size(); ++j)
			if (choosable(j))
			{
				selected = j;
				break;
			}
		relayout();
	}

	/**
	 * The option of the entry chosen last.
	 */
	public final int getSelectedOption()
	{
		return option;
	}

	public final void setColors(int background, int border)
	{
		this.background = background;
		this.border = border;
	}

	/**
	 * Layout 0 centres the menu on the screen, layout 1 puts it at the bottom.
	 */
	public final void setLayout(int layout)
	{
		this.layout = layout;
	}

	/**
	 * The first line shown.
	 */
	public final void setOffset(int offset)
	{
		this.offset = offset;
		relayout();
	}

	public final void resetOffset()
	{
		setOffset(0);
	}

	/**
	 * Scrolls so that the selected line is shown and no row is left empty at the end.
	 */
	public final void relayout()
	{
		if (selected >= 0 && selected < texts.size())
			offset = Math.max(Math.min(offset, selected), selected - rows + 1);
		offset = Math.max(0, Math.min(offset, texts.size() - rows));
	}

	/**
	 * Moves the selection to the previous (-1) or next (1) choosable line, or scrolls where there
	 * is none.
	 */
	public final void move(int step)
	{
		// The search does not wrap around at either end.
		for (int j = selected + step; j >= 0 && j < texts.size(); j += step)
			if (choosable(j))
			{
				selected = j;
				relayout();
				return;
			}
		// Scrolls only when no choosable line is selected. A selection already at the last
		// choosable line stays put.
		if (selected < 0 || !choosable(selected))
			setOffset(offset + step);
	}

	/**
	 * Types a digit into the selected number entry.
	 */
	public final void type(int digit)
	{
		// Digits are taken only while the number is below 10000000, so the result stays at most
		// 99999999 and fits in an int.
		if (selected >= 0 && (entries.get(selected)[1] & 512) != 0 && entries.get(selected)[0] < 10000000)
			entries.get(selected)[0] = entries.get(selected)[0] * 10 + digit;
	}

	/**
	 * Closes the menu. Returns true when the selected line was choosable; its option is then the
	 * one handed back.
	 */
	public final boolean choose()
	{
		// When nothing choosable is selected, option keeps the value from the last choice.
		boolean chosen = selected >= 0 && selected < texts.size() && choosable(selected);
		if (chosen)
			option = entries.get(selected)[0];
		// The menu closes whether or not a choice was made.
		texts.clear();
		entries.clear();
		return chosen;
	}

	/**
	 * Selects the entry with this option. Returns false when there is none.
	 */
	public final boolean find(int option)
	{
		// The first matching entry wins. The offset is not changed here.
		for (int j = 0; j < texts.size(); ++j)
			if (choosable(j) && entries.get(j)[0] == option)
			{
				selected = j;
				return true;
			}
		return false;
	}

	/**
	 * The lines, one a row.
	 */
	public String toString()
	{
		return String.join("\n", texts.stream().map(Text::toString).toArray(String[]::new));
	}

	public final boolean hasChoice()
	{
		for (int j = 0; j < texts.size(); ++j)
			if (choosable(j))
				return true;
		return false;
	}

	public final void draw(Graphics g, int width, int bottom)
	{
		int lh = g.lineHeight() + 1;
		// With no lines and offset 0, shown is 0 and only the empty box is drawn.
		int shown = Math.min(rows, texts.size() - offset);
		Rect r = new Rect();
		// With lh 14, 5 rows and bottom 320, layout 0 puts the box at y 125 and layout 1 at y 244,
		// so its bottom edge is 2 pixels above bottom.
		r.set(6, layout == 1 ? bottom - shown * lh - 6 : (bottom - shown * lh) / 2, width - 12, shown * lh + 4);
		g.fillBox(r, border, background);
		for (int i = 0; i < shown; ++i)
		{
			int j = offset + i;
			int style = entries.get(j)[1];
			String s = texts.get(j).toString();
			if ((style & 512) != 0)
				s += " " + entries.get(j)[0] + "_";
			int colour = 16777215;
			int y = r.y + 2 + i * lh;
			// The selected line is drawn in colour 0 on the bar, ahead of the accent style.
			if (j == selected && choosable(j))
			{
				Rect bar = new Rect();
				bar.set(r.x + 2, y, r.width - 4, lh);
				g.fillRect(bar, highlightColor);
				colour = 0;
			}
			else if ((style & 64) != 0)
				colour = accentColor;
			// Style 2 centres on the full width, not on the box.
			int x = (style & 2) != 0 ? (width - g.textWidth(s)) / 2 : r.x + ((style & 256) != 0 ? 14 : 5);
			g.drawString(s, x, y, colour);
		}
	}
}
