/*
 * Runs the game's screen state machine on top of Board's rules, with BoardScreen doing the layout,
 * menus and key handling for the more complex screens. update() advances one tick and drives the
 * roll animation, the turn menu or the auction; keyPressed() routes keys to the open menu or to
 * the current screen; paint() redraws everything into display. Menu answers come back through
 * choose(), which sends a chosen option to onOption() for the current screenState, or else a
 * dismissal to onDismiss(). setScreen() resets the menu and soft keys and sets up each screen, so
 * a call that opens a message must come after it.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

/**
 * The screen and its state. Screens: 2 main menu, 3 options, 7 new-game setup, 9 the roll, 13 the
 * turn menu, 20 trade, 24 property browser, 25 building, 29 auction, 37 bankruptcy, 45 leave the
 * game, 46 leave the program.
 */
public class Game
{

	public static final Text[] labels = { new Text(), new Text(), new Text(), new Text() };

	/**
	 * String id of each option's first choice; options[i] is an offset from it, and optionCount[i]
	 * says how many choices it cycles through.
	 */
	private static final int[] optionFirst = { 452, 454, 456, 458, 461 };
	private static final int[] optionCount = { 2, 2, 2, 3, 2 };

	private final int width, height;
	private BoardScreen screen;
	public final Menu menu;
	public final Graphics canvas, display;
	public final Rect[] squares = new Rect[40];
	public final Rect viewport = new Rect(), clipRect = new Rect(), frame = new Rect(), footer = new Rect();
	public final Effects effects = new Effects();
	public final Sounds sounds = new Sounds();
	public final Hud hud = new Hud();
	public final Strip squareText = new Strip(10, 10), labelText = new Strip(12, 12);
	public final int[] dice = new int[2];
	public final int[][] menuItems = new int[16][5];
	public final int[] playerIndex = new int[2];
	private final int[] shown = new int[4];
	/**
	 * The chosen choice of each option; index 1 enables the sounds, so the defaults start with
	 * sound on.
	 */
	private final int[] options = { 0, 1, 0, 0, 0 };
	public final Text[] args = new Text[3];
	public Text message, pending;
	public final int margin = 16, footerHeight = 18;

	public int screenState, phase = -1, menuSel, delay, currentPlayer, cursor, mode, menuState, position;
	public int activePlayer = -1, lastPlayer = -1, lastPrompt = -1, turnStep;
	public boolean needsRedraw, menuResponded, canEscape = true, dirty, autoSell, skipCurrent, houseRule, pendingRoll;
	public boolean running = true;
	private int softLeft = -1, softRight = -1, returnScreen, optionsReturn, action, transition, turnStage;
	private boolean gameOver;

	public Game(int width, int height)
	{
		this.width = width;
		this.height = height;
		for (int k = 0; k < 40; ++k)
			squares[k] = new Rect();
		canvas = new Graphics(width, height);
		display = new Graphics(width, height);
		// Menu rows that fit above the footer with a 20-pixel allowance; e.g. height 208 and line
		// height 11 give (208 - 18 - 20) / 12 = 14 rows.
		menu = new Menu((height - footerHeight - 20) / (display.lineHeight() + 1));
		frame.set(0, 0, width, 14);
		footer.set(0, height - footerHeight, width, footerHeight);
		// The two dice are placed 40 pixels either side of the centre, e.g. x 48 and 128 on a
		// 176-pixel screen.
		dice[0] = (width >> 1) - 40;
		dice[1] = (width >> 1) + 40;
	}

	/**
	 * Joins the screen class to the game and opens the main menu.
	 */
	public final void attach(BoardScreen screen)
		throws IOException
	{
		this.screen = screen;
		screen.menu = menu;
		setScreen(2);
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	// COLOURS

	public static int blend(int a, int b)
	{
		// Averages two colours channel by channel: the mask clears each channel's low bit so that
		// halving never shifts a bit into the channel below, e.g. blend(16777215, 0) gives
		// 8355711.
		return ((a & 16711422) >> 1) + ((b & 16711422) >> 1);
	}

	public static void shade(Graphics g, Rect area)
	{
		g.shade(area);
	}

	public final void drawFrame(Graphics g, Rect r, int thickness, int outer, int inner)
	{
		// Ring i is inset by i pixels on every side; only the outermost ring takes the outer
		// colour.
		for (int i = 0; i < thickness; ++i)
		{
			int c = i == 0 ? outer : inner;
			int x2 = r.x + r.width - 1 - i, y2 = r.y + r.height - 1 - i;
			g.drawLine(r.x + i, r.y + i, x2, r.y + i, c);
			g.drawLine(r.x + i, y2, x2, y2, c);
			g.drawLine(r.x + i, r.y + i, r.x + i, y2, c);
			g.drawLine(x2, r.y + i, x2, y2, c);
		}
	}

	/**
	 * Appends the answer entries of a question: 64 yes or no, 30 propose this trade, 31 accept
	 * it, 32 leave the trade screen. The first answer hands back the style, the second -2.
	 */
	public static void setMenuStyle(Menu menu, int style)
	{
		menu.addEntry(style == 64 ? 469 : style == 30 ? 466 : style == 31 ? 465 : 467, style, 1);
		// -2 is also the code keyPressed looks for to let key 13 close the menu.
		menu.addEntry(style == 64 ? 470 : 254, -2, 1);
	}

	// SCREEN STATE

	public final void setSoftKeys(int left, int right)
	{
		// -2 keeps that key unchanged; -1 hides it, because drawSoftKeys only draws non-negative
		// ids.
		if (left != -2)
			softLeft = left;
		if (right != -2)
			softRight = right;
	}

	public final void refreshSoftKeys()
	{
		// In trade menuState 4 the right key is hidden.
		setSoftKeys(254, menuState == 4 ? -1 : 252);
	}

	public final void setReturnScreen(int s)
	{
		returnScreen = s;
	}

	/**
	 * Action 7 makes the dice repeatable from here on; action 10 goes to the return screen when
	 * the message is closed.
	 */
	public final void startAction(int a)
	{
		action = a;
		// The seed is always 7, so every game started after this call rolls the same dice
		// sequence.
		if (a == 7)
			Random.setSeed(a);
	}

	/**
	 * Darkens the screen for the given number of updates.
	 */
	public final void startTransition(int kind, int steps, int wait)
	{
		// paint shades the screen while transition is positive, and update lowers it once per
		// tick, so the shading lasts steps + wait ticks.
		transition = steps + wait;
	}

	public final void addHudString(int id, int after)
	{
		hud.add(Strings.get(id));
		hud.add(Strings.get(after));
	}

	public final void addHudText(Text text, int after)
	{
		hud.add(text);
		hud.add(Strings.get(after));
	}

	public final void setHudY(int y)
	{
		hud.y = y;
	}

	private void showLines(int title, int... lines)
	{
		menu.addEntry(title, -1, 2);
		for (int id : lines)
			menu.addLine(id);
		needsRedraw = true;
	}

	public final void setScreen(int s)
		throws IOException
	{
		int from = screenState;
		// Only the setup screen (7) may start a new game; entering 9 from anywhere else resumes
		// the auction if one has an active player, else the turn menu.
		if (s == 9 && from != 7)
			s = activePlayer >= 0 ? 29 : 13;
		screenState = s;
		menu.reset();
		needsRedraw = false;
		switch (s)
		{
			case 2:
				canEscape = true;
				gameOver = false;
				menu.addEntry(444, -1, 2);
				menu.addEntry(441, 1, 1);
				menu.addEntry(442, 2, 1);
				menu.addEntry(443, 3, 1);
				menu.select(0);
				setSoftKeys(-1, 252);
				break;
			case 3:
				// Entering options from itself (after a reset) or from screen 45 keeps the earlier
				// return screen, so confirming still goes back to where the player came from.
				if (from != 3 && from != 45)
					optionsReturn = from;
				screen.clearMenuSlots();
				for (int i = 0; i < 5; ++i)
					screen.addMenuItem(i, 445 + i, optionFirst[i], optionCount[i], options[i], false);
				screen.addMenuItem(5, -2, 450, 1, 0, false);
				screen.addMenuItem(6, -2, 451, 1, 0, false);
				setSoftKeys(254, -1);
				break;
			case 7:
				phase = -1;
				screen.advanceState(0);
				break;
			case 9:
				canEscape = false;
				Arrays.fill(shown, 0);
				// Board.newGame returns the first player, and shown is zeroed to match the tokens
				// it puts on square 0.
				currentPlayer = Board.newGame();
				beginTurn();
				break;
			case 13:
				// A computer player waits until this delay has run out in turnMenu before acting.
				delay = 700;
				setSoftKeys(434, 252);
				break;
			case 20:
				screen.layoutTrade();
				setSoftKeys(254, 252);
				break;
			case 24:
				hud.clear(0);
				addHudString(263 + position, 407);
				setHudY(viewport.y + 34);
				setSoftKeys(254, 252);
				break;
			case 25:
				setSoftKeys(258, 252);
				break;
			case 29:
				if (turnStep == 5)
					turnStep = 4;
				break;
			case 37:
				// The squares are handed back before the message is built.
				Board.goBankrupt();
				showLines(425, 243 + currentPlayer, 426);
				setSoftKeys(-1, 252);
				break;
			case 45:
				screen.clearMenuSlots();
				screen.addMenuItem(0, -2, 463, 1, 0, false);
				screen.addMenuItem(1, -2, 464, 1, 0, false);
				setSoftKeys(254, 2);
				break;
			case 46:
				running = false;
				break;
			default:
				break;
		}
	}

	// THE TURN

	private void beginTurn()
	{
		screenState = 9;
		menu.reset();
		turnStage = 0;
		needsRedraw = false;
		setSoftKeys(-1, 252);
		if (Board.getCurrentPlayer().human)
		{
			screen.showMessage(currentPlayer);
			needsRedraw = true;
		}
	}

	private void roll()
		throws IOException
	{
		if (menu.isOpen())
			return;
		// Stage 0 rolls and moves the real token at once; stage 1 animates shown toward it. From a
		// delay below 800 the drawn token steps one square per tick, and land() runs only after it
		// has caught up and the delay has reached 0. E.g. a roll of 12 starting at delay 750
		// reaches its square at delay 200 and lands four ticks later.
		if (turnStage == 0)
		{
			Board.rollDice(true);
			screen.drawDice(0, 1, -1);
			delay = 2000;
			turnStage = 1;
		}
		else if (turnStage == 1 && delay < 800 && shown[currentPlayer] != Board.getCurrentPlayer().square)
			shown[currentPlayer] = (shown[currentPlayer] + 1) % 40;
		else if (turnStage == 1 && delay <= 0)
			land();
	}

	private void land()
		throws IOException
	{
		Player p = Board.getCurrentPlayer();
		int sq = p.square;
		int owner = Board.getOwner(sq);
		// Group > 0 means streets, stations and utilities; a human is asked yes or no, and the
		// answer comes back through onOption case 9.
		if (Board.getGroup(sq) > 0 && owner < 0)
		{
			if (p.human)
			{
				menu.addEntry(263 + sq, -1, 2);
				menu.addTextLine(Strings.concat(Strings.get(420), screen.formatMoney(Board.getPrice(sq), true)));
				setMenuStyle(menu, 64);
				menu.select(0);
				needsRedraw = true;
				return;
			}
			// A computer buys whenever it has the price in hand.
			buyOrAuction(sq, p.money >= Board.getPrice(sq));
			return;
		}
		// The turn menu is opened first, because setScreen resets the menu that the rent message
		// is added to.
		setScreen(13);
		// No rent is due on the player's own squares or on mortgaged ones.
		if (owner >= 0 && owner != currentPlayer && !Board.isMortgaged(sq))
		{
			int rent = Board.payRent(sq);
			showLines(421, 263 + sq, 243 + currentPlayer);
			menu.addTextLine(Strings.concat(Strings.concat(Strings.get(422), screen.formatMoney(rent, true)), Strings.get(468)));
			menu.addLine(243 + owner);
		}
	}

	/**
	 * Not bought, the square goes to auction when auctions are on and the mode runs them.
	 */
	private void buyOrAuction(int sq, boolean buy)
		throws IOException
	{
		if (buy)
			Board.buy(sq);
		else if (Board.isAuctionEnabled() && Board.getGameMode() != 0)
		{
			Board.startAuction(sq);
			// The auction prompts start from the player before the current one, wrapping round;
			// e.g. current player 0 of 4 gives 3.
			activePlayer = (currentPlayer + Board.getPlayerCount() - 1) % Board.getPlayerCount();
			lastPrompt = -1;
			lastPlayer = currentPlayer;
			turnStep = 0;
			setScreen(29);
			showLines(174, 263 + sq);
			return;
		}
		setScreen(13);
	}

	/**
	 * A human gets the turn menu back whenever it is closed. A computer pays a debt by mortgaging,
	 * goes bankrupt when it can't, and ends its turn.
	 */
	private void turnMenu()
		throws IOException
	{
		if (menu.isOpen())
			return;
		Player p = Board.getCurrentPlayer();
		if (p.human)
		{
			screen.showTurnOptions();
			return;
		}
		if (delay > 0)
			return;
		// A computer in debt mortgages its unmortgaged squares in board order, stopping as soon as
		// its money is no longer negative.
		for (int k = 0; k < 40 && p.money < 0; ++k)
			if (Board.getOwner(k) == currentPlayer && !Board.isMortgaged(k))
				Board.toggleMortgage(k);
		if (p.money < 0)
			setScreen(37);
		else
			endTurn();
	}

	private void endTurn()
		throws IOException
	{
		// A player with negative money cannot pass the turn; the turn menu stays with a debt
		// message.
		if (Board.isInDebt())
		{
			setScreen(13);
			showLines(80, 423, 424);
			return;
		}
		currentPlayer = Board.nextPlayer();
		beginTurn();
	}

	private void openTrade(int type, int side, int state)
	{
		mode = side;
		menuState = state;
		// The trade cursor starts on 30; cursor values are a square number plus 40 for side 1.
		cursor = 30;
		dirty = false;
		playerIndex[0] = currentPlayer;
		playerIndex[1] = currentPlayer;
		// The first partner is the next player after the current one who is not bankrupt.
		do
			playerIndex[1] = (playerIndex[1] + 1) % Board.getPlayerCount();
		while (Board.getPlayer(playerIndex[1]).bankrupt);
		Board.openTrade(playerIndex[1], type);
	}

	// MENU CHOICES

	private void turnOption(int option)
		throws IOException
	{
		switch (option)
		{
			case 0: // sell: the partner is set
				autoSell = true;
				openTrade(0, 0, 1);
				setScreen(20);
				break;
			case 1: // trade, choosing the partner
				autoSell = false;
				openTrade(0, 0, 0);
				setScreen(20);
				break;
			case 27: // ask the next player for an offer
				autoSell = false;
				openTrade(2, 1, 1);
				setScreen(20);
				break;
			case 2:
			case 3:
			case 5:
			case 19:
				position = Board.getCurrentPlayer().square;
				setScreen(24);
				break;
			case 4:
				endTurn();
				break;
			case 8:
				if (Board.getGroup(Board.getCurrentPlayer().square) > 0)
				{
					screen.showPropertyDetails(Board.getCurrentPlayer().square, Board.getOwner(Board.getCurrentPlayer().square) >= 0);
					needsRedraw = true;
				}
				break;
			case 21:
				setScreen(37);
				break;
			default:
				break;
		}
	}

	private void squareOption(int option)
		throws IOException
	{
		switch (option)
		{
			case 6:
				setScreen(25);
				break;
			case 7:
				Board.toggleMortgage(position);
				break;
			case 8:
				screen.showPropertyDetails(position, Board.getOwner(position) >= 0);
				needsRedraw = true;
				break;
			case 4:
				endTurn();
				break;
			default:
				break;
		}
	}

	private void tradeAnswer(int option)
		throws IOException
	{
		menuState = 2;
		// Options 31, and 30 made to a computer partner, carry out the deal at once; the partner's
		// refusal is reported with the second message.
		if (option == 32)
			setScreen(13);
		else if (option == 31 || (option == 30 && !Board.getPlayer(playerIndex[1]).human))
			showLines(157, Board.executeTrade() ? 429 : 430);
		dirty = option != 30 && option != 31 && dirty;
	}

	private void onOption(int option)
		throws IOException
	{
		switch (screenState)
		{
			case 2:
				setScreen(option == 1 ? 7 : option == 2 ? 3 : 46);
				break;
			case 3:
				if (option == 64)
				{
					// Choosing 64 here puts every option back to its default (sound on) and
					// switches off every string group before the options screen is rebuilt.
					Arrays.fill(options, 0);
					options[1] = 1;
					Arrays.fill(Strings.groupEnabled, false);
					Strings.refresh();
					setScreen(3);
				}
				break;
			case 9:
				// The square is bought only when the answer is 64 and the price is affordable;
				// otherwise it goes to auction or the turn continues.
				buyOrAuction(Board.getCurrentPlayer().square, option == 64 && Board.getCurrentPlayer().money >= Board.getPrice(Board.getCurrentPlayer().square));
				break;
			case 13:
				turnOption(option);
				break;
			case 20:
				tradeAnswer(option);
				break;
			case 24:
				squareOption(option);
				break;
			case 25:
				// After settling, the plan equals the houses, so endOffer changes nothing; without
				// it endOffer undoes the planned houses.
				if (option == 64)
					Board.settleOffer();
				Board.endOffer();
				setScreen(24);
				break;
			default:
				break;
		}
	}

	private void onDismiss()
		throws IOException
	{
		// A pending action 10 wins over every other case; otherwise a closed message ends a trade
		// in menuState 4, or after a bankruptcy either ends the game, announces the last player
		// left, or gives the turn to the next player.
		if (action == 10)
		{
			action = 0;
			setScreen(returnScreen);
		}
		else if (screenState == 20 && menuState == 4)
			setScreen(13);
		else if (screenState == 37 && gameOver)
			setScreen(2);
		else if (screenState == 37 && Board.getPlayersLeft() == 1)
		{
			currentPlayer = Board.nextPlayer();
			showLines(427, 243 + currentPlayer, 428);
			screen.spawnEffects(12, 30, 10);
			// gameOver makes the next dismissal on this screen return to the main menu.
			gameOver = true;
		}
		else if (screenState == 37)
		{
			currentPlayer = Board.nextPlayer();
			beginTurn();
		}
	}

	// KEYS AND TICKS

	private void choose()
		throws IOException
	{
		// A true result means an entry was chosen; false means the menu was closed without a
		// choice.
		boolean chosen = menu.choose();
		needsRedraw = false;
		if (chosen)
		{
			menuResponded = true;
			onOption(menu.getSelectedOption());
		}
		else
			onDismiss();
	}

	/**
	 * Keys are BoardScreen's codes; the characters '0' to '9' type digits.
	 */
	public final void keyPressed(int key)
		throws IOException
	{
		if (menu.isOpen())
		{
			// With a menu open, every key goes to it: 2 and 3 move, 14 chooses, and 13 chooses
			// only when the menu has a -2 answer or nothing to choose. Otherwise 13 opens the
			// options from the turn menu, and digits are typed into the menu.
			if (key == 2 || key == 3)
				menu.move(key == 2 ? -1 : 1);
			else if (key == 14 || (key == 13 && (menu.find(-2) || !menu.hasChoice())))
				choose();
			else if (key == 13 && screenState == 13)
				setScreen(3);
			else if (key >= '0' && key <= '9')
				menu.type(key - '0');
			return;
		}
		switch (screenState)
		{
			case 3:
				if (key == 13)
				{
					// The edited rows are copied back into options only on confirm, and the sound
					// switch follows option 1.
					for (int i = 0; i < 5; ++i)
						options[i] = menuItems[i][3];
					sounds.enabled = options[1] != 0;
					setScreen(optionsReturn);
				}
				else
					screen.handleNavigation(key);
				break;
			case 7:
				screen.handleKey(0, key);
				break;
			case 13:
				if (key == 13)
					setScreen(3);
				break;
			case 20:
				screen.handleTradeKey(key);
				break;
			case 24:
				screen.handleBrowserKey(key);
				break;
			case 25:
				screen.handleBuildKey(key);
				break;
			case 45:
				// On the leave screen, 13 or the first row goes back to the turn menu and the
				// second row to the main menu.
				if (key == 13 || (key == 14 && menuSel == 0))
					setScreen(13);
				else if (key == 14)
					setScreen(2);
				else
					screen.handleNavigation(key);
				break;
			default:
				break;
		}
	}

	/**
	 * One tick of about 50 ms.
	 */
	public final void update()
		throws IOException
	{
		// Effects and delay count in milliseconds of 50 per tick, while transition counts ticks.
		effects.update(50);
		if (delay > 0)
			delay -= 50;
		if (transition > 0)
			--transition;
		if (screenState == 9)
			roll();
		else if (screenState == 13)
			turnMenu();
		else if (screenState == 29)
			screen.updateAuction();
	}

	// PAINTING

	private void drawSoftKeys(Graphics g)
	{
		g.fillRect(footer, 2105376);
		if (softLeft >= 0)
			g.drawString(Strings.get(softLeft).toString(), 4, footer.y + 3, 16777215);
		if (softRight >= 0)
		{
			String s = Strings.get(softRight).toString();
			g.drawString(s, width - 4 - g.textWidth(s), footer.y + 3, 16777215);
		}
	}

	private void drawCentred(Graphics g, String s, int y, int colour)
	{
		g.drawString(s, (width - g.textWidth(s)) >> 1, y, colour);
	}

	/**
	 * The rows of menuItems: a choice row shows its label and value, a button its text.
	 */
	private void drawRows(Graphics g, int title)
	{
		drawCentred(g, Strings.get(title).toString(), 6, 16777215);
		Rect r = new Rect();
		for (int i = 0, y = 28; i < 16; ++i)
		{
			int[] item = menuItems[i];
			if (item[0] == -1)
				continue;
			r.set(8, y, width - 16, 22);
			// During setup phase 0 an even row is greyed when the row above it is set to 0.
			boolean off = screenState == 7 && phase == 0 && i > 0 && (i & 1) == 0 && menuItems[i - 1][3] == 0;
			g.fillBox(r, 16777215, i == menuSel ? 3355596 : off ? 4210752 : 2105408);
			// Row fields: [0] label id, -1 for an empty row or -2 for a centred button; [1] first
			// string id; [2] number of choices; [3] chosen choice; [4] 1 to show a number instead
			// of a string, computed as item[1] + item[3] + 1.
			String value = item[4] == 1 ? Integer.toString(item[1] + item[3] + 1) : Strings.get(item[1] + (item[2] > 1 ? item[3] : 0)).toString();
			if (item[2] > 1)
				value = "< " + value + " >";
			if (item[0] >= 0)
			{
				g.drawString(Strings.get(item[0]).toString(), 14, y + 5, 16777215);
				g.drawString(value, width - 14 - g.textWidth(value), y + 5, 16776960);
			}
			else
				drawCentred(g, value, y + 5, off ? 8421504 : 16776960);
			y += 24;
		}
	}

	private void drawStartRoll(Graphics g)
	{
		drawCentred(g, Strings.get(439).toString(), 6, 16777215);
		for (int i = 0; i < Board.getPlayerCount(); ++i)
		{
			String s = Strings.get(243 + i).toString();
			// Results appear one player per second as delay counts down, e.g. with 3 players
			// player 0 shows below 3000, player 1 below 2000 and player 2 below 1000; menuItems[10
			// + i] holds that player's two dice.
			if (delay < 1000 * (Board.getPlayerCount() - i))
				s += ":  " + menuItems[10 + i][0] + " + " + menuItems[10 + i][1] + " = " + (menuItems[10 + i][0] + menuItems[10 + i][1]);
			g.drawString(s, 20, 40 + i * 20, Board.playerColors[i]);
		}
		if (phase == 3)
			drawCentred(g, Strings.concat(Strings.get(243 + menuItems[14][1]), Strings.get(440)).toString(), 140, 16776960);
	}

	private void drawBoardScreen(Graphics g)
	{
		screen.layoutSquares(0, margin, width, width, 30);
		g.drawImage(canvas, 0, 0, viewport.width, viewport.height, viewport.x, viewport.y);
		for (int i = 0; i < Board.getPlayerCount(); ++i)
		{
			Player p = Board.getPlayer(i);
			// Every token is drawn on its real square except the current player's during the roll,
			// whose drawn position roll() advances square by square.
			if (screenState != 9 || i != currentPlayer)
				shown[i] = p.square;
			Rect sq = squares[shown[i]];
			Rect token = new Rect();
			// The four tokens share a square in a 2-by-2 grid: bit 0 of the player number picks
			// the column and bit 1 the row.
			token.set(sq.x + 2 + (i & 1) * 8, sq.y + 2 + (i >> 1) * 8, 7, 7);
			if (!p.bankrupt)
				g.fillBox(token, 0, Board.playerColors[i]);
			String s = Strings.get(243 + i) + ": " + (p.bankrupt ? "-" : screen.formatMoney(p.money, true).toString());
			g.drawString((i == currentPlayer ? "> " : "  ") + s, 4 + (i & 1) * (width >> 1), viewport.y + viewport.height + 4 + (i >> 1) * 14, Board.playerColors[i]);
			if (i == currentPlayer)
				drawCentred(g, s, 2, Board.playerColors[i]);
		}
		if (screenState == 24 || screenState == 25)
		{
			drawFrame(g, squares[position], 2, 16771584, blend(0, 16771584));
			if (screenState == 25)
			{
				// The building HUD is rebuilt on every paint, so the plan's cost shown follows
				// each change.
				hud.clear(0);
				addHudString(263 + position, 407);
				addHudText(screen.formatMoney(Board.getOffer(), true), 407);
				setHudY(viewport.y + 34);
			}
			if (!hud.isEmpty())
				hud.draw(g, viewport.x + 34, viewport.width - 68);
		}
	}

	private void drawTrade(Graphics g)
	{
		screen.drawOwnerBars();
		// The canvas is copied from square 1's row down, leaving the top for the names and the
		// trade lines.
		g.drawImage(canvas, 0, 0, width, height - squares[1].y, 0, squares[1].y);
		int half = width >> 1;
		Rect r = new Rect();
		for (int k = 0; k < 40; ++k)
			if (Board.isSelected(k))
			{
				r.set(squares[k]);
				// Side 1's squares are drawn in the right half, so a selected square's frame is
				// moved by half the width when side 0 does not own it.
				r.x += Board.getOwner(k) == playerIndex[0] ? 0 : half;
				drawFrame(g, r, 1, 65280, 65280);
			}
		for (int i = 0; i < 2; ++i)
		{
			String name = Strings.get(243 + playerIndex[i]).toString();
			g.drawString(name, half * i + ((half - g.textWidth(name)) >> 1), squares[1].y - 14, 16777215);
			for (int deck = 0; deck < 2; ++deck)
			{
				// Jail cards use the places of squares 7 and 22; a card is grey when the player
				// has none and green when it is offered.
				r.set(squares[deck == 0 ? 7 : 22]);
				r.x += half * i;
				boolean has = Board.getPlayer(playerIndex[i]).hasJailCard(deck);
				g.fillBox(r, 0, !has ? 8421504 : Board.isCardOffered(deck) ? 65280 : 16777215);
				g.drawString(Strings.get(431).toString(), r.x + 2, r.y, 0);
				if (cursor == (deck == 0 ? 7 : 22) + 40 * i)
					drawFrame(g, r, 2, 16771584, 16771584);
			}
		}
		for (int b = 0; b < 2; ++b)
		{
			r.set(squares[b * 10]);
			// The two buttons sit on squares 0 and 10 of the side given by mode.
			r.x += half * mode;
			g.fillBox(r, 0, 13421772);
			g.drawString(Strings.get(432 + b).toString(), r.x + 4, r.y + 1, 0);
			if (cursor == b * 10 + 40 * mode)
				drawFrame(g, r, 2, 16771584, 16771584);
		}
		if (menuState == 2)
		{
			if (!hud.isEmpty())
				hud.draw(g, 0, width);
		}
		else
		{
			g.drawString(Strings.concat(Strings.get(471), Strings.get(243 + playerIndex[1])).toString(), 6, 4, menuState == 0 ? 16776960 : 16777215);
			g.drawString(Strings.concat(Strings.get(472), screen.formatMoney(Board.getTradeCash(), true)).toString(), 6, 18, menuState == 1 ? 16776960 : 16777215);
		}
	}

	/**
	 * Paints the whole screen into display.
	 */
	public final void paint()
	{
		Graphics g = display;
		Rect all = new Rect();
		all.set(0, 0, width, height);
		g.fillRect(all, 1056816);
		// Screens are chosen in order; anything not listed, except the main menu, is drawn as the
		// board, then the menu, effects, shading and soft keys go on top.
		if (screenState == 3)
			drawRows(g, 435);
		else if (screenState == 45)
			drawRows(g, 438);
		else if (screenState == 7 && phase < 2)
			drawRows(g, phase == 0 ? 436 : 437);
		else if (screenState == 7)
			drawStartRoll(g);
		else if (screenState == 20)
			drawTrade(g);
		else if (screenState != 2)
			drawBoardScreen(g);
		if (menu.isOpen())
			menu.draw(g, width, footer.y);
		effects.draw(g);
		if (transition > 0)
			g.shade(all);
		drawSoftKeys(g);
	}
}
