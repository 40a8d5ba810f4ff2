import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements Runnable {
    public static boolean paused;
    public static int selectedIndex;
    public static boolean soundOn;
    private static int blinkTick;
    private static int bannerTimer;
    public static boolean canMove;
    public static boolean boardChanged;
    public static boolean musicOn;
    public static boolean boardVisible;
    public static boolean pieceHeld;
    public static boolean inSpellMode;
    public static boolean battleActive;
    public static boolean checkMove;
    public static boolean actionDone;
    public static boolean captureFlag;
    public static boolean attackPending;
    public static boolean defeat;
    public static boolean aiTurn;
    public static boolean attackActiveRight;
    public static boolean hasSave;
    public static boolean endTurnPending;
    public static boolean teleportMode;
    public static boolean healMode;
    public static boolean flipBoard;
    public static boolean imprisonMode;
    public static boolean exchangeMode;
    public static boolean attacking;
    public static boolean darkSide;
    private static boolean abilitySelectedAlt;
    private static boolean isBoardInitialized;
    private static boolean attackMode;
    public static int screenWidth;
    public static int screenHeight;
    public static int cursorCol;
    public static int cursorRow;
    private static int fromRow2;
    private static int fromCol2;
    private static int lastCursorCol;
    private static int colOffset;
    public static int animFrame;
    private int dragOffsetX;
    private int fireKey;
    private int heldValueB;
    public static boolean paused2;
    public static int attackerType;
    public static int blackMaterial;
    public static int cursorDx;
    public static int attackDamage;
    public static int defenseValue;
    public static int dragY;
    public static int bonusPoints;
    public static int blackCaptureCount;
    public static int enemyStartOffset;
    public static int casterRow;
    public static int casterCol;
    public static int capturedPieceType;
    private static int capturedPieceAlt;
    private static int attackerHp;
    private static int animY;
    private static int animDelay;
    private static int animFrames2;
    private static int mouseX;
    private static int mouseY;
    private static int anchorX;
    private static int anchorY;
    private static int timeDisplay;
    private static int casterCol2;
    private static int casterRow2;
    private static int dstState;
    public static int enemySide;
    public static int boardVariant;
    public static int playerSide;
    static final String[] unitNames = {
            "Archer", "Genie", "Golem", "Valkyrie", "Phoenix", "Soldier", "Unicorn", "Wizard", "Water",
            "Shading Cycle", "Banshee", "Basilisk", "Dragon", "Goblin", "Manticore", "Troll", "Shapeshifter", "Sorceress", "Fire", "Power Point"
    };
    private static int[][] elevationGrid;
    private static int[][] blackSetup;
    private static int[][] emptySetup;
    public static int screenState;
    private static boolean actionQueued;
    private static Graphics bufferGraphics;
    public static boolean blinkOn;
    private static boolean drawing;
    private static int[] moveXs;
    private static int[] moveYs;
    private static int[] moveCosts;
    private static int bestScore;
    private static int attackRow;
    private static int attackCol;
    private static int animFrames;
    public static int forcedEnd;
    public static boolean isAnimating;
    public static final int[] dxTable = {0, 4, 4, 4, 8};
    public static final int[] colOffsets = {4, 0, 4, 8, 4};
    public static int[][] boardPieces;
    public static int[][] boardHealth;
    public static int[][] boardState;
    private static int dangerLevel;
    private static boolean busy;
    private static int aggression;
    private static long introDelay;
    public static int[] unitMaxHealth;
    public static int[] attackPower;
    public static int[] unitRange;
    public static int[] cooldown;
    public static int[] pieceOwner;
    public static int[] cellOffsets;
    public static int[] sideSlots;
    public static int[] altSlots;
    public static int[] passiveSlots;
    public static int[] activeSlots;
    public static int[] capturedPieces;
    public static Random random;
    static Image[] pieceImages;
    public static int[] cursorPixel;
    static boolean bonusApplied;
    static int countdown;
    private static int[][] cellState;
    private static int enemyCount;
    private static int cursorPhase;
    private static boolean hasLoser;
    public static int homeRow;
    public static int lastRow;
    public static int attackerUnit;
    public static int casterRow3;
    public static byte inactiveState;
    private static boolean[][] actedCells;
    private static int counter;
    private static int frameTicks;
    private static long lastFpsTime;

    public void resetGame() {
        soundOn = false;
        GameCanvas2.targetIndex = 0;
        for (int index = 0; index < 6; ++index) {
            capturedPieces[index] = 20;
        }
        fireKey = 20;
        heldValueB = 20;
        abilitySelectedAlt = false;
        teleportMode = false;
        attackMode = false;
        attacking = false;
        darkSide = false;
        flipBoard = false;
        healMode = false;
        imprisonMode = false;
        attackActiveRight = false;
        captureFlag = false;
        isBoardInitialized = false;
        exchangeMode = false;
        actionQueued = false;
        if (inactiveState <= 124) {
        }
        pieceHeld = false;
        actionDone = false;
        checkMove = false;
        battleActive = false;
        boardVisible = true;
        inSpellMode = false;
        boardChanged = true;
        captureFlag = false;
        attackActiveRight = false;
        hasSave = false;
        attackPending = false;
        aiTurn = false;
        defeat = false;
        endTurnPending = false;
        casterRow = -1;
        casterCol = -1;
        casterCol2 = -1;
        casterRow2 = -1;
        capturedPieceType = 20;
        dstState = 20;
        cursorDx = 0;
        attackDamage = 0;
        animDelay = 0;
        animFrames2 = 0;
        dragY = -18;
        defenseValue = -18;
        blackCaptureCount = 0;
        bonusPoints = 0;
        mouseX = mouseY = BattleCanvas.screenWidth + 18;
        anchorY = 0;
        anchorX = 0;
        if (boardVariant == enemySide) {
            canMove = true;
        } else {
            canMove = false;
        }
        if (enemySide == 0) {
            playerSide = 1;
            activeSlots = sideSlots;
            passiveSlots = altSlots;
        } else {
            playerSide = 0;
            activeSlots = altSlots;
            passiveSlots = sideSlots;
        }
        int sign;
        if (random.nextInt() < 0) {
            sign = 1;
        } else {
            sign = -1;
        }
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                boardPieces[row][col] = 20;
                boardHealth[row][col] = 0;
                boardState[row][col] = sign;
                elevationGrid[row][col] = 7;
                blackSetup[row][col] = -7;
                emptySetup[row][col] = -1;
            }
        }
        // Some cells are fixed at -7 or 7; the rest keep the random sign chosen above
        int[] row0a = boardState[0], row0b = boardState[0], row0c = boardState[0], row0d = boardState[0];
        int[] row1a = boardState[1], row1b = boardState[1];
        int[] row2a = boardState[2], row2b = boardState[2], row2c = boardState[2], row2d = boardState[2];
        int[] row3a = boardState[3], row3b = boardState[3];
        int[] row5a = boardState[5], row5b = boardState[5], row5c = boardState[5], row5d = boardState[5];
        int[] row6a = boardState[6], row6b = boardState[6];
        int[] row7a = boardState[7], row7b = boardState[7], row7c = boardState[7], row7d = boardState[7];
        int[] row8a = boardState[8], row8b = boardState[8];
        boardState[8][7] = -7; row8b[4] = -7; row8a[1] = -7;
        row7d[8] = -7; row7c[5] = -7; row7b[3] = -7; row7a[0] = -7;
        row6b[6] = -7; row6a[2] = -7;
        row5d[7] = -7; row5c[5] = -7; row5b[3] = -7; row5a[1] = -7;
        row3b[6] = -7; row3a[2] = -7;
        row2d[8] = -7; row2c[5] = -7; row2b[3] = -7; row2a[0] = -7;
        row1b[7] = -7; row1a[1] = -7;
        row0d[8] = -7; row0c[6] = -7; row0b[2] = -7; row0a[0] = -7;
        int[] row8c = boardState[8], row8d = boardState[8], row8e = boardState[8], row8f = boardState[8];
        int[] row7e = boardState[7], row7f = boardState[7];
        int[] row6c = boardState[6], row6d = boardState[6], row6e = boardState[6], row6f = boardState[6];
        int[] row5e = boardState[5], row5f = boardState[5];
        int[] row3c = boardState[3], row3d = boardState[3], row3e = boardState[3], row3f = boardState[3];
        int[] row2e = boardState[2], row2f = boardState[2];
        int[] row1c = boardState[1], row1d = boardState[1], row1e = boardState[1], row1f = boardState[1];
        int[] row0e = boardState[0], row0f = boardState[0];
        boardState[0][7] = 7; row0f[4] = 7; row0e[1] = 7;
        row1f[8] = 7; row1e[5] = 7; row1d[3] = 7; row1c[0] = 7;
        row2f[6] = 7; row2e[2] = 7;
        row3f[7] = 7; row3e[5] = 7; row3d[3] = 7; row3c[1] = 7;
        row5f[6] = 7; row5e[2] = 7;
        row6f[8] = 7; row6e[5] = 7; row6d[3] = 7; row6c[0] = 7;
        row7f[7] = 7; row7e[1] = 7;
        row8f[8] = 7; row8e[6] = 7; row8d[2] = 7; row8c[0] = 7;
        boardPieces[0][0] = 3; boardPieces[1][0] = 0;
        boardPieces[0][1] = 2; boardPieces[1][1] = 5;
        boardPieces[0][2] = 6; boardPieces[1][2] = 5;
        boardPieces[0][3] = 1; boardPieces[1][3] = 5;
        boardPieces[0][4] = 7; boardPieces[1][4] = 5;
        boardPieces[0][5] = 4; boardPieces[1][5] = 5;
        boardPieces[0][6] = 6; boardPieces[1][6] = 5;
        boardPieces[0][7] = 2; boardPieces[1][7] = 5;
        boardPieces[0][8] = 3; boardPieces[1][8] = 0;
        boardPieces[8][0] = 10; boardPieces[7][0] = 14;
        boardPieces[8][1] = 15; boardPieces[7][1] = 13;
        boardPieces[8][2] = 11; boardPieces[7][2] = 13;
        boardPieces[8][3] = 16; boardPieces[7][3] = 13;
        boardPieces[8][4] = 17; boardPieces[7][4] = 13;
        boardPieces[8][5] = 12; boardPieces[7][5] = 13;
        boardPieces[8][6] = 11; boardPieces[7][6] = 13;
        boardPieces[8][7] = 15; boardPieces[7][7] = 13;
        boardPieces[8][8] = 10; boardPieces[7][8] = 14;
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                if (boardPieces[row][col] != 20) {
                    boardHealth[row][col] = unitMaxHealth[boardPieces[row][col]];
                }
            }
        }
        if (enemySide == 0) {
            attackerUnit = 0;
            homeRow = 8;
        } else {
            attackerUnit = 8;
            homeRow = 0;
        }
        casterRow3 = 4;
        lastRow = 4;
        BattleCanvas.cursorRow = 4;
        BattleCanvas.colOffset = 4;
        if (enemySide == 0) {
            BattleCanvas.cursorCol = 0;
            BattleCanvas.lastCursorCol = 0;
        } else {
            BattleCanvas.cursorCol = 8;
            BattleCanvas.lastCursorCol = 8;
        }
        BattleCanvas.cursorPixel[0] = BattleCanvas.cursorCol * 18;
        BattleCanvas.cursorPixel[1] = BattleCanvas.cursorRow * 18;
        if (Archon.sceneCounter == 2) {
            dangerLevel = 7;
            aggression = 5;
            introDelay = 600L;
        } else if (Archon.sceneCounter == 0) {
            dangerLevel = 5;
            aggression = 10;
            introDelay = 300L;
        } else if (Archon.sceneCounter == 1) {
            dangerLevel = 3;
            aggression = 20;
            introDelay = 25L;
        }
        for (int slot = 0; slot < BattleCanvas.sideSlots.length; ++slot) {
            if (Archon.sceneCounter != 2) {
                if (enemySide != 0) {
                    if (slot == 4) {
                        BattleCanvas.sideSlots[slot] = 20;
                    } else {
                        BattleCanvas.sideSlots[slot] = slot;
                    }
                    BattleCanvas.altSlots[slot] = slot;
                } else {
                    if (slot == 4) {
                        BattleCanvas.altSlots[slot] = 20;
                    } else {
                        BattleCanvas.altSlots[slot] = slot;
                    }
                    BattleCanvas.sideSlots[slot] = slot;
                }
            } else if (Archon.sceneCounter == 2 && playerSide == 0) {
                BattleCanvas.sideSlots[slot] = 20;
                BattleCanvas.altSlots[slot] = slot;
            } else if (Archon.sceneCounter == 2 && playerSide == 1) {
                BattleCanvas.altSlots[slot] = 20;
                BattleCanvas.sideSlots[slot] = slot;
            }
        }
        selectedIndex = 0;
        countdown = 12;
        bonusApplied = false;
        paused = !canMove;
        forcedEnd = 0;
        for (int slot = 0; slot < 16; ++slot) {
            moveXs[slot] = 20;
            moveYs[slot] = -18;
            moveCosts[slot] = -18;
        }
        screenState = 445;
    }

    public void resetRound() {
        soundOn = false;
        fireKey = 20;
        heldValueB = 20;
        actionQueued = false;
        pieceHeld = false;
        actionDone = false;
        checkMove = false;
        battleActive = false;
        boardVisible = true;
        inSpellMode = false;
        boardChanged = true;
        captureFlag = false;
        attackActiveRight = false;
        hasSave = false;
        attackPending = false;
        endTurnPending = false;
        defeat = false;
        aiTurn = false;
        cursorDx = 0;
        attackDamage = 0;
        animDelay = 0;
        animFrames2 = 0;
        dragY = -18;
        defenseValue = -18;
        blackCaptureCount = 0;
        bonusPoints = 0;
        mouseX = mouseY = BattleCanvas.screenWidth + 18;
        anchorY = 0;
        anchorX = 0;
        if (enemySide == 0) {
            playerSide = 1;
            activeSlots = sideSlots;
            passiveSlots = altSlots;
        } else {
            playerSide = 0;
            activeSlots = altSlots;
            passiveSlots = sideSlots;
        }
        cursorPixel[0] = cursorCol * 18;
        cursorPixel[1] = cursorRow * 18;
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                elevationGrid[row][col] = 7;
                blackSetup[row][col] = -7;
                emptySetup[row][col] = -1;
            }
        }
        if (Archon.sceneCounter == 2) {
            dangerLevel = 7;
            aggression = 5;
            introDelay = 600L;
        } else if (Archon.sceneCounter == 0) {
            dangerLevel = 5;
            aggression = 10;
            introDelay = 300L;
        } else if (Archon.sceneCounter == 1) {
            dangerLevel = 3;
            aggression = 20;
            introDelay = 25L;
        }
        if (enemySide == 0) {
            attackerUnit = 0;
            homeRow = 8;
        } else {
            attackerUnit = 8;
            homeRow = 0;
        }
        casterRow3 = 4;
        lastRow = 4;
        paused = !canMove;
    }

    private void requestRepaint() {
        repaint();
        serviceRepaints();
    }

    public synchronized void paint(Graphics graphics) {
        flushFrame();
    }

    private void flushFrame() {
        if (!paused2) {
            ++BattleCanvas.blinkTick;
        }
        if (BattleCanvas.blinkTick > 1L) {
            BattleCanvas.blinkTick = 0;
        }
        if (BattleCanvas.blinkTick == 1L && !paused2) {
            ++BattleCanvas.animFrame;
            if (BattleCanvas.animFrame > 3) {
                BattleCanvas.animFrame = 0;
                BattleCanvas.blinkOn = !BattleCanvas.blinkOn;
            }
        }
        Archon.checkMusicTimeout();
        if (!drawing) {
            drawScene(BattleCanvas.bufferGraphics);
        }
        flushGraphics(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
        ++frameTicks;
        if (System.currentTimeMillis() - lastFpsTime > 1000L) {
            counter = frameTicks;
            frameTicks = 0;
            lastFpsTime = System.currentTimeMillis();
        }
        drawing = false;
    }

    public void drawScene(Graphics graphics) {
        drawing = true;
        if (BattleCanvas.paused == canMove) {
            BattleCanvas.paused = !canMove;
            endTurn();
        }
        if (Archon.redrawAll || BattleCanvas.screenState == 1 || BattleCanvas.screenState == 0) {
            for (int row = 0; row < 9; ++row) {
                for (int col = 0; col < 9; ++col) {
                    BattleCanvas.actedCells[row][col] = true;
                }
            }
        }
        if (BattleCanvas.battleActive) {
            Archon.redrawBottom = true;
        }
        Archon.drawBackground(graphics);
        if ((!canMove && !BattleCanvas.battleActive && !BattleCanvas.endTurnPending && !BattleCanvas.defeat && !BattleCanvas.aiTurn && BattleCanvas.screenState != 677) || BattleCanvas.screenState == 445) {
            Archon.fillTiled(graphics, Archon.hazeImage, 0, 0, BattleCanvas.screenWidth, 6);
            Archon.fillTiled(graphics, Archon.hazeImage, 0, 6, 6, 164);
            Archon.fillTiled(graphics, Archon.hazeImage, 170, 6, 6, 164);
            Archon.fillTiled(graphics, Archon.hazeImage, 0, 170, 176, 50);
        }
        if (BattleCanvas.boardVisible) {
            drawBoard(graphics);
            if (BattleCanvas.screenState != 445 && !BattleCanvas.isAnimating) {
                drawHighlights(graphics);
                drawInfoPanel(graphics);
            } else if (BattleCanvas.screenState == 445) {
                redrawQueue();
            }
            if ((endTurnPending || defeat || aiTurn) && GameCanvas2.paused) {
                BattleCanvas.screenState = 717;
            } else if (!canMove && !checkMove && BattleCanvas.screenState == 20) {
                if (actionDone) {
                    animateUnit(graphics);
                } else {
                    beginMove();
                }
                return;
            } else {
                BattleCanvas.musicOn = true;
                if (actionDone) {
                    animateUnit(graphics);
                } else if (checkMove) {
                    int px = 7 + fromRow2 * 18;
                    int py = 7 + fromCol2 * 18;
                    drawSpellIcon(graphics, BattleCanvas.boardState[fromRow2][fromCol2], px, py);
                    drawCursor(graphics);
                    if (BattleCanvas.boardPieces[fromRow2][fromCol2] < 10) {
                        drawUnit(graphics, BattleCanvas.boardPieces[fromRow2][fromCol2], px, py, 5, BattleCanvas.animFrame, false);
                    } else {
                        drawUnit(graphics, BattleCanvas.boardPieces[fromRow2][fromCol2], px, py, 2, BattleCanvas.animFrame, false);
                    }
                }
            }
            graphics.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            if (canMove && BattleCanvas.screenState == 20) {
                Archon.smallFont.drawString(graphics, "Info", BattleCanvas.screenWidth - 33, BattleCanvas.screenHeight - 11);
                Archon.smallFont.drawString(graphics, "Menu", 4, BattleCanvas.screenHeight - 11);
            }
        } else if (BattleCanvas.battleActive) {
            if (!paused2) {
                ++enemyStartOffset;
                ++timeDisplay;
                if (enemyStartOffset > 9999) {
                    enemyStartOffset = cellOffsets[attackerType] + 1;
                }
                if (timeDisplay > 9999) {
                    timeDisplay = cellOffsets[capturedPieceAlt] + 1;
                }
            }
            renderFrame(graphics);
        }
        if (BattleCanvas.inSpellMode && !canMove) {
            drawBoard(graphics);
            drawHighlights(graphics);
            drawInfoPanel(graphics);
            beginMove();
        }
    }

    private void endTurn() {
        if (!canMove) {
            ++selectedIndex;
        }
        if ((canMove && boardVariant == enemySide) || (!canMove && boardVariant == playerSide)) {
            cycleCellStates();
        }
        if (fireKey != 20 && heldValueB != 20) {
            cooldown[boardPieces[attackRow][attackCol]] = fireKey;
            unitRange[boardPieces[attackRow][attackCol]] = heldValueB;
            fireKey = 20;
            heldValueB = 20;
        }
        setPrimaryText("");
        setSecondaryText("");
        cooldown[0] = 0; cooldown[1] = 1; cooldown[2] = 0; cooldown[3] = 1;
        cooldown[4] = 1; cooldown[5] = 0; cooldown[6] = 0; cooldown[7] = 2;
        cooldown[18] = 1; cooldown[10] = 1; cooldown[11] = 0; cooldown[12] = 1;
        cooldown[13] = 0; cooldown[14] = 0; cooldown[15] = 0; cooldown[16] = 1;
        cooldown[17] = 2; cooldown[8] = 1;
        unitRange[0] = 3; unitRange[1] = 4; unitRange[2] = 3; unitRange[3] = 3;
        unitRange[4] = 5; unitRange[5] = 3; unitRange[6] = 4; unitRange[7] = 3;
        unitRange[18] = 15; unitRange[10] = 3; unitRange[11] = 3; unitRange[12] = 4;
        unitRange[13] = 3; unitRange[14] = 3; unitRange[15] = 3; unitRange[16] = 5;
        unitRange[17] = 3; unitRange[8] = 15;
        if (selectedIndex > 5) {
            forcedEnd = 99;
        }
        regenerateUnits();
        if (bonusApplied) {
            --countdown;
        }
        checkVictory(20);
        if (!soundOn) {
            lastCursorCol = BattleCanvas.cursorCol;
            colOffset = BattleCanvas.cursorRow;
        }
        BattleCanvas.cursorCol = lastCursorCol;
        BattleCanvas.cursorRow = colOffset;
        saveGameState();
        soundOn = true;
        Archon.redrawAll = true;
    }

    private static void resolveFight() {
        int attackerPower = BattleCanvas.attackPower[BattleCanvas.attackerType];
        int defenderPower = BattleCanvas.attackPower[BattleCanvas.capturedPieceAlt];
        if (BattleCanvas.attackerType == 13 || BattleCanvas.attackerType == 5) {
            attackerPower /= 2;
        }
        if (BattleCanvas.capturedPieceAlt == 13 || BattleCanvas.capturedPieceAlt == 5) {
            defenderPower /= 2;
        }
        int blackCopy = BattleCanvas.blackMaterial;
        int hpCopy = BattleCanvas.attackerHp;
        int attackerSq = attackerPower * attackerPower;
        int defenderSq = defenderPower * defenderPower;
        int blackSq = blackCopy * blackCopy;
        // The winner is drawn with odds weighted by the squares of health and power
        if (Math.abs(BattleCanvas.random.nextInt()) % (blackSq + attackerSq + (hpCopy * hpCopy + defenderSq)) < blackSq + attackerSq) {
            while (BattleCanvas.attackerHp > 0) {
                BattleCanvas.attackerHp -= BattleCanvas.attackPower[BattleCanvas.attackerType];
                if (Math.abs(BattleCanvas.random.nextInt()) % 4 == 0) {
                    if (BattleCanvas.capturedPieceAlt == 10 || BattleCanvas.capturedPieceAlt == 4) {
                        BattleCanvas.blackMaterial -= BattleCanvas.attackPower[BattleCanvas.capturedPieceAlt] / 5;
                    } else if (BattleCanvas.random.nextInt() < 0) {
                        BattleCanvas.blackMaterial -= BattleCanvas.attackPower[BattleCanvas.capturedPieceAlt];
                    }
                }
            }
        } else {
            while (BattleCanvas.blackMaterial > 0) {
                BattleCanvas.blackMaterial -= BattleCanvas.attackPower[BattleCanvas.capturedPieceAlt];
                if (Math.abs(BattleCanvas.random.nextInt()) % 4 == 0) {
                    if (BattleCanvas.attackerType == 10 || BattleCanvas.attackerType == 4) {
                        BattleCanvas.attackerHp -= BattleCanvas.attackPower[BattleCanvas.attackerType] / 5;
                    } else if (BattleCanvas.random.nextInt() < 0) {
                        BattleCanvas.attackerHp -= BattleCanvas.attackPower[BattleCanvas.attackerType];
                    }
                }
            }
        }
        resolveCollisions();
    }

    private void regenerateUnits() {
        for (int index = 0; index < dxTable.length; ++index) {
            if (BattleCanvas.boardPieces[BattleCanvas.dxTable[index]][BattleCanvas.colOffsets[index]] != 20 && BattleCanvas.boardHealth[BattleCanvas.dxTable[index]][BattleCanvas.colOffsets[index]] < BattleCanvas.unitMaxHealth[BattleCanvas.boardPieces[BattleCanvas.dxTable[index]][BattleCanvas.colOffsets[index]]]) {
                final int[] offsets = BattleCanvas.boardHealth[BattleCanvas.dxTable[index]];
                final int n = BattleCanvas.colOffsets[index];
                offsets[n] += BattleCanvas.unitMaxHealth[BattleCanvas.boardPieces[BattleCanvas.dxTable[index]][BattleCanvas.colOffsets[index]]] / 4;
                if (BattleCanvas.boardHealth[BattleCanvas.dxTable[index]][BattleCanvas.colOffsets[index]] > BattleCanvas.unitMaxHealth[BattleCanvas.boardPieces[BattleCanvas.dxTable[index]][BattleCanvas.colOffsets[index]]]) {
                    BattleCanvas.boardHealth[BattleCanvas.dxTable[index]][BattleCanvas.colOffsets[index]] = BattleCanvas.unitMaxHealth[BattleCanvas.boardPieces[BattleCanvas.dxTable[index]][BattleCanvas.colOffsets[index]]];
                }
            }
        }
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                if ((BattleCanvas.pieceOwner[BattleCanvas.boardPieces[row][col]] == 1 && BattleCanvas.boardState[row][col] < 0) || (BattleCanvas.pieceOwner[BattleCanvas.boardPieces[row][col]] == 0 && BattleCanvas.boardState[row][col] > 0)) {
                    BattleCanvas.boardHealth[row][col] = Math.min(BattleCanvas.unitMaxHealth[BattleCanvas.boardPieces[row][col]], BattleCanvas.boardHealth[row][col] + Math.abs(BattleCanvas.boardState[row][col]) * 5);
                }
            }
        }
    }

    static {
        BattleCanvas.paused = false;
        BattleCanvas.selectedIndex = 0;
        BattleCanvas.soundOn = false;
        BattleCanvas.blinkTick = 0;
        BattleCanvas.bannerTimer = 0;
        BattleCanvas.canMove = false;
        BattleCanvas.boardChanged = false;
        BattleCanvas.musicOn = false;
        BattleCanvas.boardVisible = true;
        BattleCanvas.pieceHeld = false;
        BattleCanvas.inSpellMode = false;
        BattleCanvas.battleActive = false;
        BattleCanvas.checkMove = false;
        BattleCanvas.actionDone = false;
        BattleCanvas.captureFlag = false;
        BattleCanvas.attackPending = false;
        BattleCanvas.defeat = false;
        BattleCanvas.aiTurn = false;
        BattleCanvas.attackActiveRight = false;
        BattleCanvas.hasSave = false;
        BattleCanvas.endTurnPending = false;
        BattleCanvas.teleportMode = false;
        BattleCanvas.healMode = false;
        BattleCanvas.flipBoard = false;
        BattleCanvas.imprisonMode = false;
        BattleCanvas.exchangeMode = false;
        BattleCanvas.attacking = false;
        BattleCanvas.darkSide = false;
        BattleCanvas.lastCursorCol = 0;
        BattleCanvas.colOffset = 0;
        BattleCanvas.paused2 = false;
        BattleCanvas.enemySide = 0;
        BattleCanvas.boardVariant = 0;
        BattleCanvas.elevationGrid = new int[9][9];
        BattleCanvas.blackSetup = new int[9][9];
        BattleCanvas.emptySetup = new int[9][9];
        BattleCanvas.screenState = 20;
        BattleCanvas.actionQueued = false;
        BattleCanvas.blinkOn = false;
        BattleCanvas.drawing = false;
        BattleCanvas.moveXs = new int[32];
        BattleCanvas.moveYs = new int[32];
        BattleCanvas.moveCosts = new int[32];
        BattleCanvas.bestScore = -1;
        BattleCanvas.attackRow = -1;
        BattleCanvas.attackCol = -1;
        BattleCanvas.animFrames = 0;
        BattleCanvas.forcedEnd = 0;
        BattleCanvas.isAnimating = false;
        BattleCanvas.boardPieces = new int[9][9];
        BattleCanvas.boardHealth = new int[9][9];
        BattleCanvas.boardState = new int[9][9];
        BattleCanvas.dangerLevel = 5;
        BattleCanvas.busy = true;
        BattleCanvas.aggression = 10;
        BattleCanvas.introDelay = 300L;
        BattleCanvas.unitMaxHealth = new int[21];
        BattleCanvas.attackPower = new int[21];
        BattleCanvas.unitRange = new int[21];
        BattleCanvas.cooldown = new int[21];
        BattleCanvas.pieceOwner = new int[21];
        BattleCanvas.cellOffsets = new int[21];
        BattleCanvas.sideSlots = new int[7];
        BattleCanvas.altSlots = new int[7];
        BattleCanvas.capturedPieces = new int[] { 20, 20, 20, 20, 20, 20 };
        BattleCanvas.random = new Random(System.currentTimeMillis());
        BattleCanvas.pieceImages = new Image[9];
        BattleCanvas.cursorPixel = new int[] { 0, 0, 0, 0 };
        BattleCanvas.bonusApplied = false;
        BattleCanvas.countdown = 12;
        BattleCanvas.cellState = new int[9][9];
        BattleCanvas.enemyCount = 0;
        BattleCanvas.cursorPhase = 0;
        BattleCanvas.hasLoser = false;
        BattleCanvas.homeRow = -1;
        BattleCanvas.lastRow = -1;
        BattleCanvas.attackerUnit = -1;
        BattleCanvas.casterRow3 = -1;
        BattleCanvas.inactiveState = 0;
        BattleCanvas.actedCells = new boolean[9][9];
        BattleCanvas.counter = 0;
        BattleCanvas.frameTicks = 0;
        BattleCanvas.lastFpsTime = 0L;
    }
}
