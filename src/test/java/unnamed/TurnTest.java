/*
 * The helpers start a two-human game through the setup screens, steer its next roll onto a chosen
 * square, tick until a menu opens and pick a menu option, and the other test classes use them. The
 * tests then check buying and ending a turn, rent paid to the owner, and a debt that ends in
 * bankruptcy and a winner.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class TurnTest
{

	/**
	 * A game of two humans begun through the setup screens, the first player's message closed.
	 */
	static Game playing()
		throws IOException
	{
		Board.setPlayerCount(2);
		Board.setStartingMoney(15000);
		Board.setAuctionEnabled(false);
		for (int i = 0; i < 2; ++i)
		{
			Board.getPlayer(i).setHuman(true);
			Board.getPlayer(i).token = i;
		}
		Game game = GameTest.start();
		// Five Enters accept each setup screen and close the first player's message.
		GameTest.keys(game, 14, 14, 14, 14, 14);
		return game;
	}

	/**
	 * The next roll takes the current player to square target; ticks until a menu opens.
	 */
	static void rollTo(Game game, int target)
		throws IOException
	{
		Random.setSeed(1);
		// A second generator with the same seed predicts the roll, as long as the game's next two
		// draws are nextInt(6) dice.
		java.util.Random same = new java.util.Random(1);
		int total = same.nextInt(6) + same.nextInt(6) + 2;
		// The player is placed total squares before the target, wrapping at 40; a total of 7 with
		// target 1 starts at square 34.
		Board.getCurrentPlayer().square = (target - total + 40) % 40;
		tick(game);
	}

	static void tick(Game game)
		throws IOException
	{
		// At most 200 updates, so a menu that never opens ends the loop instead of hanging.
		for (int i = 0; i < 200 && !game.menu.isOpen(); ++i)
			game.update();
	}

	static void pick(Game game, int option)
		throws IOException
	{
		// An option missing from the menu fails here rather than pressing Enter on the wrong line.
		assertTrue(game.menu.find(option));
		GameTest.keys(game, 14);
	}

	@Test
	public void rollMoveBuyEndTurn()
		throws IOException
	{
		Game game = playing();
		int first = game.currentPlayer;
		rollTo(game, 1);
		assertEquals(1, Board.getCurrentPlayer().square);
		pick(game, 64);
		assertEquals(first, Board.getOwner(1));
		assertEquals(15000 - Board.getPrice(1), Board.getCurrentPlayer().money);
		game.update();
		pick(game, 4);
		assertEquals(9, game.screenState);
		assertEquals(1 - first, game.currentPlayer);
	}

	@Test
	public void rentGoesToTheOwner()
		throws IOException
	{
		Game game = playing();
		int payer = game.currentPlayer;
		Board.nextPlayer();
		Board.buy(1);
		Board.nextPlayer();
		rollTo(game, 1);
		assertEquals(15000 - 60, Board.getPlayer(payer).money);
		// Landing on square 1 costs 60 rent, which goes to the owner, who paid 600 for it.
		assertEquals(15000 - 600 + 60, Board.getPlayer(1 - payer).money);
	}

	@Test
	public void debtMenuThenBankruptcyToTheWinner()
		throws IOException
	{
		Game game = playing();
		rollTo(game, 4);
		int loser = game.currentPlayer;
		// Paying 20000 out of 15000 leaves the player owing money, which opens the debt menu.
		Board.pay(Board.getCurrentPlayer(), 20000);
		game.update();
		pick(game, 4);
		assertTrue(game.menu.toString().contains(Strings.get(423).toString()));
		GameTest.keys(game, 14);
		game.update();
		pick(game, 21);
		assertEquals(37, game.screenState);
		assertTrue(Board.getPlayer(loser).bankrupt);
		GameTest.keys(game, 14);
		assertTrue(game.menu.toString().contains(Strings.get(428).toString()));
		GameTest.keys(game, 14);
		assertEquals(2, game.screenState);
	}
}
