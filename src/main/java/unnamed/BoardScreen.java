/*
 * Draws and drives the board screens: the square perimeter with its roofs and labels, the
 * two-column trade view of cards, dice and particle effects, plus the pop-up menus for turns,
 * property details, setup, trading, browsing, building and auctions. Both layout methods write
 * into the one shared squares array, so each overwrites the other's geometry. layoutSquares ends
 * by calling drawBoard, and layoutTrade ends by calling drawOwnerBars, which calls drawCard for
 * each card. The key handlers and updateAuction read static Board state and change shared Game
 * fields such as cursor, position, phase, menuState, turnStep and menuItems. The draw methods
 * share one scratch rectangle. Menu text is added through the queue helpers, which write to the
 * public menu field, so that field must be set before any of them is called.
 */
package unnamed;

import java.io.IOException;

/**
 * Holds no game state of its own apart from the cached screen size and the shared squares array.
 * Every read of rules, owners, money and bids goes to the static Board class, and every change of
 * screen or selection goes to the Game instance.
 */
public class BoardScreen
{

	private Game game;
	private Strings strings;
	private Board board;

	/**
	 * Read once in the constructor, so a later change to the game's size does not reach any
	 * layout, clipping or effect code here.
	 */
	private int width, height;

	/**
	 * Scratch rectangle reused by drawBoard, drawCard and moveCursor. Its contents are only valid
	 * inside the call that last set them.
	 */
	private Rect scratchRect = new Rect();
	/**
	 * Indexed by square number 0..39. The board layout and the trade layout both write into these
	 * same Rect objects.
	 */
	private Rect[] squares;
	/**
	 * Left unset by the constructor. Every queue helper and every menu call dereferences it.
	 */
	public Menu menu;

	public BoardScreen(Game game, Strings strings, Board board)
	{
		this.game = game;
		this.strings = strings;
		this.board = board;

		width = game.getWidth();
		height = game.getHeight();
		// Copies the array reference rather than the array, so changes made here are seen through
		// game.squares and the reverse.
		squares = this.game.squares;
	}

	/**
	 * A negative die index means that die is not shown. thirdDie is only read by the swap test
	 * below.
	 */
	public final void drawDice(int firstDie, int secondDie, int thirdDie)
	{
		// When only the second die is present it is moved into the first slot, so a lone die
		// always takes the left-hand path, 9 px left of centre, and exits toward x 0.
		if (firstDie < 0 && secondDie >= 0 && thirdDie < 0)
		{
			int swap = secondDie;
			secondDie = firstDie;
			firstDie = swap;
		}

		if (firstDie >= 0) // first die
		{
			// The start x comes from the game.dice table indexed by the die value, and the start y
			// is half the top margin.
			int startX = game.dice[firstDie];
			int startY = game.margin >> 1;
			int restY = height - 45;
			int restX = (width >> 1) - 9;

			// The first effect carries the die from its start point to a rest point 45 px above
			// the bottom edge using frame 32 + die. The second uses frame 36 + die and carries it
			// from that rest point to the left edge at mid height, with 1400 among its timing
			// arguments.
			game.effects.spawnTimed(1, startX, startY, restX, restY, 0, 0, 650, 1, 32+firstDie, 0, 750);
			game.effects.spawnTimed(1, restX, restY, 0, height >> 1, 0, 0, 650, 1, 36+firstDie, 1400, 0);
		}
		if (secondDie >= 0) // second die
		{
			int startX = game.dice[secondDie];
			int startY = game.margin >> 1;
			int restY = height - 45;
			// The second die rests 9 px right of centre, 18 px from the first, and exits toward
			// the right edge instead of x 0.
			int restX = (width >> 1) + 9;

			game.effects.spawnTimed(1, startX, startY, restX, restY, 0, 0, 650, 1, 32+secondDie, 0, 750);
			game.effects.spawnTimed(1, restX, restY, width, height >> 1, 0, 0, 650, 1, 36+secondDie, 1400, 0);
		}
		// belowY is 25 px below the visible area and breakY is 25 px above the bottom edge, so the
		// rising object starts off screen.
		int belowY = height + 25;
		int breakY = height - 25;
		int sparkColourA = 16776960;
		int sparkColourB = 16776960;
		int flashTime = 750;

		game.effects.spawn(1, width >> 1, belowY, width >> 1, breakY, 0, 0, 650, 1, 30);

		// The 650 delay equals the 650 duration of the rise above, so the frame 31 flash appears
		// where the riser stops.
		game.effects.spawnDelayed(1, width >> 1, breakY, 0, 0, 0, 0, flashTime, 0, 31, 650);

		// Starts at 1400, after the 650 rise plus the 750 flash, and carries the object back below
		// the screen.
		game.effects.spawnDelayed(1, width >> 1, breakY, width >> 1, belowY, 0, 0, 350, 1, 30, 1400);

		for (int k = 0; k < 4; k++)
			{
				// Four pieces scatter from breakY to x in centre-128..centre+127 and y in
				// breakY-255..breakY-64, with frames 0..6 and start delays in 650..1399.
				game.effects.spawnDelayed(1, width >> 1, breakY, (width >> 1) + Random.nextInt(256) - 128, breakY - Random.nextInt(192) - 64, 0, 0, 2000, 3, 0 + Random.nextInt(7), 650 + Random.nextInt(750));
			}
		for (int k = 0; k < 8; k++)
			{
			// Eight sparks with the two spark colours and frame -1 land within -32..31 px of
			// centre horizontally and from 32 px above to 59 px below breakY.
			game.effects.spawnDelayed(1, width >> 1, breakY, (width >> 1) + Random.nextInt(64) - 32, breakY + Random.nextInt(92) - 32, sparkColourA, sparkColourB, flashTime, 7, -1, 650 + Random.nextInt(750));
			}
	}

	/**
	 * Each count sets how many particles of that kind are spawned, and zero skips that kind.
	 */
	public final void spawnEffects(int rising, int falling, int flashes)
	{
		for (int k = 0; k < rising; k++)
			{
				// Rising particles start somewhere up to half a screen below the bottom edge and
				// climb straight to y 0.
				int pos = Random.nextInt(width);
				int offset = Random.nextInt(height >> 1);
			game.effects.spawn(1, pos, height + offset, pos, 0, 0, 0, 2000, 4, 8 + Random.nextInt(5));
			}

		for (int k = 0; k < falling; k++)
			{
			int x = Random.nextInt(width);
			int y = Random.nextInt(height);
			// A falling particle starts y px above the top and ends at 2*height - y, which is
			// always below the bottom edge. Its x drifts by a random amount in [-width/8, width/4
			// - width/8).
			game.effects.spawn(1, x, -y, x + Random.nextInt(width >> 2) - width / 8, height * 2 - y, 0, 0, 3000, 1, 24 + Random.nextInt(5));
			}

		for (int k = 0; k < flashes; k++)
			{
				int x = Random.nextInt(width);
				int y = Random.nextInt(height);
				// Flashes keep the same start and end point, so they do not move, and appear after
				// a random delay of 0..999.
				game.effects.spawnDelayed(1, x, y, x, y, 0, 0, 1000, 0, 29, Random.nextInt(1000));
				}
		}

	/**
	 * Square 0 sits bottom right, 10 bottom left, 20 top left and 30 top right. Each corner is
	 * corner x corner pixels and is inset 1 px from the viewport edges.
	 */
	public final void layoutSquares(int x, int y, int w, int h, int corner)
	{
		game.viewport.set(x, y, w, h);
		// corner squares
		squares[0].set(x + w - 1 - corner, y + h - 1 - corner, corner, corner);
		squares[10].set(x + 1, y + h - 1 - corner, corner, corner);
		squares[20].set(x + 1, y + 1, corner, corner);
		squares[30].set(x + w - 1 - corner, y + 1, corner, corner);
		// bottom and top rows
		int sideStep = (w - corner - corner << 16) / 9;
		// edge holds the left edge in fixed point and starts right after the bottom-left corner.
		// Bottom squares fill 9 down to 1 and top squares fill 21 up to 29, so both rows run left
		// to right on screen.
		for (int k = 1, edge = x + corner << 16; k <= 9; k++)
			{
				// Each width is taken from the next fixed-point edge minus this one, plus 1, so
				// neighbouring squares share a pixel and rounding leaves no gap. In `w - corner -
				// corner << 16` the subtraction binds before the shift. With w 200 and corner 20,
				// sideStep is 17.78 px, so the first square spans x+20..x+37 with width 18.
				squares[10 - k].set(edge >> 16, y + h - 1 - corner, (edge + sideStep >> 16) - (edge >> 16) + 1, corner);
				squares[20 + k].set(edge >> 16, y + 1, (edge + sideStep >> 16) - (edge >> 16) + 1, corner);
				edge += sideStep;
				}
		// left and right columns
		sideStep = (h - corner - corner << 16) / 9;
		// The left column fills 19 down to 11 from the top, and the right column fills 31 up to 39
		// from the top. handleBrowserKey relies on this order for its up and down moves.
		for (int k = 1, edge = y + corner << 16; k <= 9; k++)
			{
				// Uses the same fixed-point edge rule as the rows above, applied to heights.
				squares[20 - k].set(x + 1, edge >> 16, corner, (edge + sideStep >> 16) - (edge >> 16) + 1);
				squares[30 + k].set(x + w - 1 - corner, edge >> 16, corner, (edge + sideStep >> 16) - (edge >> 16) + 1);
				edge += sideStep;
				}

		// The board is repainted as soon as the geometry changes.
		drawBoard();
	}

	/**
	 * Paints all 40 squares into the game canvas with the origin moved so that squares in viewport
	 * coordinates land at the canvas top-left.
	 */
	public final void drawBoard()
	{
		Graphics g = game.canvas;
		g.setOrigin(-game.viewport.x, -game.viewport.y);

		// The roof strip is 28% of a corner's width, at least 4 px. inner is the rest of the side
		// depth.
		int roof = squares[20].width * 28 / 100;
		if (roof < 4)
			roof = 4;
		int inner = squares[20].width - roof;

		// Clears the area first, because the fills below only cover the squares and not the gaps
		// between rows.
		g.clearRect(game.viewport, 0);

		for (int k = 0; k < 40; k++)
		{
			Rect area = squares[k];

			// Groups -2 and -3 get fixed fills and every other square is filled by its mortgage
			// state. The roof, outline and label steps below then draw over this fill.
			if (Board.getGroup(k) == -2)
				g.fillBox(area, 0, 12706552);
			else if (Board.getGroup(k) == -3)
				g.fillBox(area, 0, 15788017);
			else if (!Board.isMortgaged(k))
				g.fillBox(area, 0, 14348512);
			else // mortgaged
				g.fillBox(area, 0, 10526880);

			// DRAW ROOF
			if (Board.getGroup(k) > 0 && Board.getGroup(k) < 9) // property cards
			{
				// The roof strip goes on the side facing the board centre: the top of bottom-row
				// squares, the right of the left column, the bottom of the top row and the left of
				// the right column.
				if (k > 0 && k < 10)
					scratchRect.set(area.x, area.y, area.width, roof);
				else if (k > 10 && k < 20)
					scratchRect.set(area.x + inner, area.y, roof, area.height);
				else if (k > 20 && k < 30)
					scratchRect.set(area.x, area.y + inner, area.width, roof);
				else if (k > 30 && k < 40)
					scratchRect.set(area.x, area.y, roof, area.height);

				// Only groups 1..8 reach this point, so groupColors is indexed within that range.
				g.fillBox(scratchRect, 0, Board.groupColors[Board.getGroup(k)]);

				// A full set of houses replaces the strip with a bar half its length, centred
				// along it.
				if (Board.getHouses(k) == Board.getMaxHouses()) // COMPLETE ROOF
				{
					// True for squares 10..20 and from 30 on, which for properties means the left
					// and right columns, where the strip runs vertically.
					if (k >= 10 && (k <= 20 || k >= 30)) // vertical sides
					{
						scratchRect.y += scratchRect.height >> 2;
						scratchRect.height = scratchRect.height >> 1;
					}
					else
					{
						scratchRect.x += scratchRect.width >> 2;
						scratchRect.width = scratchRect.width >> 1;
					}

					g.fillBox(scratchRect, Game.blend(13190241, 0), 13190241);
				}
				else if (Board.getHouses(k) > 0) // ROOF IN PROGRESS
				{
					// Partial progress is drawn inside the strip with a 1 px margin, and its
					// length is scaled below.
					scratchRect.setShrunk(scratchRect, 1, 1);

					if (k >= 10 && (k <= 20 || k >= 30)) // vertical sides
					{
						// The length scales as houses / (max - 1). With a maximum of 5 and 2
						// houses, half the strip is filled, and one line is drawn per house at
						// each 1/houses step.
						scratchRect.height = scratchRect.height * Board.getHouses(k) / (Board.getMaxHouses() - 1);
						--scratchRect.width;

						// The left column's strip lies on the right edge, so its filled part
						// shifts 1 px right to keep the outline line inside.
						if (k < 20)
							++scratchRect.x;

						// DRAW BACKGROUND
						g.fillRect(scratchRect, 40346);

						// DRAW OUTLINE OF PROGRESS ROOF
						if (k < 20)
							g.drawLine(scratchRect.x + scratchRect.width - 1, scratchRect.y, scratchRect.x + scratchRect.width - 1, scratchRect.y + scratchRect.height - 1, Game.blend(40346, 8421504));
						
						else
							g.drawLine(scratchRect.x, scratchRect.y, scratchRect.x, scratchRect.y + scratchRect.height - 1, Game.blend(40346, 8421504));
						
						// DRAW SOME LINES
						for (int j = 0; j < Board.getHouses(k); ++j)
							g.drawLine(scratchRect.x, scratchRect.y + (scratchRect.height * (j + 1) / Board.getHouses(k)), scratchRect.x + scratchRect.width - 1, scratchRect.y + (scratchRect.height * (j + 1) / Board.getHouses(k)), Game.blend(40346, 0));
						
					}
					else
					{
						// Same scaling as the vertical case, applied to width.
						scratchRect.width = scratchRect.width * Board.getHouses(k) / (Board.getMaxHouses() - 1);
						--scratchRect.height;

						// Top-row strips sit at the bottom of the square, so the fill shifts down
						// 1 px. The outline is then drawn on the edge away from the roof.
						if (k > 10)
							++scratchRect.y;

						// DRAW BACKGROUND
						g.fillRect(scratchRect, 40346);

						// DRAW OUTLINE OF PROGRESS ROOF
						if (k > 10)
							g.drawLine(scratchRect.x, scratchRect.y + scratchRect.height - 1, scratchRect.x + scratchRect.width - 1, scratchRect.y + scratchRect.height - 1, Game.blend(40346, 8421504));
						
						else
							g.drawLine(scratchRect.x, scratchRect.y, scratchRect.x + scratchRect.width - 1, scratchRect.y, Game.blend(40346, 8421504));
						

						// DRAW SOME LINES
						for (int j = 0; j < Board.getHouses(k); ++j)
							g.drawLine(scratchRect.x + (scratchRect.width * (j + 1) / Board.getHouses(k)), scratchRect.y, scratchRect.x + (scratchRect.width * (j + 1) / Board.getHouses(k)), scratchRect.y + scratchRect.height - 1, Game.blend(40346, 0));
						
					}
				}

				// DRAW CARD OUTLINE
				if (inner >= 15)
				{
					// The three outline lines are only drawn when the space left beside the roof
					// is at least 15 px. Mortgaged squares use a separate outline colour.
					int outline = (Board.isMortgaged(k)) ? 8553090 : 11842740;

					// For each side, two lines run close to the roof edge and a third runs near
					// the opposite edge.
					if (k > 0 && k < 10)
					{
						g.drawLine(area.x + 3, area.y + roof + 1, area.x + area.width - 4, area.y + roof + 1, outline);
						g.drawLine(area.x + 4, area.y + roof + 3, area.x + area.width - 5, area.y + roof + 3, outline);
						g.drawLine(area.x + 3, area.y + area.height - 3, area.x + area.width - 4, area.y + area.height - 3, outline);
					}
					else if (k > 10 && k < 20)
					{
						g.drawLine(area.x + area.width - roof - 2, area.y + 3, area.x + area.width - roof - 2, area.y + area.height - 4, outline);
						g.drawLine(area.x + area.width - roof - 4, area.y + 4, area.x + area.width - roof - 4, area.y + area.height - 5, outline);
						g.drawLine(area.x + 2, area.y + 3, area.x + 2, area.y + area.height - 4, outline);
					}
					else if (k > 20 && k < 30)
					{
						g.drawLine(area.x + 3, area.y + area.height - roof - 2, area.x + area.width - 4, area.y + area.height - roof - 2, outline);
						g.drawLine(area.x + 4, area.y + area.height - roof - 4, area.x + area.width - 5, area.y + area.height - roof - 4, outline);
						g.drawLine(area.x + 3, area.y + 2, area.x + area.width - 4, area.y + 2, outline);
					}
					else if (k > 30 && k < 40)
					{
						g.drawLine(area.x + roof + 1, area.y + 3, area.x + roof + 1, area.y + area.height - 4, outline);
						g.drawLine(area.x + roof + 3, area.y + 4, area.x + roof + 3, area.y + area.height - 5, outline);
						g.drawLine(area.x + area.width - 3, area.y + 3, area.x + area.width - 3, area.y + area.height - 4, outline);
					}
				}
			}

			// DRAW LABEL OF NON-PROPERTY SQUARES
			if (!(Board.getGroup(k) >= 1 && Board.getGroup(k) <= 8)) // not properties
			{
				// Labels for squares outside groups 1..8 come from the squareText frame with the
				// same index as the square.
				game.squareText.setFrame(k);

				// A label that fits is centred, except on square 10, where it is placed at the top
				// right. A label too large for its square is still centred but clipped to the
				// square.
				if (game.squareText.getWidth() <= area.width && game.squareText.getHeight() <= area.height)
				{
					if (k == 10)
						game.squareText.draw(g, area.x + (area.width - game.squareText.getWidth()) - 1, area.y + 1);
					else
						game.squareText.draw(g, area.x + ((area.width - game.squareText.getWidth()) >> 1), area.y + ((area.height - game.squareText.getHeight()) >> 1));
				}
				else
				{
					// The clip is reset right after drawing so later squares are not cut to this
					// one.
					g.setClip(area);
					game.squareText.draw(g, area.x + ((area.width - game.squareText.getWidth()) >> 1), area.y + ((area.height - game.squareText.getHeight()) >> 1));
					g.resetClip();
				}
			}

			// SHADE NON-PROPERTY SQUARES
			if (game.screenState == 24)
			{
				// Only when screenState is 24: squares with a negative group that the current
				// player does not own are shaded.
				if (!(Board.getOwner(k) == game.currentPlayer || Board.getGroup(k) >= 0))
					Game.shade(g, area);
			}
		}

		// Restores the origin so that later drawing on the canvas is not offset by the viewport.
		g.setOrigin(0, 0);
	}

	/**
	 * Shows at most four significant digits with a magnitude label. For 1234567 the loop stops at
	 * mod 1000000 with deg 1, so the label is 394+1 and the digits become "1", separator, "234".
	 * When spaces is true, or the amount is below 1000, trailing zeros are dropped: 1200000
	 * becomes "1", separator, "2", and 5000000 becomes just "5".
	 */
	public final Text formatMoney(int amount, boolean spaces)
	{
		// The currency label 388 is reused both for the zero case and as the first formatting
		// argument.
		Text currency = Strings.getLabeled(388, Game.labels[0]);
		String sz = "";
		// Only the first character of label 391 is used, as the group separator.
		char d = Strings.getLabeled(391, Game.labels[3]).toString().charAt(0);
		int mod = 1000000000;
		int deg = 0;
		boolean isNegative = false;

		// Zero returns early because the magnitude search below needs a nonzero quotient to stop.
		if (amount == 0)
			return currency.withNumber(amount);

		// The sign is stripped here and written back as a leading "-" in the digit string.
		if (amount < 0)
		{
			isNegative = true;
			amount *= -1;
		}

		// Drops by a factor of 1000 until the amount reaches mod or mod reaches 1. For 750, mod
		// ends at 1 with deg 3.
		while (mod > 1 && amount / mod <= 0)
		{
			mod = mod / 1000;
			++deg;
		}
		// The magnitude label is picked from 394..397 by deg.
		Text mag = Strings.getLabeled(394 + deg, Game.labels[1]);

		int val;
		// temp starts one factor of 1000 above mod, and is cut by 10 below until it points at the
		// leading digit.
		int temp = mod * 1000;

		int len = 0;

		if (isNegative)
		{
			sz += "-";
			++len;
		}

		// SKIP LEADING ZEROES
		int cutoff = 4;
		// Each cut reduces cutoff, so cutoff ends as the number of digits before the separator.
		// For 1234567, temp stops at 1000000 and cutoff is 1.
		while (amount / temp == 0 && temp > 0)
		{
			temp = temp / 10;
			--cutoff;
		}

		// digits limits the output to four digit characters. Once temp reaches 0, zeros are
		// emitted; for 750 this gives "750", separator, "0".
		int digits = 4;
		int rest = amount;

		// len tracks the characters written so far so the trimming below can cut sz without
		// searching it.
		do
			{
			if (temp != 0)
			{
				val = rest / temp;
				rest = rest % temp;
			}
			else val = 0;
			sz += val;
			temp /= 10;

			++len;
			--cutoff;
			--digits;

			// The separator is written right after the leading group, once cutoff counts down to
			// 0.
			if (cutoff == 0)
			{
				sz += d;
				++len;
			}
		} while (digits > 0 && len < 8);

		// The zero loop stops at the separator, so zeros before it survive. "750", separator, "0"
		// loses the final 0, then the separator, and becomes "750".
		if (spaces || amount < 1000)
		{
			// REMOVE TRAILING ZEROES
			while (len > 0 && sz.charAt(len - 1) == '0')
				--len;

			// A separator left at the end is dropped too, so "5" plus separator becomes "5".
			if (sz.charAt(len - 1) == d)
				--len;
			
			sz = sz.substring(0, len);
		}

		// Pattern 405 combines currency, digits and magnitude. The shared game.args slots 0..2 are
		// overwritten on every call.
		Text pattern = Strings.getLabeled(405, Game.labels[2]);
		game.args[0] = currency;
		game.args[1] = new Text(sz);
		game.args[2] = mag;
		return pattern.withArgs(game.args);
	}

	/**
	 * The second argument is not used. This always trims like formatMoney(amount, true).
	 */
	public final Text formatMoneyTrimmed(int amount, int unused)
	{
		return formatMoney(amount, true);
	}

	/**
	 * Builds the turn menu in the order the code checks: debt options first, then trade or build
	 * choices by property state, then the options added for every player. menu.select(0) comes
	 * first and is changed to 1 when trade options are added.
	 */
	public final void showTurnOptions()
	{
		queueText(241);
		menu.select(0);

		// A player in debt gets only the three debt options and none of the trade or build
		// branches below.
		if (Board.isInDebt())
		{
			queueOption(55, 8);
			queueOption(65, 19);
			queueOption(66, 21);
		}
		else if (Board.getCurrentPlayer().solvent && (!Board.getCurrentPlayer().hasProperties() || !Board.getCurrentPlayer().hasFullGroup()))
		{
			// Reached when the player is solvent and either has no properties or owns no full
			// group, so building is not offered here.
			if (Board.getCurrentPlayer().canTrade())
			{
				queueOption(44, 1);
				queueOption(45, 27);
				menu.select(1);
			}
			else
				queueOption(47, 1);
		}
		else
		{
			// Building needs properties, a full group and solvency together.
			boolean allowBuild = (Board.getCurrentPlayer().hasProperties() && Board.getCurrentPlayer().hasFullGroup() && Board.getCurrentPlayer().solvent);

			if (allowBuild || Board.getCurrentPlayer().canTrade())
			{
				// Trade entries also appear for a player who can build but has no houses yet and
				// less than 500 money.
				if (Board.getCurrentPlayer().canTrade() || (allowBuild && !Board.getCurrentPlayer().hasHouses() && Board.getCurrentPlayer().money < 500))
				{
					queueOption(44, 1);
					queueOption(45, 27);
					menu.select(1);
				}
			}
			else
				queueOption(46, 0);

			// The second-to-last branch option needs houses to exist, while the last one only
			// needs properties.
			if (Board.getCurrentPlayer().hasProperties() && Board.getCurrentPlayer().hasHouses())
				queueOption(49, 3);

			if (Board.getCurrentPlayer().hasProperties())
				queueOption(48, 2);
		}

		// These two options are added in every branch, and option 256 is added only when the house
		// rule is on.
		queueOption(50, 4);
		queueOption(51, 5);
		if (game.houseRule)
			queueOption(412, 256);
		menu.setColors(7153005, 9260733);
		menu.highlightColor = 16711935;
		menu.setLayout(1);
		menu.setOffset(0);
	}

	/**
	 * In brief mode only the rent line matching the square's current state is shown, followed by
	 * the owner line, and the method returns before price, house cost and mortgage lines. Brief
	 * mode reads the owner's token, so the square must have an owner.
	 */
	public final void showPropertyDetails(int pos, boolean brief)
	{
		// The title is the square's name text, id 263 + pos.
		queueItem(263 + pos, -1, 64);
		if (Board.getGroup(pos) >= 1 && Board.getGroup(pos) <= 8) // ordinary ownable squares
			menu.accentColor = Board.groupColors[Board.getGroup(pos)];
		else if (Board.getGroup(pos) > 0) // other properties
			menu.accentColor = 16777215;

		// Group 10 lists a base rent and three more rent levels. Brief mode keeps only level i+1
		// equal to getRentLevel(pos).
		if (Board.getGroup(pos) == 10)
		{
			queueItem(406, -1, 32);

			game.message = Strings.get(370);
			game.message = game.message.append(Strings.getLabeled(248, Game.labels[0]));
			game.message = game.message.append(formatMoney(Board.getRent(pos, 0), true));
			queueFormatted(game.message, -1, 288);

			// The i+1 offset matches getRent's levels 1..3, with level 0 shown above as the base.
			for (int i = 0; i < 3; ++i)
			{
				if (!brief || i + 1 == Board.getRentLevel(pos))
				{ // DISPLAY ONLY *ONE* RENT!
					game.message = Strings.get(375 + i);
					game.message = game.message.append(Strings.getLabeled(248, Game.labels[0]));
					game.message = game.message.append(formatMoney(Board.getRent(pos, i + 1), true));
					queueFormatted(game.message, -1, 288);
				}
			}
		}
		else if (Board.getGroup(pos) == 11)
		{
			// Group 11 has two alternative lines, and brief mode picks one by whether the whole
			// group is owned.
			if (!brief || !Board.isGroupComplete(11))
				queueItem(384, -1, 32);
			if (!brief || Board.isGroupComplete(11))
				queueItem(385, -1, 32);
		}

		else // ordinary property
		{
			// Ordinary squares show rent with no houses, then rent for 1..4 houses, then rent
			// level 5.
			game.message = Strings.concat(Strings.get(370), formatMoney(Board.getRent(pos, 0), true));
			queueFormatted(game.message, -1, 32);

			for (int i = 0; i < 4; ++i)
			{
				// With 2 houses, brief mode keeps only i = 1, the 2-house line.
				if (!brief || i == Board.getHouses(pos) - 1)
				{ // DISPLAY ONLY *ONE* HOUSE!
					game.message = Strings.get(371 + i);
					game.message = game.message.append(Strings.get(248));
					game.message = game.message.append(formatMoney(Board.getRent(pos, i + 1), true));
					queueFormatted(game.message, -1, 288);
				}
			}

			// The rent-5 line appears in brief mode only when houses have reached the maximum.
			if (!brief || Board.getMaxHouses() == Board.getHouses(pos))
			{
				game.message = Strings.concat(Strings.get(378), formatMoney(Board.getRent(pos, 5), true));
				queueFormatted(game.message, -1, 32);
			}
		}

		if (brief)
		{
			queueItem(386, -1, 32);
			// The owner's token name is text 231 + token, the same base used for token rows
			// elsewhere.
			queueItem(231 + Board.getPlayer(Board.getOwner(pos)).token, -1, 128);
			return;
		}

		game.message = Strings.concat(Strings.get(379), formatMoney(Board.getPrice(pos), true));
		queueFormatted(game.message, -1, 32);
		// House cost lines only apply to groups 1..8. Both lines use getHouseCost.
		if (Board.getGroup(pos) >= 1 && Board.getGroup(pos) <= 8)
		{
			game.message = Strings.concat(Strings.get(380), formatMoney(Board.getHouseCost(pos), true));
			queueFormatted(game.message, -1, 32);
			game.message = Strings.concat(Strings.get(381), formatMoney(Board.getHouseCost(pos), true));
			game.message = Strings.concat(game.message, Strings.get(382));
			queueFormatted(game.message, -1, 32);
		}

		// The mortgage line is queued with style 128, the same style as the owner line that ends
		// brief mode.
		game.message = Strings.concat(Strings.get(383), formatMoney(Board.getMortgageValue(pos), true));
		queueFormatted(game.message, -1, 128);

		menu.setLayout(1);
		menu.setOffset(0);
	}

	/**
	 * msg offsets the text id from 243, the same base used for player names in the auction and
	 * browser code.
	 */
	public final void showMessage(int msg)
	{
		queueItem(147, -1, 2);
		queueText(148);
		queueText(243 + msg);
		queueText(9);
	}

	/**
	 * cursor covers 0..79, where 40..79 are the same squares shown in the right half shifted by
	 * width/2. The search picks the square whose centre is nearest by squared distance among those
	 * lying fully inside a region in the key's direction. If none qualifies, the cursor is
	 * unchanged, and handleTradeKey uses that to leave the grid.
	 */
	public final void moveCursor(int direction)
	{
		// The modulo maps right-half cursors onto the shared rectangles.
		int square = game.cursor % 40;

		// FIND SQUARE CENTRAL COORDINATES
		int x = squares[square].x + (squares[square].width >> 1);
		int y = squares[square].y + (squares[square].height >> 1);

		// GET A CLIPPING AREA
		switch (direction)
		{
		// Up and down use full-width bands above or below the square. Left and right use a band of
		// the square's own height.
		case 0: // move up
				game.clipRect.set(0, 0, width, squares[square].y);
				break;
			case 1: // move down
				game.clipRect.set(0, squares[square].y + squares[square].height, width, height - squares[square].y - squares[square].height);
				break;
			case 2: // move left
				game.clipRect.set(0, squares[square].y, squares[square].x, squares[square].height);
				break;
			case 3: // move right
				game.clipRect.set(squares[square].x + squares[square].width, squares[square].y, width - squares[square].x - squares[square].width, squares[square].height);
				break;
			default:
				break;
		}

		// CENTER LEFT OR RIGHT VIEWPORT
		if (game.cursor >= 40)
		{
			// Shifts the centre and the horizontal bands into the right half. Up and down bands
			// already span the full width and are left as they are.
			x += width >> 1;
			if (direction == 0 || direction == 1) // UP OR DOWN
				game.clipRect.x += 0;
			else if (direction == 2) // LEFT
				game.clipRect.width += width >> 1;
			else // RIGHT
			{
				// The right band starts after the shifted square and is shortened so it still ends
				// at the screen edge.
				game.clipRect.x += width >> 1;
				game.clipRect.width -= width >> 1;
			}
		}

		// MAKE SURE SIZE IS AT LEAST 1 PIXEL
		game.clipRect.width = Math.max(game.clipRect.width, 1);
		// A square touching the top or bottom edge would give a zero-height band, and the minimum
		// of 1 keeps it a valid rectangle.
		game.clipRect.height = Math.max(game.clipRect.height, 1);

		// Starting at width*height means only distances below that count. Ties keep the lower
		// index, because the test below is strict.
		int closeDist = width * height;
		int closeSquare = game.cursor;

		// FIND INDEX OF CLOSEST VISIBLE SQUARE
		for (int i = 0; i < 80; ++i)
		{
			// Scans both halves, 0..79, except the current cursor.
			if (i != game.cursor)
			{
				Rect rct = squares[i % 40];

				// SKIP SQUARES NOT SHOWN IN THE CURRENT MODE
				if ((game.mode != 0 || (i != 40 && i != 50)) && (game.mode != 1 || (i != 0 && i != 10)))
				{
					// Mode 0 leaves out right-half squares 40 and 50, and mode 1 leaves out
					// left-half squares 0 and 10.
					scratchRect.set(rct);

					scratchRect.width = Math.max(scratchRect.width, 1);
					scratchRect.height = Math.max(scratchRect.height, 1);
					// Squares hidden by layoutTrade are at (-1,-1) with size 0. After the 1 px
					// minimum they lie off screen.
					if (i >= 40)
						scratchRect.x += width >> 1;

					// MAKE SURE WE CAN SEE THE *ENTIRE* RECTANGLE!
					if (game.clipRect.contains(scratchRect))
					{
						int fx = (rct.x + (rct.width >> 1));
						if (i >= 40)
							fx += width >> 1;
						int fy = (rct.y + (rct.height >> 1));

						// COMPUTE SQUARE OF THE DISTANCE
						int dist = (fx - x) * (fx - x) + (fy - y) * (fy - y);

						// With the cursor at a centre 10 px from one square and 12 px from
						// another, 100 beats 144 and the first square is chosen.
						if (dist < closeDist)
						{
							closeDist = dist;
							closeSquare = i;
						}
					}
				}
			}
		}

		// When skipCurrent is set, landing on 10 is refused and the cursor stays where it was.
		if (game.skipCurrent && closeSquare == 10)
			closeSquare = game.cursor;

		game.cursor = closeSquare;
	}

	/**
	 * Rebuilds the squares array as trade cards for one half-screen, offset later by
	 * drawOwnerBars. Odd groups fill the left side and even groups the right, one row per pair of
	 * groups. Groups 10 and 11 form row 4, squares 7 and 22 sit below that, and 0 and 10 become
	 * two full-width rows at the bottom. layoutSquares must run again before the board is drawn.
	 */
	public final void layoutTrade()
	{
		// Cards start below the top margin and one frame height.
		int y = (game.margin + 2 << 1) + game.frame.height; // top of the card area
		int below = game.footerHeight + 6 + (game.frame.height << 1) + 2; // space below the card area
		int h = height - y - below - 3 - 3; // usable height
		int halfW = (width >> 1) - 3 - 3; // usable width of one half

		// COMPUTE CARD DIMENSIONS
		int cardH = (h - 5) * 10 / 55; // card height
		int cardW = cardH * 12 / 17; // card width

		// Card height assumes 5.5 card heights fit in h - 5. For h 280 that gives a height of 50
		// and a width of 35 at 12:17. When six cards plus 9 px of gaps do not fit in half the
		// width, the width is capped and the height follows. With halfW 114 the width becomes 17
		// and the height 24.
		if (cardW > (halfW - 4 - 5) / 6)
		{
			cardW = (halfW - 4 - 5) / 6;
			cardH = cardW * 17 / 12;
		}

		// Height left over after the 5.5 card heights is spread as extra space between the five
		// card rows, and never goes below 0.
		int spare = h - 5 - cardH * 55 / 10; // spare height
		int rowGap = Math.max(spare / 5, 0); // spare height per row

		// LAY OUT PROPERTY CARDS
		int groupsW = (cardW << 2) + (cardW << 1) + 4 + 5; // width of two groups side by side
		// group starts at 1 so the first card of group 1 does not reset pos.
		int group = 1;
		int pos = 0;

		// x1 and x2 place the left and right blocks of six card widths around the quarter-width
		// line.
		int x1 = 2 + groupsW - (groupsW >> 1);
		int x2 = 3 + (groupsW >> 1);

		// Every square outside groups 1..8 is parked at (-1,-1) with size 0 here. The later loops
		// reposition groups 10 and 11 and squares 7, 22, 0 and 10.
		for (int i = 0; i < 40; ++i)
		{
			Rect rct = squares[i];

			// pos counts cards within the current group and resets when the group changes.
			if (Board.getGroup(i) >= 1 && Board.getGroup(i) <= 8) // property card
			{
				if (Board.getGroup(i) != group)
				{
					// NEW GROUP STARTS A NEW ROW
					group = Board.getGroup(i);
					pos = 0;
				}

				// The row is (group - 1) >> 1, so groups 1 and 2 share row 0 and groups 7 and 8
				// share row 3. Left rows grow rightward from x1, and right rows end at x2, so pos
				// 0 sits 3 card widths back.
				if (group % 2 != 0) // left groups
					rct.set((width >> 2) - x1 + pos * (cardW + 1), y + ((group - 1) >> 1) * (cardH + 1 + rowGap) + 3, cardW, cardH);
				else // right groups
					rct.set((width >> 2) + x2 - (3 - pos) * (cardW + 1), y + ((group - 1) >> 1) * (cardH + 1 + rowGap) + 3, cardW, cardH);

				++pos;
			}
			else
				rct.set(-1, -1, 0, 0); // cannot see this one
		}

		// LAY OUT GROUP 10 CARDS
		pos = 0;
		// Group 10 cards go on row 4 on the left, starting from the same x as odd groups.
		for (int i = 0; i < 40; ++i)
		{
			if (Board.getGroup(i) == 10)
			{
				squares[i].set((width >> 2) - x1 + pos * (cardW + 1), y + 4 * (cardH + 1 + rowGap) + 3, cardW, cardH);
				++pos;
			}
		}

		// LAY OUT GROUP 11 CARDS
		pos = 0;
		// Group 11 cards go on row 4 on the right, ending at x2 with up to 3 slots.
		for (int i = 0; i < 40; ++i)
		{
			if (Board.getGroup(i) == 11)
			{
				squares[i].set((width >> 2) + x2 - (2 - pos) * (cardW + 1), y + 4 * (cardH + 1 + rowGap) + 3, cardW, cardH);
				++pos;
			}
		}

		// LAY OUT SQUARES 7 AND 22
		cardW = cardW * 3 >> 1;
		// Squares 7 and 22 are 1.5 card widths wide and half a card high, 5 px either side of the
		// quarter-width line. tryToggle uses these two squares for card toggles.
		y += 5 * (cardH + 1 + rowGap) + 3;
		squares[7].set((width >> 2) - 5 - cardW, y, cardW, cardH >> 1);
		squares[22].set((width >> 2) + 5, y, cardW, cardH >> 1);

		// LAY OUT SQUARES 0 AND 10 AS ROWS AT THE BOTTOM
		int rowW = (width >> 1) - 6;
		// Squares 0 and 10 become rows one frame high, stacked just above the footer.
		// handleTradeKey treats them as the confirm and execute targets.
		int rowH = game.frame.height;

		// Square 0 sits one frame height plus 2 px higher than square 10.
		squares[0].set(3, height - game.footerHeight - (game.frame.height + 2 << 1) - 2, rowW, rowH);
		squares[10].set(3, height - game.footerHeight - (game.frame.height + 2) - 2, rowW, rowH);

		// Repaints both halves at once with the new geometry.
		drawOwnerBars();
	}

	/**
	 * Draws each trader's half with the shared card layout, marking cards that player owns.
	 * Right-half cards are offset by half the width, matching cursor values 40..79 in moveCursor.
	 * game.viewport is reused as the background rectangle.
	 */
	public final void drawOwnerBars()
	{
		Graphics g = game.canvas;

		// i selects the trader: playerIndex[0] on the left, playerIndex[1] on the right.
		for (int i = 0; i < 2; ++i)
		{
			// DRAW BACKGROUND (DARK GREY)
			game.viewport.set((width >> 1) * i, 0, (width >> 1) * (i + 1), height);
			// The background and edge lines are blends of the trader's colour with fixed colours.
			g.fillRect(game.viewport, Game.blend(Board.playerColors[game.playerIndex[i]], 8421504));

			// DRAW BORDERS (LEFT AND RIGHT, BLACK)
			g.drawLine((width >> 1) * i, 0, (width >> 1) * i, height, Game.blend(Board.playerColors[game.playerIndex[i]], 0));
			g.drawLine((width >> 1) * (i + 1) - 1, 0, (width >> 1) * (i + 1) - 1, height, Game.blend(Board.playerColors[game.playerIndex[i]], 0));

			// LAY OUT VIEWPORT
			g.setOrigin((width >> 1) * i, -squares[1].y);

			// RENDER PROPERTIES
			for (int k = 0; k < 40; ++k)
			{
				// Only squares with a positive group are drawn as cards. The current card is the
				// one whose index equals cursor - 40*i.
				if (Board.getGroup(k) > 0)
					drawCard(g, squares[k], k, Board.getOwner(k) == game.playerIndex[i], k == game.cursor - (i * 40));
			}
		}
	}

	/**
	 * The roof is 28% of the card height, at least 4 px and at most the full height. With a card
	 * height of 24 it works out to 6.
	 */
	public final void drawCard(Graphics g, Rect card, int square, boolean owned, boolean current)
	{
		int roof = card.height * 28 / 100;
		// Draws a value to use as the seed afterwards, then seeds with 0 so the pseudo-random text
		// lines come out the same on every redraw.
		int savedSeed = Random.nextInt(65536);
		Random.setSeed(0);

		// The order matters: the 4 px minimum applies first and the card height then caps it, so a
		// card 3 px high gets a 3 px roof.
		if (roof < 4)
			roof = 4;
		if (roof > card.height)
			roof = card.height;

		// DRAW BACKGROUND
		if (owned)
		{
			// Owned cards get a plain fill, or a separate fill when mortgaged. Unowned cards use a
			// dark blend.
			if (Board.isMortgaged(square))
				g.fillBox(card, 0, 10526880);
			else
				g.fillBox(card, 0, 16777215);
		}
		else
			g.fillBox(card, 0, Game.blend(0, 8421504));

		// DRAW BORDER FOR CURRENT CARD
		if (current)
			game.drawFrame(g, card, 2, 16771584, Game.blend(0, 16771584));

		// DRAW ROOF IF CARD
		if (Board.getGroup(square) >= 1 && Board.getGroup(square) <= 8)
		{
			// The roof spans the full card width from the top, with the height computed above.
			scratchRect.set(card.x, card.y, card.width, roof); // ROOF RECTANGLE

			if (owned)
			{
				if (Board.isMortgaged(square))
				{
					// A mortgaged owned card shows only a 2 px bar, inset 2 px from the top and
					// sides, instead of the coloured roof.
					scratchRect.y = card.y + 2;
					scratchRect.height = 2;
					scratchRect.x += 2;
					scratchRect.width -= 4;
					g.fillRect(scratchRect, 0);
				}
				else
					g.fillBox(scratchRect, 0, Board.groupColors[Board.getGroup(square)]);
			}
			else
				g.fillBox(scratchRect, 0, Game.blend(0, Board.groupColors[Board.getGroup(square)]));

			// Lines run every 2 px from 3 px above the bottom up to just below the roof. Each is
			// centred with a random length of 0..width-5.
			if (owned) // random text lines
				for (int i = card.y + card.height - 3; i > card.y + roof + 1; i -= 2)
				{
					int len = Random.nextInt(card.width - 4);
					g.drawLine(card.x + ((card.width - len) >> 1), i, card.x + card.width - ((card.width - len) >> 1) - 1, i, 8421504);
				}
		}
		else if (Board.getGroup(square) == 10)
		{
			// Groups 10 and 11 show label frames instead of roofs. Frames 13 and 14 pick by
			// ownership, and group 11 uses 15 and 16 on square 12, otherwise 17 and 18.
			if (owned)
				game.labelText.setFrame(13);
			else
				game.labelText.setFrame(14);
			game.labelText.draw(g, card.x + ((card.width - game.labelText.getWidth()) >> 1), card.y + ((card.height - game.labelText.getHeight()) >> 1));
		}
		else if (Board.getGroup(square) == 11)
		{
			if (square == 12)
			{
				if (owned)
					game.labelText.setFrame(15);
				else
					game.labelText.setFrame(16);
			}
			else
			{
				if (owned)
					game.labelText.setFrame(17);
				else
					game.labelText.setFrame(18);
			}
			game.labelText.draw(g, card.x + ((card.width - game.labelText.getWidth()) >> 1), card.y + ((card.height - game.labelText.getHeight()) >> 1));
		}
		// Reseeds with the value drawn before the reset, so random draws after this call still
		// vary.
		Random.setSeed(savedSeed);
	}

	/**
	 * Stores the menu values of the phase being left, may refuse to move on, then sets phase to
	 * forceState and builds that phase's menu. A negative phase leaves for screen 2, phases 0..3
	 * are setup steps, and any higher phase leaves for screen 9. A caller that sets phase to -1
	 * first skips the storing step.
	 */
	public final void advanceState(int forceState)
		throws IOException
	{
		boolean useCurrent = false;

		// Only phases 0 and 1 have menu values to store.
		if (game.phase >= 0)
		{
			// MUST WE SAVE DATA?
			if (game.phase == 0) // BASIC SETUP
			{
				// The count is first set from the menu choice plus 2, then reset below to the
				// number of slots actually filled.
				Board.setPlayerCount(game.menuItems[0][3] + 2);

				int numPlayers = 0;
				int numHumans = 0;

				// Slot i uses menu row 1+2i for its type and row 2+2i for its token. Type 0 leaves
				// the slot empty, 1 means human, and 2 or more means computer level type-2.
				for (int i = 0; i < 4; ++i)
				{
					// ADD PLAYER
					if (game.menuItems[1 + (i * 2)][3] != 0)
					{
						Board.getPlayer(numPlayers).token = game.menuItems[2 + (i * 2)][3];
						Board.getPlayer(numPlayers).setHuman(game.menuItems[1 + (i * 2)][3] == 1);
						Board.getPlayer(numPlayers).setLevel(game.menuItems[1 + (i * 2)][3] == 1 ? 0 : game.menuItems[1 + (i * 2)][3] - 2);

						if (Board.getPlayer(numPlayers).human)
							++numHumans;
						++numPlayers;
					}
				}

				// Fewer than two players or no human shows an error and returns with phase
				// unchanged, so the setup menu stays open.
				int err = -1;

				if (numPlayers < 2)
					err = 83;
				else if (numHumans < 1)
					err = 82;

				if (err >= 0)
				{
					queueText(80);
					queueText(err);
					queueText(9);
					game.needsRedraw = true;
					return;
				}
				
				Board.setPlayerCount(numPlayers);
			}
			else if (game.phase == 1)
			{
				// Slot 9 keeps the phase at 1 and keeps the edited values.
				if (game.menuSel == 9)
				{
					useCurrent = true;
					forceState = 1;
				}
				else
				{
					// Apart from slot 8, moving forward out of the rules phase is refused without
					// storing anything.
					if (game.menuSel != 8 && forceState > game.phase)
						return;

					Board.setGameMode(game.menuItems[0][3]);
					// Row 1 stores values base 3, so choice 0 gives a maximum of 4 houses and
					// choice 1 gives 5. The preselect code below reverses this.
					Board.setMaxHouses(game.menuItems[1][3] + game.menuItems[1][1] + 1);

					// Choice 0 stores 0, 1 stores -1, and 2..4 store 2500, 5000 and 7500.
					switch (game.menuItems[2][3])
					{
						case 0:
							Board.setCapital(0);
							break;
						case 1:
							Board.setCapital(-1);
							break;
						default:
							Board.setCapital(2500 * (game.menuItems[2][3] - 1));
							break;
					}

					int val = game.menuItems[3][3];
					// Choices 0..3 give 5000, 10000, 15000 and 20000.
					Board.setStartingMoney(5000 * (val + 1));
					val = game.menuItems[4][3];

					// Choice v above 0 gives 1000 << (v - 1), so 1 gives 1000, 2 gives 2000 and 3
					// gives 4000.
					if (val == 0)
						Board.setKitty(0);
					else
						Board.setKitty(1000 << (val - 1));
					Board.setAuctionEnabled(game.menuItems[5][3] != 0);
					// Rule level is stored as twice the choice and halved again when preselected.
					Board.setRuleLevel(game.menuItems[6][3] * 2);
					Board.setCounterRule(game.menuItems[7][3] != 0);
				}
			}
		}

		// SHOULD WE DISALLOW CONTINUING?
		if (forceState != 0)
		{
			// Moving from player setup to the dice roll is blocked when two players share a token.
			if (game.phase == 0 && forceState == 2) // TOKENS
			{
				boolean dupl;

				// Each player is compared with every earlier one. Any match sets forceState to 0,
				// so setup stays open with a message.
				for (int i = 1; i < Board.getPlayerCount(); ++i)
				{
					// FIND IF THE TOKEN IS DUPLICATED
					dupl = false;

					for (int j = 0; j < i; ++j)
						if (Board.getPlayer(i).token == Board.getPlayer(j).token)
						{
							dupl = true;
							break;
						}

					if (dupl) // GO BACK
					{
						menu.reset();

						queueText(80);
						queueText(81);
						queueText(9);
						game.needsRedraw = true;
						forceState = 0;
					}
				}
			}
		}
		// Reached with forceState either as requested or reset to 0 by the token check.
		game.phase = forceState;

		if (game.phase < 0) // EXIT SCREEN
		{
			game.setScreen(2);
		}
		else if (game.phase == 0)
		{
			// CREATE MENU
			clearMenuSlots();
			// Slot 0 and the last slot hold the two entries the fire key acts on: slot 0 moves on
			// and slot 9 opens the rules.
			appendMenuItem(-2, 76, 1, 0, false);
			// Unused slots show type 0. Humans show 1 and computers show level+2, which is what
			// phase 0 parses back.
			for (int i = 0; i < 4; ++i) // PLAYERS 0, 1, 2 AND 3
			{
				if (i >= Board.getPlayerCount())
					appendMenuItem(-2, 94, 5, 0, false);
				else
					appendMenuItem(-2, 94, 5, 1 + ((Board.getPlayer(i).human) ? 0 : (Board.getPlayer(i).level + 1)), false);
				// Every slot shows a token row, even unused ones, and handleKey skips those rows
				// while their type is 0.
				appendMenuItem(-2, 231, 8, Board.getPlayer(i).token, false);
			}

			appendMenuItem(-2, 77, 1, 0, false);

			game.setSoftKeys(254, 252);
		}
		else if (game.phase == 2)
		{
			// ROLL DICE TO SEE WHO MOVES FIRST
			for (int i = 0; i < Board.getPlayerCount(); ++i) // EACH TOKEN
			{
				// Rolls again until this player's total differs from every other player's stored
				// pair, including pairs not yet rolled in this pass.
				boolean repeat = true;
				while (repeat)
				{
					repeat = false;
					// COMPUTE RANDOM DICE VALUES
					Board.rollDice(false);

					// Rows 10..13 hold each player's two dice for the roll display, and row 14
					// holds the best total and who rolled it.
					game.menuItems[10 + i][0] = Board.getDie(0);
					game.menuItems[10 + i][1] = Board.getDie(1);

					// IF THE ROLL TOTAL IS THE SAME AS ANOTHER ONE, ROLL AGAIN
					for (int k = 0; k < Board.getPlayerCount(); ++k)
						if (k != i && game.menuItems[10 + i][0] + game.menuItems[10 + i][1] == game.menuItems[10 + k][0] + game.menuItems[10 + k][1])
							repeat = true;
				}
			}

			// SEE WHICH PLAYER GOT THE HIGHEST SCORE
			game.menuItems[14][0] = -1; // HI SCORE
			// Totals are already distinct, so the strict comparison finds a single highest roller.
			for (int i = 0; i < Board.getPlayerCount(); ++i) // EACH TOKEN
			{
				if (game.menuItems[10 + i][0] + game.menuItems[10 + i][1] > game.menuItems[14][0]) // higher score
				{
					game.menuItems[14][0] = game.menuItems[10 + i][0] + game.menuItems[10 + i][1]; // HI SCORE
					game.menuItems[14][1] = i; // token
				}
			}

			Board.setFirstPlayer(game.menuItems[14][1]);

			// The wait grows by 1000 per player.
			game.delay = 1000 * Board.getPlayerCount();
			game.setSoftKeys(-1, 253);
		}
		else if (game.phase == 3)
		{
			game.setSoftKeys(-1, 253);
		}
		else if (game.phase == 1)
		{
			// CREATE MENU
			clearMenuSlots();
			// Rows 0..7 are rules with fixed values bases and choice counts, and rows 8 and 9 are
			// the back and keep actions. Since clearMenuSlots reset the selection, slot 0 becomes
			// selected.
			addMenuItem(0, 67, 103, 3, 2, false);
			addMenuItem(1, 68, 3, 2, 1, true);
			addMenuItem(2, 69, 106, 5, 0, false);
			addMenuItem(3, 70, 111, 4, 2, false);
			addMenuItem(4, 71, 115, 4, 2, false);
			addMenuItem(5, 73, 119, 2, 0, false);
			addMenuItem(6, 72, 121, 3, 0, false);
			addMenuItem(7, 74, 99, 2, 1, false);
			addMenuItem(8, -2, 63, 1, 0, false);
			addMenuItem(9, -2, 75, 1, 0, false);

			// useCurrent is only true when the phase 1 store step above returned to this phase
			// through slot 9.
			game.setSoftKeys(258, -1);

			// PRESELECT CURRENT RULE VALUES?
			if (!useCurrent)
			{
				// Converts each stored rule back to its menu choice, the reverse of the mapping in
				// the store step.
				int val = Board.getGameMode();
				if (val == 0)
					val = 0;
				else if (val == 1)
					val = 1;
				else
					val = 2;
				game.menuItems[0][3] = val;

				// Reverses the houses mapping: 4 maps back to 0 and any other value to 1.
				val = Board.getMaxHouses();
				if (val == 4)
					val = 0;
				else
					val = 1;
				game.menuItems[1][3] = val;

				// A capital setting of -1 maps to choice 1. 2500, 5000 and 7500 map to 2..4, and
				// anything else to 0.
				if (Board.getCapitalSetting() == -1)
					val = 1;
				else if (Board.getCapital() == 2500)
					val = 2;
				else if (Board.getCapital() == 5000)
					val = 3;
				else if (Board.getCapital() == 7500)
					val = 4;
				else
					val = 0;
				game.menuItems[2][3] = val;

				// 15000 maps back to choice 2.
				game.menuItems[3][3] = Board.getStartingMoney() / 5000 - 1;

				// Reverses the kitty mapping: 1000 maps to 1, 4000 to 3, and any other nonzero
				// value to 2.
				val = Board.getKitty();
				if (val == 0)
					val = 0;
				else if (val == 1000)
					val = 1;
				else if (val == 4000)
					val = 3;
				else
					val = 2;
				game.menuItems[4][3] = val;

				if (Board.isAuctionEnabled())
					val = 1;
				else
					val = 0;
				game.menuItems[5][3] = val;

				// Halves the stored level, the reverse of the doubling in the store step.
				game.menuItems[6][3] = Board.getRuleLevel() / 2;

				if (!Board.isCounterRule())
					val = 0;
				else
					val = 1;
				game.menuItems[7][3] = val;

			}
			else
			{
				// MUST USE CURRENT VALUES
				game.menuSel = 9;
				// Keeps the selection on the keep entry so the edited values stay on screen.
				game.setSoftKeys(258, 252);
			}

		}

		else
			game.setScreen(9);
	}

	/**
	 * Dispatches keys for the setup screen by phase. Fire moves through the phases, the left soft
	 * key steps back, and any other key changes the menu selection.
	 */
	public final void handleKey(int midletState, int keyCode)
		throws IOException
	{
		switch (keyCode)
		{
			case 1:
			case 14: // FIRE BUTTON
				// In phase 0, slot 0 starts the game and slot 9 opens the rules. Both store the
				// player rows on the way out.
				if (game.phase == 0)
				{
					if (game.menuSel == 0)
					{
						advanceState(2);
						return;
						}
					else if (game.menuSel == 9)
					{
						advanceState(1);
						return;
						}
					}
				else if (game.phase == 2)
				{
					// Fire ends the roll display at once by clearing the wait.
					advanceState(3);
					game.delay = 0;
					return;
					}
				else if (game.phase == 3)
				{
					advanceState(4);
					return;
					}
				else if (game.phase == 1)
				{
					// Slot 8 stores the rules and goes back to player setup, and slot 9 stores
					// them and stays.
					if (game.menuSel == 8)
					{
						advanceState(0);
						return;
						}
					else if (game.menuSel == 9)
					{
						advanceState(1);
						return;
						}
					}
				break;

			case 13: // LEFT SOFT KEY
				// Phases 0 and 1 go back one step.
				if (game.phase < 2)
				{
					// RETURN TO PREVIOUS PHASE
					int temp = game.phase;
					// Setting phase to -1 first makes advanceState skip storing the menu. From
					// phase 0 the target is -1, which leads to screen 2.
					game.phase = -1;
					advanceState(temp - 1);
				}

				// MUST SHOW MAIN MENU?
				if (game.phase < 0)
				{
					game.setScreen(2);
					return;
				}
				else if (game.phase >= 2)
				{
					// In the roll phases the soft key behaves exactly like fire.
					handleKey(midletState, 14); // FIRE
					return;
				}
				break;

			default: // ALL OTHER KEYS
				// Only the two menu phases navigate, and the roll phases ignore other keys.
				if (game.phase < 2)
				{
					handleNavigation(keyCode);

					// SKIP DISABLED BUTTONS HERE
					if (game.phase == 0)
					{
						// Token rows are the even slots from 2 to 8, and each follows its type
						// row. When that type is 0 the key is applied again to step past the row.
						// Moving down from slot 3 with type 0 lands on 4 and then 5.
						if (game.menuSel > 0 && (game.menuSel & 1) == 0 && game.menuItems[game.menuSel - 1][3] == 0)
							handleNavigation(keyCode);
						}
					}
				break;
			}
			}

	/**
	 * Marks all 16 rows empty through their text field, and sets the selection to -1 so that the
	 * next item added selects itself.
	 */
	public final void clearMenuSlots()
	{
		for (int i = 0; i < 16; ++i)
		{
			game.menuItems[i][0] = -1;
		}
		game.menuSel = -1;
	}

	/**
	 * Row layout: [0] text, [1] values base, [2] number of choices, [3] selected choice, [4]
	 * numeric flag. When all 16 rows are used, the item is dropped.
	 */
	public final void appendMenuItem(int text, int values, int count, int selected, boolean numeric)
	{
		// FILL THE FIRST FREE SLOT
		for (int i = 0; i < 16; ++i)
		{
			int[] item = game.menuItems[i];
			if (item[0] != -1)
				continue;

			item[0] = text;
			item[1] = values;
			item[2] = count;
			item[3] = selected;
			if (numeric)
				item[4] = 1;
			else
				item[4] = 0;
			break;
		}
		// Selects slot 0 when nothing was selected, which is the first slot filled after a clear.
		if (game.menuSel == -1)
			game.menuSel = 0;
	}

	/**
	 * Writes the given row directly, overwriting whatever it held. Slots outside 0..15 are
	 * ignored.
	 */
	public final void addMenuItem(int slot, int text, int values, int count, int selected, boolean numeric)
	{
		if (slot < 0 || slot >= 16)
			return;

		game.menuItems[slot][0] = text;
		game.menuItems[slot][1] = values;
		game.menuItems[slot][2] = count;
		game.menuItems[slot][3] = selected;
		if (numeric)
			game.menuItems[slot][4] = 1;
		else
			game.menuItems[slot][4] = 0;
		// Selects this slot only when nothing was selected before.
		if (game.menuSel == -1)
			game.menuSel = slot;
	}

	/**
	 * Moves the menu selection or changes the selected row's choice, then applies screen-specific
	 * follow-ups and sets the soft keys from the row's number of choices.
	 */
	public final void handleNavigation(int keyCode)
		throws IOException
	{
		boolean changed = false;
		// Up and down stop when they come back round to the starting row.
		int oldSel = game.menuSel;

		switch (keyCode)
		{
			case 1:
			case 14:
				// Only screenState 3 reacts to fire here: slot 5 opens a pop-up and slot 6 changes
				// screen.
				if (game.screenState == 3)
				{
					if (game.menuSel == 5)
					{
						queueText(132);
						queueText(133);
						Game.setMenuStyle(menu, 64);
						menu.select(2);
						game.needsRedraw = true;
						game.setSoftKeys(254, 252);
						break;
					}
					else if (game.menuSel == 6)
					{
						if (game.canEscape)
							game.setScreen(46);
						else
							game.setScreen(45);
					}
				}
				break;

			case 2: // KEY UP
				// Steps backward through the 16 rows, wrapping from 0 to 15 and skipping empty
				// rows.
				do
					{
					--game.menuSel;
					if (game.menuSel < 0)
						game.menuSel = 0xf;
				} while (game.menuSel != oldSel && game.menuItems[game.menuSel][0] == -1);

				// On screen 3 the right soft key is only offered on single-choice rows.
				if (game.screenState == 3)
				{
					if (game.menuItems[game.menuSel][2] == 1)
						game.setSoftKeys(254, 252);
					else
						game.setSoftKeys(254, -1);
				}
				break;

			case 3:// KEY DOWN
				do
				{
					++game.menuSel;
					// Steps forward through the rows, wrapping from 15 back to 0.
					if (game.menuSel >= 0x10)
						game.menuSel = 0;
				} while (game.menuSel != oldSel && game.menuItems[game.menuSel][0] == -1);

				if (game.screenState == 3)
				{
					if (game.menuItems[game.menuSel][2] == 1)
						game.setSoftKeys(254, 252);
					else
						game.setSoftKeys(254, -1);
				}
				break;

			case 4:// KEY LEFT
				{
					// Choices wrap within 0..count-1. With 3 choices, left from 0 gives 2 and
					// right from 2 gives 0.
					int[] item = game.menuItems[game.menuSel];

					if (--item[3] < 0)
					{
						item[3] = item[2] - 1; // wrap to the last value
					}
					changed = true;
				}
				break;

			case 5: // KEY RIGHT
				{
					int[] item = game.menuItems[game.menuSel];

					// Wraps from the last choice back to 0.
					if (++item[3] >= item[2]) // wrap to the first value
					{
						item[3] = 0;
					}
					changed = true;
				}
				break;

			default:
				break;
		}


		// SPECIAL CASES?
		if (game.screenState == 3)
		{
			// Follow-ups on screen 3 depend on which row changed and its new choice: row 2 set to
			// 1, row 0 set to 1, or row 0 set to anything else.
			if (changed && game.menuSel == 2 && game.menuItems[game.menuSel][3] == 1)
			{
				Strings.setLimit(500);
			}
			else if (changed && game.menuSel == 0 && game.menuItems[game.menuSel][3] == 1)
			{
				game.startAction(7);
			}
			else if (changed && game.menuSel == 0)
			{
				Random.randomize();
			}

			// TURN ON/OFF GROUP SPECIFIC STRINGS
			Strings.groupEnabled[0] = game.menuItems[0][3] != 0;
			// The flags are rewritten from rows 0, 2, 3 and 4 on every key, but the strings are
			// only refreshed when a choice changed.
			Strings.groupEnabled[3] = game.menuItems[2][3] != 0;
			Strings.groupEnabled[5] = game.menuItems[3][3] != 0;
			Strings.groupEnabled[6] = game.menuItems[3][3] == 2;
			Strings.groupEnabled[7] = game.menuItems[4][3] != 0;

			// REFRESH STRINGS
			if (changed)
				Strings.refresh();
		}
		else if (game.screenState == 7 && game.phase == 1) // RULE SCREEN
		{
			int[] moneyRow = game.menuItems[3];
			int[] ruleRow = game.menuItems[6];

			// Keeps the starting money and rule level rows consistent. Raising the rule level
			// while the money choice is 0 or 1 raises the money to choice 2, which is 15000.
			// Lowering the money below choice 2 while a rule level is set resets the rule level to
			// 0.
			if (game.menuSel == 6 && changed && ruleRow[3] != 0 && moneyRow[3] <= 1)
			{
				moneyRow[3] = 2;
			}
			if (game.menuSel == 3 && changed && moneyRow[3] < 2 && ruleRow[3] != 0)
			{
				ruleRow[3] = 0;
			}
		}

		// Rows with more than one choice turn off the right soft key.
		if (game.menuItems[game.menuSel][2] > 1) // HORIZONTAL CHOICE
		{
			game.setSoftKeys(-2, -1);
		}
		else
		{
			if (game.screenState == 45)
			{
				game.setSoftKeys(-2, 2);
			}
			else
			{
				game.setSoftKeys(-2, 252);
			}
		}
	}

	/**
	 * Card toggles sit on squares 7 and 22, plus 40 for the right half. deck 0 uses 7 and deck 1
	 * uses 22. A toggle happens only if either trader holds that card.
	 */
	private boolean tryToggle(int side, int deck)
	{
		// FIND PROPER SQUARE
		int square = ((deck == 0) ? 7 : 22) + ((side != 0) ? 40 : 0);

		// With side 1 and deck 1 the toggle square is 62, the right-half copy of 22.
		if (game.cursor == square) // CORRECT SQUARE
		{
			// Neither trader holds the card, so the cursor is on the toggle square but nothing
			// changes.
			if (Board.getPlayer(game.playerIndex[0]).hasJailCard(deck) || Board.getPlayer(game.playerIndex[1]).hasJailCard(deck))
			{
				// The offer flag is shared by both sides, so either half's toggle flips the same
				// value.
				Board.setCardOffered(deck, !Board.isCardOffered(deck));
				game.dirty = true;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * menuState steps through 0 partner choice, 1 cash, 2 card grid, 4 leaving and 6 pop-up. State
	 * 5 ignores keys. After any cursor move the HUD is rebuilt for the new square, and the soft
	 * keys are refreshed when the state changes.
	 */
	public final void handleTradeKey(int keyCode)
		throws IOException
	{
		int oldCursor = game.cursor;
		int oldMenuState = game.menuState;

		// In state 5 every key is ignored and nothing below runs.
		if (game.menuState == 5)
			return;

		switch (keyCode)
		{
			case 1:
			case 14: // FIRE BUTTON

				// Fire moves from state 0 to 1 and from 1 to 2. Entering the grid puts the cursor
				// on square 1.
				if (game.menuState < 2)
				{
					++game.menuState;

					// Square 1 is the first card of the left half.
					if (game.menuState == 2)
						game.cursor = 1;
				}
				else if (game.menuState == 2)
				{
					// TOGGLE CARDS
					if (!(tryToggle(0, 0) || tryToggle(0, 1) || tryToggle(1, 0) || tryToggle(1, 1)))
					{
						// IF IT BELONGS TO A TRADER, TOGGLE 'SELECT'
						if (game.cursor < 40 && (Board.getOwner(game.cursor) == game.playerIndex[0] || Board.getOwner(game.cursor) == game.playerIndex[1]))
						{
							// Selecting a square toggles its shared selected flag and marks the
							// trade changed, on either half.
							Board.setSelected(game.cursor, !Board.isSelected(game.cursor));
							game.dirty = true;
						}
						else if (game.cursor >= 40 && (Board.getOwner(game.cursor % 40) == game.playerIndex[0] || Board.getOwner(game.cursor % 40) == game.playerIndex[1]))
						{
							Board.setSelected(game.cursor % 40, !Board.isSelected(game.cursor % 40));
							game.dirty = true;
						}

						else if (game.cursor % 40 == 0 && game.dirty)
						{
							// Something is offered when any square is selected, cash is nonzero,
							// or a card is offered.
							boolean anyOffered = false;

							// The trade counts as offered when any square is selected, trade cash
							// is nonzero, or either card is offered.
							for (int i = 0; i < 40; ++i)
								if (Board.isSelected(i))
									anyOffered = true;
							if (Board.getTradeCash() != 0)
								anyOffered = true;
							if (Board.isCardOffered(0) || Board.isCardOffered(1))
								anyOffered = true;

							// A changed trade with nothing offered shows an error instead of the
							// confirmation pop-up.
							if (anyOffered == false)
							{
								queueText(80);
								queueText(170);
								queueText(406);
								queueText(9);
							}
							else
							{
								// position counts the entries queued: 4 covers the three above
								// plus one, and each optional line adds 1. With both optional
								// lines, six entries are queued and select(6) is called.
								int position = 4;
								queueItem(157, -1, 2);
								queueText(164);
								queueText(406);
								if (Board.hasPropertiesSelected(game.mode == 0 ? 1 : 0))
								{
									queueText(168);
									++position;
								}
								if (Board.hasCashOffered(game.mode))
								{
									queueText(169);
									++position;
								}
								if (position != 4)
								{
									queueText(406);
									++position;
								}
								// The changed and unchanged pop-ups use styles 30 and 31, and both
								// leave the grid for state 6.
								Game.setMenuStyle(menu, 30);
								menu.select(position - 1);
								game.menuState = 6;
							}
							game.needsRedraw = true;
						}

						else if (game.cursor % 40 == 0 && game.dirty == false)
						{
							// With no changes, square 0 shows the same pop-up with texts 155 and
							// 165.
							int position = 4;
							queueItem(155, -1, 2);
							queueText(165);
							queueText(406);
							if (Board.hasPropertiesSelected(game.mode == 0 ? 1 : 0))
							{
								queueText(168);
								++position;
							}
							if (Board.hasCashOffered(game.mode))
							{
								queueText(169);
								++position;
							}
							if (position != 4)
							{
								queueText(406);
								++position;
							}
							Game.setMenuStyle(menu, 31);
							menu.select(position - 1);
							game.needsRedraw = true;
							game.menuState = 6;
						}

						else if (game.cursor % 40 == 10)
						{
							// Square 10 carries out a changed trade at once and clears the changed
							// flag. Without changes it shows a pop-up instead.
							if (game.dirty == true)
							{
								Board.executeTrade();
								game.dirty = false;
							}
							else
							{
								// This pop-up has no optional lines, so its selection index is
								// fixed at 3.
								queueItem(156, -1, 2);
								queueText(166);
								queueText(406);
								Game.setMenuStyle(menu, 32);
								menu.select(3);
								game.needsRedraw = true;
								game.menuState = 6;
							}
						}
					}
				}
				break;

			case 2: // KEY UP
				if (game.menuState == 2)
				{
					// Moving up from the top row leaves the cursor unchanged, which sends the
					// player back to the cash state.
					int oldC = game.cursor;
					moveCursor(0);
					if (game.cursor == oldC)
					{
						// Cursor 30 keeps the cursor outside the grid while in states 0 and 1.
						--game.menuState;
						game.cursor = 30;
					}
				}
				break;

			case 3: // KEY DOWN
				if (game.menuState == 2)
					moveCursor(1);
				else if (game.menuState == 1)
				{
					// Down from cash enters the grid at square 1, the same as fire.
					++game.menuState;
					game.cursor = 1;
				}
				break;

			case 4:
			case 19: // KEY LEFT
				// Keys 19 and 20 only matter in the cash state. Choosing the partner needs key 4
				// or 5.
				if (game.menuState == 0 && keyCode == 4) // PLAYER
				{
					// Steps the partner backward with wraparound, skipping the trader in
					// playerIndex[0] and bankrupt players. At least one other player who is not
					// bankrupt must exist for this loop to end.
					do
					{
						--game.playerIndex[1];
						if (game.playerIndex[1] < 0)
							game.playerIndex[1] = Board.getPlayerCount() - 1;
					} while (game.playerIndex[1] == game.playerIndex[0] || Board.getPlayer(game.playerIndex[1]).bankrupt);
					Board.setTradePartner(game.playerIndex[1], 1);
					drawOwnerBars();
				}
				else if (game.menuState == 1) // CASH
				{
					// Lowers the cash by 100, then rounds to a multiple of 100 unless the value
					// equals the partner's full money, negated. From 250 it goes to 150 and then
					// up to 200.
					int oldMoney = Board.getTradeCash();
					Board.setTradeCash(oldMoney - 100);
					if (Board.getTradeCash() % 100 != 0 && Board.getTradeCash() != -Board.getPlayer(game.playerIndex[1]).money)
						Board.setTradeCash(Board.getTradeCash() + (100 - (oldMoney % 100)));
					// Only a value that actually changed marks the trade as changed, which covers
					// the case where setTradeCash rejects the change.
					if (Board.getTradeCash() != oldMoney)
						game.dirty = true;
				}
				else if (game.menuState == 2)
				{
					if (keyCode == 4)
						moveCursor(2);
				}
				break;

			case 5:
			case 20: // KEY RIGHT
				if (game.menuState == 0 && keyCode == 5) // PLAYER
				{
					do
					{
						game.playerIndex[1] = (game.playerIndex[1] + 1) % Board.getPlayerCount();
					} while (game.playerIndex[1] == game.playerIndex[0] || Board.getPlayer(game.playerIndex[1]).bankrupt);
					Board.setTradePartner(game.playerIndex[1], 1);
					drawOwnerBars();
				}
				else if (game.menuState == 1) // CASH
				{
					int oldMoney = Board.getTradeCash();
					// Raises the cash by 100. A result that is not a multiple of 100 is adjusted
					// by 100 plus the old remainder, unless it equals the left trader's full
					// money.
					Board.setTradeCash(oldMoney + 100);
					if (Board.getTradeCash() % 100 != 0 && Board.getTradeCash() != Board.getPlayer(game.playerIndex[0]).money)
						Board.setTradeCash(Board.getTradeCash() - (100 + (oldMoney % 100)));
					if (Board.getTradeCash() != oldMoney)
						game.dirty = true;
				}
				else if (game.menuState == 2)
				{
					if (keyCode == 5)
						moveCursor(3);
				}
				break;

			case 13: // LEFT SOFT KEY
				// Mode 0 can step back to the partner choice, while mode 1 stops at cash.
				// Otherwise the screen moves to the leaving state 4.
				if ((game.mode == 0 && game.menuState > 0) || (game.mode == 1 && game.menuState > 1))
				{
					// Stepping back puts the cursor on 30 and, on reaching state 0, queues the
					// partner prompt again.
					--game.menuState;
					game.cursor = 30;

					// Trade type 2 and autoSell skip the partner choice and go straight to
					// leaving.
					if (game.menuState == 0)
					{
						queueItem(406, -1, 2);
						queueText(163);
						queueText(9);
						menu.relayout();
					}

					if (game.menuState == 0 && (Board.getTradeType() == 2 || game.autoSell))
						game.menuState = 4;
				}
				else
					game.menuState = 4;

				// Every path into state 4 shows the leaving message.
				if (game.menuState == 4)
				{
					queueText(161);
					queueText(9);
					game.setSoftKeys(254, -1);
					game.needsRedraw = true;
					}
				break;

			default:
				break;
			}

		// Only cursors in 0..79 refer to squares. The name, the owner token or unowned line, and
		// the mortgage value shown are all for cursor % 40.
		if (game.cursor != oldCursor && game.cursor >= 0 && game.cursor < (2 * 40))
		{
			int square = game.cursor % 40;
			
			game.hud.clear(0);

			game.addHudString(263 + square, 407);
			if (Board.getGroup(square) > 0 && Board.getOwner(square) >= 0)
			{
				game.addHudString(386, 410);
				game.addHudString(231 + Board.getPlayer(Board.getOwner(square)).token, 407);
			}
			else if (Board.getGroup(square) > 0)
			{
				game.addHudString(387, 407);
			}
			
			// game.pending holds the formatted amount so the HUD line can refer to it after this
			// call.
			game.pending = formatMoney(Board.getMortgageValue(square), true);
			game.addHudString(204, 410);

			game.addHudText(game.pending, 407);
			game.setHudY(0);
		}

		// STATE CHANGE?
		if (game.menuState != oldMenuState)
		{
			game.refreshSoftKeys();
		}
	}

	/**
	 * Direction 0 adds 1, 1 subtracts 1, and any other value jumps to the matching square on the
	 * opposite side: 5 to 25, 15 to 35, 25 to 5 and 35 to 15. Square 10 maps to 40, which the wrap
	 * turns into 0.
	 */
	public final void stepPosition(int direction)
	{
		// DO THE MOVEMENT
		if (direction == 0)
			++game.position;
		else if (direction == 1)
			--game.position;
		else
		{
			// MIRROR TO THE OPPOSITE SIDE
			if (game.position < 10)
				game.position = 30 - game.position - 0;
			else if (game.position < 20)
				game.position = 50 - game.position;
			else if (game.position < 30)
				game.position = 30 - game.position + 0;
			else if (game.position < 40)
				game.position = 20 - game.position + 30;
		}

		// WRAP MOVEMENT BETWEEN BOARD BOUNDS
		if (game.position < 0)
			game.position += 40;
		// Adding 40 first handles stepping below 0, so 0 minus 1 becomes 39.
		game.position = game.position % 40;
	}

	/**
	 * Moves game.position around the board layout built by layoutSquares, or opens the square's
	 * pop-up. Directions follow the screen: along an edge a key steps to the neighbouring index,
	 * and across an edge it jumps to the opposite side.
	 */
	public final void handleBrowserKey(int keyCode)
		throws IOException
	{
		// pos is kept to detect whether the move below changed anything.
		int pos = game.position;
		int direction = -1; // NONE

		switch (keyCode)
		{
			case 1:
			case 14: // FIRE BUTTON (SELECT)
				// Only squares with a positive group open a pop-up. Other squares ignore fire.
				if (pos >= 0 && pos < 40) // physical square
				{
					if (Board.getGroup(pos) > 0) // clickable square
					{

						// ADD OPTIONS TO POP-UP MENU
						queueText(51);
						menu.select(0);
						// The owner sees the build option for groups 1..8, and a mortgage or
						// unmortgage option. Unmortgaging is only offered when the player can pay
						// and the board is not locked.
						if (Board.getOwner(pos) == game.currentPlayer) // yours
						{
							if (Board.getGroup(pos) >= 1 && Board.getGroup(pos) <= 8)
								queueOption(52, 6);
							if (!Board.isMortgaged(pos))
								queueOption(53, 7);
							else if (Board.getPlayer(game.currentPlayer).money >= Board.getUnmortgageCost(pos) && Board.isLocked() == false) // enough cash
								queueOption(54, 7);
						}
						else
						{
							if (Board.getOwner(pos) >= 0)
							{
								queueText(386);
								queueText(243 + Board.getOwner(pos));
							}
							else
							{
								queueText(387);
							}
							menu.select(2);
						}

						// Every pop-up ends with option 8 and option -2, and option 4 is added
						// only while the board is not locked.
						queueOption(55, 8);
						if (!Board.isLocked())
							queueOption(50, 4);
						queueOption(56, -2);
						game.pendingRoll = false;
						game.needsRedraw = true;
					}
					}
				break;

			// UP
			case 2:
				// The left column numbers upward and the right column downward, so up means +1 on
				// 10..19 and -1 on 31..39 and on 0. From the bottom row, up jumps across: 5 goes
				// to 25.
				if (pos >= 10 && pos < 20)
					direction = 0;
				else if (pos > 30 || pos == 0)
					direction = 1;
				else if (pos > 0 && pos < 10)
					direction = 2;
				break;

			// DOWN
			case 3:
				// Down uses the opposite steps on the side columns, and from the top row 21..29 it
				// jumps to the bottom.
				if (pos > 10 && pos <= 20)
					direction = 1;
				else if (pos >= 30)
					direction = 0;
				else if (pos > 20 && pos < 30)
					direction = 2;
				break;

			// LEFT
			case 4:
				// The bottom row numbers from right to left, so left means +1 there. On the top
				// row it means -1, and from the right column it jumps across to the left column.
				if (pos >= 0 && pos < 10)
					direction = 0;
				else if (pos > 20 && pos <= 30)
					direction = 1;
				else if (pos > 30 && pos < 40)
					direction = 2;
				break;

			// RIGHT
			case 5:
				// Right is the mirror of left, and from the left column it jumps across to the
				// right column.
				if (pos > 0 && pos <= 10)
					direction = 1;
				else if (pos >= 20 && pos < 30)
					direction = 0;
				else if (pos > 10 && pos < 20)
					direction = 2;
				break;

			case 13: // LEFT SOFT KEY
				// The screen left for depends on whether an auction player is active.
				game.setScreen((game.activePlayer == -1) ? 13 : 29);
				return;

			default:
				break;
		}

		// Keys with no move for the current side leave direction at -1 and position unchanged.
		if (direction != -1)
		{
			stepPosition(direction);
		}

		// HAS THE POSITION CHANGED, FOR REAL?
		int newPos = game.position;
		// The HUD and focus only update when the square really changed.
		if (pos != newPos)
		{
			if (newPos >= 0 && newPos < 40)
			{
				game.sounds.focus(newPos, 250);
			}
			else
			{
				game.sounds.focus(Board.getPlayer(game.currentPlayer).square, 250);
			}

			// DRAW POSITION
			if (newPos >= 0 && newPos < 40)
			{
				game.hud.clear(0);

				game.addHudString(263 + newPos, 407);

				if (Board.getGroup(newPos) > 0 && Board.getOwner(newPos) >= 0)
				{
					game.addHudString(386, 410);
					game.addHudString(231 + Board.getPlayer(Board.getOwner(newPos)).token, 407);
				}
				else if (Board.getGroup(newPos) > 0)
				{
					game.addHudString(387, 407);
				}

				game.labelText.setFrame(0);
				// Places the HUD just below corner square 0, centred against the footer height
				// using label frame 0.
				game.setHudY(game.viewport.y + squares[0].height + 1 + ((game.labelText.getHeight() - game.footer.height) >> 1));

				// ENABLE OR DISABLE OK BUTTON
				if (Board.getGroup(game.position) >= 0)
					game.setSoftKeys(254, 252);
				else
					game.setSoftKeys(254, -1);
			}
		}
	}

	/**
	 * Up and down change the offer for the current square. Left and right jump to the current
	 * player's previous or next square in the same group. Fire confirms a nonzero offer, and with
	 * no offer it falls through to the soft key, which ends the offer and returns to screen 24.
	 */
	public final void handleBuildKey(int keyCode)
		throws IOException
	{
		switch (keyCode)
		{
			case 2: // UP
				// The offer is handled in Board, and this method only passes in the current
				// square.
				Board.increaseOffer(game.position);
				return;

			case 3: // DOWN
				Board.decreaseOffer(game.position);
				return;

			// PREVIOUS OWN SQUARE IN GROUP
			case 4: // LEFT
				// Skips squares in the group owned by others, so the current player must own at
				// least one square in it.
				do
				{
					game.position = Board.previousInGroup(Board.getGroup(game.position), game.position);
				} while (Board.getOwner(game.position) != game.currentPlayer);
				return;

			// NEXT OWN SQUARE IN GROUP
			case 5: // RIGHT
				do
					{
					game.position = Board.nextInGroup(Board.getGroup(game.position), game.position);
				} while (Board.getOwner(game.position) != game.currentPlayer);
				return;

			case 1:
			case 14: // CONTINUE
				// The confirmation shows the offer's absolute size, and a separate line says
				// whether the offer is negative or positive.
				if (Board.getOffer() != 0)
				{
					// ADD CONFIRMATION MENU
					game.pending = formatMoneyTrimmed((Board.getOffer() < 0) ? -Board.getOffer() : Board.getOffer(), 256);

					// Builds the line from text 208, the amount and text 389.
					game.message = Strings.concat(Strings.get(208), game.pending);
					game.message = game.message.append(Strings.get(389));

					queueText(205);
					if (Board.getOffer() < 0)
						queueText(207);
					else
						queueText(206);
					queueMessage(game.message);
					queueText(406);
					Game.setMenuStyle(menu, 64);
					menu.select(3);
					game.needsRedraw = true;
					return;
				}
				// nothing offered: close like the soft key

			case 13:
				// Both the soft key and a fire with no offer end up here.
				Board.endOffer();
				game.setScreen(24);
				game.startTransition(0, 14, 0);
				break;

			default:
				break;
		}
	}

	/**
	 * Runs one auction step per call, using game.turnStep as the state. Steps 0, 2, 3, 7 and 8
	 * wait until the shown message has been dismissed (needsRedraw false). Step 1 picks the next
	 * bidder or ends the auction, 4 builds the choice menu, 5 reads it, and 6 checks an entered
	 * bid. A bid of -1 marks a player who has left the auction.
	 */
	public final void updateAuction()
		throws IOException
	{
		// Several cases return straight after setting the next step. Others break and wait for
		// another call.
		switch (game.turnStep)
		{
			case 0:
				if (!game.needsRedraw)
				{
					game.turnStep = 1;
					return;
				}
				break;

			case 1: // NEXT PLAYER
					{
					// FIND THE NEXT PLAYER STILL BIDDING
					for (int j = 0; j < Board.getPlayerCount(); ++j)
					{
						// Advances at most once per player, wrapping, and stops at the first
						// player whose bid is not negative.
						if ((++game.activePlayer) >= Board.getPlayerCount())
							game.activePlayer = 0;
						if (Board.getBid(game.activePlayer) >= 0)
							break;
					}

					// COUNT HOW MANY BIDDERS WE HAVE
					int k = 0;
					// In mode 2, only players still in the auction count as bidders. Other modes
					// count every player and clear lastPrompt, so the check below never ends the
					// round because of it.
					if (Board.getGameMode() == 2)
					{
						for (int j = 0; j < Board.getPlayerCount(); ++j)
						{
							if (Board.getBid(j) != -1)
								++k;
						}
					}
					else
					{
						game.lastPrompt = -1;
						k = Board.getPlayerCount();
					}

					// In mode 1 the auction ends whenever the auction state is neither -1 nor -3.
					if (Board.getGameMode() == 1 && Board.getAuctionState() != -1 && Board.getAuctionState() != -3)
						k = 0;

					// In mode 2 bidding ends when the search comes back to the last player who
					// bid. For example, with three players, player 0 bids and players 1 and 2
					// withdraw, so the search returns to 0 and the auction is won.
					if (k >= 1 && game.lastPrompt != game.activePlayer)
					{
						// COMPUTER PLAYER
						if (!Board.getPlayer(game.activePlayer).human)
						{
							queueText(174);
							queueText(243 + game.activePlayer);
							// Computer players act inside Board. State 15 shows text 188. Any
							// other state shows the bid, adds a line when the state is 13, and
							// records this player as the last prompted.
							int state = Board.getPlayer(game.activePlayer).getState();
							if (state != 15)
							{
								if (Board.getGameMode() == 1)
								{
									queueText(187);
								}
								else
								{
									game.pending = formatMoney(Board.getBid(game.activePlayer), true);
									game.message = Strings.concat(Strings.get(187), game.pending);
									queueMessage(game.message);
								}
								if (state == 13)
									queueText(189);
								// Recording the bidder here is what lets the check above end the
								// auction when no one else raises.
								game.lastPrompt = game.activePlayer;
							}
							else
								queueText(188);
							queueText(9);
							menu.relayout();
							game.needsRedraw = true;
							game.turnStep = 2;
							break;
						}

						// ANNOUNCE A NEW HUMAN PLAYER
						if (game.activePlayer != game.lastPlayer)
						{
							// The first turn of a human who is not the last announced player gets
							// an announcement and a wait before the menu is shown.
							showMessage(game.activePlayer);
							menu.relayout();
							game.needsRedraw = true;
							game.lastPlayer = game.activePlayer;
							game.turnStep = 3;
							break;
						}

						// The same human again goes straight to the choice menu.
						game.turnStep = 4;
						return;
					}

					// BIDDING IS OVER
					queueText(174);
					// With a winner the message names the player, the square and the highest bid.
					// Without one it names the unsold square.
					if (Board.getWinner() >= 0)
					{
						queueText(243 + Board.getWinner());
						queueText(183);
						queueText(263 + Board.getAuctionSquare());

						game.pending = formatMoney(Board.getHighestBid(), true);

						game.message = Strings.concat(Strings.get(184), game.pending);
						queueMessage(game.message);
					}
					else
					{
						queueText(186);
						queueText(406);
						game.message = Strings.concat(Strings.get(239), Strings.get(185));
						queueMessage(game.message);
						queueText(263 + Board.getAuctionSquare());
					}
					queueText(406);

					queueText(9);
					menu.relayout();
					game.needsRedraw = true;
					// The auction is closed while its final message is still waiting at step 8.
					Board.closeAuction();

					// Step 8 waits for the dismissal and then hands control to the next screen.
					game.turnStep = 8;
					}
				break;

			case 2:
				// don't allow accidental keypresses
				if (!game.needsRedraw)
				{
					game.turnStep = 1;
					return;
				}
				break;

			case 3:
				// don't allow accidental keypresses
				if (!game.needsRedraw)
				{
					game.turnStep = 4;
					return;
				}
				break;

			// ASK THE PLAYER WHAT TO DO
			case 4:
				// Raising (option 10) is only offered while the player's money exceeds the highest
				// bid. Options 12, 8 and 5 are always added.
				queueItem(174, -1, 2);
				if (Board.getPlayer(game.activePlayer).money > Board.getHighestBid())
					queueOption(175, 10);
				queueOption(177, 12);
				queueOption(178, 8);

				queueOption(51, 5);
				menu.relayout();
				menu.select(0);

				// Step 5 only acts once the menu reports a response, which this flag is cleared
				// for here.
				game.menuResponded = false;
				game.setSoftKeys(256, 252);

				game.turnStep = 5;
				return;

			case 5: // WAIT FOR RESPONSE
					{
				if (game.menuResponded)
				{
					game.menuResponded = false;

					// Option 11 moves on without changing the bid. Option 12 withdraws by setting
					// the bid to -1, which removes the player from the bidder count and the search
					// above.
					if (menu.getSelectedOption() == 11)
					{
						game.turnStep = 1; // GO TO NEXT PLAYER
						return;
					}
					if (menu.getSelectedOption() == 12)
					{
						Board.setBid(game.activePlayer, -1);
						game.turnStep = 1; // GO TO NEXT PLAYER
						return;
					}
					// The details screen returns to screen 9, and step 7 resumes the choice menu
					// once it is dismissed.
					if (menu.getSelectedOption() == 8)
					{
						queueText(55);
						showPropertyDetails(Board.getAuctionSquare(), false);

						game.setReturnScreen(9);
						menu.relayout();
						menu.resetOffset();
						game.needsRedraw = true;

						game.startAction(10);
						game.setSoftKeys(254, -1);

						game.turnStep = 7;
						return;
					}
					// Option 5 leaves the auction for screen 24 while turnStep is left as it is.
					if (menu.getSelectedOption() == 5)
					{
						game.setScreen(24);
						return;
					}

					// Any other option, including raise, opens the bid entry. Mode 1 only shows
					// text. Other modes add option -1 to raise by one, an entry with style 513,
					// and option -2 to cancel.
					queueItem(406, -1, 2);
					if (Board.getGameMode() == 1)
					{
						queueText(181);
					}
					else
					{
						queueText(180);
						queueOption(182, -1);
					}
					// The entry with option 0 and style 513 is the bid field, and step 6 reads its
					// value through getSelectedOption.
					queueItem(406, 0, 513);
					queueOption(56, -2);
					menu.relayout();
					menu.select(1);

					game.setSoftKeys(254, 253);

					game.turnStep = 6;
					return;
				}
				}
				break;

			case 6: // CHECK THE ENTERED BID
					{
				if (game.menuResponded)
				{
					game.menuResponded = false;

					// Option -1 raises the highest bid by 1 when the player can pay. If the player
					// cannot, the code falls through to the range check, which rejects -1 and
					// shows the error.
					if (menu.getSelectedOption() == -1)
					{
						// RAISE BY ONE IF AFFORDABLE
						if (Board.getHighestBid() + 1 <= Board.getPlayer(game.activePlayer).money)
						{
							// The new bid also records this player as the last one prompted, which
							// is what the end check in step 1 relies on.
							Board.setBid(game.activePlayer, Board.getHighestBid() + 1);
							game.lastPrompt = game.activePlayer;
							game.turnStep = 1;
							return;
						}
					}
					// JUST CANCEL AND GO BACK
					else if (menu.getSelectedOption() == -2)
					{
						// Option -2 returns to the choice menu with no bid made.
						game.turnStep = 4;
						return;
					}

					// BID IS WITHIN THE RANGE?
					if (menu.getSelectedOption() > Board.getHighestBid() && menu.getSelectedOption() <= Board.getPlayer(game.activePlayer).money)
					{
						// A typed bid must be above the highest bid and no more than the player's
						// money. With a highest bid of 300 and 500 money, 301..500 is accepted.
						Board.setBid(game.activePlayer, menu.getSelectedOption());
						game.lastPrompt = game.activePlayer;
						game.turnStep = 1;
						return;
					}

					// An out-of-range bid shows an error, and step 7 returns to the choice menu
					// once it is dismissed.
					queueText(190);
					queueText(191);
					queueText(406);
					queueText(9);
					menu.relayout();
					game.needsRedraw = true;
					game.turnStep = 7;
					return;
					}
				}
				break;

			case 7:
				if (!game.needsRedraw)
				{
					game.turnStep = 4;
					return;
				}
				break;

			// After the result is dismissed, a bankrupt current player goes to screen 37, and
			// otherwise play goes to screen 13.
			case 8:
				if (!game.needsRedraw)
				{
					// Clearing activePlayer makes handleBrowserKey's soft key choose screen 13
					// again.
					game.activePlayer = -1;
					if (Board.getCurrentPlayer().bankrupt)
					{
						game.setScreen(37);
						return;
					}
					game.setScreen(13);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Adds a selectable entry that reports the option code when chosen. The style is always 1.
	 */
	public final void queueOption(int text, int option)
	{
		menu.addEntry(text, option, 1);
	}

	/**
	 * Adds a line by text id, with no option attached.
	 */
	private void queueText(int id)
	{
		menu.addLine(id);
	}

	/**
	 * Adds a line with already built text, such as the concatenated money lines.
	 */
	private void queueMessage(Text text)
	{
		menu.addTextLine(text);
	}

	/**
	 * Same as queueOption but with the caller's style. Option -1 is used for entries that are not
	 * choices.
	 */
	private void queueItem(int text, int option, int style)
	{
		menu.addEntry(text, option, style);
	}

	/**
	 * Adds built text with the caller's option and style, for example style 288 for the indented
	 * rent lines in property details.
	 */
	private void queueFormatted(Text text, int option, int style)
	{
		menu.addTextEntry(text, option, style);
	}
}
