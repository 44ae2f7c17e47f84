package unnamed;

/**
 * The rules and the state of one game: 40 squares, 4 players, the settings, the dice, the trade on
 * the table, the building plan and the auction.
 */
public class Board
{

	// 1 to 8 street groups, 10 stations, 11 utilities, -2 and -3 the two special kinds
	private static final int[] groups = { 0, 1, -2, 1, 0, 10, 2, -3, 2, 2, 0, 3, 11, 3, 3, 10, 4, -2, 4, 4, 0, 5, -3, 5, 5, 10, 6, 6, 11, 6, 0, 7, 7, -2, 7, 10, -3, 8, 0, 8 };
	/**
	 * Rent is a tenth of the price times the factor for the level. The square at 1 (price 600)
	 * charges 60 bare and 4200 at level 5.
	 */
	private static final int[] rentFactors = { 1, 5, 15, 40, 55, 70 };

	public static final int[] groupColors = { 0, 9127187, 8900331, 14381203, 16753920, 16711680, 16776960, 32768, 255, 0, 16777215, 16777215 };
	public static final int[] playerColors = { 14423100, 4286945, 3329330, 16766720 };

	/**
	 * All state is static, so the process holds one game at a time.
	 */
	private static final Player[] players = { new Player(0), new Player(1), new Player(2), new Player(3) };
	private static int playerCount = 2, firstPlayer, current;

	private static int gameMode = 2, maxHouses = 5, capital, startingMoney = 15000, kitty = 2000, ruleLevel;
	private static boolean auctionEnabled, counterRule = true;

	/**
	 * During a building plan, houses holds the planned counts and plannedFrom the counts before
	 * it. Outside a plan the two are equal.
	 */
	private static final int[] owners = new int[40], houses = new int[40], plannedFrom = new int[40];
	private static final boolean[] mortgaged = new boolean[40], selected = new boolean[40];
	private static final int[] dice = new int[2];

	private static final int[] traders = new int[2];
	private static final boolean[] cardOffered = new boolean[2];
	private static int tradeCash, tradeType;

	private static final int[] bids = new int[4];
	private static int auctionSquare = -1, auctionState, bidders, bidsMade;

	// SQUARES

	public static int getGroup(int k)
	{
		return groups[k];
	}

	public static int getOwner(int k)
	{
		return owners[k];
	}

	public static boolean isMortgaged(int k)
	{
		return mortgaged[k];
	}

	public static int getHouses(int k)
	{
		return houses[k];
	}

	public static boolean isGroupComplete(int group)
	{
		// The first square of the group decides the owner, and an unowned group is never complete.
		// The group must occur on the board, or nextInGroup never returns.
		int owner = owners[nextInGroup(group, 0)];
		for (int k = 0; k < 40; ++k)
			if (groups[k] == group && (owners[k] != owner || owner < 0))
				return false;
		return true;
	}

	/**
	 * pos itself is checked only after a full circle, so a group with one square returns pos. A
	 * group that is not on the board loops forever.
	 */
	public static int nextInGroup(int group, int pos)
	{
		do
			pos = (pos + 1) % 40;
		while (groups[pos] != group);
		return pos;
	}

	public static int previousInGroup(int group, int pos)
	{
		do
			pos = (pos + 39) % 40;
		while (groups[pos] != group);
		return pos;
	}

	public static int getPrice(int k)
	{
		if (groups[k] == 10)
			return 2000;
		if (groups[k] == 11)
			return 1500;
		// Rounded down to whole hundreds: square 1 gives 640 and costs 600, square 39 gives 2160
		// and costs 2100.
		return (600 + k * 40) / 100 * 100;
	}

	public static int getHouseCost(int k)
	{
		// Pairs of groups share a cost: groups 1 and 2 cost 500, 3 and 4 cost 1000, and so on up
		// to 2000 for 7 and 8.
		return (groups[k] + 1) / 2 * 500;
	}

	public static int getMortgageValue(int k)
	{
		return getPrice(k) / 2;
	}

	public static int getUnmortgageCost(int k)
	{
		// Ten percent on top, rounded down: a mortgage value of 300 costs 330 to lift.
		return getMortgageValue(k) * 11 / 10;
	}

	/**
	 * Streets: the houses, 5 when complete. Stations: how many the owner has, less one.
	 * Utilities: 1 when one player owns both.
	 */
	public static int getRentLevel(int k)
	{
		if (groups[k] == 10)
		{
			// Starting at -1 makes the square's own station count as level 0. k must be owned,
			// since for an unowned k this counts the unowned stations.
			int n = -1;
			for (int i = 0; i < 40; ++i)
				if (groups[i] == 10 && owners[i] == owners[k])
					++n;
			return n;
		}
		if (groups[k] == 11)
			return isGroupComplete(11) ? 1 : 0;
		// Reaching maxHouses always jumps to level 5, so with maxHouses 3 the levels 3 and 4 are
		// never used.
		return houses[k] == maxHouses ? 5 : houses[k];
	}

	/**
	 * Utilities charge a multiple of the dice total.
	 */
	public static int getRent(int k, int level)
	{
		// Doubles per station: 250 for one, 2000 for four.
		if (groups[k] == 10)
			return 250 << level;
		// Reads the dice as they stand, so the rent follows the last roll. A total of 7 costs 280,
		// or 700 with both utilities.
		if (groups[k] == 11)
			return (level == 0 ? 40 : 100) * (dice[0] + dice[1]);
		return getPrice(k) / 10 * rentFactors[level];
	}

	// PLAYERS AND SETTINGS

	public static Player getPlayer(int i)
	{
		return players[i];
	}

	public static Player getCurrentPlayer()
	{
		return players[current];
	}

	public static boolean isInDebt()
	{
		return players[current].money < 0;
	}

	public static int getPlayerCount()
	{
		return playerCount;
	}

	public static void setPlayerCount(int n)
	{
		playerCount = n;
	}

	public static void setFirstPlayer(int p)
	{
		firstPlayer = p;
	}

	public static int getGameMode()
	{
		return gameMode;
	}

	public static void setGameMode(int mode)
	{
		gameMode = mode;
	}

	public static int getMaxHouses()
	{
		return maxHouses;
	}

	public static void setMaxHouses(int n)
	{
		maxHouses = n;
	}

	public static int getCapital()
	{
		return capital;
	}

	public static int getCapitalSetting()
	{
		return capital;
	}

	public static void setCapital(int value)
	{
		capital = value;
	}

	public static int getStartingMoney()
	{
		return startingMoney;
	}

	public static void setStartingMoney(int value)
	{
		startingMoney = value;
	}

	public static int getKitty()
	{
		return kitty;
	}

	public static void setKitty(int value)
	{
		kitty = value;
	}

	public static boolean isAuctionEnabled()
	{
		return auctionEnabled;
	}

	public static void setAuctionEnabled(boolean on)
	{
		auctionEnabled = on;
	}

	public static int getRuleLevel()
	{
		return ruleLevel;
	}

	public static void setRuleLevel(int level)
	{
		ruleLevel = level;
	}

	public static boolean isCounterRule()
	{
		return counterRule;
	}

	public static void setCounterRule(boolean on)
	{
		counterRule = on;
	}

	// THE GAME

	/**
	 * Starting money for every player, all tokens on square 0, nothing owned. Returns the first
	 * player.
	 */
	public static int newGame()
	{
		// All four players are reset, not only playerCount of them. firstPlayer must be below
		// playerCount.
		for (Player p : players)
		{
			p.money = startingMoney;
			p.square = 0;
			p.solvent = true;
			p.bankrupt = false;
			p.jailCards[0] = p.jailCards[1] = false;
		}
		for (int k = 0; k < 40; ++k)
		{
			owners[k] = -1;
			houses[k] = plannedFrom[k] = 0;
			mortgaged[k] = selected[k] = false;
		}
		auctionSquare = -1;
		current = firstPlayer;
		return current;
	}

	public static int getDie(int i)
	{
		return dice[i];
	}

	/**
	 * Rolls both dice; with move set, the current player's token moves by the total.
	 */
	public static void rollDice(boolean move)
	{
		dice[0] = Random.nextInt(6) + 1;
		dice[1] = Random.nextInt(6) + 1;
		// Wraps at 40; passing square 0 pays nothing here.
		if (move)
			players[current].square = (players[current].square + dice[0] + dice[1]) % 40;
	}

	static void pay(Player p, int amount)
	{
		// A negative amount credits. solvent is recomputed on every payment.
		p.money -= amount;
		p.solvent = p.money >= 0;
	}

	public static void buy(int k)
	{
		// There is no money check, so the buyer may drop below zero.
		owners[k] = current;
		pay(players[current], getPrice(k));
	}

	/**
	 * The current player pays the rent of square k to its owner and the amount is returned.
	 */
	public static int payRent(int k)
	{
		int rent = getRent(k, getRentLevel(k));
		pay(players[current], rent);
		// The owner is credited through a negative payment, so k must have an owner.
		pay(players[owners[k]], -rent);
		return rent;
	}

	/**
	 * Mortgages square k for its mortgage value, or pays the unmortgage cost to lift it.
	 */
	public static void toggleMortgage(int k)
	{
		// The owner pays or is paid, not the current player. Houses on k stay.
		pay(players[owners[k]], mortgaged[k] ? getUnmortgageCost(k) : -getMortgageValue(k));
		mortgaged[k] = !mortgaged[k];
	}

	/**
	 * The current player's squares go back to the bank.
	 */
	public static void goBankrupt()
	{
		for (int k = 0; k < 40; ++k)
			if (owners[k] == current)
			{
				// Squares return unmortgaged and without houses. The money goes to no creditor,
				// and jail cards are kept.
				owners[k] = -1;
				houses[k] = plannedFrom[k] = 0;
				mortgaged[k] = false;
			}
		players[current].bankrupt = true;
		players[current].money = 0;
	}

	/**
	 * Passes the turn to the next player who is not bankrupt and returns that player.
	 */
	public static int nextPlayer()
	{
		// Loops forever if every one of the first playerCount players is bankrupt. With one left,
		// it returns that player.
		do
			current = (current + 1) % playerCount;
		while (players[current].bankrupt);
		return current;
	}

	public static int getPlayersLeft()
	{
		int n = 0;
		for (int i = 0; i < playerCount; ++i)
			if (!players[i].bankrupt)
				++n;
		return n;
	}

	// TRADE

	/**
	 * Clears the table for a trade between the current player and partner.
	 */
	public static void openTrade(int partner, int type)
	{
		traders[0] = current;
		traders[1] = partner;
		tradeType = type;
		clearTable();
	}

	private static void clearTable()
	{
		for (int k = 0; k < 40; ++k)
			selected[k] = false;
		cardOffered[0] = cardOffered[1] = false;
		tradeCash = 0;
	}

	public static void setTradePartner(int player, int side)
	{
		traders[side] = player;
		// Selections and offers belong to the old partner, so they are dropped.
		clearTable();
	}

	public static int getTradeType()
	{
		return tradeType;
	}

	/**
	 * Positive cash goes from side 0 to side 1.
	 */
	public static int getTradeCash()
	{
		return tradeCash;
	}

	public static void setTradeCash(int cash)
	{
		tradeCash = cash;
	}

	public static boolean isSelected(int k)
	{
		return selected[k];
	}

	public static void setSelected(int k, boolean on)
	{
		selected[k] = on;
	}

	public static boolean isCardOffered(int deck)
	{
		return cardOffered[deck];
	}

	public static void setCardOffered(int deck, boolean on)
	{
		cardOffered[deck] = on;
	}

	public static boolean hasPropertiesSelected(int side)
	{
		for (int k = 0; k < 40; ++k)
			if (selected[k] && owners[k] == traders[side])
				return true;
		return false;
	}

	public static boolean hasCashOffered(int side)
	{
		return side == 0 ? tradeCash > 0 : tradeCash < 0;
	}

	/**
	 * Selected squares change owner, the cash moves and offered jail cards change hands. A
	 * computer partner refuses a deal worth less to it than what it gives, and then nothing
	 * changes. Returns whether the deal was made.
	 */
	public static boolean executeTrade()
	{
		Player[] side = { players[traders[0]], players[traders[1]] };
		// The deal as seen by side 1: the cash plus the price of what side 0 gives, less the price
		// of what side 1 gives. Giving a square of 600 for one of 1000 is worth -400, and a
		// computer refuses it. Houses and mortgages do not count.
		int worth = tradeCash;
		for (int k = 0; k < 40; ++k)
			if (selected[k])
				worth += owners[k] == traders[0] ? getPrice(k) : -getPrice(k);
		if (!side[1].human && worth < 0)
			return false;

		for (int k = 0; k < 40; ++k)
			if (selected[k])
				owners[k] = traders[owners[k] == traders[0] ? 1 : 0];
		pay(side[0], tradeCash);
		pay(side[1], -tradeCash);
		for (int deck = 0; deck < 2; ++deck)
			if (cardOffered[deck])
			{
				// This swaps rather than moves, so a player who held the card ends up without it.
				boolean first = side[0].jailCards[deck];
				side[0].jailCards[deck] = side[1].jailCards[deck];
				side[1].jailCards[deck] = first;
			}
		clearTable();
		return true;
	}

	// BUILDING PLAN

	/**
	 * Plans a house more on square k of the current player, within the maximum, on a complete
	 * group with no square mortgaged, while the plan is affordable.
	 */
	public static void increaseOffer(int k)
	{
		int group = groups[k];
		// Affordability counts the whole plan so far, including houses planned for sale.
		if (group < 1 || group > 8 || owners[k] != current || !isGroupComplete(group) || houses[k] >= maxHouses || getOffer() + getHouseCost(k) > players[current].money)
			return;
		for (int i = 0; i < 40; ++i)
			if (groups[i] == group && mortgaged[i])
				return;
		++houses[k];
	}

	public static void decreaseOffer(int k)
	{
		// This may go below the planned-from count, which plans a sale, down to zero.
		if (owners[k] == current && houses[k] > 0)
			--houses[k];
	}

	/**
	 * The cost of the plan: houses added cost their price, houses sold pay back half of it.
	 */
	public static int getOffer()
	{
		int offer = 0;
		for (int k = 0; k < 40; ++k)
		{
			int d = houses[k] - plannedFrom[k];
			// Sold houses give a negative term. With a cost of 1000, two houses added give 2000
			// and one removed gives -500.
			offer += d * (d > 0 ? getHouseCost(k) : getHouseCost(k) / 2);
		}
		return offer;
	}

	/**
	 * The current player pays the plan and keeps the houses.
	 */
	public static void settleOffer()
	{
		// A negative offer credits the player. Copying makes the planned counts the new baseline,
		// so a following endOffer changes nothing.
		pay(players[current], getOffer());
		System.arraycopy(houses, 0, plannedFrom, 0, 40);
	}

	/**
	 * Puts the houses back as they were before the plan.
	 */
	public static void endOffer()
	{
		System.arraycopy(plannedFrom, 0, houses, 0, 40);
	}

	// AUCTION

	public static void startAuction(int k)
	{
		auctionSquare = k;
		auctionState = -1;
		bidders = bidsMade = 0;
		for (int i = 0; i < 4; ++i)
		{
			// -1 marks players out of the auction; only the others count as bidders.
			bids[i] = (i < playerCount && !players[i].bankrupt) ? 0 : -1;
			if (bids[i] == 0)
				++bidders;
		}
	}

	public static boolean isLocked()
	{
		return auctionSquare >= 0;
	}

	public static int getAuctionSquare()
	{
		return auctionSquare;
	}

	/**
	 * -1 while bids are taken. With sealed bids (mode 1) it becomes 0 once every bidder has bid
	 * or left.
	 */
	public static int getAuctionState()
	{
		return auctionState;
	}

	public static int getBid(int p)
	{
		return bids[p];
	}

	/**
	 * -1 leaves the auction.
	 */
	public static void setBid(int p, int bid)
	{
		bids[p] = bid;
		// Every call counts, so a player who bids twice counts twice. Outside mode 1 the state
		// stays -1.
		if (gameMode == 1 && ++bidsMade >= bidders)
			auctionState = 0;
	}

	public static int getHighestBid()
	{
		int high = 0;
		for (int bid : bids)
			high = Math.max(high, bid);
		return high;
	}

	/**
	 * The highest bidder, or -1 while nobody has bid.
	 */
	public static int getWinner()
	{
		int winner = -1;
		// On a tie the lower player number wins, since only a strictly higher bid replaces the
		// leader.
		for (int i = 0; i < 4; ++i)
			if (bids[i] > 0 && (winner < 0 || bids[i] > bids[winner]))
				winner = i;
		return winner;
	}

	/**
	 * The winner pays the bid and owns the square.
	 */
	public static void closeAuction()
	{
		int winner = getWinner();
		if (winner >= 0)
		{
			owners[auctionSquare] = winner;
			// There is no money check, so the winner may drop below zero.
			pay(players[winner], bids[winner]);
		}
		// With no bids the square stays with the bank.
		auctionSquare = -1;
	}
}
