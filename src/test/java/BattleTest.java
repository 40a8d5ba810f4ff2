import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BattleTest
{
	@BeforeClass
	public static void start()
	{
		Phone.start();
		Phone.easyGame();
	}

	private static void enemy(int enemy, int shade)
	{
		Phone.board();
		Phone.put(2, 4, enemy);
		BattleCanvas.boardState[2][4] = shade;
	}

	private static void arena()
	{
		Phone.waitUntil("the arena", () -> BattleCanvas.battleActive && !BattleCanvas.boardChanged);
	}

	/** The human's unit on (1,4) moves onto the enemy on (2,4). */
	private static void attack(int unit, int enemy, int shade)
	{
		enemy(enemy, shade);
		Phone.put(1, 4, unit);
		Phone.move(1, 4, 2, 4);
		arena();
	}

	/** Holds Skip until the fight is settled and the board is back. */
	private static void skip()
	{
		Phone.hold(Phone.SOFT_RIGHT, 400);
		Phone.waitUntil("the board after the fight", () -> !BattleCanvas.battleActive && BattleCanvas.screenState == 20);
	}

	@Test
	public void unitMovedOntoAnEnemyFightsItToTheEnd()
	{
		attack(5, 13, 7);
		assertFalse(BattleCanvas.boardVisible);
		assertEquals(50 + 70, BattleCanvas.blackMaterial);
		assertEquals(50, Phone.field("attackerHp"));
		int x = Phone.field("animX"), y = Phone.field("animY");
		Phone.waitUntil("the computer's unit to move", () -> Phone.field("animX") != x || Phone.field("animY") != y);
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(BattleCanvas.paused2);
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(BattleCanvas.paused2);
		skip();
		assertTrue(BattleCanvas.blackMaterial <= 0 || Phone.field("attackerHp") <= 0);
		assertEquals(20, BattleCanvas.boardPieces[1][4]);
		if (BattleCanvas.blackMaterial > 0)
		{
			assertEquals(5, BattleCanvas.boardPieces[2][4]);
			assertEquals(Math.min(50, BattleCanvas.blackMaterial), BattleCanvas.boardHealth[2][4]);
		}
		else
		{
			assertEquals(13, BattleCanvas.boardPieces[2][4]);
			assertEquals(5, BattleCanvas.capturedPieceType);
			assertTrue(java.util.stream.IntStream.of(BattleCanvas.capturedPieces).anyMatch(piece -> piece == 5));
		}
		assertFalse(BattleCanvas.canMove);
	}

	@Test
	public void shotOnTheEnemyLowersItsHealth()
	{
		attack(0, 13, -7);
		int health = Phone.field("attackerHp");
		BattleCanvas.dragY = Phone.field("animY");
		BattleCanvas.defenseValue = Phone.field("animX");
		Phone.waitUntil("the hit", () -> Phone.field("attackerHp") < health);
		assertEquals(health - BattleCanvas.attackPower[0], Phone.field("attackerHp"));
		skip();
	}

	@Test
	public void shapeshifterFightsAsACopyOfItsEnemy()
	{
		attack(5, 16, 0);
		assertEquals(5, Phone.field("capturedPieceAlt"));
		assertEquals(BattleCanvas.blackMaterial, Phone.field("attackerHp"));
		skip();
		if (Phone.field("attackerHp") > 0)
		{
			assertEquals(16, BattleCanvas.boardPieces[2][4]);
			assertEquals(100, BattleCanvas.boardHealth[2][4]);
		}
		else
		{
			assertEquals(5, BattleCanvas.boardPieces[2][4]);
		}
	}

	@Test
	public void summonedElementalVanishesAfterItsFight()
	{
		enemy(13, 0);
		Phone.put(0, 4, 7); // the Wizard and its Summon spell, whatever the computer's last answer took
		BattleCanvas.alertFlags[6] = 6;
		Phone.spellMenu();
		Phone.cast(0);
		Phone.board();
		Phone.to(2, 4);
		Phone.press(Phone.FIRE);
		arena();
		assertEquals(8, Phone.field("attackerType"));
		skip();
		assertEquals(Phone.field("attackerHp") > 0 ? 13 : 20, BattleCanvas.boardPieces[2][4]);
		assertEquals(7, BattleCanvas.boardPieces[0][4]);
		for (int[] column : BattleCanvas.boardPieces)
		{
			for (int piece : column)
			{
				assertTrue(piece != 8);
			}
		}
	}
}
