/*
 * Drives fights through the emulated phone and checks the fight state in BattleCanvas, including
 * private fields read by reflection through Phone.field. The helpers run in a fixed order. enemy
 * waits for the human's turn and places the defender on (2,4) on a chosen shade. attack then adds
 * the human's unit on (1,4) and makes the move. arena waits until the fight is live, and skip
 * holds the right soft key until the board is back. All tests share the one EASY game that start
 * opens, so each one begins from a board wait.
 */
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
		// Written straight into the grid after put, so each test picks the colour of the square
		// the fight takes place on.
		BattleCanvas.boardShades[2][4] = shade;
	}

	private static void arena()
	{
		// Both flags are needed before later key presses and field reads, so that they land on the
		// running fight and not on its set-up.
		Phone.waitUntil("the arena", () -> BattleCanvas.battleActive && !BattleCanvas.arenaPending);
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
		// Held the same way Phone.board holds it to skip a fight. The wait then needs the fight to
		// be over and pendingAction to be back at 20, the idle value Phone.board also waits on.
		Phone.hold(Phone.SOFT_RIGHT, 400);
		Phone.waitUntil("the board after the fight", () -> !BattleCanvas.battleActive && BattleCanvas.pendingAction == 20);
	}

	@Test
	public void unitMovedOntoAnEnemyFightsItToTheEnd()
	{
		attack(5, 13, 7);
		assertFalse(BattleCanvas.boardVisible);
		// On shade 7 the human's Soldier starts 70 above the 50 the computer's Goblin starts with.
		assertEquals(50 + 70, BattleCanvas.humanHealth);
		assertEquals(50, Phone.field("computerHealth"));
		int x = Phone.field("computerX"), y = Phone.field("computerY");
		// The fight must be under way, shown by the computer's unit leaving its start position,
		// before pause is toggled.
		Phone.waitUntil("the computer's unit to move", () -> Phone.field("computerX") != x || Phone.field("computerY") != y);
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(BattleCanvas.fightPaused);
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(BattleCanvas.fightPaused);
		skip();
		assertTrue(BattleCanvas.humanHealth <= 0 || Phone.field("computerHealth") <= 0);
		assertEquals(20, BattleCanvas.boardPieces[1][4]);
		// The winner isn't fixed, so both outcomes are checked. A survivor goes back to the board
		// with at most 50 health, even from the 120 it fought with.
		if (BattleCanvas.humanHealth > 0)
		{
			assertEquals(5, BattleCanvas.boardPieces[2][4]);
			assertEquals(Math.min(50, BattleCanvas.humanHealth), BattleCanvas.boardHealth[2][4]);
		}
		else
		{
			assertEquals(Phone.field("computerHealth") > 0 ? 13 : 20, BattleCanvas.boardPieces[2][4]); // both fallen: the square is empty
			assertEquals(5, BattleCanvas.humanReviveUnit);
			assertTrue(java.util.stream.IntStream.of(BattleCanvas.fallenUnits).anyMatch(piece -> piece == 5));
		}
		// The turn has passed to the computer whatever the outcome.
		assertFalse(BattleCanvas.canMove);
	}

	@Test
	public void shotOnTheEnemyLowersItsHealth()
	{
		attack(0, 13, -7);
		int health = Phone.field("computerHealth");
		// The shot is placed right on the enemy's position, so the hit lands without any aiming.
		BattleCanvas.humanShotY = Phone.field("computerY");
		BattleCanvas.humanShotX = Phone.field("computerX");
		Phone.waitUntil("the hit", () -> Phone.field("computerHealth") < health);
		// One hit takes exactly attackPower of the attacker's type 0.
		assertEquals(health - BattleCanvas.attackPower[0], Phone.field("computerHealth"));
		skip();
	}

	@Test
	public void shapeshifterFightsAsACopyOfItsEnemy()
	{
		attack(5, 16, 0);
		// Unit 16 fights with the human Soldier's type and starting health.
		assertEquals(5, Phone.field("computerType"));
		assertEquals(BattleCanvas.humanHealth, Phone.field("computerHealth"));
		skip();
		if (Phone.field("computerHealth") > 0)
		{
			// If it survives, it goes back to type 16 with 100 health on the board.
			assertEquals(16, BattleCanvas.boardPieces[2][4]);
			assertEquals(100, BattleCanvas.boardHealth[2][4]);
		}
		else
		{
			assertEquals(BattleCanvas.humanHealth > 0 ? 5 : 20, BattleCanvas.boardPieces[2][4]);
		}
	}

	@Test
	public void summonedElementalVanishesAfterItsFight()
	{
		enemy(13, 0);
		Phone.put(0, 4, 7); // the Wizard and its Summon spell, whatever the computer's last answer took
		BattleCanvas.lightSpells[6] = 6;
		Phone.spellMenu();
		// Summon is chosen from the menu. Back on the board, fire on the enemy square sends the
		// summoned unit into the fight as type 8.
		Phone.cast(0);
		Phone.board();
		Phone.to(2, 4);
		Phone.press(Phone.FIRE);
		arena();
		assertEquals(8, Phone.field("humanType"));
		skip();
		assertEquals(Phone.field("computerHealth") > 0 ? 13 : 20, BattleCanvas.boardPieces[2][4]);
		assertEquals(7, BattleCanvas.boardPieces[0][4]);
		// After the fight, type 8 must be absent from every square, while the Wizard still stands
		// on (0,4).
		for (int[] column : BattleCanvas.boardPieces)
		{
			for (int piece : column)
			{
				assertTrue(piece != 8);
			}
		}
	}
}
