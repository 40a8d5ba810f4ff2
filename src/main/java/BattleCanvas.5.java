import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements Runnable {

    private static int frameCount;

    public static StringBuffer messageBuffer = new StringBuffer(64);

    public static boolean canMove = false;

    public static boolean boardVisible = true;
    public static boolean pieceHeld = false;
    public static boolean inSpellMode = false;
    public static boolean battleActive = false;
    public static boolean checkMove = false;
    public static boolean actionDone = false;
    public static boolean fireOn = false;
    public static boolean captureFlag = false;
    public static boolean defeat = false;
    public static boolean aiTurn = false;
    public static boolean endTurnPending = false;
    public static boolean teleportMode = false;
    public static boolean healMode = false;
    public static boolean flipBoard = false;
    public static boolean imprisonMode = false;
    public static boolean exchangeMode = false;
    public static boolean attacking = false;
    public static boolean darkSide = false;

    public static int screenWidth;
    public static int screenHeight;

    public static int cursorCol;
    public static int cursorRow;

    private static int fromRow2;
    private static int fromCol2;
    private static int toRow;
    private static int toCol;

    private static int lastCursorCol = 0;

    private static int colOffset = 0;

    public static int hoverTile;

    private int capturedUnit;

    private int capturedHealth;

    private int fromPixelX;

    private int nextCol;

    private int dragOffsetX;

    private int frameH;

    public static int spellIndex;

    private int fireKey;

    public static boolean paused2 = false;
    private static int idleCounter = 125;

    public static int attackerType;
    public static int blackMaterial;
    public static int cursorX;
    public static int cursorY;
    public static int cursorDirection;
    public static int cursorDx;
    public static int attackDamage;
    public static int defenseValue;
    public static int dragY;
    public static int bonusPoints;
    public static int blackCaptureCount;
    public static int enemyTimer;
    public static int enemyStartOffset;

    public static int casterRow;
    public static int casterCol;

    private static int animX;
    private static int animY;

    private static int timeDisplay;
    private static int casterCol2;
    private static int casterRow2;

    public static int enemySide = 0;
    public static int playerSide;

    public static int cursorMode = 0;

    static final String[] unitNames = {"Archer", "Genie", "Golem", "Valkyrie", "Phoenix", "Soldier", "Unicorn", "Wizard",
            "Water", "Shading Cycle", "Banshee", "Basilisk", "Dragon", "Goblin", "Manticore", "Troll", "Shapeshifter",
            "Sorceress", "Fire", "Power Point"};

    public static int screenState = 20;

    private static int attackerRow = -1;
    private static int attackerCol = -1;

    private static int fadeStep = 18;

    private Archon archon;

    public static final int[] dxTable = new int[]{
        0,
        4,
        4,
        4,
        8
    };

    public static final int[] colOffsets = new int[]{
        4,
        0,
        4,
        8,
        4
    };

    public static int[][] boardPieces = new int[9][9];

    public static int[][] boardHealth = new int[9][9];

    private static long idleTicks = 0L;

    public static int[] unitMaxHealth = new int[21];

    public static int[] cooldown = new int[21];

    public static int[] pieceOwner = new int[21];

    public static int[] moveStep = new int[21];

    public static int[] moveDistance = new int[21];

    public static int[] cellOffsets = new int[21];

    public static int[] alertFlags = new int[7];
    public static int[] alertFlagsAlt = new int[7];

    static Image tileImage;

    public boolean exiting = false;
    private static boolean boardDirty = true;

    public static int[] cursorPixel = new int[]{
        0,
        0,
        0,
        0
    };
    private static long holdStartMillis = 0L;
    private static boolean running = false;
    private static int keyAction = 0;
    private static int enemyCount = 0;
    private static int cursorPhase = 0;

    public static int attackerUnit = -1;
    public static int casterRow3 = -1;
    private static boolean[][] actedCells = new boolean[9][9];
    private static int counter = 0;

    // Draws one 18-pixel icon for the given level from the third row of the tile sheet.
    private static void drawCycleIndicator(Graphics graphics, int level, int x, int y) {
        graphics.setClip(x, y, 18, fadeStep);
        switch (level) {
            case -7:
                graphics.drawImage(tileImage, x, y - 36, 20);
                break;
            case -6:
                graphics.drawImage(tileImage, x - 18, y - 36, 20);
                break;
            case -5:
            case -4:
                graphics.drawImage(tileImage, x - 36, y - 36, 20);
                break;
            case -3:
            case -2:
                graphics.drawImage(tileImage, x - 54, y - 36, 20);
                break;
            case -1:
            case 0:
            case 1:
                graphics.drawImage(tileImage, x - 72, y - 36, 20);
                break;
            case 2:
            case 3:
                graphics.drawImage(tileImage, x - 90, y - 36, 20);
                break;
            case 4:
            case 5:
                graphics.drawImage(tileImage, x - 108, y - 36, 20);
                break;
            case 6:
                graphics.drawImage(tileImage, x - 126, y - 36, 20);
                break;
            case 7:
                graphics.drawImage(tileImage, x - 144, y - 36, 20);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    protected void keyPressed(int keyCode) {
        try {
            showMessage("");
            if (actionDone || exiting) {
                return;
            }
            if (screenState != 20 && screenState != 445) {
                return;
            }
            if (screenState == 445) {
                screenState = 20;
                return;
            }
            if (keyCode == Archon.keySoftLeft) {
                if (boardVisible) {
                    boardVisible = false;
                    pieceHeld = true;
                    hoverTile = boardPieces[cursorCol][cursorRow];
                    if (hoverTile < 0) {
                        hoverTile = 0;
                    }
                    if (hoverTile == 20) {
                        hoverTile = 9;
                        for (int index = 0; index < 5; index++) {
                            if (cursorCol == dxTable[index] && cursorRow == colOffsets[index]) {
                                hoverTile = 19;
                            }
                        }
                    }
                    archon.showScreen(96);
                } else if (battleActive && !paused2) {
                    holdStartMillis = System.currentTimeMillis();
                    running = true;
                }
            } else if (keyCode == Archon.keySoftRight) {
                if (!boardVisible) {
                    pieceHeld = false;
                    inSpellMode = false;
                    if (battleActive) {
                        paused2 = !paused2;
                        idleCounter = 125;
                        return;
                    }
                    boardVisible = true;
                    return;
                }
                if (defeat || endTurnPending || aiTurn) {
                    endBattle();
                }
                fireOn = false;
                leaveBattle();
                resetBoard();
                archon.showScreen(0);
                return;
            }
            if (!canMove && !battleActive && !pieceHeld) {
                return;
            }
            if (boardVisible) {
                if (keyCode != Archon.keyRight && keyCode != 54) {
                    if (keyCode != Archon.keyLeft && keyCode != 52) {
                        if (keyCode != Archon.keyDown && keyCode != 56) {
                            if (keyCode != Archon.keyUp && keyCode != 50) {
                                if (keyCode == 55) {
                                    if (cursorCol > 0) {
                                        cursorCol--;
                                    }
                                    if (cursorRow < 8) {
                                        cursorRow++;
                                    }
                                } else if (keyCode == 57) {
                                    if (cursorCol < 8) {
                                        cursorCol++;
                                    }
                                    if (cursorRow < 8) {
                                        cursorRow++;
                                    }
                                } else if (keyCode == 51) {
                                    if (cursorCol < 8) {
                                        cursorCol++;
                                    }
                                    if (cursorRow > 0) {
                                        cursorRow--;
                                    }
                                } else if (keyCode == 49) {
                                    if (cursorCol > 0) {
                                        cursorCol--;
                                    }
                                    if (cursorRow > 0) {
                                        cursorRow--;
                                    }
                                } else if (keyCode == Archon.keyFire || keyCode == 53) {
                                    if (cursorCol * 18 != cursorPixel[0] || cursorRow * 18 != cursorPixel[1]) {
                                        return;
                                    }
                                    int onPowerPoint = 0;
                                    if (!healMode && !imprisonMode && !exchangeMode && !flipBoard && !attacking && !teleportMode) {
                                        cursorMode = 0;
                                    } else {
                                        cursorMode++;
                                    }
                                    showMessage("");
                                    lastCursorCol = cursorCol;
                                    colOffset = cursorRow;
                                    for (int index = 0; index < dxTable.length; index++) {
                                        if (cursorCol == dxTable[index] && cursorRow == colOffsets[index]) {
                                            onPowerPoint = 1;
                                        }
                                    }
                                    if (onPowerPoint != 0 && (healMode || imprisonMode || attacking || exchangeMode || teleportMode)
                                            || (teleportMode && !checkMove || exchangeMode) && (boardPieces[cursorCol][cursorRow] == 20
                                            || boardPieces[fromRow2][fromCol2] == 20 && messageBuffer.toString() != "Teleport unit to?")) {
                                        if ((teleportMode && !checkMove || exchangeMode)
                                                && (boardPieces[cursorCol][cursorRow] == 20 || boardPieces[fromRow2][fromCol2] == 20)) {
                                            showMessage("Square is empty");
                                        } else {
                                            showMessage("Not on Power Points");
                                        }
                                        if (enemySide == 0) {
                                            if (healMode) {
                                                alertFlags[1] = 1;
                                            } else if (imprisonMode) {
                                                alertFlags[0] = 0;
                                            } else if (attacking) {
                                                alertFlags[6] = 6;
                                            } else if (exchangeMode) {
                                                alertFlags[4] = 4;
                                            } else if (teleportMode) {
                                                alertFlags[2] = 2;
                                            }
                                        } else if (healMode) {
                                            alertFlagsAlt[1] = 1;
                                        } else if (imprisonMode) {
                                            alertFlagsAlt[0] = 0;
                                        } else if (attacking) {
                                            alertFlagsAlt[6] = 6;
                                        } else if (exchangeMode) {
                                            alertFlagsAlt[4] = 4;
                                        } else if (teleportMode) {
                                            alertFlagsAlt[2] = 2;
                                        }
                                        finishTurn(true);
                                        teleportMode = false;
                                        exchangeMode = false;
                                        attacking = false;
                                        imprisonMode = false;
                                        healMode = false;
                                        checkMove = false;
                                        actionDone = false;
                                        inSpellMode = false;
                                        return;
                                    }
                                    if (healMode) {
                                        if (pieceOwner[boardPieces[cursorCol][cursorRow]] == enemySide
                                                && boardHealth[cursorCol][cursorRow] < unitMaxHealth[boardPieces[cursorCol][cursorRow]]
                                                && boardPieces[cursorCol][cursorRow] != 16) {
                                            healMode = false;
                                            boardHealth[cursorCol][cursorRow] = unitMaxHealth[boardPieces[cursorCol][cursorRow]];
                                            attackerRow = cursorCol;
                                            attackerCol = cursorRow;
                                            screenState = 1;
                                            return;
                                        }
                                        healMode = false;
                                        if (enemySide == 0) {
                                            alertFlags[1] = 1;
                                        } else {
                                            alertFlagsAlt[1] = 1;
                                        }
                                        if (pieceOwner[boardPieces[cursorCol][cursorRow]] != enemySide) {
                                            showMessage("Must be own unit");
                                        } else {
                                            showMessage("Health already full");
                                        }
                                        finishTurn(true);
                                        return;
                                    }
                                    if (darkSide) {
                                        int nextToCaster = 0;
                                        for (int col = attackerUnit - 1; col <= attackerUnit + 1; col++) {
                                            for (int row = casterRow3 - 1; row <= casterRow3 + 1; row++) {
                                                if (cursorCol == col && cursorRow == row) {
                                                    nextToCaster = 1;
                                                }
                                            }
                                        }
                                        if (onPowerPoint == 0 && boardPieces[cursorCol][cursorRow] == 20 && nextToCaster != 0) {
                                            inSpellMode = false;
                                            boardVisible = true;
                                            checkMove = false;
                                            darkSide = false;
                                            if (enemySide == 0) {
                                                alertFlags[5] = 20;
                                            } else {
                                                alertFlagsAlt[5] = 20;
                                            }
                                            screenState = 5;
                                            return;
                                        }
                                        if (nextToCaster == 0) {
                                            showMessage("Must be next to caster");
                                        } else if (boardPieces[cursorCol][cursorRow] != 20) {
                                            showMessage("Square must be empty");
                                        } else {
                                            showMessage("Not on Power Points");
                                        }
                                        if (enemySide == 0) {
                                            alertFlags[5] = 5;
                                        } else {
                                            alertFlagsAlt[5] = 5;
                                        }
                                        darkSide = false;
                                        checkMove = false;
                                        actionDone = false;
                                        inSpellMode = false;
                                        finishTurn(true);
                                        return;
                                    }
                                    if (imprisonMode) {
                                        if (pieceOwner[boardPieces[cursorCol][cursorRow]] == playerSide) {
                                            casterCol2 = cursorCol;
                                            casterRow2 = cursorRow;
                                            screenState = 0;
                                            imprisonMode = false;
                                            return;
                                        }
                                        imprisonMode = false;
                                        if (enemySide == 0) {
                                            alertFlags[0] = 0;
                                        } else {
                                            alertFlagsAlt[0] = 0;
                                        }
                                        if (pieceOwner[boardPieces[cursorCol][cursorRow]] == enemySide) {
                                            showMessage("Can't Imprison own unit");
                                        } else {
                                            showMessage("Square is empty");
                                        }
                                        finishTurn(true);
                                        return;
                                    }
                                    if (teleportMode && cursorMode < 2) {
                                        showMessage("Teleport unit to?");
                                        cursorMode = 12;
                                    } else if (exchangeMode && cursorMode < 2) {
                                        showMessage("Exchange unit with?");
                                        cursorMode = 12;
                                    }
                                    if (!checkMove && boardPieces[cursorCol][cursorRow] >= 0
                                            && pieceOwner[boardPieces[cursorCol][cursorRow]] != enemySide) {
                                        showMessage(unitDescriptions[boardPieces[cursorCol][cursorRow]]);
                                    }
                                    if (!checkMove && boardPieces[cursorCol][cursorRow] >= 0
                                            && (pieceOwner[boardPieces[cursorCol][cursorRow]] == enemySide || exchangeMode)
                                            && (cursorCol != casterRow || cursorRow != casterCol)) {
                                        try {
                                            Thread.sleep(50L);
                                        } catch (InterruptedException ex) {}
                                        checkMove = true;
                                        fromRow2 = cursorCol;
                                        fromCol2 = cursorRow;
                                        fromPixelX = 7 + fromRow2 * 18;
                                        dragOffsetX = 7 + fromCol2 * 18;
                                    } else if (checkMove) {
                                        if (!exchangeMode && pieceOwner[boardPieces[cursorCol][cursorRow]] == enemySide
                                                && (cursorCol != fromRow2 || cursorRow != fromCol2)) {
                                            showMessage("Can't attack own unit");
                                            if (teleportMode) {
                                                if (enemySide == 0) {
                                                    alertFlags[2] = 2;
                                                } else {
                                                    alertFlagsAlt[2] = 2;
                                                }
                                                teleportMode = false;
                                            } else if (attacking) {
                                                if (enemySide == 0) {
                                                    alertFlags[6] = 6;
                                                } else {
                                                    alertFlagsAlt[6] = 6;
                                                }
                                                attacking = false;
                                            }
                                            checkMove = false;
                                            actionDone = false;
                                            inSpellMode = false;
                                            finishTurn(true);
                                            return;
                                        }
                                        if (cursorCol == fromRow2 && cursorRow == fromCol2 && cursorMode == 0
                                                && (cursorCol != attackerUnit || cursorRow != casterRow3)) {
                                            showMessage("Deselected");
                                        }
                                        if (boardPieces[cursorCol][cursorRow] != 20
                                                && pieceOwner[boardPieces[cursorCol][cursorRow]] == pieceOwner[boardPieces[fromRow2][fromCol2]]
                                                && !exchangeMode) {
                                            if (pieceOwner[boardPieces[cursorCol][cursorRow]] == pieceOwner[boardPieces[fromRow2][fromCol2]]
                                                    && cooldown[boardPieces[fromRow2][fromCol2]] == 2) {
                                                int hasSpell = 0;
                                                for (int index = 0; index < alertFlags.length; index++) {
                                                    if (enemySide == 0 && alertFlags[index] != 20) {
                                                        hasSpell = 1;
                                                    }
                                                    if (enemySide == 1 && alertFlagsAlt[index] != 20) {
                                                        hasSpell = 1;
                                                    }
                                                    if (hasSpell != 0) {
                                                        break;
                                                    }
                                                }
                                                if (hasSpell != 0) {
                                                    spellIndex = 0;
                                                    inSpellMode = true;
                                                    boardVisible = false;
                                                    archon.showScreen(24);
                                                } else {
                                                    showMessage("No spells left!");
                                                    checkMove = false;
                                                    actionDone = false;
                                                }
                                            } else {
                                                checkMove = false;
                                                actionDone = false;
                                            }
                                        } else {
                                            toRow = cursorCol;
                                            toCol = cursorRow;
                                            nextCol = 7 + toRow * 18;
                                            frameH = 7 + toCol * 18;
                                            if (!attacking) {
                                                capturedUnit = boardPieces[fromRow2][fromCol2];
                                                capturedHealth = boardHealth[fromRow2][fromCol2];
                                            }
                                            if (tryMove(fromRow2, fromCol2, toRow, toCol, true)) {
                                                actionDone = true;
                                                if (capturedUnit != 18 && capturedUnit != 8) {
                                                    boardPieces[fromRow2][fromCol2] = 20;
                                                    boardHealth[fromRow2][fromCol2] = 0;
                                                } else {
                                                    attacking = false;
                                                }
                                                actedCells[cursorCol][cursorRow] = true;
                                                recordMove("");
                                                refreshStatus("");
                                            } else {
                                                checkMove = false;
                                            }
                                        }
                                    } else if (cursorCol == casterRow && cursorRow == casterCol && !canLeavePrison(cursorCol, cursorRow)) {
                                        showMessage("Imprisoned!");
                                        checkMove = false;
                                        actionDone = false;
                                    }
                                }
                            } else if (cursorRow > 0) {
                                cursorRow--;
                            }
                        } else if (cursorRow < 8) {
                            cursorRow++;
                        }
                    } else if (cursorCol > 0) {
                        cursorCol--;
                    }
                } else if (cursorCol < 8) {
                    cursorCol++;
                }
                if (keyCode != Archon.keyFire && keyCode != 53) {
                    boardDirty = isSelectable(cursorCol, cursorRow);
                }
                return;
            }
            if (!battleActive) {
                return;
            }
            if (blackMaterial <= 0) {
                cursorDx = 0;
                attackDamage = 0;
                return;
            }
            if (keyCode == Archon.keyRight || keyCode == 54) {
                cursorDx = moveStep[attackerType];
                if (!paused2) {
                    cursorDirection = 5;
                }
                return;
            }
            if (keyCode == Archon.keyLeft || keyCode == 52) {
                cursorDx = -moveStep[attackerType];
                if (!paused2) {
                    cursorDirection = 2;
                }
                return;
            }
            if (keyCode == Archon.keyDown || keyCode == 56) {
                attackDamage = moveStep[attackerType];
                if (!paused2) {
                    cursorDirection = 6;
                }
                return;
            }
            if (keyCode == Archon.keyUp || keyCode == 50) {
                attackDamage = -moveStep[attackerType];
                if (!paused2) {
                    cursorDirection = 1;
                }
                return;
            }
            if (keyCode == 49) {
                attackDamage = -moveStep[attackerType];
                cursorDx = -moveStep[attackerType];
                if (!paused2) {
                    cursorDirection = 2;
                }
                return;
            }
            if (keyCode == 51) {
                attackDamage = -moveStep[attackerType];
                cursorDx = moveStep[attackerType];
                if (!paused2) {
                    cursorDirection = 5;
                }
                return;
            }
            if (keyCode == 55) {
                attackDamage = moveStep[attackerType];
                cursorDx = -moveStep[attackerType];
                if (!paused2) {
                    cursorDirection = 2;
                }
                return;
            }
            if (keyCode == 57) {
                attackDamage = moveStep[attackerType];
                cursorDx = moveStep[attackerType];
                if (!paused2) {
                    cursorDirection = 5;
                }
                return;
            }
            if (!paused2) {
                if (keyCode != Archon.keyFire && keyCode != 53) {
                    return;
                }
                beginMove();
                return;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void beginMove() {
        if (enemyStartOffset < cellOffsets[attackerType]) {
            return;
        }
        enemyStartOffset = 0;
        if (animX < cursorX) {
            cursorDirection = 2;
        } else {
            cursorDirection = 5;
        }
        if (Math.abs(cursorY - animY) > Math.abs(cursorX - animX)) {
            if (animY < cursorY) {
                cursorDirection = 1;
            } else {
                cursorDirection = 6;
            }
        }
        if (attackerType != 10) {
            cursorDx = 0;
            attackDamage = 0;
        }
        defenseValue = cursorX;
        dragY = cursorY;
        if (cursorDirection == 5) {
            bonusPoints = moveDistance[attackerType];
            blackCaptureCount = 0;
        } else if (cursorDirection == 2) {
            bonusPoints = -moveDistance[attackerType];
            blackCaptureCount = 0;
        } else if (cursorDirection == 6) {
            bonusPoints = 0;
            blackCaptureCount = moveDistance[attackerType];
        } else if (cursorDirection == 1) {
            bonusPoints = 0;
            blackCaptureCount = -moveDistance[attackerType];
        }
        cursorDirection = 8 + cursorDirection;
        captureFlag = true;
        enemyTimer = 0;
    }
}
