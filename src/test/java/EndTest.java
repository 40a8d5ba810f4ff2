/*
 * Plays an EASY game to each of its three endings and checks the work done between turns: the
 * shade cycle, release from prison and healing. ending waits for ending screen 120 and compares
 * its text with endingTexts for the outcome, the human's side and the difficulty. It then checks
 * that every square took the winner's shade, goes back, and starts a new game so the next test has
 * a board.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EndTest
{
	/**
	 * Indexed by shade + 6. Shade 5 is at index 11 and becomes 6, -6 at index 0 becomes -4, and 0
	 * at index 6 stays 0.
	 */
	private static final int[] NEXT_SHADE = {-4, -6, -2, -5, 1, -3, 0, 3, -1, 5, 2, 6, 4}; // the cycle, from -6 to 6

	@BeforeClass
	public static void start()
	{
		Phone.start();
		Phone.easyGame();
	}

	/** The human's Soldier takes one step along a row and the turn passes. */
	private static void soldierStep()
	{
		int[] soldier = Phone.find(5);
		Phone.put(soldier[0] + 1, soldier[1], 20);
		Phone.move(soldier[0], soldier[1], soldier[0] + 1, soldier[1]);
		Phone.waitUntil("the turn to pass", () -> !BattleCanvas.canMove);
	}

	/** The ending screen tells the outcome; Back starts a fresh game with Continue greyed, and a New Game is played. */
	private static void ending(String first, int outcome)
	{
		Phone.waitUntil("the ending", () -> GameCanvas2.screen == 120 && Archon.currentScreen == Archon.menuScreen);
		StringBuilder text = new StringBuilder();
		for (Object line : GameCanvas2.bodyFont.lines.subList(1, GameCanvas2.bodyFont.lines.size()))
		{
			text.append(line);
		}
		String expected = first + GameCanvas2.endingTexts[outcome][BattleCanvas.humanSide][Archon.difficulty];
		assertEquals(expected.replaceAll("\\s", ""), text.toString().replaceAll("\\s", "").replaceFirst("only\\d+turns\\.", ""));
		for (int[] column : BattleCanvas.boardShades)
		{
			for (int shade : column)
			{
				assertEquals(outcome == 2 ? -1 : outcome == 0 ? 7 : -7, shade); // the board took the winner's colour
			}
		}
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, GameCanvas2.screen);
		// pressed is the greyed state of Continue, as MenuTest shows.
		assertTrue(GameCanvas2.continueButton.pressed);
		Phone.newGame();
	}

	@Test
	public void holdingAllFivePowerPointsWins()
	{
		Phone.board();
		// Together with the starting Wizard on (0,4), the step onto (4,8) brings the human to all
		// five power points.
		Phone.put(4, 0, 5);
		Phone.put(4, 4, 5);
		Phone.put(8, 4, 0);
		Phone.put(3, 8, 5);
		Phone.put(4, 8, 20);
		Phone.move(3, 8, 4, 8);
		Phone.waitUntil("the win", () -> BattleCanvas.humanWon);
		ending("You win after", 0);
	}

	@Test
	public void computerHoldingAllFivePowerPointsWins()
	{
		Phone.board();
		Phone.put(0, 4, 13);
		Phone.put(4, 0, 13);
		Phone.put(4, 4, 13);
		Phone.put(4, 8, 13);
		soldierStep();
		Phone.waitUntil("the loss", () -> BattleCanvas.computerWon);
		ending("The enemy wins after", 1);
	}

	@Test
	public void stalemateCountsDownToADraw()
	{
		Phone.board();
		// Empties every square, then leaves three units per side and the two casters.
		for (int col = 0; col < 9; col++)
		{
			for (int row = 0; row < 9; row++)
			{
				Phone.put(col, row, 20);
			}
		}
		for (int row : new int[] {2, 3, 5})
		{
			Phone.put(1, row, 5);
			Phone.put(7, row, 13);
		}
		Phone.put(0, 4, 7);
		Phone.put(8, 4, 17);
		soldierStep();
		Phone.board();
		// the computer's last step shows the count of the turn before; the human's turn counts it down a frame later
		Phone.waitUntil("Stalemate in 10 turns", () -> BattleCanvas.message.toString().equals("Stalemate in 10 turns"));
		// Set to 1 so that the next human turn finishes the countdown.
		BattleCanvas.stalemateTurns = 1;
		soldierStep();
		Phone.waitUntil("the draw", () -> BattleCanvas.gameDrawn);
		ending("You draw the game after", 2);
	}

	@Test
	public void cycleStepsOnceARoundAndFreesThePrisonerAtItsExtreme()
	{
		Phone.board();
		// Traces one step: shade 5 must become NEXT_SHADE[11] = 6.
		BattleCanvas.boardShades[4][4] = 5;
		BattleCanvas.humanPrisonCol = 1;
		BattleCanvas.humanPrisonRow = 6;
		int[][] before = new int[9][];
		for (int col = 0; col < 9; col++)
		{
			before[col] = BattleCanvas.boardShades[col].clone();
		}
		soldierStep();
		Phone.board();
		for (int col = 0; col < 9; col++)
		{
			for (int row = 0; row < 9; row++)
			{
				int shade = before[col][row];
				// Shades 7 and -7 stay as they are, and every other shade moves exactly once along
				// the cycle.
				assertEquals(shade == 7 || shade == -7 ? shade : NEXT_SHADE[shade + 6], BattleCanvas.boardShades[col][row]);
			}
		}
		// After this turn the human's prison is cleared back to -1.
		assertEquals(-1, BattleCanvas.humanPrisonCol);
		assertEquals(-1, BattleCanvas.humanPrisonRow);
	}

	@Test
	public void unitsHealOnPowerPointsAndOwnColourUpToTheirMaximum()
	{
		Phone.board();
		Phone.put(1, 0, 0);
		BattleCanvas.boardHealth[1][0] = 10; // light square (7): +35
		Phone.put(4, 4, 3);
		BattleCanvas.boardHealth[4][4] = 20; // power point on a dark square: +80/4
		BattleCanvas.boardShades[4][4] = -1;
		Phone.put(0, 4, 7);
		BattleCanvas.boardHealth[0][4] = 90; // light power point: no more than 100
		int turn = BattleCanvas.turnsPlayed;
		soldierStep();
		// turnsPlayed growing marks the end of the turn, and the short pause gives the healing
		// time to be written.
		Phone.waitUntil("the end of the turn", () -> BattleCanvas.turnsPlayed > turn);
		Phone.pause(100);
		// 10+35 = 45 on light, 20+80/4 = 40 on the dark power point, and 90 is capped at 100.
		assertEquals(45, BattleCanvas.boardHealth[1][0]);
		assertEquals(40, BattleCanvas.boardHealth[4][4]);
		assertEquals(100, BattleCanvas.boardHealth[0][4]);
	}
}
