package unnamed;

public class Player
{

	public int token, level, money, square;
	public boolean human, solvent = true, bankrupt;
	final int index;
	/**
	 * One flag per deck, indexed 0 or 1.
	 */
	final boolean[] jailCards = new boolean[2];

	Player(int index)
	{
		this.index = index;
		// Each player starts with the token matching its index, and only player 0 starts human.
		token = index;
		human = index == 0;
	}

	public final void setHuman(boolean human)
	{
		this.human = human;
	}

	public final void setLevel(int level)
	{
		this.level = level;
	}

	public final boolean hasProperties()
	{
		// Scans all 40 squares.
		for (int k = 0; k < 40; ++k)
			if (Board.getOwner(k) == index)
				return true;
		return false;
	}

	public final boolean hasFullGroup()
	{
		for (int group = 1; group <= 8; ++group)
			if (Board.isGroupComplete(group) && Board.getOwner(Board.nextInGroup(group, 0)) == index)
				return true;
		return false;
	}

	public final boolean hasHouses()
	{
		for (int k = 0; k < 40; ++k)
			if (Board.getOwner(k) == index && Board.getHouses(k) > 0)
				return true;
		return false;
	}

	/**
	 * True when another player is still in the game and one of the two has a card to trade.
	 */
	public final boolean canTrade()
	{
		for (int i = 0; i < Board.getPlayerCount(); ++i)
		{
			Player other = Board.getPlayer(i);
			// True even when only the other player owns properties.
			if (other != this && !other.bankrupt && (hasProperties() || other.hasProperties()))
				return true;
		}
		return false;
	}

	public final boolean hasJailCard(int deck)
	{
		return jailCards[deck];
	}

	/**
	 * A computer player acts on the open auction. It pays up to its worth of the square, from 80%
	 * of the price at level 0 up by 20% a level, and no more than its money. It returns 15 when it
	 * leaves, 13 when it bids its worth, and 0 when it bids less.
	 */
	public final int getState()
	{
		int price = Board.getPrice(Board.getAuctionSquare());
		// Integer division rounds down. For price 600, level 0 gives 480, level 1 gives 600 and
		// level 2 gives 720, each capped at the player's money.
		int worth = Math.min(price * (8 + 2 * level) / 10, money);
		// Mode 1 bids its worth at once. Otherwise it raises the highest bid by a tenth of the
		// price, 60 for a price of 600, up to its worth.
		int bid = Board.getGameMode() == 1 ? worth : Math.min(Board.getHighestBid() + price / 10, worth);

		// A bid of -1 is recorded when the player cannot go above the highest bid.
		if (bid <= Board.getHighestBid())
		{
			Board.setBid(index, -1);
			return 15;
		}
		Board.setBid(index, bid);
		return bid == worth ? 13 : 0;
	}
}
