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
}
