import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas
    implements Runnable {

    public static boolean showInfo;
    public static boolean checkMove;
    public static boolean attackActiveRight;
    public static boolean teleportMode;
    public static boolean healMode;
    public static boolean imprisonMode;
    public static boolean exchangeMode;
    public static boolean attacking;
    public static boolean darkSide;
    private static int boardWidth = 169;
    private static int boardHeight = 169;
    public static int cursorCol;
    public static int cursorRow;
    private static int fromRow2;
    private static int fromCol2;
    public static int attackerType;
    public static int cursorX;
    public static int cursorY;
    public static int defenseValue;
    public static int dragY;
    public static int blackCaptureCount;
    public static int bonusPoints;
    public static int enemyStartOffset;
    private static int capturedPieceAlt;
    private static int attackerHp;
    private static int animX;
    private static int animY;
    private static int animStep;
    private static int animDelay;
    private static int animFrames2;
    private static int shotStartX;
    private static int shotStartY;
    private static int anchorX;
    private static int anchorY;
    private static int hoverRow;
    private static int timeDisplay;
    private static int keyAction;
    public static int enemySide = 0;
    public static int playerSide;
    public static int screenState = 20;
    public static int turnState = 0;
    public static int boardCols = 9;
    public static int boardRows = 9;
    public static int boardPieces[][] = new int[boardCols][boardRows];
    public static int boardHealth[][] = new int[boardCols][boardRows];
    public static int boardState[][] = new int[boardCols][boardRows];
    public static int activeTiles[][];
    private static int dangerLevel = 5;
    private static int baseCol;
    private static int baseRow;
    private static int gridOffsetA;
    private static int gridOffsetB;
    private static int curCol;
    private static int curRow;
    private static int goalX;
    private static int goalY;
    private static long lastAiTime = 0;
    private static int pauseLimit = 20;
    private static int bestAction = 20;
    private static boolean busy = true;
    private static int prevX = 0;
    private static int lastAction = 0;
    private static int actionCount = 0;
    private static int aggression = 10;
    private static long introDelay = 300;
    private static long pauseDelay = 2000;
    private static long delayMs = 1000;
    private static long retryDelay = pauseDelay;
    private static long idleTicks = 0;
    private static int currentAction = 20;
    public static int unitMaxHealth[] = new int[21];
    public static int pieceOwner[] = new int[21];
    public static int moveStep[] = new int[21];
    public static int pieceRange[] = new int[21];
    public static int moveDistance[] = new int[21];
    public static int cellOffsets[] = new int[21];
    public static int alertFlags[] = new int[7];
    public static int alertFlagsAlt[] = new int[7];
    public static int activeState[];
    public static Random random = new Random(System.currentTimeMillis());
    static Image pieceImages[] = new Image[9];
    private static boolean boardDirty = true;
    public static int cursorPixel[] = {
        0, 0, 0, 0
    };
    private static int cooldown2 = 5;
    private static boolean running = false;
    private static int cellState[][] = new int[9][9];
    private static int frameCount = 0;
    private static boolean inBattle = false;
    private static int candidateFromRow[] = new int[16];
    private static int candidateFromCol[] = new int[16];
    private static int candidateToRow[] = new int[16];
    private static int candidateToCol[] = new int[16];
    private static int candidateScore[] = new int[16];
    private static int candidateCount = 0;
    public static int attackerUnit = -1;
    public static int casterRow3 = -1;
    private static boolean actedCells[][] = new boolean[9][9];
    private static int counter = 0;

    private static void computeScores(int i)
    {
        for(int j = 0; j < 9; j++)
        {
            for(int k = 0; k < 9; k++)
            {
                cellState[j][k] = terrainRows[j][k];
                if(Archon.sceneCounter != 2)
                {
                    if(i == 1)
                    {
                        cellState[j][k] += (7 - boardState[j][k]) / 2;
                    } else
                    {
                        cellState[j][k] += (boardState[j][k] + 7) / 2;
                    }
                }
                cellState[j][k] += edgeBonus(j, k);
                if(boardState[j][k] != 7 && boardState[j][k] != -7)
                {
                    if(boardState[j][k] > 0 && i == 0)
                    {
                        cellState[j][k]++;
                    } else
                    if(boardState[j][k] < 0 && i == 0)
                    {
                        cellState[j][k]--;
                    } else
                    if(boardState[j][k] > 0 && i == 1)
                    {
                        cellState[j][k]--;
                    } else
                    if(boardState[j][k] < 0 && i == 1)
                    {
                        cellState[j][k]++;
                    }
                }
                if(inBattle && isKeySquare(j, k))
                {
                    cellState[j][k] += 12;
                }
                if(pieceOwner[boardPieces[j][k]] == i)
                {
                    cellState[j][k] -= 30;
                }
            }

        }

    }

    private static int edgeBonus(int i, int j)
    {
        int k = 0;
        if(Archon.sceneCounter != 2)
        {
            if(i == 0 && j == 4)
            {
                k = 3 - countDisplaced(alertFlags) / 2;
            } else
            if(i == 8 && j == 4)
            {
                k = 3 - countDisplaced(alertFlagsAlt) / 2;
            }
        } else
        if(i == 0 && j == 4)
        {
            if(playerSide == 0)
            {
                k = -countDisplaced(alertFlags) / 2;
            } else
            {
                k = countDisplaced(alertFlags) / 2;
            }
        } else
        if(i == 8 && j == 4)
        {
            if(playerSide == 1)
            {
                k = -countDisplaced(alertFlagsAlt) / 2;
            } else
            {
                k = countDisplaced(alertFlagsAlt) / 2;
            }
        }
        return k;
    }

    private static int countDisplaced(int ai[])
    {
        int i = 0;
        for(int j = 0; j < ai.length; j++)
        {
            if(ai[j] != j)
            {
                i++;
            }
        }

        return i;
    }

    // Puts the move into the last slot and re-sorts the list by descending score.
    private static boolean insertTopMove(int i, int j, int k, int l, int i1)
    {
        if(i1 < candidateScore[candidateScore.length - 1])
        {
            return false;
        }
        candidateScore[candidateScore.length - 1] = i1;
        candidateFromRow[candidateScore.length - 1] = i;
        candidateFromCol[candidateScore.length - 1] = j;
        candidateToRow[candidateScore.length - 1] = k;
        candidateToCol[candidateScore.length - 1] = l;
        int j1 = 0;
        for(int k1 = 1; k1 < candidateScore.length; k1++)
        {
            int l1 = candidateScore[k1];
            int i2 = candidateFromRow[k1];
            int j2 = candidateFromCol[k1];
            int k2 = candidateToRow[k1];
            int l2 = candidateToCol[k1];
            if(candidateScore[j1] < l1)
            {
                do
                {
                    candidateScore[j1 + 1] = candidateScore[j1];
                    candidateFromRow[j1 + 1] = candidateFromRow[j1];
                    candidateFromCol[j1 + 1] = candidateFromCol[j1];
                    candidateToRow[j1 + 1] = candidateToRow[j1];
                    candidateToCol[j1 + 1] = candidateToCol[j1];
                } while(--j1 >= 0 && candidateScore[j1] < l1);
                j1++;
                candidateScore[j1] = l1;
                candidateFromRow[j1] = i2;
                candidateFromCol[j1] = j2;
                candidateToRow[j1] = k2;
                candidateToCol[j1] = l2;
            }
            j1 = k1;
        }

        candidateCount = Math.min(candidateCount + 1, candidateScore.length);
        return true;
    }

    // Board cells are 18 pixels wide, starting at pixel 7; rounds to the nearest cell.
    private static int pixelToCol(int i)
    {
        i -= 7;
        i += 9;
        i /= 18;
        return i;
    }

    private static int pixelToRow(int i)
    {
        i -= 7;
        i += 9;
        i /= 18;
        return i;
    }

    private static int chaseDirection()
    {
        if(curCol == gridOffsetA)
        {
            if(bonusPoints > 0)
            {
                if(gridOffsetB < curRow)
                {
                    return 1;
                }
            } else
            if(bonusPoints < 0)
            {
                if(gridOffsetB > curRow)
                {
                    return 6;
                }
            }
        } else
        if(curRow == gridOffsetB)
        {
            if(blackCaptureCount > 0)
            {
                if(gridOffsetA < curCol)
                {
                    return 2;
                }
            } else
            if(blackCaptureCount < 0)
            {
                if(gridOffsetA > curCol)
                {
                    return 5;
                }
            }
        }
        return 20;
    }

    private static void updateAi()
    {
        if(attackerHp <= 0)
        {
            animDelay = 0;
            animFrames2 = 0;
            return;
        }
        updateCells();
        if(System.currentTimeMillis() - lastAiTime > introDelay)
        {
            currentAction = chaseDirection();
            if(currentAction != 20 && pathDirection(gridOffsetA, gridOffsetB, curCol, curRow) != 20)
            {
                steerByAction(currentAction);
                if(Archon.sceneCounter == 2)
                {
                    setAiState(2, true);
                } else
                {
                    setAiState(2, false);
                }
            } else
            if(pauseLimit != 20)
            {
                if(startAction(pauseLimit))
                {
                    setAiState(2, true);
                }
                pauseLimit = 20;
            }
            lastAiTime = System.currentTimeMillis();
        }
        steerToGoal();
        switch(actionCount)
        {
        case 0:
            if(bestAction != 20)
            {
                if(timeDisplay >= cellOffsets[capturedPieceAlt])
                {
                    if(Math.abs(random.nextInt()) % 100 < aggression * 3)
                    {
                        setAiState(1, true);
                    }
                } else
                {
                    setAiState(2, true);
                }
            } else
            if(timeDisplay >= cellOffsets[capturedPieceAlt] && Math.abs(random.nextInt()) % 100 < aggression)
            {
                setAiState(1, true);
            }
            break;

        case 1:
            if(canUseAction(bestAction))
            {
                pauseLimit = bestAction;
                break;
            }
            if(animX == goalX && animY == goalY)
            {
                setAiState(1, true);
                break;
            }
            if(System.currentTimeMillis() - idleTicks > retryDelay && Archon.sceneCounter != 2)
            {
                setAiState(2, true);
            }
            break;

        case 2:
            if(animX == goalX && animY == goalY)
            {
                setAiState(0, true);
                break;
            }
            if(Archon.sceneCounter == 1)
            {
                if(canUseAction(bestAction))
                {
                    pauseLimit = bestAction;
                }
            }
            break;
        }
        if(animDelay > 0)
        {
            animStep = 5;
        } else
        if(animDelay < 0)
        {
            animStep = 2;
        } else
        if(animFrames2 > 0)
        {
            animStep = 6;
        } else
        if(animFrames2 < 0)
        {
            animStep = 1;
        }
        if(animX == prevX && animY == lastAction)
        {
            busy = true;
        } else
        {
            busy = false;
        }
        prevX = animX;
        lastAction = animY;
    }

    private static boolean canUseAction(int i)
    {
        if(timeDisplay >= cellOffsets[capturedPieceAlt] && i != 20)
        {
            int j = Math.abs(animX - cursorX);
            int k = Math.abs(animY - cursorY);
            if(i == 1 || i == 6)
            {
                if(k > pieceRange[capturedPieceAlt])
                {
                    return false;
                }
            } else
            if(i == 2 || i == 5)
            {
                if(j > pieceRange[capturedPieceAlt])
                {
                    return false;
                }
            }
            if(capturedPieceAlt == 4 || capturedPieceAlt == 10 || capturedPieceAlt == 5 || capturedPieceAlt == 13)
            {
                if((!(capturedPieceAlt == 4) || j + k >= 32) && (!(capturedPieceAlt == 10) || j + k >= 24) && (!(capturedPieceAlt == 13) || j >= pieceRange[13] || k >= 4) && (!(capturedPieceAlt == 5) || j >= pieceRange[5] || k >= 4) && (!(capturedPieceAlt == 13) || k >= pieceRange[13] || j >= 4) && (!(capturedPieceAlt == 5) || k >= pieceRange[5] || j >= 4))
                {
                    return false;
                }
            }
            return true;
        } else
        {
            return false;
        }
    }

    private static boolean startAction(int i)
    {
        if(timeDisplay >= cellOffsets[capturedPieceAlt] && i != 20)
        {
            animStep = 8 + i;
            attackActiveRight = true;
            timeDisplay = 0;
            shotStartX = animX;
            shotStartY = animY;
            animDelay = 0;
            animFrames2 = 0;
            if(capturedPieceAlt == 10 || capturedPieceAlt == 4)
            {
                hoverRow = 0;
                return true;
            }
            switch(i)
            {
            case 1:
                anchorX = 0;
                anchorY = -moveDistance[capturedPieceAlt];
                return true;

            case 2:
                anchorX = -moveDistance[capturedPieceAlt];
                anchorY = 0;
                return true;

            case 5:
                anchorX = moveDistance[capturedPieceAlt];
                anchorY = 0;
                return true;

            case 6:
                anchorX = 0;
                anchorY = moveDistance[capturedPieceAlt];
                return true;
            }
            return false;
        } else
        {
            return false;
        }
    }

    private static void setAiState(int i, boolean flag)
    {
        if(actionCount != i)
        {
            actionCount = i;
            idleTicks = System.currentTimeMillis();
            retryDelay = pauseDelay + random.nextInt() % delayMs;
        }
        if(actionCount == 1)
        {
            if(flag)
            {
                goalX = cursorX;
                goalY = cursorY;
            }
        } else
        if(actionCount != 0)
        {
            if(actionCount == 2 && flag)
            {
                int i1 = 0;
                int j1;
                int k1;
                do
                {
                    j1 = Math.abs(random.nextInt()) % boardCols;
                    k1 = Math.abs(random.nextInt()) % boardRows;
                    goalX = 7 + j1 * 18;
                    goalY = 7 + k1 * 18;
                    i1++;
                } while(activeTiles[j1][k1] < 3 && i1 < 6);
                // No free cell found: fall back to a random cell on a board edge.
                if(activeTiles[j1][k1] < 3)
                {
                    switch(Math.abs(random.nextInt()) % 4)
                    {
                    case 0:
                        j1 = 0;
                        k1 = Math.abs(random.nextInt()) % boardRows;
                        break;

                    case 1:
                        j1 = boardCols - 1;
                        k1 = Math.abs(random.nextInt()) % boardRows;
                        break;

                    case 2:
                        j1 = Math.abs(random.nextInt()) % boardCols;
                        k1 = 0;
                        break;

                    case 3:
                        j1 = Math.abs(random.nextInt()) % boardCols;
                        k1 = boardRows - 1;
                        break;
                    }
                    goalX = 7 + j1 * 18;
                    goalY = 7 + k1 * 18;
                }
            }
        }
    }

    private static boolean steerToGoal()
    {
        if((attackActiveRight || anchorX != 0 || anchorY != 0) && capturedPieceAlt != 10 && (Archon.sceneCounter != 1 || capturedPieceAlt == 4))
        {
            return false;
        }
        if(animX < goalX)
        {
            if(activeTiles[Math.min(boardCols - 1, curCol + 1)][curRow] > 2)
            {
                animDelay = Math.min(moveStep[capturedPieceAlt], goalX - animX);
            }
        } else
        if(animX > goalX)
        {
            if(activeTiles[Math.max(0, curCol - 1)][curRow] > 2)
            {
                animDelay = Math.max(-moveStep[capturedPieceAlt], goalX - animX);
            }
        } else
        {
            animDelay = 0;
        }
        if(animY < goalY)
        {
            if(activeTiles[curCol][Math.min(boardRows - 1, curRow + 1)] > 2)
            {
                animFrames2 = Math.min(moveStep[capturedPieceAlt], goalY - animY);
            }
        } else
        if(animY > goalY)
        {
            if(activeTiles[curCol][Math.max(0, curRow - 1)] > 2)
            {
                animFrames2 = Math.max(-moveStep[capturedPieceAlt], goalY - animY);
            }
        } else
        {
            animFrames2 = 0;
        }
        if(animX == goalX && animY == goalY)
        {
            return false;
        } else
        {
            return true;
        }
    }

    private static boolean targetAbove()
    {
        if(curCol > 0)
        {
            if(activeTiles[curCol - 1][curRow] > 2)
            {
                goalX = 7 + 18 * (curCol - 1);
                return true;
            }
        }
        return false;
    }

    private static boolean targetBelow()
    {
        if(curCol < boardCols - 1)
        {
            if(activeTiles[curCol + 1][curRow] > 2)
            {
                goalX = 7 + 18 * (curCol + 1);
                goalX = Math.min(goalX, boardWidth - 18);
                return true;
            }
        }
        return false;
    }

    private static boolean targetLeft()
    {
        if(curRow > 0)
        {
            if(activeTiles[curCol][curRow - 1] > 2)
            {
                goalY = 7 + 18 * (curRow - 1);
                return true;
            }
        }
        return false;
    }

    private static boolean targetRight()
    {
        if(curRow < boardRows - 1)
        {
            if(activeTiles[curCol][curRow + 1] > 2)
            {
                goalY = 7 + 18 * (curRow + 1);
                goalY = Math.min(goalY, boardHeight - 18);
                return true;
            }
        }
        return false;
    }

    private static void steerByAction(int i)
    {
        switch(i)
        {
        case 1:
        case 6:
            if(defenseValue > animX)
            {
                if(targetAbove())
                {
                    return;
                }
                if(targetBelow())
                {
                    return;
                }
            } else
            {
                if(targetBelow())
                {
                    return;
                }
                if(targetAbove())
                {
                    return;
                }
            }
            if(i == 1)
            {
                targetRight();
            } else
            {
                targetLeft();
            }
            return;

        case 2:
        case 5:
            if(dragY > animY)
            {
                if(targetLeft())
                {
                    return;
                }
                if(targetRight())
                {
                    return;
                }
            } else
            {
                if(targetRight())
                {
                    return;
                }
                if(targetLeft())
                {
                    return;
                }
            }
            if(i == 2)
            {
                targetBelow();
            } else
            {
                targetAbove();
            }
            return;
        }
    }

    // Direction of a clear straight line between two cells, or 20 if there is none.
    private static int pathDirection(int i, int j, int k, int l)
    {
        if(i != k && j != l)
        {
            return 20;
        }
        boolean flag = false;
        if(i > k)
        {
            int i1 = i;
            i = k;
            k = i1;
            flag = true;
        }
        if(j > l)
        {
            int j1 = j;
            j = l;
            l = j1;
            flag = true;
        }
        if(i == k)
        {
            for(int k1 = j; k1 <= l; k1++)
            {
                if(activeTiles[i][k1] < 3)
                {
                    return 20;
                }
            }

            if(flag)
            {
                return 1;
            } else
            {
                return 6;
            }
        }
        for(int l1 = i; l1 <= k; l1++)
        {
            if(activeTiles[l1][j] < 3)
            {
                return 20;
            }
        }

        if(flag)
        {
            return 2;
        } else
        {
            return 5;
        }
    }

    private static void updateCells()
    {
        baseCol = pixelToCol(cursorX);
        baseRow = pixelToRow(cursorY);
        curCol = pixelToCol(animX);
        curRow = pixelToRow(animY);
        gridOffsetA = pixelToCol(defenseValue);
        gridOffsetB = pixelToRow(dragY);
        bestAction = pathDirection(curCol, curRow, baseCol, baseRow);
    }

    private boolean isSelectable(int i, int j)
    {
        if(exchangeMode)
        {
            if(pieceOwner[boardPieces[cursorCol][cursorRow]] != 20 && !isKeySquare(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(imprisonMode)
        {
            if(pieceOwner[boardPieces[cursorCol][cursorRow]] == playerSide && !isKeySquare(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(teleportMode)
        {
            if(checkMove && pieceOwner[boardPieces[cursorCol][cursorRow]] != enemySide && !isKeySquare(cursorCol, cursorRow))
            {
                return true;
            }
            if(!checkMove && pieceOwner[boardPieces[cursorCol][cursorRow]] == enemySide && !isKeySquare(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(healMode)
        {
            if(pieceOwner[boardPieces[cursorCol][cursorRow]] == enemySide && !isKeySquare(cursorCol, cursorRow) && boardHealth[cursorCol][cursorRow] < unitMaxHealth[boardPieces[cursorCol][cursorRow]])
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(darkSide)
        {
            if(pieceOwner[boardPieces[cursorCol][cursorRow]] == 20 && !isKeySquare(cursorCol, cursorRow) && isAdjacent(cursorCol, cursorRow, attackerUnit, casterRow3))
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(attacking)
        {
            if(pieceOwner[boardPieces[cursorCol][cursorRow]] == playerSide && !isKeySquare(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(checkMove && (fromRow2 != i || fromCol2 != j))
        {
            return validateMove(fromRow2, fromCol2, i, j, false);
        } else
        {
            return true;
        }
    }

    private void finishMove(boolean flag)
    {
        if(!flag)
        {
            return;
        }
        actedCells[cursorCol][cursorRow] = true;
        if(exchangeMode || teleportMode)
        {
            if(attackerUnit >= 0 && casterRow3 >= 0)
            {
                cursorCol = attackerUnit;
                cursorRow = casterRow3;
                exchangeMode = false;
                teleportMode = false;
            } else
            {
                cursorCol = fromRow2;
                cursorRow = fromCol2;
            }
        } else
        {
            cursorCol = fromRow2;
            cursorRow = fromCol2;
        }
        boardDirty = true;
        checkMove = false;
        cooldown2 = 15;
    }

    private static boolean isAdjacent(int i, int j, int k, int l)
    {
        if(i < 0 || i > 8 || j < 0 || j > 8 || k < 0 || k > 8 || l < 0 || l > 8)
        {
            return false;
        }
        if(Math.abs(i - k) > 1 || Math.abs(j - l) > 1 || i == k && j == l)
        {
            return false;
        } else
        {
            return true;
        }
    }

    private static void drawInfo(Graphics g, int i)
    {
        if(screenState != 20 || !showInfo)
        {
            return;
        }
        if(cursorCol * 18 != cursorPixel[0] || cursorRow * 18 != cursorPixel[1])
        {
            return;
        }
        if(i == 1)
        {
            Archon.drawSprite(g, 22, 60, 195);
        } else
        {
            Archon.drawSprite(g, 21, 60, 195);
        }
        if(boardPieces[cursorCol][cursorRow] == 16)
        {
            Archon.tinyFont.drawStringCentered(g, "? ? ?", 60, 200, 80, 0);
        } else
        {
            Archon.tinyFont.drawStringCentered(g, boardHealth[cursorCol][cursorRow] + "/" + unitMaxHealth[boardPieces[cursorCol][cursorRow]], 60, 200, 80, 0);
        }
    }

    private static void setHealthColor(Graphics g, int i)
    {
        i = Math.min(100, Math.max(0, i));
        int k = 250;
        int l = 0;
        int i1 = 0;
        if(i <= 83)
        {
            l = i * 3;
            i1 = 0;
        } else
        {
            k -= (i - 83) * 14;
            l = 250;
            i1 = 0;
        }
        // Below full the colour is blended halfway towards grey.
        if(i < 100)
        {
            g.setColor(k + 150 >>> 1, l + 150 >>> 1, i1 + 150 >>> 1);
        } else
        {
            g.setColor(k, l, i1);
        }
    }

    private static void drawHealthBar(Graphics g, int i, int j, int k, int l, int i1)
    {
        int j1 = l;
        g.setColor(115, 100, 100);
        g.drawRect(i, j, k + 1, l + 1);
        int k1;
        if(i1 == enemySide)
        {
            if(attackerType == 16)
            {
                setHealthColor(g, (Math.min(cellOffsets[capturedPieceAlt], enemyStartOffset) * 100) / cellOffsets[capturedPieceAlt]);
                k1 = (Math.min(cellOffsets[capturedPieceAlt], enemyStartOffset) * l) / cellOffsets[capturedPieceAlt];
            } else
            {
                setHealthColor(g, (Math.min(cellOffsets[attackerType], enemyStartOffset) * 100) / cellOffsets[attackerType]);
                k1 = (Math.min(cellOffsets[attackerType], enemyStartOffset) * l) / cellOffsets[attackerType];
            }
        } else
        if(capturedPieceAlt == 16)
        {
            setHealthColor(g, (Math.min(cellOffsets[attackerType], timeDisplay) * 100) / cellOffsets[attackerType]);
            k1 = (Math.min(cellOffsets[attackerType], timeDisplay) * l) / cellOffsets[attackerType];
        } else
        {
            setHealthColor(g, (Math.min(cellOffsets[capturedPieceAlt], timeDisplay) * 100) / cellOffsets[capturedPieceAlt]);
            k1 = (Math.min(cellOffsets[capturedPieceAlt], timeDisplay) * l) / cellOffsets[capturedPieceAlt];
        }
        g.fillRect(i + 1, (j + l + 1) - k1, k, k1);
        g.setColor(175, 164, 164);
        g.drawLine(i + k + 1, j + 1, i + k + 1, j + l + 1);
        g.drawLine(i + 1, j + l + 1, (i + k) - 0, j + l + 1);
    }
}
