/*
 * The tests build a two-player game where each side owns one square, open the trade screen, and
 * compose an offer by moving the cursor and pressing Enter, checking ownership, cash and jail
 * cards afterwards. A human partner accepts through its own menu, while a computer partner decides
 * on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class TradeTest
{

	private Game game;
	private Player me, partner;

	/**
	 * I own square 1, the partner square 3; the trade screen is open on the cursor.
	 */
	private void trading(boolean humanPartner)
		throws IOException
	{
		game = TurnTest.playing();
		TurnTest.rollTo(game, 4);
		me = Board.getCurrentPlayer();
		Board.buy(1);
		// nextPlayer returns the new current index, so the partner buys square 3, and the second
		// call turns back to me.
		partner = Board.getPlayer(Board.nextPlayer());
		Board.buy(3);
		Board.nextPlayer();
		partner.setHuman(humanPartner);
		TurnTest.pick(game, 1);
		assertEquals(20, game.screenState);
		GameTest.keys(game, 14, 3);
		assertEquals(1, game.cursor);
	}

	private void moveTo(int key, int cursor)
		throws IOException
	{
		// The 30-press cap makes a cursor that never reaches its target fail the assert rather
		// than loop forever.
		for (int i = 0; i < 30 && game.cursor != cursor; ++i)
			GameTest.keys(game, key);
		assertEquals(cursor, game.cursor);
	}

	@Test
	public void cardCashAndJailCardChangeHands()
		throws IOException
	{
		trading(true);
		me.jailCards[0] = true;
		GameTest.keys(game, 2, 20, 3, 14);
		moveTo(3, 7);
		GameTest.keys(game, 14);
		moveTo(3, 0);
		GameTest.keys(game, 14);
		TurnTest.pick(game, 30);
		GameTest.keys(game, 14);
		TurnTest.pick(game, 31);
		assertTrue(game.menu.toString().contains(Strings.get(429).toString()));
		assertEquals(partner.index, Board.getOwner(1));
		assertEquals(15000 - 600 - 100, me.money);
		assertEquals(15000 - 700 + 100, partner.money);
		assertTrue(partner.hasJailCard(0) && !me.hasJailCard(0));
	}

	@Test
	public void computerRefusesABadDeal()
		throws IOException
	{
		trading(false);
		moveTo(5, 43);
		GameTest.keys(game, 14);
		moveTo(3, 0);
		GameTest.keys(game, 14);
		TurnTest.pick(game, 30);
		assertTrue(game.menu.toString().contains(Strings.get(430).toString()));
		assertEquals(partner.index, Board.getOwner(3));
		// A refused trade leaves square 3 with the partner and my money untouched.
		assertEquals(15000 - 600, me.money);
	}

	@Test
	public void nothingOffered()
		throws IOException
	{
		trading(true);
		GameTest.keys(game, 14, 14);
		moveTo(3, 0);
		GameTest.keys(game, 14);
		assertTrue(game.menu.toString().contains(Strings.get(170).toString()));
	}
}
