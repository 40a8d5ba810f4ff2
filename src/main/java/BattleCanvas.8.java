import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements Runnable {
    public static boolean canMove;
    public static boolean animating;
    public static boolean boardChanged;
    public static boolean gameOver = false;
    public static boolean boardVisible = true;
    public static boolean battleActive;
    public static boolean checkMove;
    public static boolean captureFlag;
    public static boolean attackPending;
    public static boolean attackActiveRight;
    public static boolean hasSave;
    public static boolean teleportMode;
    private static boolean abilitySelectedAlt;
    public static int screenWidth;
    public static int screenHeight;
    public static int cursorCol;
    public static int cursorRow;
    private static int fromRow2;
    private static int fromCol2;
    private static int toRow;
    private static int toCol;
    public static int animFrame;
    private static int fromPiece;
    private static int savedPieceAlt;
    private int fromPixelX;
    private int nextCol;
    private int dragOffsetX;
    private int frameH;
    public static int attackerType;
    public static int blackMaterial;
    public static int cursorX;
    public static int cursorY;
    public static int cursorDirection;
    public static int cursorDx;
    public static int attackDamage;
    public static int bonusPoints;
    public static int blackCaptureCount;
    public static int casterRow;
    public static int casterCol;
    public static int capturedPieceType;
    public static int dstRow;
    public static int dstCol;
    private static int capturedPieceAlt;
    private static int attackerHp;
    private static int animX;
    private static int animY;
    private static int animStep;
    private static int animDelay;
    private static int animFrames2;
    private static int anchorX;
    private static int anchorY;
    private static int casterCol2;
    private static int casterRow2;
    private static int dstState;
    private static int bestRow;
    private static int bestCol;
    private static int roundLimit;
    private static int srcColIdx;
    public static int enemySide = 0;
    public static int playerSide;
    private static int[][] boardPrev = new int[9][9];
    private static int[][] elevationGrid = new int[9][9];
    private static int[][] blackSetup = new int[9][9];
    private static int[][] emptySetup = new int[9][9];
    public static int screenState = 20;
    private static Graphics bufferGraphics;
    private static boolean drawing = false;
    private static int[] moveXs = new int[32];
    private static int[] moveYs = new int[32];
    private static int[] moveCosts = new int[32];
    private static int moveTotal = 0;
    private static int bestIndex = -1;
    private static int bestScore = -1;
    private static int attackRow = -1;
    private static int attackCol = -1;
    private static int animFrames = 0;
    private static int fadeStep = 18;
    private static int boardRows2 = 20;
    private static int boardCols2 = 20;
    private static int fromRow;
    private static int fromCol;
    private static int toRow2;
    private static int toCol2;
    public static boolean fadeAnim = false;
    public static boolean isAnimating = false;
    public static int moveCount = 0;
    public static final int[] dxTable = {0, 4, 4, 4, 8};
    public static final int[] colOffsets = {4, 0, 4, 8, 4};
    public static int[][] boardPieces = new int[9][9];
    public static int[][] boardHealth = new int[9][9];
    public static int[][] boardState = new int[9][9];
    public static int[][] distanceMap = new int[9][9];
    private static int dangerLevel = 5;
    private static boolean busy = true;
    private static long delayMs = 1000L;
    public static int[] unitMaxHealth = new int[21];
    public static int[] cooldown = new int[21];
    public static int[] alertFlags = new int[7];
    public static int[] alertFlagsAlt = new int[7];
    public static Random random = new Random(System.currentTimeMillis());
    static Image[] pieceImages = new Image[9];
    static boolean bonusApplied = false;
    static int countdown = 12;
    private static int[][] cellState = new int[9][9];
    private static int cursorPhase = 0;
    private static boolean drawing2 = false;
    private static boolean hasLoser = false;
    public static int homeRow = -1;
    public static int lastRow = -1;
    public static int attackerUnit = -1;
    public static int casterRow3 = -1;
    private static boolean[][] actedCells = new boolean[9][9];
    private static int counter = 0;

    void playTurnTransition(int phase) {
        int sweep = 0;
        if (random.nextInt() < 0) {
            int spare = 2;
        } else {
            int spare = 5;
        }
        cursorDx = 0;
        attackDamage = 0;
        animDelay = 0;
        animFrames2 = 0;
        attackActiveRight = false;
        captureFlag = false;
        if (hasSave) {
            capturedPieceAlt = 16;
        }
        if (attackPending) {
            attackerType = 16;
        }
        int limit = screenWidth;
        // Sweep interlaced lines in from both screen edges
        while (sweep < limit) {
            sweep += 9;
            drawScene(bufferGraphics);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            if (phase == 1) {
                bufferGraphics.setColor(11, 11, 11);
            } else if (phase == 0) {
                bufferGraphics.setColor(255, 255, 254);
            } else {
                bufferGraphics.setColor(255, 255, 254);
            }
            for (int row = 0; row <= screenHeight; row += 2) {
                int jitter = random.nextInt() % 13;
                bufferGraphics.drawLine(0, row, sweep + jitter, row);
            }
            if (phase == 20) {
                bufferGraphics.setColor(11, 11, 11);
            }
            for (int row = 1; row <= screenHeight; row += 2) {
                int jitter = random.nextInt() % 13;
                bufferGraphics.drawLine(screenWidth, row, screenWidth - sweep - jitter, row);
            }
            int frame;
            if (phase == enemySide && cooldown[attackerType] != 1 || attackPending || phase == playerSide && cooldown[capturedPieceAlt] != 1 || hasSave || fadeAnim) {
                frame = 1;
            } else {
                frame = animFrame;
            }
            if (phase == enemySide) {
                drawUnit(bufferGraphics, attackerType, cursorX, cursorY, cursorDirection, frame, captureFlag);
            }
            if (phase == playerSide) {
                drawUnit(bufferGraphics, capturedPieceAlt, animX, animY, animStep, frame, attackActiveRight);
            }
            waitFrames(1);
        }
        Archon.redrawAll = true;
        if (phase != 20) {
            long startMs = System.currentTimeMillis();
            while (System.currentTimeMillis() - startMs < 1000L) {
                drawing = true;
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                int frame;
                if (phase == enemySide && cooldown[attackerType] != 1 || attackPending || phase == playerSide && cooldown[capturedPieceAlt] != 1 || hasSave || fadeAnim) {
                    frame = 1;
                } else {
                    frame = animFrame;
                }
                if (phase == enemySide) {
                    drawUnit(bufferGraphics, attackerType, cursorX, cursorY, cursorDirection, frame, captureFlag);
                }
                if (phase == playerSide) {
                    drawUnit(bufferGraphics, capturedPieceAlt, animX, animY, animStep, frame, attackActiveRight);
                }
                waitFrames(1);
            }
            if (!fadeAnim) {
                int dir;
                if (phase == enemySide) {
                    dir = cursorDirection;
                } else {
                    dir = animStep;
                }
                int curX;
                int curY;
                if (phase == enemySide) {
                    curX = cursorX;
                    curY = cursorY;
                } else {
                    curX = animX;
                    curY = animY;
                }
                int targetX = toRow * 18 + 7;
                int targetY = toCol * 18 + 7;
                Archon.copyGrid(boardState, boardPrev);
                if (phase == 0) {
                    boardState = elevationGrid;
                } else if (phase == 1) {
                    boardState = blackSetup;
                } else {
                    boardState = emptySetup;
                }
                battleActive = false;
                boardVisible = true;
                isAnimating = true;
                Archon.redrawAll = true;
                // Walk the unit back to its square while the board restores
                while (curX != targetX || curY != targetY || !Archon.gridsEqual(boardState, boardPrev)) {
                    boardState = stepBoardToward(boardState, boardPrev);
                    drawScene(bufferGraphics);
                    if (phase == enemySide) {
                        drawUnit(bufferGraphics, attackerType, curX, curY, dir, animFrame, false);
                    } else if (phase == playerSide) {
                        drawUnit(bufferGraphics, capturedPieceAlt, curX, curY, dir, animFrame, false);
                    }
                    waitFrames(1);
                    if (curY < targetY) {
                        dir = 6;
                        curY += 3;
                        if (curY > targetY) {
                            curY = targetY;
                        }
                    } else if (curY > targetY) {
                        dir = 1;
                        curY -= 3;
                        if (curY < targetY) {
                            curY = targetY;
                        }
                    }
                    if (curX < targetX) {
                        dir = 5;
                        curX += 3;
                        if (curX > targetX) {
                            curX = targetX;
                        }
                    } else if (curX > targetX) {
                        dir = 2;
                        curX -= 3;
                        if (curX < targetX) {
                            curX = targetX;
                        }
                    }
                    int boardCol = pixelToCol(curX);
                    int boardRow = pixelToRow(curY);
                    for (int mc = Math.max(0, boardCol - 1); mc < Math.min(9, boardCol + 2); mc++) {
                        for (int mr = Math.max(0, boardRow - 1); mr < Math.min(9, boardRow + 2); mr++) {
                            actedCells[mc][mr] = true;
                        }
                    }
                }
                int dirFinal;
                if (phase == 0) {
                    dirFinal = 5;
                } else {
                    dirFinal = 2;
                }
                long endMs = System.currentTimeMillis();
                while (System.currentTimeMillis() - endMs < 700L) {
                    drawScene(bufferGraphics);
                    if (phase == enemySide) {
                        drawUnit(bufferGraphics, attackerType, curX, curY, dirFinal, 1, false);
                    }
                    if (phase == playerSide) {
                        drawUnit(bufferGraphics, capturedPieceAlt, curX, curY, dirFinal, 1, false);
                    }
                    waitFrames(1);
                }
                isAnimating = false;
                Archon.copyGrid(boardPrev, boardState);
            } else {
                int flip = 0;
                int step = 0;
                while (step < 18) {
                    drawing = true;
                    if (phase == 1) {
                        bufferGraphics.setColor(11, 11, 11);
                    } else if (phase == 0) {
                        bufferGraphics.setColor(255, 255, 254);
                    }
                    bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    fadeStep = 18 - step;
                    if (phase == enemySide) {
                        drawUnit(bufferGraphics, attackerType, cursorX, cursorY + step, cursorDirection, 1, false);
                    }
                    if (phase == playerSide) {
                        drawUnit(bufferGraphics, capturedPieceAlt, animX, animY + step, animStep, 1, false);
                    }
                    waitFrames(1);
                    if (flip != 0) {
                        step++;
                    }
                    flip = flip == 0 ? 1 : 0;
                }
                fadeStep = 18;
                fadeAnim = false;
                Archon.copyGrid(boardState, boardPrev);
                if (phase == 0) {
                    boardState = elevationGrid;
                } else if (phase == 1) {
                    boardState = blackSetup;
                } else {
                    boardState = emptySetup;
                }
                battleActive = false;
                boardVisible = true;
                isAnimating = true;
                while (!Archon.gridsEqual(boardState, boardPrev)) {
                    boardState = stepBoardToward(boardState, boardPrev);
                    drawScene(bufferGraphics);
                    waitFrames(2);
                }
                isAnimating = false;
                Archon.copyGrid(boardPrev, boardState);
            }
        } else {
            Archon.copyGrid(boardState, boardPrev);
            boardState = emptySetup;
            battleActive = false;
            boardVisible = true;
            isAnimating = true;
            while (!Archon.gridsEqual(boardState, boardPrev)) {
                boardState = stepBoardToward(boardState, boardPrev);
                drawScene(bufferGraphics);
                waitFrames(2);
            }
            isAnimating = false;
            Archon.copyGrid(boardPrev, boardState);
        }
        if (hasSave) {
            hasSave = false;
        }
        if (attackPending) {
            attackPending = false;
        }
        battleActive = false;
        boardVisible = true;
        boardChanged = true;
        canMove = !canMove;
        checkVictory(phase);
    }

    void queueSlide(int piece, int row, int col) {
        if (screenState != 445) {
            return;
        }
        // Slide the piece in from the screen edge to its row
        int y = screenWidth + 25 - 18;
        if (piece < 8) {
            y = -25;
        }
        int x = 7 + 18 * col;
        int targetY = 7 + 18 * row;
        int unusedX = 7 + 18 * col;
        int dir = 2;
        if (piece < 8) {
            dir = 5;
        }
        while (y != targetY) {
            if (dir == 5) {
                y += 4;
                if (y > targetY) {
                    y = targetY;
                }
            } else {
                y -= 4;
                if (y < targetY) {
                    y = targetY;
                }
            }
            Archon.redrawTop = true;
            drawScene(bufferGraphics);
            drawPieceAt(piece, y, x, dir, animFrame);
            waitFrames(1);
        }
        moveXs[moveTotal] = piece;
        moveYs[moveTotal] = y;
        moveCosts[moveTotal] = x;
        moveTotal++;
    }

    private static void redrawQueue() {
        int first = 0;
        int second = 0;
        for (int i = 0; i < 16; i++) {
            if (moveXs[i] != 20) {
                int piece = moveXs[i];
                int y = moveYs[i];
                int x = moveCosts[i];
                int dir = 2;
                if (piece < 8) {
                    dir = 5;
                }
                drawPieceAt(piece, y, x, dir, 1);
            }
        }
    }

    private static void drawPieceAt(int piece, int rowPx, int colPx, int dir, int frame) {
        if (screenState != 445) {
            return;
        }
        drawUnit(bufferGraphics, piece, rowPx, colPx, dir, frame, false);
        if (piece != 5 && piece != 13) {
            if (piece != 0 && piece != 14 && piece != 3 && piece != 10) {
                if (piece != 15 && piece != 2) {
                    if (piece == 6 || piece == 11) {
                        colPx += 72;
                        drawUnit(bufferGraphics, piece, rowPx, colPx, dir, frame, false);
                    }
                } else {
                    colPx += 108;
                    drawUnit(bufferGraphics, piece, rowPx, colPx, dir, frame, false);
                }
            } else {
                drawUnit(bufferGraphics, piece, rowPx, colPx + 144, dir, frame, false);
            }
        } else {
            colPx += 18;
            drawUnit(bufferGraphics, piece, rowPx, colPx, dir, frame, false);
            colPx += 18;
            drawUnit(bufferGraphics, piece, rowPx, colPx, dir, frame, false);
            colPx += 18;
            drawUnit(bufferGraphics, piece, rowPx, colPx, dir, frame, false);
            colPx += 18;
            drawUnit(bufferGraphics, piece, rowPx, colPx, dir, frame, false);
            colPx += 18;
            drawUnit(bufferGraphics, piece, rowPx, colPx, dir, frame, false);
            colPx += 18;
            drawUnit(bufferGraphics, piece, rowPx, colPx, dir, frame, false);
        }
    }

    void animateCapture() {
        int cellCol;
        int cellRow;
        if (canMove) {
            cellCol = cursorCol;
            cellRow = cursorRow;
        } else {
            cellCol = bestRow;
            cellRow = bestCol;
        }
        int px = 7 + 18 * cellCol;
        int py = 7 + 18 * cellRow;
        int dir;
        if (canMove) {
            if (enemySide == 0) {
                dir = 5;
            } else {
                dir = 2;
            }
        } else if (playerSide == 0) {
            dir = 5;
        } else {
            dir = 2;
        }
        for (int fadeLeft = fadeStep; fadeLeft >= 0; fadeLeft--) {
            drawScene(bufferGraphics);
            drawSpellIcon(bufferGraphics, boardState[cellCol][cellRow], px, py);
            fadeStep = 18 - fadeLeft;
            if (canMove) {
                drawUnit(bufferGraphics, capturedPieceType, px, py + fadeLeft, dir, 1, false);
            } else {
                drawUnit(bufferGraphics, dstState, px, py + fadeLeft, dir, 1, false);
            }
            fadeStep = 18;
            waitFrames(2);
        }
        if (canMove) {
            boardPieces[cursorCol][cursorRow] = capturedPieceType;
            boardHealth[cursorCol][cursorRow] = unitMaxHealth[capturedPieceType];
        } else {
            boardPieces[bestRow][bestCol] = dstState;
            boardHealth[bestRow][bestCol] = unitMaxHealth[dstState];
        }
    }

    void animateMove() {
        int bestX = 7 + 18 * bestIndex;
        int bestY = 7 + 18 * bestScore;
        int attackX = 7 + 18 * attackRow;
        int attackY = 7 + 18 * attackCol;
        if (canMove) {
            screenState = 20;
        }
        animFrames = 18;
        while (animFrames > 0) {
            drawScene(bufferGraphics);
            drawSpellIcon(bufferGraphics, boardState[attackRow][attackCol], attackX, attackY);
            highlightSquare(attackRow, attackCol);
            if (boardPieces[attackRow][attackCol] != 20) {
                drawUnit(bufferGraphics, boardPieces[attackRow][attackCol], attackX, attackY, 0, 1, false);
            }
            fadeStep = 18 - animFrames;
            drawUnit(bufferGraphics, boardRows2, attackX, attackY, 0, 1, false);
            drawSpellIcon(bufferGraphics, boardState[bestIndex][bestScore], bestX, bestY);
            highlightSquare(bestIndex, bestScore);
            fadeStep = 18;
            waitFrames(2);
            animFrames--;
        }
        fadeStep = 18;
        if (canMove) {
            fromPixelX = nextCol;
            dragOffsetX = frameH;
            animating = true;
            if (teleportMode) {
                teleportMode = false;
            }
        } else {
            fromPixelX = nextCol;
            dragOffsetX = frameH;
            animating = true;
            if (abilitySelectedAlt) {
                abilitySelectedAlt = false;
            }
            animateUnit(bufferGraphics);
        }
        waitFrames(1);
        screenState = 20;
    }

    private void animateSwap() {
        int bestX = 7 + 18 * bestIndex;
        int bestY = 7 + 18 * bestScore;
        int attackX = 7 + 18 * attackRow;
        int attackY = 7 + 18 * attackCol;
        animFrames = 18;
        while (animFrames > 0) {
            actedCells[attackRow][attackCol] = true;
            actedCells[bestIndex][bestScore] = true;
            drawScene(bufferGraphics);
            drawSpellIcon(bufferGraphics, boardState[bestIndex][bestScore], bestX, bestY);
            drawSpellIcon(bufferGraphics, boardState[attackRow][attackCol], attackX, attackY);
            fadeStep = 18 - animFrames;
            drawUnit(bufferGraphics, boardRows2, bestX, bestY, 0, 1, false);
            drawSpellIcon(bufferGraphics, boardState[bestIndex][bestScore], bestX, bestY);
            highlightSquare(bestIndex, bestScore);
            fadeStep = 18;
            drawUnit(bufferGraphics, boardRows2, attackX, attackY, 0, 1, false);
            fadeStep = 18 - animFrames;
            drawUnit(bufferGraphics, boardCols2, bestX, bestY, 0, 1, false);
            fadeStep = animFrames;
            drawSpellIcon(bufferGraphics, boardState[attackRow][attackCol], attackX, attackY);
            highlightSquare(attackRow, attackCol);
            fadeStep = 18;
            waitFrames(2);
            animFrames--;
        }
        if (canMove) {
            int tmpPiece = boardPieces[fromRow][fromCol];
            int tmpHealth = boardHealth[fromRow][fromCol];
            boardPieces[fromRow][fromCol] = boardPieces[toRow2][toCol2];
            boardHealth[fromRow][fromCol] = boardHealth[toRow2][toCol2];
            boardPieces[toRow2][toCol2] = tmpPiece;
            boardHealth[toRow2][toCol2] = tmpHealth;
        } else {
            int tmpPiece = boardPieces[roundLimit][srcColIdx];
            int tmpHealth = boardHealth[roundLimit][srcColIdx];
            boardPieces[roundLimit][srcColIdx] = boardPieces[dstRow][dstCol];
            boardHealth[roundLimit][srcColIdx] = boardHealth[dstRow][dstCol];
            boardPieces[dstRow][dstCol] = tmpPiece;
            boardHealth[dstRow][dstCol] = tmpHealth;
        }
        waitFrames(1);
    }

    private static boolean highlightSquare(int dx, int dy) {
        for (int dir = 0; dir < 5; dir++) {
            if (dxTable[dir] == dx && colOffsets[dir] == dy) {
                drawKeySquare(bufferGraphics, dir);
                return true;
            }
        }
        return false;
    }

    public static void clearCaptureList(int type) {
        if (type == 7) {
            for (int idx = 0; idx < alertFlags.length; idx++) {
                alertFlags[idx] = 20;
            }
        } else if (type == 17) {
            for (int idx = 0; idx < alertFlagsAlt.length; idx++) {
                alertFlagsAlt[idx] = 20;
            }
        }
    }

    public static void finishMove() {
        if (gameOver && bonusPoints == 0 && blackCaptureCount == 0 && anchorX == 0 && anchorY == 0 && !captureFlag && !attackActiveRight) {
            gameOver = false;
            moveCount = 20;
            if (blackMaterial <= 0) {
                if (moveCount == enemySide) {
                    moveCount = 20;
                } else {
                    moveCount = playerSide;
                }
                bonusApplied = false;
                countdown = 12;
                if (capturedPieceAlt != 8 && capturedPieceAlt != 18 || hasSave) {
                    boardPieces[toRow][toCol] = fromPiece;
                } else {
                    boardPieces[toRow][toCol] = capturedPieceAlt;
                }
                clearCaptureList(savedPieceAlt);
                if ((capturedPieceAlt == 18 || capturedPieceAlt == 8) && fromPiece != 16) {
                    boardPieces[toRow][toCol] = 20;
                    boardHealth[toRow][toCol] = 0;
                    fadeAnim = true;
                }
                if (hasSave) {
                    boardHealth[toRow][toCol] = unitMaxHealth[16];
                    boardPieces[toRow][toCol] = 16;
                } else if (attackerHp > unitMaxHealth[capturedPieceAlt]) {
                    boardHealth[toRow][toCol] = unitMaxHealth[capturedPieceAlt];
                } else {
                    boardHealth[toRow][toCol] = attackerHp;
                }
                if (attackerType != 8 && attackerType != 18) {
                    if (attackPending) {
                        capturedPieceType = 16;
                    } else {
                        capturedPieceType = attackerType;
                    }
                }
                if (attackPending) {
                    recordDefeat(16);
                } else {
                    recordDefeat(attackerType);
                }
                if (casterRow == toRow && casterCol == toCol) {
                    casterRow = -1;
                    casterCol = -1;
                }
                if (attackerType == 7 || attackerType == 17) {
                    attackerUnit = -1;
                    casterRow3 = -1;
                }
            }
            if (attackerHp <= 0) {
                if (moveCount == playerSide) {
                    moveCount = 20;
                } else {
                    moveCount = enemySide;
                }
                bonusApplied = false;
                countdown = 12;
                if (attackerType != 8 && attackerType != 18 || attackPending) {
                    boardPieces[toRow][toCol] = savedPieceAlt;
                } else {
                    boardPieces[toRow][toCol] = attackerType;
                }
                clearCaptureList(fromPiece);
                if ((attackerType == 18 || attackerType == 8) && savedPieceAlt != 16) {
                    boardPieces[toRow][toCol] = 20;
                    boardHealth[toRow][toCol] = 0;
                    fadeAnim = true;
                }
                if (attackPending) {
                    boardHealth[toRow][toCol] = unitMaxHealth[16];
                    boardPieces[toRow][toCol] = 16;
                } else if (blackMaterial > unitMaxHealth[attackerType]) {
                    boardHealth[toRow][toCol] = unitMaxHealth[attackerType];
                } else {
                    boardHealth[toRow][toCol] = blackMaterial;
                }
                if (capturedPieceAlt != 8 && capturedPieceAlt != 18) {
                    if (hasSave) {
                        dstState = 16;
                    } else {
                        dstState = capturedPieceAlt;
                    }
                }
                if (casterCol2 == toRow && casterRow2 == toCol) {
                    casterCol2 = -1;
                    casterRow2 = -1;
                }
                if (capturedPieceAlt == 7 || capturedPieceAlt == 17) {
                    homeRow = -1;
                    lastRow = -1;
                }
            }
            if (attackerType != 18 && capturedPieceAlt != 18) {
                if (attackerType == 8 || capturedPieceAlt == 8) {
                    boardPieces[fromRow2][fromCol2] = 7;
                }
            } else {
                boardPieces[fromRow2][fromCol2] = 17;
            }
            if (boardPieces[toRow][toCol] == 18 || boardPieces[toRow][toCol] == 8) {
                boardPieces[toRow][toCol] = 20;
                boardHealth[toRow][toCol] = 0;
            }
            screenState = 677;
            if (moveCount == 20) {
                boardPieces[toRow][toCol] = 20;
                boardHealth[toRow][toCol] = 0;
            }
        }
    }

}
