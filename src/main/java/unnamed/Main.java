/*
 * The frame's canvas is the only view of the game: it stretches the 240x320 display image to
 * 480x640 on every paint. Two threads touch the game, the AWT event thread through keyPressed and
 * the main thread through update and paint, and both hold the game's lock while doing so, so a key
 * never lands halfway through a tick. Clearing running from the window listener is what ends the
 * loop and the process.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Opens the game in a window twice the phone's size, forwards the keys and ticks the game about
 * 20 times a second.
 */
public final class Main
{

	/**
	 * Arrows give 2 to 5, Enter and Space both give 14, Escape 13, '-' 19 and '+' 20; a digit
	 * keeps its character code, so '7' gives 55, and every other key gives 0, which the listener
	 * drops.
	 */
	private static int keyCode(KeyEvent e)
	{
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_UP:
				return 2;
			case KeyEvent.VK_DOWN:
				return 3;
			case KeyEvent.VK_LEFT:
				return 4;
			case KeyEvent.VK_RIGHT:
				return 5;
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_SPACE:
				return 14;
			case KeyEvent.VK_ESCAPE:
				return 13;
			default:
				char c = e.getKeyChar();
				return c == '-' ? 19 : c == '+' ? 20 : (c >= '0' && c <= '9') ? c : 0;
		}
	}

	public static void main(String[] args)
		throws Exception
	{
		Game game = new Game(240, 320);
		game.attach(new BoardScreen(game, new Strings(), new Board()));

		Canvas view = new Canvas()
		{
			public void paint(java.awt.Graphics g)
			{
				g.drawImage(game.display.image, 0, 0, 480, 640, null);
			}

			// AWT's default update clears the canvas before calling paint; calling paint directly
			// skips that clear, since the scaled image covers the whole canvas anyway.
			public void update(java.awt.Graphics g)
			{
				paint(g);
			}
		};
		view.setPreferredSize(new Dimension(480, 640));
		view.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				int code = keyCode(e);
				if (code != 0)
					synchronized (game)
					{
						try
						{
							game.keyPressed(code);
						}
						catch (IOException x)
						{
							// keyPressed may throw IOException, but a listener cannot throw a
							// checked exception, so it is wrapped.
							throw new UncheckedIOException(x);
						}
					}
			}
		});
		Frame window = new Frame(Strings.get(444).toString());
		window.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Only the flag is cleared; the loop sees it at its next check and the process
				// then exits.
				game.running = false;
			}
		});
		window.add(view);
		window.pack();
		window.setResizable(false);
		window.setVisible(true);
		// Without focus the canvas receives no key events.
		view.requestFocus();

		while (game.running)
		{
			synchronized (game)
			{
				game.update();
				game.paint();
			}
			// repaint only schedules paint on the event thread, so it is called after the lock is
			// released.
			view.repaint();
			Thread.sleep(50);
		}
		// The frame is never disposed, and the AWT thread would keep the JVM alive, so the exit is
		// explicit.
		System.exit(0);
	}
}
