/*
 * Checks the computer's answers in a game on the default difficulty, where spells are allowed.
 * computerSpells chooses which spell slots the computer holds. humanMove makes one Soldier step
 * and snapshots the board once that step is done and the turn has passed. After Phone.board, each
 * test compares that snapshot with what the computer left. Tests share the game, so the one that
 * rebuilds the board restores it afterwards.
 */
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ComputerTest
{
	@BeforeClass
	public static void start()
	{
		Phone.start();
		Phone.mainMenu();
		Phone.newGame();
	}

	/** Gives the computer only these spells. */
	private static void computerSpells(int... slots)
	{
		// 20 marks a slot as used and a slot holding its own index as available, so a call with no
		// slots leaves the computer no spells at all.
		Arrays.fill(BattleCanvas.computerSpells, 20);
		for (int slot : slots)
		{
			BattleCanvas.computerSpells[slot] = slot;
		}
	}

	/** The human's Soldier takes one step on row 2; returns the board as the computer finds it. */
	private static int[][] humanMove()
	{
		Phone.board();
		int[] soldier = Phone.find(5);
		Phone.put(soldier[0] + 1, soldier[1], 20);
		Phone.move(soldier[0], soldier[1], soldier[0] + 1, soldier[1]);
		Phone.waitUntil("the human's move", () -> !BattleCanvas.canMove && !BattleCanvas.unitMoving && BattleCanvas.pendingAction == 20);
		// Each column is cloned, since cloning only the outer array would share the columns the
		// computer then changes.
		int[][] board = new int[9][];
		for (int col = 0; col < 9; col++)
		{
			board[col] = BattleCanvas.boardPieces[col].clone();
		}
		return board;
	}

	@Test
	public void computerAnswersWithALegalMoveOfItsOwnAndHandsTheTurnBack()
	{
		computerSpells();
		int[][] before = humanMove();
		Phone.board();
		int[] from = null, to = {Phone.field("lastToCol"), Phone.field("lastToRow")};
		// The start square of the computer's move is the one square that held its unit before and
		// is empty now. Finding a second one fails the assertEquals(null, from).
		for (int col = 0; col < 9; col++)
		{
			for (int row = 0; row < 9; row++)
			{
				if (BattleCanvas.pieceOwner[before[col][row]] == BattleCanvas.computerSide && BattleCanvas.boardPieces[col][row] == 20)
				{
					assertEquals(null, from);
					from = new int[] {col, row};
				}
			}
		}
		assertTrue(BattleCanvas.pieceOwner[before[to[0]][to[1]]] != BattleCanvas.computerSide);
		int unit = before[from[0]][from[1]];
		int across = Math.abs(to[0] - from[0]), down = Math.abs(to[1] - from[1]);
		// Move type 0 counts across plus down, and other types count the larger of the two. For
		// example, 2 across and 1 down needs reach 3 for type 0 and 2 for the others.
		assertTrue(BattleCanvas.unitReach[unit] >= (BattleCanvas.moveType[unit] == 0 ? across + down : Math.max(across, down)));
	}

	@Test
	public void spellItCastsIsMarkedUsed()
	{
		// With only slot 1 available and unit 12 on 30 health, the computer's answer must use the
		// slot, which turns it to 20, and lift that unit to 170.
		computerSpells(1);
		Phone.put(8, 5, 12);
		BattleCanvas.boardHealth[8][5] = 30;
		humanMove();
		Phone.board();
		assertEquals(20, BattleCanvas.computerSpells[1]);
		assertEquals(170, BattleCanvas.boardHealth[8][5]);
	}

	@Test
	public void imprisonedUnitIsNeverMovedNorTeleported() throws Exception
	{
		// Clears types 10, 11, 12, 15 and 16, so the 12 placed next is the only candidate.
		for (int col = 0; col < 9; col++)
		{
			for (int row = 0; row < 9; row++)
			{
				int piece = BattleCanvas.boardPieces[col][row];
				if (piece == 10 || piece == 11 || piece == 12 || piece == 15 || piece == 16)
				{
					Phone.put(col, row, 20);
				}
			}
		}
		Phone.put(6, 6, 12); // the only Dark unit the Teleport spell can choose, imprisoned on a light square
		BattleCanvas.boardShades[6][6] = 7;
		// The computer's prison fields are private, so they are set by reflection.
		java.lang.reflect.Field prisonCol = BattleCanvas.class.getDeclaredField("computerPrisonCol");
		java.lang.reflect.Field prisonRow = BattleCanvas.class.getDeclaredField("computerPrisonRow");
		prisonCol.setAccessible(true);
		prisonRow.setAccessible(true);
		int[] wizard = Phone.find(7);
		// The Wizard leaves its square for (3,1).
		Phone.put(wizard[0], wizard[1], 20);
		Phone.put(3, 1, 7); // off the power points: a target for the Teleport spell
		// Four seeds vary the computer's random choices. The spell slot and the prison are set
		// again each round, since the previous round may have changed them.
		for (int seed = 0; seed < 4; seed++)
		{
			computerSpells(2);
			prisonCol.setInt(null, 6);
			prisonRow.setInt(null, 6);
			BattleCanvas.random = new Random(seed);
			humanMove();
			Phone.board();
			assertEquals(12, BattleCanvas.boardPieces[6][6]);
		}
	}

	@Test
	public void computerWithNoMoveWorthMakingPassesTheTurn()
	{
		computerSpells();
		Phone.board();
		int[][] pieces = new int[9][], health = new int[9][];
		for (int col = 0; col < 9; col++)
		{
			pieces[col] = BattleCanvas.boardPieces[col].clone();
			health[col] = BattleCanvas.boardHealth[col].clone();
		}
		// Squares are numbered col*9+row, so square/9 gives the column and square%9 the row.
		for (int square = 0; square < 81; square++)
		{
			if (BattleCanvas.pieceOwner[BattleCanvas.boardPieces[square / 9][square % 9]] == BattleCanvas.computerSide)
			{
				Phone.put(square / 9, square % 9, 20);
			}
		}
		Phone.put(8, 0, 13); // its last unit, a Goblin in a corner, could only attack a Golem, which is worse than staying
		Phone.put(7, 0, 2);
		Phone.put(8, 1, 2);
		humanMove();
		Phone.board();
		assertEquals(13, BattleCanvas.boardPieces[8][0]);
		// Puts the saved board back for the tests that share this game.
		for (int col = 0; col < 9; col++)
		{
			System.arraycopy(pieces[col], 0, BattleCanvas.boardPieces[col], 0, 9);
			System.arraycopy(health[col], 0, BattleCanvas.boardHealth[col], 0, 9);
		}
	}
}
