/*
 * Checks the board screen of one shared EASY game: cursor keys, ground and flying reach, the
 * messages shown when a move is refused, the status lines and the unit info screen. Each test
 * waits for the human's turn with Phone.board, sets squares with Phone.put and then drives the
 * cursor and the fire key while reading BattleCanvas fields. Tests that set the human's prison
 * square put it back to -1 at the end, so later tests on the same game see no prisoner.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class BoardTest
{
	@BeforeClass
	public static void start()
	{
		Phone.start();
		Phone.easyGame();
	}

	private static String message()
	{
		return BattleCanvas.message.toString();
	}

	private static void status(String primary, String secondary)
	{
		// Polls both lines together, so the wait ends only once the pair matches.
		Phone.waitUntil(primary + " / " + secondary, () -> BattleCanvas.primaryText.toString().equals(primary)
				&& BattleCanvas.secondaryText.toString().equals(secondary));
	}

	@Test
	public void cursorMovesEightWaysAndStaysOnTheBoard()
	{
		Phone.to(0, 4);
		// 52 is the MIDP code of the 4 key. Both left moves are stopped at column 0.
		Phone.press(Phone.LEFT, 52);
		assertEquals(0, BattleCanvas.cursorCol);
		// The 1 key moves up and left: the row drops from 4 to 3 while the column stays clamped at
		// 0.
		Phone.press(49);
		assertEquals(3, BattleCanvas.cursorRow);
		// The 7 and 9 keys step down-left and then down-right: (0,3) to (0,4) to (1,5).
		Phone.press(55, 57);
		assertEquals(1, BattleCanvas.cursorCol);
		assertEquals(5, BattleCanvas.cursorRow);
		// Nine down-right steps from (1,5) reach (8,8) and stop there. The four keys after them
		// push against the edges and change nothing.
		for (int i = 0; i < 9; i++)
		{
			Phone.press(57);
		}
		Phone.press(Phone.RIGHT, 54, Phone.DOWN, 56);
		assertEquals(8, BattleCanvas.cursorCol);
		assertEquals(8, BattleCanvas.cursorRow);
		// The 3 key, the 2 key and UP each lift the row by one, from 8 to 5, while the column
		// stays at 8.
		Phone.press(51, 50, Phone.UP);
		assertEquals(8, BattleCanvas.cursorCol);
		assertEquals(5, BattleCanvas.cursorRow);
	}

	@Test
	public void soldierWalksThreeSquaresThenTheComputerAnswers()
	{
		Phone.board();
		Phone.put(1, 2, 5);
		Phone.put(2, 2, 20);
		Phone.put(2, 3, 20);
		Phone.put(3, 3, 20);
		// From (1,2) to (3,3) is 2 across plus 1 down, 3 steps in all. The three squares on the
		// way are emptied first.
		Phone.move(1, 2, 3, 3);
		Phone.waitUntil("the soldier's walk", () -> BattleCanvas.boardPieces[3][3] == 5 && !BattleCanvas.unitMoving);
		assertEquals(20, BattleCanvas.boardPieces[1][2]);
		assertFalse(BattleCanvas.canMove);
		Phone.board();
	}

	@Test
	public void wizardTeleportsThenTheComputerAnswers()
	{
		Phone.board();
		Phone.put(0, 4, 7);
		Phone.put(2, 3, 20);
		Phone.move(0, 4, 2, 3);
		Phone.waitUntil("the wizard's teleport", () -> BattleCanvas.boardPieces[2][3] == 7 && !BattleCanvas.unitMoving);
		assertEquals(20, BattleCanvas.boardPieces[0][4]);
		Phone.board();
	}

	@Test
	public void refusalsSayWhy()
	{
		Phone.board();
		Phone.put(1, 5, 5);
		Phone.put(1, 6, 5);
		Phone.put(0, 1, 2);
		Phone.put(0, 0, 3);
		Phone.put(1, 1, 5);
		Phone.put(0, 2, 6);
		Phone.put(1, 0, 0);
		Phone.put(2, 1, 20);
		// From (1,5) to (5,5) is 4 steps, one more than the Soldier reaches, and the refusal also
		// drops the selection.
		Phone.move(1, 5, 5, 5);
		assertEquals("Out of range", message());
		assertFalse(BattleCanvas.unitSelected);
		// Unit 2 at (0,1) is boxed in by units on (0,0), (1,1), (0,2) and (1,0), so the empty
		// (2,1) can't be reached.
		Phone.move(0, 1, 2, 1);
		assertEquals("Path blocked", message());
		// While a unit is selected, resting on another own unit shows a message, and fire on the
		// selected square again deselects it.
		Phone.to(1, 5);
		Phone.press(Phone.FIRE);
		Phone.to(1, 6);
		assertEquals("Friendly unit", message());
		Phone.to(1, 5);
		Phone.press(Phone.FIRE);
		assertEquals("Deselected", message());
		assertFalse(BattleCanvas.unitSelected);
		// A unit standing on the human's prison square can't be selected.
		BattleCanvas.humanPrisonCol = 1;
		BattleCanvas.humanPrisonRow = 6;
		Phone.to(1, 6);
		Phone.press(Phone.FIRE);
		assertEquals("Imprisoned!", message());
		assertFalse(BattleCanvas.unitSelected);
		BattleCanvas.humanPrisonCol = -1;
		BattleCanvas.humanPrisonRow = -1;
	}

	@Test
	public void groundRangeCountsStepsAndFliersReachEitherAxis()
	{
		Phone.board();
		Phone.put(1, 6, 5);
		Phone.put(0, 8, 3);
		Phone.put(3, 7, 20);
		Phone.put(4, 6, 20);
		Phone.put(4, 7, 20);
		Phone.put(3, 5, 20);
		Phone.put(3, 4, 20);
		Phone.to(1, 6);
		Phone.press(Phone.FIRE);
		// The ground unit on (1,6) counts steps across plus down: (3,7) is 2+1 and (4,6) is 3+0,
		// both in reach, while (4,7) is 3+1, which is too far.
		Phone.to(3, 7);
		assertEquals("", message());
		Phone.to(4, 6);
		assertEquals("", message());
		Phone.to(4, 7);
		assertEquals("Out of range", message());
		Phone.to(1, 6);
		Phone.press(Phone.FIRE);
		// Unit 3 counts the larger axis: (3,5) is max(3,3)=3 and in reach, while (3,4) and (4,8)
		// are both max 4 and out of reach.
		Phone.to(0, 8);
		Phone.press(Phone.FIRE);
		Phone.to(3, 5);
		assertEquals("", message());
		Phone.to(3, 4);
		assertEquals("Out of range", message());
		Phone.to(4, 8);
		assertEquals("Out of range", message());
		Phone.to(0, 8);
		Phone.press(Phone.FIRE);
		assertFalse(BattleCanvas.unitSelected);
	}

	@Test
	public void statusLinesNameTheSquareUnderTheCursor()
	{
		Phone.board();
		Phone.put(1, 7, 5);
		Phone.put(7, 7, 13);
		Phone.put(4, 4, 20);
		Phone.put(3, 6, 20);
		Phone.to(1, 7);
		status("Soldier", "<Ground 3>");
		Phone.to(7, 7);
		status("Enemy Goblin", "<Ground 3>");
		Phone.press(Phone.FIRE); // fire on an enemy unit describes it, in full and only until the next key
		status(BattleCanvas.unitDescriptions[13], "");
		// After the pause the description is still shown, and the next key clears the message.
		Phone.pause(300);
		assertEquals(BattleCanvas.unitDescriptions[13], BattleCanvas.primaryText.toString());
		Phone.press(Phone.UP);
		assertEquals("", message());
		Phone.to(4, 4);
		// (4,4) is one of the five power points.
		status("Occupy all 5 of", "these to win");
		Phone.to(3, 6);
		// An empty square that isn't a power point shows a hint instead.
		status("Click the Wizard", "twice for spells");
		BattleCanvas.humanPrisonCol = 1;
		BattleCanvas.humanPrisonRow = 7;
		Phone.to(1, 7);
		status("Soldier", "<Imprisoned>");
		BattleCanvas.humanPrisonCol = -1;
		BattleCanvas.humanPrisonRow = -1;
	}

	@Test
	public void infoScreenDescribesTheUnitBrowsesAndReturns()
	{
		Phone.board();
		int[] wizard = Phone.find(7);
		Phone.to(wizard[0], wizard[1]);
		// The right soft key on a unit opens info screen 96 on the menu screen.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitUntil("the unit info", () -> GameCanvas2.screen == 96 && Archon.currentScreen == Archon.menuScreen);
		assertEquals(7, BattleCanvas.infoUnit);
		// Browsing skips type 8 in both directions: 7 to 9 going right, then 9 to 7 to 6 going
		// left.
		Phone.press(Phone.RIGHT);
		assertEquals(9, BattleCanvas.infoUnit);
		Phone.press(Phone.LEFT, Phone.LEFT);
		assertEquals(6, BattleCanvas.infoUnit);
		Phone.press(Phone.FIRE);
		Phone.board();
		assertEquals(7, BattleCanvas.boardPieces[wizard[0]][wizard[1]]);
		// An empty power point opens its own info entry, type 19.
		Phone.put(4, 8, 20);
		Phone.to(4, 8);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitUntil("the power point info", () -> GameCanvas2.screen == 96 && BattleCanvas.infoUnit == 19);
		Phone.press(Phone.FIRE);
		Phone.board();
	}
}
