package unnamed;

/**
 * The one generator the whole game shares, so a seed put back by one caller is seen by all.
 */
public final class Random
{

	private static final java.util.Random generator = new java.util.Random();

	public static int nextInt(int n)
	{
		// n must be positive, or java.util.Random throws IllegalArgumentException.
		return generator.nextInt(n);
	}

	public static void setSeed(int seed)
	{
		generator.setSeed(seed);
	}

	public static void randomize()
	{
		// Seeding from the clock gives a fresh sequence each run. Tests call setSeed for a
		// repeatable roll.
		generator.setSeed(System.currentTimeMillis());
	}
}
