/*
 * The tests check the board screen's money formatting, the rent shown for owned stations, and
 * building and mortgaging from the property browser. Board.buy hands squares straight to the
 * current player, which sets up ownership without going through menus, and the effects are read
 * back from Board and the player's money.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class BrowserTest
{

	/**
	 * The current player owns group 1 (squares 1 and 3) and browses to square 1.
	 */
	private static Game browsing()
		throws IOException
	{
		Game game = TurnTest.playing();
		TurnTest.rollTo(game, 4);
		Board.buy(1);
		Board.buy(3);
		TurnTest.pick(game, 5);
		GameTest.keys(game, 5, 5, 5);
		assertEquals(1, game.position);
		return game;
	}

	@Test
	public void formatMoney()
		throws IOException
	{
		Game game = GameTest.start();
		BoardScreen screen = new BoardScreen(game, new Strings(), new Board());
		int[] amounts = { 0, 5, 999, 2500, 15000, 2500000, -1500 };
		// Compact form divides by a thousand or a million and drops trailing zeros, so 2500 shows
		// as £2.5K and 2500000 as £2.5M; a minus sign goes after the £.
		String[] texts = { "£0", "£5", "£999", "£2.5K", "£15K", "£2.5M", "£-1.5K" };
		for (int i = 0; i < amounts.length; ++i)
			assertEquals(texts[i], screen.formatMoney(amounts[i], true).toString());
		// With compact off, three decimal places are kept, so 2500 shows as £2.500K.
		assertEquals("£2.500K", screen.formatMoney(2500, false).toString());
	}

	@Test
	public void shortDetailsOfOwnedStationsShowTheirRent()
		throws IOException
	{
		Game game = TurnTest.playing();
		BoardScreen screen = new BoardScreen(game, new Strings(), new Board());
		// This screen is separate from the one attached to the game, so it is handed the game's
		// menu to write into.
		screen.menu = game.menu;
		Board.buy(5);
		Board.buy(15);
		screen.showPropertyDetails(5, true);
		// Owning both stations, squares 5 and 15, gives the rent the details list as £500.
		assertTrue(game.menu.toString().contains("2 stations - £500"));
	}

	@Test
	public void buildingPaysAndCancelRestores()
		throws IOException
	{
		Game game = browsing();
		int money = Board.getCurrentPlayer().money;
		GameTest.keys(game, 14);
		TurnTest.pick(game, 6);
		GameTest.keys(game, 2, 2, 14);
		TurnTest.pick(game, 64);
		assertEquals(24, game.screenState);
		assertEquals(2, Board.getHouses(1));
		// Each of the two houses costs the full house cost.
		assertEquals(money - 2 * Board.getHouseCost(1), Board.getCurrentPlayer().money);

		GameTest.keys(game, 14);
		TurnTest.pick(game, 6);
		GameTest.keys(game, 3);
		assertEquals(1, Board.getHouses(1));
		// One press of down takes the count back to 1, and the pending offer is minus half a house
		// cost.
		assertEquals(-Board.getHouseCost(1) / 2, Board.getOffer());
		GameTest.keys(game, 13);
		assertEquals(2, Board.getHouses(1));
		// Escape (13) drops the pending sale, restoring both the two houses and the money.
		assertEquals(money - 2 * Board.getHouseCost(1), Board.getCurrentPlayer().money);
	}

	@Test
	public void mortgageThenUnmortgage()
		throws IOException
	{
		Game game = browsing();
		int money = Board.getCurrentPlayer().money;
		GameTest.keys(game, 14);
		TurnTest.pick(game, 7);
		assertTrue(Board.isMortgaged(1));
		assertEquals(money + Board.getMortgageValue(1), Board.getCurrentPlayer().money);
		GameTest.keys(game, 14);
		TurnTest.pick(game, 7);
		// The unmortgage cost is subtracted on its own rather than assumed to equal the mortgage
		// value.
		assertEquals(money + Board.getMortgageValue(1) - Board.getUnmortgageCost(1), Board.getCurrentPlayer().money);
		assertTrue(!Board.isMortgaged(1));
	}
}
