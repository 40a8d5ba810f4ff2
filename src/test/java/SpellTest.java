/*
 * Drives the game through the Phone helper to check each spell in the battle spell menu from start
 * to finish. start runs once, so each test first calls setUp to rebuild a known position in the
 * shared static BattleCanvas state. It then casts through the menu and, where the spell plays out,
 * waits with spellDone before checking board arrays, spell slots and messages.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SpellTest
{
	/**
	 * These are button indices passed to Phone.cast, not indices into lightSpells;
	 * refusalsGiveTheSpellBack maps each button to its slot.
	 */
	private static final int SUMMON = 0, IMPRISON = 1, HEAL = 2, TELEPORT = 3, EXCHANGE = 4, REVIVE = 5, SHIFT_TIME = 6, CANCEL = 7;

	@BeforeClass
	public static void start()
	{
		Phone.start();
		Phone.easyGame();
	}

	/** The Wizard back on (0,4) with its neighbours, all spells available, and no enemy within the computer's next move. */
	private static void setUp()
	{
		Phone.board();
		for (int square = 0; square < 54; square++)
		{
			// Squares 0 to 53 cover first index 0 to 5 with all nine second-index values, so
			// square 40 reads boardPieces[4][4]; each computer-owned piece there becomes 20.
			if (BattleCanvas.pieceOwner[BattleCanvas.boardPieces[square / 9][square % 9]] == BattleCanvas.computerSide)
			{
				Phone.put(square / 9, square % 9, 20);
			}
		}
		// Piece 7 is overwritten where it stands before being put at (0,4), so only one copy
		// remains.
		int[] wizard = Phone.find(7);
		Phone.put(wizard[0], wizard[1], 20);
		Phone.put(0, 4, 7);
		Phone.put(1, 3, 5);
		Phone.put(1, 4, 5);
		Phone.put(7, 3, 13);
		for (int slot = 0; slot < 7; slot++)
		{
			BattleCanvas.lightSpells[slot] = slot;
		}
	}

	/** Casts the spell from the menu and fires on a square. */
	private static void castOn(int button, int col, int row)
	{
		Phone.spellMenu();
		Phone.cast(button);
		Phone.board();
		Phone.to(col, row);
		Phone.press(Phone.FIRE);
	}

	/** The turn passes with the spell's animation and the board is left as the spell made it. */
	private static void spellDone()
	{
		Phone.waitUntil("the spell", () -> !BattleCanvas.canMove && BattleCanvas.pendingAction == 20);
	}

	@Test
	public void healRestoresTheUnitAndTheSpellStaysUsedAfterContinue()
	{
		setUp();
		BattleCanvas.boardHealth[1][3] = 10;
		castOn(HEAL, 1, 3);
		spellDone();
		assertEquals(50, BattleCanvas.boardHealth[1][3]);
		assertEquals(20, BattleCanvas.lightSpells[1]);
		Phone.board();
		// Leaving the board and choosing the first menu entry re-enters the game; the heal slot
		// must still read 20 and its button stay pressed, and casting it again opens screen 24
		// instead of targeting.
		Phone.leaveBoard();
		Phone.select(0);
		Phone.press(Phone.FIRE);
		Phone.board();
		assertEquals(20, BattleCanvas.lightSpells[1]);
		Phone.spellMenu();
		assertTrue(GameCanvas2.healButton.pressed);
		Phone.cast(HEAL);
		assertEquals(24, GameCanvas2.screen);
		Phone.press(Phone.SOFT_LEFT);
		Phone.board();
	}

	@Test
	public void menuCancelsDescribesAndKnowsWhenNoSpellsAreLeft()
	{
		setUp();
		Phone.spellMenu();
		Phone.cast(CANCEL);
		Phone.board();
		assertFalse(BattleCanvas.unitSelected);
		Phone.spellMenu();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_RIGHT);
		assertEquals(144, GameCanvas2.screen);
		assertEquals(IMPRISON, GameCanvas2.spellIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(HEAL, GameCanvas2.spellIndex);
		// From HEAL, index 2, three LEFT presses go to 1, then 0, then wrap round to 6,
		// SHIFT_TIME.
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
		assertEquals(SHIFT_TIME, GameCanvas2.spellIndex);
		Phone.press(Phone.FIRE);
		assertEquals(24, GameCanvas2.screen);
		Phone.press(Phone.SOFT_LEFT);
		Phone.board();
		// Browsing descriptions must consume no slot; then every slot is set to 20, so selecting
		// the piece at (0,4) and firing finds none left.
		for (int slot = 0; slot < 7; slot++)
		{
			assertEquals(slot, BattleCanvas.lightSpells[slot]);
			BattleCanvas.lightSpells[slot] = 20;
		}
		Phone.to(0, 4);
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals("No spells left!", BattleCanvas.message.toString());
		assertFalse(BattleCanvas.unitSelected);
	}

	@Test
	public void refusalsGiveTheSpellBack()
	{
		setUp();
		// Clearing (3,3) gives imprison an empty square, and fallenUnits[0] with humanReviveUnit
		// gives revive a unit to place.
		Phone.put(3, 3, 20);
		BattleCanvas.fallenUnits[0] = 6;
		BattleCanvas.humanReviveUnit = 6;
		Object[][] refusals = {
				{HEAL, 0, 4, "Not on Power Points"}, {HEAL, 7, 3, "Must be own unit"}, {HEAL, 1, 3, "Health already full"},
				{IMPRISON, 3, 3, "Square is empty"}, {IMPRISON, 1, 3, "Can't Imprison own unit"},
				{SUMMON, 1, 3, "Can't attack own unit"}, {REVIVE, 5, 5, "Must be next to caster"},
				{REVIVE, 1, 4, "Square must be empty"}};
		for (Object[] refusal : refusals)
		{
			int button = (Integer) refusal[0];
			Phone.spellMenu();
			Phone.cast(button);
			// Revive opens a fallen-unit picker first, and this FIRE confirms it before the board
			// square is chosen.
			if (button == REVIVE)
			{
				Phone.press(Phone.FIRE);
			}
			Phone.board();
			Phone.to((Integer) refusal[1], (Integer) refusal[2]);
			Phone.press(Phone.FIRE);
			assertEquals(refusal[3], BattleCanvas.message.toString());
			Phone.board();
			// Maps each button to its slot, for example HEAL (2) to slot 1 and SUMMON (0) to slot
			// 6; setUp filled each slot with its own index, so an equal value shows the refused
			// spell was given back.
			int slot = new int[] {6, 0, 1, 2, 4, 5, 3}[button];
			assertEquals(slot, BattleCanvas.lightSpells[slot]);
		}
	}

	@Test
	public void imprisonHoldsTheEnemyUnit()
	{
		setUp();
		castOn(IMPRISON, 7, 3);
		spellDone();
		assertEquals(7, Phone.field("computerPrisonCol"));
		assertEquals(3, Phone.field("computerPrisonRow"));
		assertEquals(20, BattleCanvas.lightSpells[0]);
	}

	@Test
	public void teleportMovesTheUnitToAnEmptySquare()
	{
		setUp();
		Phone.put(4, 2, 20);
		castOn(TELEPORT, 1, 3);
		Phone.to(4, 2);
		Phone.press(Phone.FIRE);
		spellDone();
		assertEquals(5, BattleCanvas.boardPieces[4][2]);
		assertEquals(20, BattleCanvas.boardPieces[1][3]);
	}

	@Test
	public void exchangeSwapsTwoUnits()
	{
		setUp();
		castOn(EXCHANGE, 1, 3);
		Phone.to(7, 3);
		Phone.press(Phone.FIRE);
		spellDone();
		assertEquals(13, BattleCanvas.boardPieces[1][3]);
		assertEquals(5, BattleCanvas.boardPieces[7][3]);
	}

	@Test
	public void reviveBringsTheChosenUnitBackNextToTheCaster()
	{
		setUp();
		BattleCanvas.fallenUnits[0] = 6;
		BattleCanvas.fallenUnits[1] = 3;
		BattleCanvas.humanReviveUnit = 3;
		// Clearing (1,4), beside the piece at (0,4), gives revive a legal square; RIGHT then moves
		// the picker from index 0 to 1, fallenUnits[1], piece 3.
		Phone.put(1, 4, 20);
		Phone.spellMenu();
		Phone.cast(REVIVE);
		assertTrue(GameCanvas2.pickingTarget);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameCanvas2.targetIndex);
		Phone.press(Phone.FIRE);
		Phone.board();
		Phone.to(1, 4);
		Phone.press(Phone.FIRE);
		spellDone();
		assertEquals(3, BattleCanvas.boardPieces[1][4]);
		assertEquals(80, BattleCanvas.boardHealth[1][4]);
	}

	@Test
	public void shiftTimeTurnsTheCycleTheOtherWay()
	{
		setUp();
		int[][] before = new int[9][];
		for (int col = 0; col < 9; col++)
		{
			before[col] = BattleCanvas.boardShades[col].clone();
		}
		Phone.spellMenu();
		Phone.cast(SHIFT_TIME);
		spellDone();
		for (int col = 0; col < 9; col++)
		{
			for (int row = 0; row < 9; row++)
			{
				int shade = before[col][row];
				// Every shade except 7 and -7 must flip sign, so 3 becomes -3 while -7 stays -7.
				assertEquals(shade == 7 || shade == -7 ? shade : -shade, BattleCanvas.boardShades[col][row]);
			}
		}
	}
}
