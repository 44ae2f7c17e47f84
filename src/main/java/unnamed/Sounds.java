package unnamed;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the phone's sound device: a short tone on the machine's audio line, pitched by the
 * square, and nothing where the machine has no audio line.
 */
public class Sounds
{

	public boolean enabled = true;

	public final void focus(int square, int ms)
	{
		if (!enabled)
			return;
		// The tone plays on its own thread, so the game loop does not wait for drain.
		Thread t = new Thread(() -> {
			// 8000 signed 8-bit mono samples a second make 8 bytes a millisecond, hence 8 * ms.
			AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
			byte[] samples = new byte[8 * ms];
			for (int i = 0; i < samples.length; ++i)
				samples[i] = (byte) (40 * Math.sin(2 * Math.PI * i * (220 + 20 * square) / 8000));
			try (SourceDataLine line = AudioSystem.getSourceDataLine(format))
			{
				line.open(format);
				line.start();
				line.write(samples, 0, samples.length);
				line.drain();
			}
			catch (Exception | LinkageError e)
			{
				// no audio line here
			}
		});
		// Daemon, so a playing tone does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}
}
