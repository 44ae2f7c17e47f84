/*
 * Each test drives an auction for square 1 through key codes alone, against a computer opponent,
 * in open mode 2 or sealed mode 1, and checks who owns the square and what was paid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class AuctionTest
{

	private Game game;
	private Player human, computer;

	/**
	 * The human turns down square 1 (price 600) and the auction asks the human first.
	 */
	private void auction(int mode)
		throws IOException
	{
		game = TurnTest.playing();
		human = Board.getCurrentPlayer();
		// 1 - index names the other player, which works because playing() sets up exactly two.
		computer = Board.getPlayer(1 - human.index);
		computer.setHuman(false);
		Board.setAuctionEnabled(true);
		Board.setGameMode(mode);
		TurnTest.rollTo(game, 1);
		TurnTest.pick(game, -2);
		assertEquals(29, game.screenState);
		GameTest.keys(game, 14);
		TurnTest.tick(game);
		TurnTest.pick(game, 10);
		TurnTest.tick(game);
	}

	/**
	 * A digit goes in as its character code, just as Main's keyCode passes a digit key, and 14
	 * then submits the bid.
	 */
	private void bid(String digits)
		throws IOException
	{
		for (char c : digits.toCharArray())
			GameTest.keys(game, c);
		GameTest.keys(game, 14);
		TurnTest.tick(game);
	}

	@Test
	public void openBiddingToTheWinner()
		throws IOException
	{
		auction(2);
		GameTest.keys(game, 3);
		bid("600");
		assertTrue(game.menu.toString().contains(Strings.get(188).toString()));
		GameTest.keys(game, 14);
		TurnTest.tick(game);
		assertTrue(game.menu.toString().contains(Strings.get(183).toString()));
		GameTest.keys(game, 14);
		game.update();
		assertEquals(13, game.screenState);
		assertEquals(human.index, Board.getOwner(1));
		// The winning bid of 600 is taken from the starting 15000.
		assertEquals(15000 - 600, human.money);
	}

	@Test
	public void bidOutOfRange()
		throws IOException
	{
		auction(2);
		GameTest.keys(game, 3);
		bid("99999");
		assertTrue(game.menu.toString().contains(Strings.get(190).toString()));
		// The refused bid leaves no bid standing, so the highest bid is still 0.
		assertEquals(0, Board.getHighestBid());
	}

	@Test
	public void sealedBidsClose()
		throws IOException
	{
		auction(1);
		bid("300");
		GameTest.keys(game, 14);
		TurnTest.tick(game);
		GameTest.keys(game, 14);
		game.update();
		assertEquals(computer.index, Board.getOwner(1));
		// In sealed mode a computer bids its whole worth: at level 0 that is 600 * (8 + 0) / 10 =
		// 480, which beats the human's 300 and is what it pays.
		assertEquals(15000 - 480, computer.money);
	}
}
