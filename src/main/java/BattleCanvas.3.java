import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements Runnable {
    private static int boardOrigin = 25;
    private static int bannerTimer;
    private static int midRow;
    private static int leftRow;
    private static int bottomCol;
    public static boolean boardChanged;
    public static boolean gameOver = false;
    public static boolean selectionActive;
    public static boolean captureFlag;
    public static boolean attackPending;
    public static boolean attackActiveRight;
    public static boolean hasSave;
    public static boolean spellActive;
    public static boolean teleportMode;
    public static int screenWidth;
    public static int screenHeight;
    private static int boardWidth = 169;
    private static int boardHeight = 169;
    private static int stepCount;
    private static int toRow;
    private static int toCol;
    private static int colOffset = 0;
    public static int animFrame;
    private int capturedUnit;
    private int capturedHealth;
    private static int fromPiece;
    private static int savedPieceAlt;
    private int shakeAmount;
    public static boolean paused2 = false;
    private static int idleCounter = 125;
    public static int attackerType;
    public static int blackMaterial;
    public static int cursorX;
    public static int cursorY;
    public static int leftBarX;
    public static int minRange;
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
    private static int capturedPieceAlt;
    private static int attackerHp;
    private static int animX;
    private static int animY;
    private static int imageW;
    private static int enemyBarX;
    private static int animStep;
    private static int animDelay;
    private static int animFrames2;
    private static int mouseX;
    private static int mouseY;
    private static int anchorX;
    private static int anchorY;
    private static int hoverRow;
    private static int capturedStartOffset;
    private static int casterCol2;
    private static int casterRow2;
    private static int turnPhase;
    public static int enemySide = 0;
    public static int playerSide;
    public static int screenState = 20;
    private static boolean actionQueued = false;
    private static int timeDisplay = 0;
    public static boolean fadeAnim = false;
    public static int boardCols = 9;
    public static int boardRows = 9;
    public static int[][] boardPieces = new int[9][9];
    public static int[][] boardHealth = new int[9][9];
    public static int[][] boardState = new int[9][9];
    private static int[][] nextMap;
    private static int[][] curTileMap;
    private static int[][] baseTiles;
    private static int[][] midTiles;
    private static int[][] tempMapE;
    public static int[][] activeTiles;
    private static long elapsedTime = 0L;
    private static long frameTime = 0L;
    private static boolean running = false;
    private static int curCol;
    private static int curRow;
    private static int goalX;
    private static int goalY;
    private static boolean busy = true;
    private static int prevX = 0;
    private static int lastAction = 0;
    private static long delayMs = 1000L;
    public static int[] unitMaxHealth = new int[21];
    public static int[] attackPower = new int[21];
    public static int[] cooldown = new int[21];
    public static int[] pieceOwner = new int[21];
    public static int[] moveStep = new int[21];
    public static int[] cellOffsets = new int[21];
    public static Random random = new Random(System.currentTimeMillis());
    static Image tileImage;
    private static boolean flashing = false;
    private static int pendingMoves = 0;
    private static int enemyFlashTimer = 0;
    private static int tickCount = 0;

    private void cycleCellStates() {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // Advance every cell one step along its light/dark cycle
                switch (boardState[row][col]) {
                    case -6:
                        boardState[row][col] = -4;
                        break;
                    case -5:
                        boardState[row][col] = -6;
                        break;
                    case -4:
                        boardState[row][col] = -2;
                        break;
                    case -3:
                        boardState[row][col] = -5;
                        break;
                    case -2:
                        boardState[row][col] = 1;
                        break;
                    case -1:
                        boardState[row][col] = -3;
                        break;
                    case 1:
                        boardState[row][col] = 3;
                        break;
                    case 2:
                        boardState[row][col] = -1;
                        break;
                    case 3:
                        boardState[row][col] = 5;
                        break;
                    case 4:
                        boardState[row][col] = 2;
                        break;
                    case 5:
                        boardState[row][col] = 6;
                        break;
                    case 6:
                        boardState[row][col] = 4;
                }
            }
        }

        checkCenterTile();
    }

    private void checkCenterTile() {
        if (boardState[4][4] == 6 || boardState[4][4] == -6) {
            if (playerSide == 1 && casterCol2 > -1 && casterRow2 > -1
                    && boardState[4][4] == -6) {
                casterCol2 = -1;
                casterRow2 = -1;
            } else if (enemySide == 1 && casterRow > -1 && casterCol > -1
                    && boardState[4][4] == -6) {
                casterRow = -1;
                casterCol = -1;
            } else if (playerSide == 0 && casterCol2 > -1 && casterRow2 > -1
                    && boardState[4][4] == 6) {
                casterCol2 = -1;
                casterRow2 = -1;
            } else if (enemySide == 0 && casterRow > -1 && casterCol > -1
                    && boardState[4][4] == 6) {
                casterRow = -1;
                casterCol = -1;
            }
        }

    }

    private void renderFrame(Graphics g) {
        if (boardChanged) {
            setupLevel();
            boardChanged = false;
            gameOver = false;
            elapsedTime = System.currentTimeMillis();
            running = false;
            curTileMap = baseTiles;
            nextMap = midTiles;
            activeTiles = curTileMap;
            actionQueued = false;
            fadeAnim = false;
            paused2 = false;
            prevX = animX;
            lastAction = animY;
            busy = true;
            setAiState(2, true);
            pendingMoves = 0;
            enemyFlashTimer = 0;
            Archon.redrawAll = true;
        }

        // Every few seconds the arena flickers between two layouts, then switches to the next one
        if (running && screenState != 677) {
            if (activeTiles == curTileMap) {
                activeTiles = nextMap;
            } else {
                activeTiles = curTileMap;
            }
            if (System.currentTimeMillis() - frameTime > 400L) {
                elapsedTime = System.currentTimeMillis();
                running = false;
                curTileMap = nextMap;
                if (nextMap == baseTiles) {
                    nextMap = midTiles;
                } else if (nextMap == midTiles) {
                    nextMap = tempMapE;
                } else {
                    nextMap = baseTiles;
                }

                activeTiles = curTileMap;
            }
        } else if (System.currentTimeMillis() - elapsedTime > 5000) {
            frameTime = System.currentTimeMillis();
            running = true;
        }

        if (screenState == 20 && !paused2) {
            updateAi();
            updateBoardState();
        }
        animateBattleRoutines(g);
    }

    // Pushes the attacker back when one of its corner cells is blocked
    public static void nudgeSelection() {
        if (activeTiles[leftRow][midRow] < 3 || activeTiles[leftRow][bottomCol] < 3
                || activeTiles[bannerTimer][midRow] < 3
                || activeTiles[bannerTimer][bottomCol] < 3 || activeTiles[bannerTimer][bottomCol] < 3
                || activeTiles[leftRow][bottomCol] < 3 || activeTiles[bannerTimer][midRow] < 3
                || activeTiles[leftRow][midRow] < 3) {
            if (cursorDirection == 6) {
                cursorY--;
            } else if (cursorDirection == 1) {
                cursorY++;
            } else if (cursorDirection == 5) {
                cursorX--;
            } else if (cursorDirection == 2) {
                cursorX++;
            }
        }

    }

    // Pushes the defender back out of a blocked cell
    public static void nudgeTarget() {
        if (activeTiles[curCol][curRow] < 3) {
            if (animStep == 6) {
                animY -= moveStep[capturedPieceAlt] * 2;
            } else if (animStep == 1) {
                animY += moveStep[capturedPieceAlt] * 2;
            } else if (animStep == 5) {
                animX -= moveStep[capturedPieceAlt] * 2;
            } else if (animStep == 2) {
                animX += moveStep[capturedPieceAlt] * 2;
            }

            curCol = pixelToCol(animX);
            curRow = pixelToRow(animY);
            goalX = animX;
            goalY = animY;
            animDelay = 0;
            animFrames2 = 0;
            setAiState(2, true);
        }

    }

    private void setupLevel() {
        enemyStartOffset = cellOffsets[attackerType] - boardOrigin;
        capturedStartOffset = cellOffsets[capturedPieceAlt] - boardOrigin;
        captureFlag = false;
        attackActiveRight = false;
        defenseValue = -18;
        dragY = -18;
        mouseX = mouseY = screenWidth;
        bonusPoints = 0;
        blackCaptureCount = 0;
        anchorX = 0;
        anchorY = 0;
        if (pieceOwner[capturedUnit] == playerSide) {
            capturedPieceAlt = capturedUnit;
            attackerHp = capturedHealth;
            attackerType = boardPieces[toRow][toCol];
            blackMaterial = boardHealth[toRow][toCol];
        } else {
            attackerType = capturedUnit;
            blackMaterial = capturedHealth;
            capturedPieceAlt = boardPieces[toRow][toCol];
            attackerHp = boardHealth[toRow][toCol];
        }

        fromPiece = capturedPieceAlt;
        savedPieceAlt = attackerType;
        if (attackerType == 16) {
            attackerType = capturedPieceAlt;
            blackMaterial = attackerHp;
            attackPending = true;
            hasSave = false;
        } else if (capturedPieceAlt == 16) {
            capturedPieceAlt = attackerType;
            attackerHp = blackMaterial;
            hasSave = true;
            attackPending = false;
        } else {
            hasSave = false;
            attackPending = false;
        }

        if (pieceOwner[capturedPieceAlt] == 0 && !hasSave) {
            enemyBarX = 38;
            minRange = 111;
            leftBarX = screenWidth - 44;
            imageW = 32;
            animX = 25;
            cursorX = 133;
            animY = 79;
            cursorY = 79;
            animStep = 5;
            cursorDirection = 2;
        } else {
            enemyBarX = 111;
            minRange = 38;
            leftBarX = 32;
            imageW = screenWidth - 44;
            cursorX = 25;
            animX = 133;
            animY = 79;
            cursorY = 79;
            cursorDirection = 5;
            animStep = 2;
        }

        goalX = animX;
        goalY = animY;
        if (enemySide == 0) {
            blackMaterial += (boardState[toRow][toCol] + 7) * 5;
            attackerHp += (7 - boardState[toRow][toCol]) * 5;
        } else {
            attackerHp += (boardState[toRow][toCol] + 7) * 5;
            blackMaterial += (7 - boardState[toRow][toCol]) * 5;
        }

        if (boardState[toRow][toCol] < 0) {
            shakeAmount = 18;
        } else {
            shakeAmount = 0;
        }

        // Random floor tiles, then up to three layers of obstacles (tile 0-2) inside the border
        int[][] layout = new int[boardCols][boardRows];
        int roll;

        for (int col = 0; col < boardCols; ++col) {
            for (int row = 0; row < boardRows; ++row) {
                roll = Math.abs(random.nextInt()) % 100;
                if (roll > 60) {
                    layout[col][row] = 3;
                } else if (roll <= 60 && roll > 20) {
                    layout[col][row] = 4;
                } else if (roll <= 20 && roll > 10) {
                    layout[col][row] = 5;
                } else if (roll <= 10 && roll > 5) {
                    layout[col][row] = 6;
                } else if (roll <= 5) {
                    layout[col][row] = 7;
                }

                baseTiles[col][row] = layout[col][row];
                midTiles[col][row] = layout[col][row];
                tempMapE[col][row] = layout[col][row];
                if (col > 0 && col < boardCols - 1 && row > 0 && row < boardRows - 1) {
                    roll = Math.abs(random.nextInt()) % 100;
                    if (roll <= 8 && roll > 5) {
                        baseTiles[col][row] = 0;
                    } else if (roll <= 5 && roll > 2) {
                        baseTiles[col][row] = 1;
                    } else if (roll <= 2) {
                        baseTiles[col][row] = 2;
                    }

                    roll = Math.abs(random.nextInt()) % 100;
                    if (roll <= 8 && roll > 5 && baseTiles[col][row] > 2) {
                        midTiles[col][row] = 0;
                    } else if (roll <= 5 && roll > 2 && baseTiles[col][row] > 2) {
                        midTiles[col][row] = 1;
                    } else if (roll <= 2 && baseTiles[col][row] > 2) {
                        midTiles[col][row] = 2;
                    }

                    roll = Math.abs(random.nextInt()) % 100;
                    if (roll <= 8 && roll > 5 && baseTiles[col][row] > 2
                            && midTiles[col][row] > 2) {
                        tempMapE[col][row] = 0;
                    } else if (roll <= 5 && roll > 2 && baseTiles[col][row] > 2
                            && midTiles[col][row] > 2) {
                        tempMapE[col][row] = 1;
                    } else if (roll <= 2 && baseTiles[col][row] > 2 && midTiles[col][row] > 2) {
                        tempMapE[col][row] = 2;
                    }
                }

                roll = Math.abs(random.nextInt()) % 5 + 3;
                baseTiles[1][4] = roll;
                midTiles[1][4] = roll;
                tempMapE[1][4] = roll;
                roll = Math.abs(random.nextInt()) % 5 + 3;
                tempMapE[7][4] = roll;
                baseTiles[7][4] = roll;
                midTiles[7][4] = roll;
                activeTiles = baseTiles;
            }
        }

        enemyStartOffset = cellOffsets[attackerType] - boardOrigin;
        capturedStartOffset = cellOffsets[capturedPieceAlt] - boardOrigin;
        captureFlag = false;
        attackActiveRight = false;
    }

    private static synchronized void resolveCollisions() {
        boolean attackerShotHit = false;
        int dx;
        int dy;
        if (cursorX > animX) {
            dx = cursorX - animX;
        } else {
            dx = animX - cursorX;
        }

        if (cursorY > animY) {
            dy = cursorY - animY;
        } else {
            dy = animY - cursorY;
        }

        if (attackerType != 10 && attackerType != 4 && (capturedPieceAlt != 4 || !attackActiveRight)) {
            if (attackerType != 5 && attackerType != 13) {
                if (animX > defenseValue - 9 && animX < defenseValue + 9 && animY > dragY - 9
                        && animY < dragY + 9) {
                    attackerHp -= attackPower[attackerType];
                    attackerShotHit = true;
                }
            } else if (captureFlag) {
                if (cursorDirection == 13 && animX > cursorX && animX <= cursorX + 27
                        && animY >= cursorY - 9 && animY <= cursorY + 9) {
                    attackerHp -= attackPower[attackerType];
                    attackerShotHit = true;
                } else if (cursorDirection == 10 && animX < cursorX && animX >= cursorX - 27
                        && animY >= cursorY - 9 && animY <= cursorY + 9) {
                    attackerHp -= attackPower[attackerType];
                    attackerShotHit = true;
                } else if (cursorDirection == 9 && animY < cursorY && animY >= cursorY - 27
                        && animX >= cursorX - 9 && animX <= cursorX + 9) {
                    attackerHp -= attackPower[attackerType];
                    attackerShotHit = true;
                } else if (cursorDirection == 14 && animY > cursorY && animY <= cursorY + 27
                        && animX >= cursorX - 9 && animX <= cursorX + 9) {
                    attackerHp -= attackPower[attackerType];
                    attackerShotHit = true;
                }
            }
        } else if (capturedPieceAlt == 4 && attackActiveRight) {
            defenseValue = -18;
            dragY = -18;
            blackCaptureCount = 0;
            bonusPoints = 0;
        } else if (captureFlag && (attackerType == 4 && dx + dy < 32
                || attackerType == 10 && dx + dy < 24)) {
            attackerHp -= attackPower[attackerType] / 4;
            attackerShotHit = true;
        }

        if (attackerShotHit) {
            if (attackerType != 4 && attackerType != 10) {
                defenseValue = -18;
                dragY = -18;
                blackCaptureCount = 0;
                bonusPoints = 0;
                enemyFlashTimer += attackPower[attackerType] / 5;
            } else {
                enemyFlashTimer += attackPower[attackerType] / 20;
            }
        }

        boolean capturedShotHit = false;
        if (capturedPieceAlt != 10 && capturedPieceAlt != 4 && (attackerType != 4 || !captureFlag)) {
            if (capturedPieceAlt != 5 && capturedPieceAlt != 13) {
                if (cursorX > mouseX - 9 && cursorX < mouseX + 9 && cursorY > mouseY - 9
                        && cursorY < mouseY + 9) {
                    blackMaterial -= attackPower[capturedPieceAlt];
                    capturedShotHit = true;
                }
            } else if (attackActiveRight) {
                blackMaterial -= attackPower[capturedPieceAlt];
                capturedShotHit = true;
            }
        } else if (attackerType == 4 && captureFlag) {
            mouseX = screenWidth + 18;
            mouseY = screenHeight + 18;
            anchorY = 0;
            anchorX = 0;
        } else if (attackActiveRight && (capturedPieceAlt == 4 && dx + dy < 32
                || capturedPieceAlt == 10 && dx + dy < 24)) {
            blackMaterial -= attackPower[capturedPieceAlt] / 5;
            capturedShotHit = true;
        }

        if (capturedShotHit) {
            if (capturedPieceAlt != 4 && capturedPieceAlt != 10) {
                mouseX = screenWidth + 18;
                mouseY = screenHeight + 18;
                anchorY = 0;
                anchorX = 0;
                pendingMoves += attackPower[capturedPieceAlt] / 5;
            } else {
                pendingMoves += attackPower[capturedPieceAlt] / 20;
            }
        }

        if (blackMaterial <= 0) {
            gameOver = true;
            cursorX -= cursorDx;
            cursorY -= attackDamage;
        }

        if (attackerHp <= 0) {
            gameOver = true;
            animX -= animDelay;
            animY -= animFrames2;
        }

        finishMove();
    }

    public static void drawHud(Graphics g) {
        int barOffset = -3;
        Archon.drawSprite(g, 0, leftBarX, 177);
        Archon.drawSprite(g, 1, imageW, 177);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (enemySide == 0) {
            drawHealthBar(g, 68, 149 + 24, 5, 28, enemySide);
            drawHealthBar(g, 101, 149 + 24, 5, 28, playerSide);
        } else {
            drawHealthBar(g, 68, 149 + 24, 5, 28, playerSide);
            drawHealthBar(g, 101, 149 + 24, 5, 28, enemySide);
        }

        // A hit makes the bar blink while its timer runs down
        if (pendingMoves % 2 == 0) {
            Archon.drawSprite(g, 6, minRange, 176 + barOffset);
            if (enemySide == 0) {
                Archon.drawSpriteClipped(g, 7, minRange, 176 + barOffset, minRange,
                        176 + barOffset + 31 - blackMaterial * 23 / unitMaxHealth[12], 27,
                        blackMaterial * 23 / unitMaxHealth[12]);
            } else {
                Archon.drawSpriteClipped(g, 8, minRange, 176 + barOffset, minRange,
                        176 + barOffset + 31 - blackMaterial * 23 / unitMaxHealth[12], 27,
                        blackMaterial * 23 / unitMaxHealth[12]);
            }
        }

        if (enemyFlashTimer % 2 == 0) {
            Archon.drawSprite(g, 6, enemyBarX, 176 + barOffset);
            if (enemySide == 0) {
                Archon.drawSpriteClipped(g, 8, enemyBarX, 176 + barOffset, enemyBarX,
                        176 + barOffset + 31 - attackerHp * 23 / unitMaxHealth[12], 27,
                        attackerHp * 23 / unitMaxHealth[12]);
            } else {
                Archon.drawSpriteClipped(g, 7, enemyBarX, 176 + barOffset, enemyBarX,
                        176 + barOffset + 31 - attackerHp * 23 / unitMaxHealth[12], 27,
                        attackerHp * 23 / unitMaxHealth[12]);
            }
        }

        if (pendingMoves > 0) {
            --pendingMoves;
        }

        if (enemyFlashTimer > 0) {
            --enemyFlashTimer;
        }

        Archon.tinyFontAlt.drawStringCentered(g, "" + Math.max(0, blackMaterial), minRange,
                185 + barOffset, 30, 30);
        Archon.tinyFontAlt.drawStringCentered(g, "" + Math.max(0, attackerHp), enemyBarX,
                185 + barOffset, 30, 30);

        g.setClip(0, 0, screenWidth, screenHeight);
        Archon.drawBackgroundExtras(g);
        if (screenState != 677) {
            if (!paused2) {
                Archon.smallFont.drawString(g, "Skip", screenWidth - 29, screenHeight - 11);
                Archon.smallFont.drawString(g, "Pause", 4, screenHeight - 11);
            } else {
                Archon.smallFont.drawString(g, "Resume", 4, screenHeight - 11);
            }
        }
    }

    private void animateBattleRoutines(Graphics g) {
        if (!paused2) {
            for (int col = 0; col < boardCols; ++col) {
                for (int row = 0; row < boardRows; ++row) {
                    int cellX = 7 + col * 18;
                    int cellY = 7 + row * 18;
                    g.setClip(cellX, cellY, 18, 18);
                    g.drawImage(tileImage, cellX - activeTiles[col][row] * 18, cellY - shakeAmount, 20);
                }
            }
        } else if (screenState != 677) {
            g.setColor(125, 125, 125);
            g.fillRect(7, 7, boardWidth - 7, boardHeight - 7);
            Archon.smallFont.drawStringCentered(g, "P A U S E D", 7, 7, boardWidth - 7, boardHeight - 7);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (idleCounter < 200) {
                idleCounter += 3;
            }

            g.setColor(idleCounter, idleCounter, idleCounter);
            g.drawRect(38, 75, screenWidth - 76, 25);
        }

        drawHud(g);
        if (!paused2) {
            cursorX += cursorDx;
            cursorY += attackDamage;
            animX += animDelay;
            animY += animFrames2;
            if (animX < 7) {
                animX = 7;
            }

            if (animX > boardWidth - 18) {
                animX = boardWidth - 18;
            }

            if (animY < 7) {
                animY = 7;
            }

            if (animY > boardHeight - 18) {
                animY = boardHeight - 18;
            }

            if (cursorX < 7) {
                cursorX = 7;
            }

            if (cursorX > boardWidth - 18) {
                cursorX = boardWidth - 18;
            }

            if (cursorY < 7) {
                cursorY = 7;
            }

            if (cursorY > boardHeight - 18) {
                cursorY = boardHeight - 18;
            }
        }

        // The lower piece on screen is drawn last so it overlaps the other
        if (paused2) {
            if (animY >= cursorY) {
                drawUnit(g, attackerType, cursorX, cursorY, cursorDirection, animFrame, captureFlag);
                drawUnit(g, capturedPieceAlt, animX, animY, animStep, animFrame, attackActiveRight);
            } else {
                drawUnit(g, capturedPieceAlt, animX, animY, animStep, animFrame, attackActiveRight);
                drawUnit(g, attackerType, cursorX, cursorY, cursorDirection, animFrame, captureFlag);
            }
        } else if (animY >= cursorY) {
            if ((cursorDx != 0 || attackDamage != 0 || cooldown[attackerType] == 1) && screenState != 677) {
                drawUnit(g, attackerType, cursorX, cursorY, cursorDirection, animFrame, captureFlag);
            } else {
                drawUnit(g, attackerType, cursorX, cursorY, cursorDirection, 1, captureFlag);
            }

            if ((!busy || cooldown[capturedPieceAlt] == 1) && screenState != 677) {
                drawUnit(g, capturedPieceAlt, animX, animY, animStep, animFrame, attackActiveRight);
            } else {
                drawUnit(g, capturedPieceAlt, animX, animY, animStep, 1, attackActiveRight);
            }
        } else {
            if ((!busy || cooldown[capturedPieceAlt] == 1) && screenState != 677) {
                drawUnit(g, capturedPieceAlt, animX, animY, animStep, animFrame, attackActiveRight);
            } else {
                drawUnit(g, capturedPieceAlt, animX, animY, animStep, 1, attackActiveRight);
            }

            if ((cursorDx != 0 || attackDamage != 0 || cooldown[attackerType] == 1) && screenState != 677) {
                drawUnit(g, attackerType, cursorX, cursorY, cursorDirection, animFrame, captureFlag);
            } else {
                drawUnit(g, attackerType, cursorX, cursorY, cursorDirection, 1, captureFlag);
            }
        }

        if (paused2) {
            if (attackerType != 10 && attackerType != 4) {
                drawUnitImage(g, attackerType, defenseValue, dragY, false);
            } else if (captureFlag) {
                drawUnitImage(g, attackerType, cursorX, cursorY, false);
            }

            if (capturedPieceAlt != 10 && capturedPieceAlt != 4) {
                drawUnitImage(g, capturedPieceAlt, mouseX, mouseY, true);
            } else if (attackActiveRight) {
                drawUnitImage(g, capturedPieceAlt, animX, animY, true);
            }
        } else {
            if (screenState == 20) {
                resolveCollisions();
            }

            if (captureFlag && attackerType != 10 && attackerType != 4) {
                captureFlag = false;
            } else if (cursorDirection == 13 || cursorDirection == 10 || cursorDirection == 9
                    || cursorDirection == 14) {
                cursorDirection -= 8;
            }

            if (attackActiveRight && capturedPieceAlt != 10 && capturedPieceAlt != 4) {
                attackActiveRight = false;
            } else if (animStep == 13 || animStep == 10 || animStep == 9 || animStep == 14) {
                animStep -= 8;
            }

            if (defenseValue > 7 + (boardCols - 1) * 18 || defenseValue < 7
                    || dragY > 7 + (boardRows - 1) * 18 || dragY < 7) {
                dragY = -18;
                defenseValue = -18;
                blackCaptureCount = 0;
                bonusPoints = 0;
            }

            if (mouseX > 7 + (boardCols - 1) * 18 || mouseX < 7
                    || mouseY > 7 + (boardRows - 1) * 18 || mouseY < 7) {
                mouseX = mouseY = screenWidth + 18;
                anchorY = 0;
                anchorX = 0;
            }

            if (attackerType != 10 && attackerType != 4) {
                defenseValue += bonusPoints;
                dragY += blackCaptureCount;
                drawUnitImage(g, attackerType, defenseValue, dragY, false);
            } else {
                ++enemyTimer;
                if (enemyTimer > 5) {
                    enemyTimer = 0;
                    captureFlag = false;
                } else if (captureFlag) {
                    drawUnitImage(g, attackerType, cursorX, cursorY, false);
                }
            }

            if (capturedPieceAlt != 10 && capturedPieceAlt != 4) {
                mouseX += anchorX;
                mouseY += anchorY;
                drawUnitImage(g, capturedPieceAlt, mouseX, mouseY, true);
            } else {
                ++hoverRow;
                if (hoverRow > 5) {
                    hoverRow = 0;
                    attackActiveRight = false;
                } else if (attackActiveRight) {
                    drawUnitImage(g, capturedPieceAlt, animX, animY, true);
                }
            }

        }
    }
}
