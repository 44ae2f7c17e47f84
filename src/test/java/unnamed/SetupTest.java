/*
 * The tests walk the setup screens by key codes: a rules edit that changes the starting money,
 * invalid setups that each show their message and stay on screen 7, and a setup that goes through
 * once an empty slot's token no longer matters. Board is reached through static calls, so every
 * test starts by resetting the player slots.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class SetupTest
{

	private Game game;

	@Before
	public void twoPlayers()
		throws IOException
	{
		Board.setPlayerCount(2);
		Board.setStartingMoney(15000);
		// All four slots are reset, not only the two in play, since setup lets a test move through
		// the others.
		for (int i = 0; i < 4; ++i)
		{
			Board.getPlayer(i).setHuman(i == 0);
			Board.getPlayer(i).token = i;
		}
		game = GameTest.start();
		GameTest.keys(game, 14);
	}

	@Test
	public void rulesSavedAndGameBegunWithTheirMoney()
		throws IOException
	{
		GameTest.keys(game, 2, 14, 3, 3, 3, 5, 3, 3, 3, 3, 3, 14);
		assertEquals(0, game.phase);
		GameTest.keys(game, 14, 14, 14);
		assertEquals(9, game.screenState);
		// Edited rules give each player 20000, not the 15000 set above.
		assertEquals(20000, Board.getPlayer(0).money);
		assertEquals(20000, Board.getPlayer(1).money);
		assertEquals(0, Board.getPlayer(1).square);
	}

	@Test
	public void setupErrors()
		throws IOException
	{
		GameTest.keys(game, 3, 4, 2, 14);
		assertTrue(game.menu.toString().contains(Strings.get(83).toString()));
		GameTest.keys(game, 14, 3, 4, 2, 14);
		assertTrue(game.menu.toString().contains(Strings.get(82).toString()));
		GameTest.keys(game, 14, 3, 5, 5, 3, 3, 3, 4, 2, 2, 2, 2, 14);
		assertTrue(game.menu.toString().contains(Strings.get(81).toString()));
		// Each error keeps the game on setup screen 7.
		assertEquals(7, game.screenState);
	}

	@Test
	public void tokensOfAnEmptySlotAreNotCompared()
		throws IOException
	{
		GameTest.keys(game, 3, 3, 3, 4, 4, 3, 5, 3, 4, 4, 2, 2, 2, 2, 2, 14);
		assertTrue(game.menu.toString().contains(Strings.get(81).toString()));
		GameTest.keys(game, 14, 3, 3, 3, 4, 3, 5, 2, 2, 2, 2, 14);
		// Phase 2 is reached, so an empty slot's token clashing with another did not stop the
		// setup.
		assertEquals(2, game.phase);
	}
}
