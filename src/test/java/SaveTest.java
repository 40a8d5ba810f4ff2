/*
 * Checks that a game survives in the ArchonDB record store: when leaving the board, on a direct
 * load, with a store that has the wrong record count, and when the board is hidden and the host
 * pauses. The tests read record 1 one byte per square at col*9+row. Tests that end on the main
 * menu press Continue, so the next test finds the game again through Phone.board.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SaveTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
		assertEquals(4, RecordStore.openRecordStore("ArchonDB", false).getNumRecords()); // a fresh game was saved
		Phone.easyGame();
	}

	private static int[][] copy(int[][] grid)
	{
		// Columns are copied one by one, so the snapshot doesn't follow later writes to the grid.
		int[][] copy = new int[9][];
		for (int col = 0; col < 9; col++)
		{
			copy[col] = grid[col].clone();
		}
		return copy;
	}

	@Test
	public void moveMenuAndContinueResumeTheSameGame() throws Exception
	{
		Phone.board();
		int[] soldier = Phone.find(5);
		Phone.put(soldier[0] + 1, soldier[1], 20);
		Phone.move(soldier[0], soldier[1], soldier[0] + 1, soldier[1]);
		Phone.waitUntil("the turn to pass", () -> !BattleCanvas.canMove);
		Phone.board();
		// Placed after the turn has passed, so the board differs from any board the earlier step
		// produced.
		Phone.put(4, 2, 5);
		BattleCanvas.humanPrisonRow = 3; // the human's prisoner, on (1,3)
		BattleCanvas.humanPrisonCol = 1;
		int[][] pieces = copy(BattleCanvas.boardPieces), shades = copy(BattleCanvas.boardShades);
		int turns = BattleCanvas.turnsPlayed;
		Phone.leaveBoard();
		// Leaving the board pauses the runner and makes Continue selectable.
		assertTrue(BattleCanvas.runnerPaused);
		assertFalse(GameCanvas2.continueButton.pressed);
		// Byte 38 is square (4,2), 4*9+2.
		assertEquals(5, RecordStore.openRecordStore("ArchonDB", false).getRecord(1)[4 * 9 + 2]);
		// Button 0 is Continue.
		Phone.select(0);
		Phone.press(Phone.FIRE);
		Phone.board();
		assertFalse(BattleCanvas.runnerPaused);
		assertArrayEquals(pieces, BattleCanvas.boardPieces);
		assertArrayEquals(shades, BattleCanvas.boardShades);
		assertEquals(1, BattleCanvas.humanPrisonCol);
		assertEquals(turns, BattleCanvas.turnsPlayed);
	}

	@Test
	public void everySavedFieldComesBack() throws Exception
	{
		Phone.board();
		Phone.leaveBoard();
		int[][] pieces = copy(BattleCanvas.boardPieces), shades = copy(BattleCanvas.boardShades), health = copy(BattleCanvas.boardHealth);
		int[] light = BattleCanvas.lightSpells.clone(), dark = BattleCanvas.darkSpells.clone(), revivable = BattleCanvas.fallenUnits.clone();
		int[] fields = {Archon.difficulty, Archon.sideChoice, Archon.firstTurnChoice, BattleCanvas.humanSide, BattleCanvas.firstSide,
				BattleCanvas.humanReviveUnit, Phone.field("computerReviveUnit"), BattleCanvas.humanPrisonCol, BattleCanvas.humanPrisonRow, Phone.field("computerPrisonCol"),
				Phone.field("computerPrisonRow"), BattleCanvas.cursorCol, BattleCanvas.cursorRow, BattleCanvas.turnsPlayed, BattleCanvas.stalemateTurns,
				BattleCanvas.flag};
		boolean muted = Archon.soundMuted, continued = Archon.canContinue, humanToMove = BattleCanvas.canMove;

		for (int col = 0; col < 9; col++)
		{
			java.util.Arrays.fill(BattleCanvas.boardPieces[col], 20);
			java.util.Arrays.fill(BattleCanvas.boardShades[col], 0);
			java.util.Arrays.fill(BattleCanvas.boardHealth[col], 0);
		}
		java.util.Arrays.fill(BattleCanvas.lightSpells, 0);
		java.util.Arrays.fill(BattleCanvas.darkSpells, 0);
		java.util.Arrays.fill(BattleCanvas.fallenUnits, 0);
		// Every field is set to 9, and the booleans below are flipped, so any value the load fails
		// to restore makes the comparison fail.
		Archon.difficulty = Archon.sideChoice = Archon.firstTurnChoice = BattleCanvas.humanSide = BattleCanvas.firstSide = 9;
		BattleCanvas.humanReviveUnit = BattleCanvas.humanPrisonCol = BattleCanvas.humanPrisonRow = BattleCanvas.cursorCol = BattleCanvas.cursorRow = 9;
		BattleCanvas.turnsPlayed = BattleCanvas.stalemateTurns = BattleCanvas.flag = 9;
		Archon.soundMuted = !muted;
		Archon.canContinue = !continued;
		BattleCanvas.canMove = !humanToMove;

		// Reads the state saved when the board was left just before.
		Archon.gameScreen.loadGameState();
		assertArrayEquals(pieces, BattleCanvas.boardPieces);
		assertArrayEquals(shades, BattleCanvas.boardShades);
		assertArrayEquals(health, BattleCanvas.boardHealth);
		assertArrayEquals(light, BattleCanvas.lightSpells);
		assertArrayEquals(dark, BattleCanvas.darkSpells);
		assertArrayEquals(revivable, BattleCanvas.fallenUnits);
		assertArrayEquals(fields, new int[] {Archon.difficulty, Archon.sideChoice, Archon.firstTurnChoice, BattleCanvas.humanSide,
				BattleCanvas.firstSide, BattleCanvas.humanReviveUnit, Phone.field("computerReviveUnit"), BattleCanvas.humanPrisonCol, BattleCanvas.humanPrisonRow,
				Phone.field("computerPrisonCol"), Phone.field("computerPrisonRow"), BattleCanvas.cursorCol, BattleCanvas.cursorRow, BattleCanvas.turnsPlayed,
				BattleCanvas.stalemateTurns, BattleCanvas.flag});
		assertEquals(muted, Archon.soundMuted);
		assertEquals(continued, Archon.canContinue);
		assertEquals(humanToMove, BattleCanvas.canMove);
		Phone.select(0);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void storeWithTheWrongNumberOfRecordsStartsAFreshGame() throws Exception
	{
		Phone.board();
		Phone.put(4, 4, 5);
		Phone.leaveBoard();
		RecordStore store = RecordStore.openRecordStore("ArchonDB", false);
		// A fifth record makes the count wrong. The load then rebuilds a fresh game and four
		// records: (4,4) empty, the Wizard on (0,4), human side 0 and difficulty 0.
		store.addRecord(new byte[1], 0, 1);
		Archon.gameScreen.loadGameState();
		assertEquals(4, RecordStore.openRecordStore("ArchonDB", false).getNumRecords());
		assertEquals(20, BattleCanvas.boardPieces[4][4]);
		assertEquals(7, BattleCanvas.boardPieces[0][4]);
		assertEquals(0, BattleCanvas.humanSide);
		assertEquals(0, Archon.difficulty);
		Phone.select(0);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void hiddenBoardPausesAndSavesThenRunsOnThroughTheHostsPauseAndStart() throws Exception
	{
		Phone.board();
		Phone.put(4, 6, 3);
		Archon.display.setCurrent(new Form("Call")); // the board's hideNotify saves, then pauseApp records the new screen
		Phone.waitUntil("the board hidden", () -> BattleCanvas.runnerPaused && Archon.currentScreen != Archon.gameScreen);
		// Byte 42 is square (4,6), 4*9+6, where the 3 was placed.
		assertEquals(3, RecordStore.openRecordStore("ArchonDB", false).getRecord(1)[4 * 9 + 6]);
		// Lets the hidden state hold for a while before the board is shown again.
		Phone.pause(300);
		Archon.display.setCurrent(Archon.gameScreen);
		Phone.waitUntil("the board resumed", () -> !BattleCanvas.runnerPaused && Archon.display.getCurrent() == Archon.gameScreen);
		MIDletAccess host = MIDletBridge.getMIDletAccess(GameCanvas2.app);
		host.pauseApp(); // as when MicroEmulator's window is minimised, then restored
		host.startApp();
		Phone.board();
		// A move after the pause and restart shows that the game still runs.
		int[] soldier = Phone.find(5);
		Phone.put(soldier[0] + 1, soldier[1], 20);
		Phone.move(soldier[0], soldier[1], soldier[0] + 1, soldier[1]);
		Phone.waitUntil("the soldier's move", () -> !BattleCanvas.canMove);
		Phone.board();
	}
}
