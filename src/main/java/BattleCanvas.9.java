import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas
	implements Runnable {

	// --- Turn and move flags ---
	public static boolean  animating;
	public static boolean  moveLegal;
	public static boolean  actionDone;
	public static boolean  defeat;
	public static boolean  aiTurn;
	public static boolean  endTurnPending;
	public static boolean  started;
	private static boolean teleportPending;

	// --- Last committed move ---
	private static int fromRow2, fromCol2;
	private static int toRow, toCol;
	private static int lastToRow, lastToCol;
	private int        capturedUnit, capturedHealth;

	// Pixel coordinates of the move's source and destination squares.
	private int fromPixelX;
	private int nextCol;
	private int dragOffsetX;
	private int frameH;
	private int fireKey;
	private int heldValueB;

	public static int bonusPoints;
	public static int casterRow, casterCol;
	public static int captureRow, captureCol;
	private static int casterCol2, casterRow2;
	private static int dstState;
	private static int bestRow, bestCol;

	// Side of the opponent and side the computer plays.
	public static int enemySide = 0;
	public static int playerSide;

	private static int[][] effectBoard = new int[9][9];
	public static int      screenState = 20;
	private static boolean buffered    = false;

	private static int  attackerRow = -1;
	private static int  attackerCol = -1;
	private static int  bestIndex   = -1;
	private static int  bestScore   = -1;
	private static int  attackRow   = -1;
	private static int  attackCol   = -1;

	public static boolean isAnimating = false;
	public static int [][] boardPieces = new int [9][9];
	public static int [][] boardHealth = new int [9][9];
	public static int [][] boardState  = new int [9][9];

	private static boolean blinking = false;
	private static int     dangerLevel   = 5;
	public static  int[]    unitMaxHealth   = new int[21];
	public static  int[]    heldValue   = new int[21];
	public static  int[]    cooldown   = new int[21];
	public static  int[]    pieceOwner    = new int[21];  // side that owns each piece type
	public static  int[]    activeState;
	public static  int[]    inactiveState;

	public static Random random = new Random(System.currentTimeMillis());
	private static int[][] cellState = new int[9][9];
	private static int[] ownRows = new int[18];
	private static int[] ownCols = new int[18];
	private static int[] enemyRows = new int[18];
	private static int[] enemyCols = new int[18];
	private static int ownCount = 0;
	private static int enemyCount = 0;

	private static int cursorPhase = 0;
	private static boolean inBattle = false;
	private static boolean drawing2 = false;
	private static boolean hasLoser = false;

	private static int[] attackRows = new int[5];
	private static int[] attackCols = new int[5];
	private static int activeCount = 0;

	private static int[] candidateFromRow = new int[16];
	private static int[] candidateFromCol = new int[16];
	private static int[] candidateToRow = new int[16];
	private static int[] candidateToCol = new int[16];
	private static int[] candidateScore = new int[16];
	private static int candidateCount = 0;
	public static int homeRow = -1;
	public static int lastRow = -1;
	public static int attackerUnit = -1;
	public static int casterRow3 = -1;
	private static int counter = 0;

	private void playComputerMove() {
		if (defeat || endTurnPending || aiTurn || buffered) {
			return;
		}

		// Pause before the computer moves.
		try {
			Thread.sleep(750);
		} catch (Throwable e) {
		}

		scanBoard();
		hasLoser = true;

		if (tryPriorityMove()) {
			return;
		}

		hasLoser = false;
		computeScores(playerSide);
		collectCandidates();

		// Prefer the best candidates, by how far they lead the next ones.
		int startRow;
		if ((Math.abs(random.nextInt()) % dangerLevel) <= candidateScore[0] - candidateScore[1]) {
			startRow = 0;
		} else if ((Math.abs(random.nextInt()) % dangerLevel) <= candidateScore[1] - candidateScore[2]) {
			startRow = 1;
		} else {
			startRow = Math.min(Math.abs(random.nextInt() % dangerLevel), candidateCount - 1);
		}

		fromRow2 = candidateFromRow[startRow];
		fromCol2 = candidateFromCol[startRow];
		toRow = lastToRow = candidateToRow[startRow];
		toCol = lastToCol = candidateToCol[startRow];

		capturedUnit = boardPieces[fromRow2][fromCol2];
		capturedHealth = boardHealth[fromRow2][fromCol2];
		validateMove(fromRow2, fromCol2, toRow, toCol, false);

		boardPieces[fromRow2][fromCol2] = 0x14;
		boardHealth[fromRow2][fromCol2] = 0;

		fromPixelX = 7 + fromRow2 * 18;
		dragOffsetX = 7 + fromCol2 * 18;
		nextCol = 7 + toRow * 18;
		frameH = 7 + toCol * 18;

		actionDone = true;
		animating = false;
	}

	private boolean tryPriorityMove() {
		if (homeRow < 0 || lastRow < 0) {
			return false;
		}
		if (casterCol2 == homeRow && casterRow2 == lastRow) {
			return false;
		}

		if (tryCaptureAttacker()) {
			screenState = 0;
			activeState[0] = 0x14;
			return true;
		}

		if (isKingUnderAttack()) {
			Archon.copyGrid(boardState, effectBoard);
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					if (boardState[row][col] != 7 && boardState[row][col] != -7) {
						effectBoard[row][col] = -boardState[row][col];
					}
				}
			}
			screenState = 3;
			activeState[3] = 0x14;
			return true;
		}

		if (findAttackMove()) {
			screenState = 6;
			activeState[6] = 0x14;
			teleportPending = true;
			moveLegal = true;

			fromRow2 = homeRow;
			fromCol2 = lastRow;
			toRow = captureRow;
			toCol = captureCol;

			fromPixelX = 7 + fromRow2 * 18;
			dragOffsetX = 7 + fromCol2 * 18;
			nextCol = 7 + toRow * 18;
			frameH = 7 + toCol * 18;

			boolean legal = validateMove(fromRow2, fromCol2, toRow, toCol, false);
			if (legal) {
				teleportPending = false;
			} else {
				moveLegal = false;
			}
			actionDone = true;
			return true;
		}

		if (findTacticalMove()) {
			screenState = 2;
			activeState[2] = 0x14;

			fromRow2 = bestIndex;
			fromCol2 = bestScore;
			lastToRow = attackRow;
			toRow = attackRow;
			lastToCol = attackCol;
			toCol = attackCol;

			capturedUnit = boardPieces[bestIndex][bestScore];
			capturedHealth = boardHealth[bestIndex][bestScore];
			fireKey = cooldown[capturedUnit];
			heldValueB = heldValue[capturedUnit];
			cooldown[capturedUnit] = 2;
			heldValue[capturedUnit] = 8;

			validateMove(bestIndex, bestScore, attackRow, attackCol, false);
			boardPieces[bestIndex][bestScore] = 0x14;
			boardHealth[bestIndex][bestScore] = 0;

			fromPixelX = 7 + fromRow2 * 18;
			dragOffsetX = 7 + fromCol2 * 18;
			nextCol = 7 + toRow * 18;
			frameH = 7 + toCol * 18;

			actionDone = true;
			animating = false;
			return true;
		}

		if (findPromotionMove()) {
			screenState = 5;
			activeState[5] = 0x14;
			return true;
		}

		if (findAttackerMove()) {
			screenState = 1;
			activeState[1] = 0x14;
			return true;
		}

		return false;
	}

	private boolean tryCaptureAttacker() {
		if (activeState[0] != 0) {
			return false;
		}

		int att = boardState[4][4];
		boolean ok = false;
		if (playerSide == 0) {
			ok = (att == -4) || (att == -2) || (att == 1) || (att == 3) || (att == 5);
		} else if (playerSide == 1) {
			ok = (att == -5) || (att == -3) || (att == -1) || (att == 2) || (att == 4);
		}

		if (!ok) {
			return false;
		}

		if (isKeySquare(attackerUnit, casterRow3) || attackerUnit <= -1 || casterRow3 <= -1) {
			if (inactiveState[3] == 3 && activeState[3] != 3) {
				return false;
			}

			int roll = Math.abs(random.nextInt()) % 4 + 1;
			if (roll > activeCount) {
				if (Math.abs(random.nextInt()) % 4 != 0) {
					return false;
				}

				int i;
				if (random.nextInt() < 0) {
					for (i = 8; i >= 0; i--) {
						for (int j = 8; j >= 0; j--) {
							int cfg = boardPieces[i][j];
							if (((cfg == 12 || cfg == 16) && playerSide == 0
									&& (boardState[i][j] == 7 || boardState[i][j] == 6 || boardState[i][j] == boardState[4][4]))
								|| (playerSide == 1 && (boardState[i][j] == -7 || boardState[i][j] == -6 || boardState[i][j] == boardState[4][4])
									&& (boardPieces[i][j] == 1 || boardPieces[i][j] == 4))) {
								if (!isKeySquare(i, j)) {
									casterRow = i;
									casterCol = j;
									return true;
								}
							}
						}
					}
					return false;
				}

				for (i = 0; i < 9; i++) {
					for (int j = 0; j < 9; j++) {
						int cfg = boardPieces[i][j];
						if (((cfg == 12 || cfg == 16) && playerSide == 0
								&& (boardState[i][j] == 7 || boardState[i][j] == 6 || boardState[i][j] == boardState[4][4]))
							|| (playerSide == 1 && (boardState[i][j] == -7 || boardState[i][j] == -6 || boardState[i][j] == boardState[4][4])
								&& (boardPieces[i][j] == 1 || boardPieces[i][j] == 4))) {
							if (!isKeySquare(i, j)) {
								casterRow = i;
								casterCol = j;
								return true;
							}
						}
					}
				}
				return false;
			}

			int bestIdx = 0;
			int bestVal = 0;
			for (int k = 0; k < activeCount; k++) {
				int cfg = boardPieces[attackRows[k]][attackCols[k]];
				if (unitMaxHealth[cfg] > bestVal && !isKeySquare(attackRows[k], attackCols[k])) {
					bestVal = unitMaxHealth[cfg];
					bestIdx = k;
				}
			}
			casterRow = attackRows[bestIdx];
			casterCol = attackCols[bestIdx];
			return true;
		}

		casterRow = attackerUnit;
		casterCol = casterRow3;
		return true;
	}

	private boolean isKingUnderAttack() {
		if (activeState[3] != 3) {
			return false;
		}

		int my = boardState[4][4];
		if (playerSide == 0 && my == -6) {
			return casterCol2 >= 0 && casterRow2 >= 0;
		}
		if (playerSide == 1 && my == 6) {
			return casterCol2 >= 0 && casterRow2 >= 0;
		}

		boolean immediate = false;
		if (playerSide == 0) {
			immediate = (my == -5) || (my == -3) || (my == -1) || (my == 2) || (my == 4);
		} else if (playerSide == 1) {
			immediate = (my == -4) || (my == -2) || (my == 1) || (my == 3) || (my == 5);
		}

		if (!immediate) {
			return false;
		}

		if (casterCol2 >= 0 && casterRow2 >= 0) {
			if (inactiveState[3] == 3) {
				return false;
			}
			return true;
		}
		if (casterRow > -1 && casterCol > -1) {
			return true;
		}
		if (activeState[0] == 0) {
			return false;
		}
		if (inactiveState[0] == 0 || inactiveState[3] == 3) {
			return false;
		}
		return true;
	}

	private boolean findAttackMove() {
		if (activeState[6] != 6) {
			return false;
		}

		if (!(isKeySquare(attackerUnit, casterRow3) || (attackerUnit == casterRow && casterRow3 == casterCol)
			|| (attackerUnit <= -1 || casterRow3 <= -1))) {
			if (attackerUnit == casterRow && casterRow3 == casterCol) {
				if (enemySide == 0) {
					if (boardState[attackerUnit][casterRow3] < -3) {
						captureRow = attackerUnit;
						captureCol = casterRow3;
						return true;
					}
				} else if (enemySide == 1 && boardState[attackerUnit][casterRow3] > 3) {
					captureRow = attackerUnit;
					captureCol = casterRow3;
					return true;
				}
				return false;
			}
			captureRow = attackerUnit;
			captureCol = casterRow3;
			return true;
		}

		int roll = Math.abs(random.nextInt()) % 4 + 1;
		if (roll > activeCount) {
			if (Math.abs(random.nextInt()) % 4 != 0) {
				return false;
			}

			int i;
			int j;
			for (i = 0; i < 9; i++) {
				for (j = 0; j < 9; j++) {
					boolean fa = (playerSide == 0 && boardState[i][j] > 3
						&& (boardPieces[i][j] == 16 || boardPieces[i][j] == 12))
						|| (playerSide == 1 && boardState[i][j] < -3
							&& (boardPieces[i][j] == 1 || boardPieces[i][j] == 4));
					if (fa && !isKeySquare(i, j) && (i != casterRow || j != casterCol)) {
						captureRow = i;
						captureCol = j;
						return true;
					}
				}
			}
			return false;
		}

		for (int k = 0; k < activeCount; k++) {
			boolean fa = (enemySide == 0 && boardState[attackRows[k]][attackCols[k]] < -3)
				|| (enemySide == 1 && boardState[attackRows[k]][attackCols[k]] > 3);
			if (fa) {
				captureRow = attackRows[k];
				captureCol = attackCols[k];
				return true;
			}
		}
		return false;
	}

	private boolean findTacticalMove() {
		if (activeState[2] != 2) {
			return false;
		}

		int i;
		int j;
		int score = 20;
		int threshold = 0;

		// Randomly pick an own piece that cannot make a normal move onto the enemy square (attackerUnit, casterRow3).
		if (!(isKeySquare(attackerUnit, casterRow3) || attackerUnit <= -1 || casterRow3 <= -1)
			&& (casterRow != attackerUnit || casterCol != casterRow3 || (enemySide == 0 && boardState[attackerUnit][casterRow3] < -3)
				|| (enemySide == 1 && boardState[attackerUnit][casterRow3] > 3))) {
			for (j = 0; j < ownCount; j++) {
				int cfg = boardPieces[ownRows[j]][ownCols[j]];
				if ((cfg == 3 || cfg == 2 || cfg == 1 || cfg == 4 || cfg == 6 || cfg == 10 || cfg == 16 || cfg == 12
					|| cfg == 15 || cfg == 11)
					&& !isKeySquare(ownRows[j], ownCols[j])
					&& !validateMove(ownRows[j], ownCols[j], attackerUnit, casterRow3, false)) {
					if (playerSide == 0) {
						threshold -= boardState[ownRows[j]][ownCols[j]] * 10;
					} else {
						threshold += boardState[ownRows[j]][ownCols[j]] * 10;
					}
					if (Math.abs(random.nextInt()) % 100 < threshold) {
						attackRow = attackerUnit;
						attackCol = casterRow3;
						bestIndex = ownRows[j];
						bestScore = ownCols[j];
						return true;
					}
					threshold += 10;
				}
			}
		}

		if (Math.abs(random.nextInt()) % 4 != 0) {
			return false;
		}

		int qrow;
		if (playerSide == 0) {
			qrow = 0;
		} else {
			qrow = 8;
		}

		int pcol = Math.abs(random.nextInt()) % 9;
		if (boardPieces[qrow][pcol] == 0x14) {
			return false;
		}

		if (pieceOwner[boardPieces[qrow][pcol]] == playerSide && !isKeySquare(qrow, pcol)) {
			if (boardPieces[qrow][pcol] == 15 || boardPieces[qrow][pcol] == 2) {
				if (random.nextInt() < 0) {
					int gain = 0;
					if (playerSide == 0) {
						for (i = 7; i < 9; i++) {
							for (j = 0; j < 9; j++) {
								int val = scoreMove(qrow, pcol, i, j) + cellState[qrow][pcol];
								if (val > gain && !isKeySquare(i, j)) {
									gain = scoreMove(qrow, pcol, i, j) + cellState[qrow][pcol];
								}
							}
						}
						if (gain <= 47) {
							return false;
						}
						for (i = 7; i < 9; i++) {
							for (j = 0; j < 9; j++) {
								if (scoreMove(qrow, pcol, i, j) == gain && !isKeySquare(i, j)) {
									attackRow = i;
									attackCol = j;
									bestIndex = qrow;
									bestScore = pcol;
									return true;
								}
							}
						}
					} else {
						for (i = 0; i < 1; i++) {
							for (j = 0; j < 9; j++) {
								int val = scoreMove(qrow, pcol, i, j) + cellState[qrow][pcol];
								if (val > gain && !isKeySquare(i, j)) {
									gain = scoreMove(qrow, pcol, i, j) + cellState[qrow][pcol];
								}
							}
						}
						if (gain <= 47) {
							return false;
						}
						for (i = 0; i < 1; i++) {
							for (j = 0; j < 9; j++) {
								if (scoreMove(qrow, pcol, i, j) == gain && !isKeySquare(i, j)) {
									attackRow = i;
									attackCol = j;
									bestIndex = qrow;
									bestScore = pcol;
									return true;
								}
							}
						}
					}
				}
				return false;
			}

			if (boardPieces[qrow][pcol] != 10 && boardPieces[qrow][pcol] != 3
				&& boardPieces[qrow][pcol] != 6 && boardPieces[qrow][pcol] != 11) {
				return false;
			}

			if (playerSide == 0) {
				if (pieceOwner[boardPieces[8][pcol]] == enemySide && boardState[8][pcol] > 4) {
					attackRow = 8;
					attackCol = pcol;
					bestIndex = qrow;
					bestScore = pcol;
					return true;
				}
			} else if (pieceOwner[boardPieces[0][pcol]] == enemySide && boardState[0][pcol] < -4) {
				attackRow = 0;
				attackCol = pcol;
				bestIndex = qrow;
				bestScore = pcol;
				return true;
			}
		}
		return false;
	}

	private boolean findPromotionMove() {
		if (activeState[5] != 5) {
			return false;
		}

		dstState = 0x14;
		if (playerSide == 0) {
			dstState = 1;
			int idx;
			for (idx = 0; idx < ownCount; idx++) {
				if (boardPieces[ownRows[idx]][ownCols[idx]] == dstState) {
					dstState = 0x14;
				}
			}
			if (dstState == 0x14) {
				dstState = 4;
				for (idx = 0; idx < ownCount; idx++) {
					if (boardPieces[ownRows[idx]][ownCols[idx]] == dstState) {
						dstState = 0x14;
					}
				}
			}
		} else {
			dstState = 12;
			int idx;
			for (idx = 0; idx < ownCount; idx++) {
				if (boardPieces[ownRows[idx]][ownCols[idx]] == dstState) {
					dstState = 0x14;
				}
			}
			if (dstState == 0x14) {
				dstState = 16;
				for (idx = 0; idx < ownCount; idx++) {
					if (boardPieces[ownRows[idx]][ownCols[idx]] == dstState) {
						dstState = 0x14;
					}
				}
			}
		}

		if (dstState == 0x14) {
			return false;
		}

		int baseScore = 0;
		for (int i = Math.max(homeRow - 1, 0); i < Math.min(homeRow + 1, 9); i++) {
			for (int j = Math.max(lastRow - 1, 0); j < Math.min(lastRow + 1, 9); j++) {
				if (boardPieces[i][j] == 0x14 && scoreMove(homeRow, lastRow, i, j) > baseScore
					&& ((playerSide == 0 && boardState[i][j] > 0) || (playerSide == 1 && boardState[i][j] < 0))
					&& !isKeySquare(i, j)) {
					baseScore = scoreMove(homeRow, lastRow, i, j);
					bestRow = i;
					bestCol = j;
				}
			}
		}

		if (baseScore < 1) {
			return false;
		}
		return true;
	}

	private boolean findAttackerMove() {
		if (activeState[1] != 1) {
			return false;
		}

		if (playerSide == 0) {
			for (int idx = 0; idx < ownCount; idx++) {
				if (!isKeySquare(ownRows[idx], ownCols[idx])
					&& (boardPieces[ownRows[idx]][ownCols[idx]] == 7
						|| boardPieces[ownRows[idx]][ownCols[idx]] == 1
						|| boardPieces[ownRows[idx]][ownCols[idx]] == 4)
					&& boardHealth[ownRows[idx]][ownCols[idx]] < 60) {
					attackerRow = ownRows[idx];
					attackerCol = ownCols[idx];
					return true;
				}
			}
		} else {
			for (int idx = 0; idx < ownCount; idx++) {
				if (!isKeySquare(ownRows[idx], ownCols[idx])
					&& (boardPieces[ownRows[idx]][ownCols[idx]] == 0x11
						|| boardPieces[ownRows[idx]][ownCols[idx]] == 12)
					&& boardHealth[ownRows[idx]][ownCols[idx]] < 60) {
					attackerRow = ownRows[idx];
					attackerCol = ownCols[idx];
					return true;
				}
			}
		}

		return false;
	}

	private void collectCandidates() {
		int i;
		int j;
		int s;

		for (s = 0; s < candidateScore.length; s++) {
			candidateScore[s] = 0;
			candidateFromRow[s] = -1;
			candidateFromCol[s] = -1;
			candidateToRow[s] = -1;
			candidateToCol[s] = -1;
		}

		candidateCount = 0;
		for (int n = 0; n < ownCount; n++) {
			if (casterCol2 == ownRows[n] && casterRow2 == ownCols[n]) {
				continue;
			}

			for (i = 0; i < 9; i++) {
				for (j = 0; j < 9; j++) {
					if (validateMove(ownRows[n], ownCols[n], i, j, false) && (ownRows[n] != i || ownCols[n] != j)) {
						int delta = scoreMove(ownRows[n], ownCols[n], i, j);
						insertTopMove(ownRows[n], ownCols[n], i, j, delta);
					}
				}
			}
		}
	}

	private static int scoreMove(int r, int c, int targetRow, int targetCol) {
		int score;
		if (inBattle && isKeySquare(r, c) && !isKeySquare(targetRow, targetCol)) {
			score = 0;
			if (playerSide == 1) {
				score = score + ((7 - boardState[targetRow][targetCol]) / 2);
			} else {
				score = score + ((boardState[targetRow][targetCol] + 7) / 2);
			}

			if (pieceOwner[boardPieces[targetRow][targetCol]] == enemySide) {
				score += dangerLevel;
			}

			return score;
		}

		score = cellState[targetRow][targetCol];
		if (pieceOwner[boardPieces[targetRow][targetCol]] == enemySide) {
			score += unitMaxHealth[boardPieces[targetRow][targetCol]] - boardHealth[targetRow][targetCol];
			if (pieceOwner[boardPieces[targetRow][targetCol]] != enemySide) {
				score -= 5;
			}
			score -= cursorPhase;

			if (Archon.sceneCounter == 2) {
				if (playerSide == 1) {
					score += (7 - boardState[targetRow][targetCol]) / 4;
				} else {
					score += (boardState[targetRow][targetCol] + 7) / 4;
				}
			} else if (playerSide == 1) {
				score += (7 - boardState[targetRow][targetCol]) / 2;
			} else {
				score += (boardState[targetRow][targetCol] + 7) / 2;
			}

			score += edgeBonus(targetRow, targetCol);

			if (drawing2) {
				score = score + unitMaxHealth[boardPieces[r][c]] - unitMaxHealth[boardPieces[targetRow][targetCol]];
			}
		} else if (pieceOwner[boardPieces[targetRow][targetCol]] != 0x14) {
			return 0;
		}

		return score - cellState[r][c];
	}

	private static void scanBoard() {
		homeRow = -1;
		lastRow = -1;
		attackerUnit = -1;
		casterRow3 = -1;
		ownCount = 0;
		enemyCount = 0;
		inBattle = false;
		drawing2 = false;

		int i;
		int j;
		int protectedCount = 0;
		int enemyProtectedCount = 0;
		activeCount = 0;

		for (i = 0; i < 9; i++) {
			for (j = 0; j < 9; j++) {
				if (pieceOwner[boardPieces[i][j]] == playerSide) {
					if ((boardPieces[i][j] == 7 && playerSide == 0)
						|| (boardPieces[i][j] == 0x11 && playerSide == 1)) {
						homeRow = i;
						lastRow = j;
					}

					ownRows[ownCount] = i;
					ownCols[ownCount] = j;
					ownCount++;

					if (isKeySquare(i, j)) {
						protectedCount++;
					}
				} else if (pieceOwner[boardPieces[i][j]] == enemySide) {
					if ((boardPieces[i][j] == 7 && enemySide == 0)
						|| (boardPieces[i][j] == 0x11 && enemySide == 1)) {
						attackerUnit = i;
						casterRow3 = j;
					}

					enemyRows[enemyCount] = i;
					enemyCols[enemyCount] = j;
					enemyCount++;

					if (isKeySquare(i, j)) {
						enemyProtectedCount++;
					}

					int pc = boardPieces[i][j];
					if ((playerSide == 1 && i > 4
							&& (pc == 7 || pc == 1 || pc == 4 || pc == 6))
						|| (playerSide == 0 && i < 4
							&& (pc == 0x11 || pc == 12 || pc == 16 || pc == 11))) {
						attackRows[activeCount] = i;
						attackCols[activeCount] = j;
						activeCount++;
					}
				}
			}
		}

		if (protectedCount > 3 || enemyProtectedCount > 3) {
			inBattle = true;
		}

		if (enemyCount < 5 || ownCount < 5) {
			drawing2 = true;
		}

		cursorPhase = ownCount - enemyCount;
	}

}
