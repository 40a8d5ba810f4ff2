import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet in MicroEmulator without a window and presses its keys. */
final class Phone
{
	/**
	 * Arrow, fire and soft keys use these negative codes. Keypad digits are sent as their
	 * character codes 48 to 57.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts Archon and waits for the cover picture. */
	static void start()
	{
		// With the system class loader, the MIDlet's static fields are the same ones the tests
		// read and set.
		Headless.main(new String[] {"--usesystemclassloader", "Archon"});
		waitUntil("the cover", () -> GameCanvas2.showingCover);
	}

	static void press(int... keys)
	{
		for (int key : keys)
		{
			hold(key, 0);
		}
	}

	static void hold(int key, long ms)
	{
		MIDletBridge.getMIDletAccess(GameCanvas2.app).getDisplayAccess().keyPressed(key);
		pause(ms);
		MIDletBridge.getMIDletAccess(GameCanvas2.app).getDisplayAccess().keyReleased(key);
		// 150 ms after each release gives the game loop time to see the key before the next one.
		pause(150);
	}

	static void waitUntil(String what, BooleanSupplier condition)
	{
		// Any wait fails the test after 60 seconds, naming what it was waiting for.
		long end = System.currentTimeMillis() + 60000L;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	static void pause(long ms)
	{
		try
		{
			// An interrupt only shortens the pause.
			Thread.sleep(ms);
		}
		catch (InterruptedException ignored) {}
	}

	/** Dismisses the cover and waits for the main menu. */
	static void mainMenu()
	{
		press(FIRE);
		waitUntil("the main menu", () -> !GameCanvas2.showingCover && GameCanvas2.screen == 0);
	}

	/** Selects a button of the current menu with the down key. */
	static void select(int button)
	{
		while (GameCanvas2.selected != button)
		{
			press(DOWN);
		}
	}

	/** The left soft key on the board: back to the main menu. */
	static void leaveBoard()
	{
		press(SOFT_LEFT);
		waitUntil("the main menu", () -> Archon.currentScreen == Archon.menuScreen && GameCanvas2.screen == 0);
	}

	/** From the cover: a new game on EASY, where the computer casts no spells. */
	static void easyGame()
	{
		mainMenu();
		Archon.difficulty = 2;
		newGame();
	}

	/** From the main menu with New Game selected: the setup, GO, OK on the instructions, and the pieces slide in. */
	static void newGame()
	{
		press(FIRE);
		waitUntil("the setup", () -> GameCanvas2.screen == 48);
		press(FIRE);
		waitUntil("the instructions", () -> GameCanvas2.screen == 168);
		press(FIRE);
		board();
	}

	/** Waits until the board is shown, nothing moves and the human is to move; a fight the computer starts is skipped. */
	static void board()
	{
		waitUntil("the human's turn", () -> {
			// A fight the computer starts is skipped while waiting, so board() also returns after
			// the computer attacks.
			if (BattleCanvas.battleActive && BattleCanvas.pendingAction == 20)
			{
				hold(SOFT_RIGHT, 400);
			}
			return Archon.currentScreen == Archon.gameScreen && BattleCanvas.boardVisible && BattleCanvas.pendingAction == 20
					&& BattleCanvas.canMove && !BattleCanvas.unitMoving && !BattleCanvas.battleActive;
		});
	}

	/** A private static int field of BattleCanvas. */
	static int field(String name)
	{
		try
		{
			java.lang.reflect.Field field = BattleCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.getInt(null);
		}
		catch (ReflectiveOperationException e)
		{
			// A missing or unreadable field fails the test instead of throwing a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/** Moves the board cursor with the arrow keys and waits until it rests on the square. */
	static void to(int col, int row)
	{
		while (BattleCanvas.cursorCol != col || BattleCanvas.cursorRow != row)
		{
			// Moves along the columns first, then along the rows.
			press(BattleCanvas.cursorCol < col ? RIGHT : BattleCanvas.cursorCol > col ? LEFT : BattleCanvas.cursorRow < row ? DOWN : UP);
		}
		// cursorPos slides toward the square at 18 pixels per square, so the wait ends only once
		// it has arrived.
		waitUntil("the cursor", () -> BattleCanvas.cursorPos[0] == col * 18 && BattleCanvas.cursorPos[1] == row * 18);
	}

	/** Sets up a square: a unit at full health, or 20 for an empty square. An army keeps 18 units at most, as the
	 * computer's lists expect: a unit added to a full army takes the place of another of its side, from its home edge. */
	static void put(int col, int row, int piece)
	{
		int side = BattleCanvas.pieceOwner[piece], units = 0, spare = -1;
		// Counting stops at once for an empty square, or when the target already holds a unit of
		// the same side. A replacement keeps the count, so no unit needs removing.
		for (int i = 0; i < 81 && side != 20 && BattleCanvas.pieceOwner[BattleCanvas.boardPieces[col][row]] != side; i++)
		{
			// Side 0 is scanned from square 0 upward and side 1 from 80 downward, so the unit
			// removed is the first one found from its home edge.
			int square = side == 0 ? i : 80 - i;
			int other = BattleCanvas.boardPieces[square / 9][square % 9];
			if (BattleCanvas.pieceOwner[other] == side)
			{
				units++;
				// The Wizard (7) and the Sorceress (17) are never chosen to make room.
				spare = other == 7 || other == 17 || spare >= 0 ? spare : square;
			}
		}
		if (units >= 18)
		{
			BattleCanvas.boardPieces[spare / 9][spare % 9] = 20;
		}
		BattleCanvas.boardPieces[col][row] = piece;
		// Empty squares carry 0 health.
		BattleCanvas.boardHealth[col][row] = piece == 20 ? 0 : BattleCanvas.unitMaxHealth[piece];
	}

	/** Fire twice on the human's Wizard or Sorceress: the spell menu. */
	static void spellMenu()
	{
		int[] caster = find(BattleCanvas.humanSide == 0 ? 7 : 17);
		to(caster[0], caster[1]);
		press(FIRE, FIRE);
		waitUntil("the spell menu", () -> GameCanvas2.screen == 24 && Archon.currentScreen == Archon.menuScreen);
	}

	/** In the spell menu: selects a button (0 Summon, 1 Imprison, 2 Heal, 3 Teleport, 4 Exchange, 5 Revive,
	 * 6 Shift Time, 7 Cancel) with up or down, as its column needs, and presses fire. */
	static void cast(int button)
	{
		while (GameCanvas2.selected != button)
		{
			// Even buttons are reached with UP and odd ones with DOWN.
			press(button % 2 == 0 ? UP : DOWN);
		}
		press(FIRE);
	}

	/** The square of the first unit of this type on the board. */
	static int[] find(int piece)
	{
		for (int col = 0; col < 9; col++)
		{
			for (int row = 0; row < 9; row++)
			{
				if (BattleCanvas.boardPieces[col][row] == piece)
				{
					return new int[] {col, row};
				}
			}
		}
		// A unit that is not on the board fails the test.
		throw new AssertionError("no unit " + piece);
	}

	/** Fire on one square, then on another: selects a unit and gives its destination. */
	static void move(int fromCol, int fromRow, int toCol, int toRow)
	{
		to(fromCol, fromRow);
		press(FIRE);
		to(toCol, toRow);
		press(FIRE);
	}
}
