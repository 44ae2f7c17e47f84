/*
 * The two helpers here, start and keys, build a game on the board screen and press keys without a
 * window, and the other test classes rely on them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;

import org.junit.Test;

public class GameTest
{

	static Game start()
		throws IOException
	{
		Game game = new Game(240, 320);
		game.attach(new BoardScreen(game, new Strings(), new Board()));
		return game;
	}

	/**
	 * The codes are the ones Main's keyCode produces, handed straight to keyPressed.
	 */
	static void keys(Game game, int... codes)
		throws IOException
	{
		for (int code : codes)
			game.keyPressed(code);
	}

	@Test
	public void mainMenuLeadsToPlayersAndExit()
		throws IOException
	{
		Game game = start();
		keys(game, 14);
		assertEquals(7, game.screenState);
		assertEquals(0, game.phase);
		keys(game, 13);
		assertEquals(2, game.screenState);
		keys(game, 3, 3, 14);
		assertFalse(game.running);
	}

	@Test
	public void optionRowAppliesItsStringGroup()
		throws IOException
	{
		Game game = start();
		keys(game, 3, 14, 3, 3, 3, 5, 5);
		assertEquals(3, game.screenState);
		// Right twice on that options row enables the string group that renders string 388 as €.
		assertEquals("€", Strings.get(388).toString());
		keys(game, 3, 3, 14);
		TurnTest.pick(game, 64);
		assertEquals("£", Strings.get(388).toString());
		// Picking option 64 takes string 388 back to £ and that row's item back to 0.
		assertEquals(0, game.menuItems[3][3]);
	}
}
