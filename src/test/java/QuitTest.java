/*
 * Starts the MIDlet, leaves a new game for the main menu, changes square (4,4) and chooses Quit.
 * It then checks that the MIDlet has ended, the sprite sheet was released and record 1 of the
 * ArchonDB store holds the change, which it reads one byte per square at col*9+row, so (4,4) is
 * byte 40.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QuitTest
{
	@Test
	public void quitSavesTheGameInProgressReleasesTheArtAndEndsTheMidlet() throws Exception
	{
		Phone.start();
		Phone.mainMenu();
		Phone.newGame();
		Phone.leaveBoard();
		// Changed after leaving the board, so the saved byte can only come from Quit.
		BattleCanvas.boardPieces[4][4] = 5;
		Phone.press(Phone.UP);
		assertEquals(GameCanvas2.quitButton, GameCanvas2.menuItems.elementAt(GameCanvas2.selected));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameCanvas2.app) == null);
		assertTrue(Archon.shutdown);
		assertNull(Archon.spriteSheet);
		assertEquals(5, RecordStore.openRecordStore("ArchonDB", false).getRecord(1)[4 * 9 + 4]);
	}
}
