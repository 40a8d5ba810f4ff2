/*
 * Checks that a new game started from the main menu puts pieces 7 and 17 at (0,4) and (8,4) and
 * leaves canMove set.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest
{
	@Test
	public void newGameReachesTheBoardWithBothArmies()
	{
		Phone.start();
		Phone.mainMenu();
		Phone.newGame();
		assertEquals(7, BattleCanvas.boardPieces[0][4]);
		assertEquals(17, BattleCanvas.boardPieces[8][4]);
		assertEquals(20, BattleCanvas.pendingAction);
		assertTrue(BattleCanvas.canMove);
	}
}
