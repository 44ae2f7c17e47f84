package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The string table, read by number from strings.txt. A line "id=text" holds a text, and a line
 * "id/group=text" holds the wording used instead while that group is enabled.
 */
public class Strings
{

	/**
	 * Changes take effect only when refresh() is next called.
	 */
	public static boolean[] groupEnabled = new boolean[8];

	private static final String[] base = new String[500];
	private static final String[][] grouped = new String[8][500];
	private static final String[] table = new String[500];
	private static int limit = 40;

	static
	{
		// A missing strings.txt fails here, during class initialisation.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(Strings.class.getResourceAsStream("strings.txt"), StandardCharsets.UTF_8)))
		{
			for (String line = in.readLine(); line != null; line = in.readLine())
			{
				// Lines without '=' are skipped. Everything after the first '=' is the text, so
				// the text may contain '='.
				int eq = line.indexOf('=');
				if (eq < 0)
					continue;
				String key = line.substring(0, eq);
				int slash = key.indexOf('/');
				if (slash < 0)
					base[Integer.parseInt(key)] = line.substring(eq + 1);
				else
					grouped[Integer.parseInt(key.substring(slash + 1))][Integer.parseInt(key.substring(0, slash))] = line.substring(eq + 1);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		refresh();
	}

	public static Text get(int id)
	{
		// An id with no text in the table gives a Text holding null.
		return new Text(table[id]);
	}

	public static Text getLabeled(int id, Text label)
	{
		// Overwrites label in place and returns that same object.
		label.set(table[id]);
		return label;
	}

	public static Text concat(Text a, Text b)
	{
		return a.append(b);
	}

	/**
	 * Texts longer than the limit are cut to it when the groups are next applied.
	 */
	public static void setLimit(int n)
	{
		limit = n;
	}

	/**
	 * Applies the enabled groups: the last enabled group that has its own wording of a text wins.
	 */
	public static void refresh()
	{
		for (int id = 0; id < table.length; ++id)
		{
			String s = base[id];
			for (int g = 0; g < grouped.length; ++g)
				if (groupEnabled[g] && grouped[g][id] != null)
					s = grouped[g][id];
			// Cuts by UTF-16 chars. With a limit of 40, a 50-char text keeps its first 40.
			table[id] = (s != null && s.length() > limit) ? s.substring(0, limit) : s;
		}
	}
}
