/*
 * Only set changes a Text in place, and Strings.getLabeled uses it to refill a label; append,
 * withNumber and withArgs each return a new Text.
 */
package unnamed;

/**
 * Display text. A pattern holds numbered places {0}, {1} and so on, filled by withArgs.
 */
public class Text
{

	private String value;

	public Text()
	{
		this("");
	}

	public Text(String value)
	{
		this.value = value;
	}

	final void set(String value)
	{
		this.value = value;
	}

	public String toString()
	{
		return value;
	}

	public final Text append(Text text)
	{
		return new Text(value + text.value);
	}

	public final Text withNumber(int number)
	{
		return new Text(value + number);
	}

	public final Text withArgs(Text[] args)
	{
		String s = value;
		// Filling stops at the first null argument, so with [a, null] the pattern "{0} pays {1}"
		// fills only {0}.
		for (int i = 0; i < args.length && args[i] != null; ++i)
			s = s.replace("{" + i + "}", args[i].value);
		return new Text(s);
	}
}
