import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas

extends GameCanvas

implements Runnable
{
    public static boolean exchangeMode=false;

    private int capturedUnit;
    private int capturedHealth;
    /** Direction the cursor last moved in. */
    public static int cursorDirection;
    /** Squares chosen for an exchange. */
    private static int fromRow, fromCol, toRow2, toCol2;
    /** Final square of the current move. */
    private static int targetRow, targetCol;
    public static boolean attacking=false;
    private static boolean abilitySelectedAlt, isBoardInitialized;
    public static int enemySide=0;
    public static int playerSide;
    private static int boardRows2=20, boardCols2=20;
    /** Current screen or dialog state. */
    public static int screenState = 20;

    //timing
    private static long lastFrameTime = 0L;
    private static long frameDelay;
    public static boolean paused3 = false;
    private static Graphics bufferGraphics;

    //board squares covered by a moving sprite
    private static int boardX, boardY, bannerTimer, midRow, leftRow, bottomCol;

    public static boolean canMove;
    public static boolean animating;
    public static boolean boardVisible = true;
    public static boolean battleActive;
    public static boolean checkMove;
    public static boolean actionDone;
    public static boolean teleportMode;
    private static boolean attackMode;

    //path animation: current square and next square
    private static int fromRow2;
    private static int fromCol2;
    private static int stepRow;
    private static int stepCol;
    private static int scrollX = 0;
    private static int scrollY = 0;
    public static int animFrame;
    //pixel position of the moving unit and of its next square
    private int fromPixelX;
    private int nextCol;
    private int dragOffsetX;
    private int frameH;
    private int facing;
    public static boolean paused2 = false;

    public static int cursorX;
    public static int cursorY;
    public static int cursorDx;
    public static int attackDamage;
    public static int defenseValue;
    public static int animFrames2;
    public static int shotDx;
    public static int shotDy;
    //squares whose units are imprisoned
    public static int casterRow1;
    public static int casterCol1;
    private static int selectedIndex;
    private static int animY;
    private static int animDelay;
    private static int animStep;
    private static int mouseX;
    private static int mouseY;
    private static int anchorX;
    private static int anchorY;
    private static int casterRow2;
    private static int casterCol2;
    public static int cursorMode = 0;
    private static int bestIndex = -1;
    private static int bestScore = -1;
    private static int attackRow = -1;
    private static int attackCol = -1;
    private Archon archon;
    //power point squares
    public static final int[] dxTable = {0, 4, 4, 4, 8};
    public static final int[] colOffsets = {4, 0, 4, 8, 4};
    public static int boardCols = 9;
    public static int boardRows = 9;
    public static int[][] boardPieces = new int[9][9];
    public static int[][] boardHealth = new int[9][9];
    public static int[][] boardState = new int[9][9];
    public static int[][] distanceMap = new int[9][9];
    public static int[][] activeTiles;
    private static boolean blinking = false;
    private static int moveSpeed = 5;
    private static long lastTickTime = 0L;
    public static int[] unitMaxHealth = new int[21];
    public static int[] moveRange = new int[21];
    public static int[] cooldown = new int[21];
    public static int[] pieceOwner = new int[21];
    public static int[] alertFlags = new int[7];
    public static int[] alertFlagsAlt = new int[7];
    private static Thread gameThread = null;
    public static int[] roundScores = {0, 0, 0, 0};
    private static long holdStartMillis = 0L;
    private static boolean running = false;
    private static int holdCount = 0;
    private static int repeatCount = 0;
    private static boolean[][] actedCells = new boolean[9][9];
    private static int frameCounter = 0;

    protected void keyReleased(int key) {
        try {
            if (key!=Archon.stateEnd) {}
            else running=false;
            // KEY_NUM4
            if (key==Archon.stateGame ||
                    key==52) //move arrow
                cursorDx=0;
            // KEY_NUM6
            if (key==Archon.stateOver ||
                    key==54) //move arrow
                cursorDx=0;
            // KEY_NUM2
            if (key==Archon.stateIdle ||
                    key==50) //move arrow
                attackDamage=0;
            // KEY_NUM8
            if (key==Archon.stateMenu ||
                    key==56) //move arrow
                attackDamage=0;
            // diagonal keys
            if (key==49 ||
                    key==51 ||
                    key==55 ||
                    key==57) {//move arrow
                attackDamage=0;
                cursorDx=0;
            }
        }
        catch (Exception e) {}
    }

    /**
     * Turn screen coords into board squares and stop movement into blocked squares.
     */
    private static void updateBoardState() {
        boardX=(cursorX-7)/18;
        boardY=(cursorY-7)/18;
        bannerTimer=(cursorX+3-7)/18;
        midRow=(cursorY+3-7)/18;
        leftRow=(cursorX-3+18-7)/18;
        bottomCol=(cursorY-3+18-7)/18;
        if (leftRow>boardCols-1) leftRow=boardCols-1;
        if (bottomCol>boardRows-1) bottomCol=boardRows-1;
        if (attackDamage<0) {
            if (activeTiles[bannerTimer][midRow]<3 ||
                    activeTiles[leftRow][midRow]<3) {
                cursorY+=1;
                attackDamage=0;
            }
        }
        else if (attackDamage>0)
            if (activeTiles[bannerTimer][bottomCol]<3 ||
                    activeTiles[leftRow][bottomCol]<3)  {
                cursorY-=1;
                attackDamage=0;
            }
        if (cursorDx<0) {
            if (activeTiles[bannerTimer][midRow]<3 ||
                    activeTiles[bannerTimer][bottomCol]<3) {
                cursorX+=1;
                cursorDx=0;
            }
        }
        else if (cursorDx>0)
            if (activeTiles[leftRow][midRow]<3 ||
                activeTiles[leftRow][bottomCol]<3) {
                cursorX-=1;
                cursorDx=0;
            }
        if (cursorDx>0) cursorDirection=5;
        else if (cursorDx<0) cursorDirection=2;
        else if (attackDamage >0) cursorDirection=6;
        else if (attackDamage <0) cursorDirection=1;
        if (cursorDx==0 && attackDamage ==0)
            chaseDirection();
        if (animStep >0) animY=6;
        else if (animStep <0) animY=1;
        else if (animDelay >0) animY=5;
        else if (animDelay <0) animY=2;
        checkCenterTile();
        if (defenseValue >0 && animFrames2>0) {
            boardX=(defenseValue +6-7)/18;
            boardY=(animFrames2 +6-7)/18;
            leftRow=(defenseValue +12-7)/18;
            bottomCol=(animFrames2 +12-7)/18;
            if (leftRow>boardCols-1) leftRow=boardCols-1;
            if (bottomCol>boardRows-1) bottomCol=boardRows-1;
            //check vertical movement
            if (shotDy<0) {
                if (activeTiles[boardX][boardY]<3 ||
                        activeTiles[leftRow][boardY]<3) {
                    //undo the move
                    if (blinking) {
                        defenseValue -= shotDx;
                        animFrames2 -= shotDy;
                    }
                    else {
                        defenseValue =-18;
                        animFrames2 =-18;
                        shotDy=0;
                        shotDx=0;
                    }
                }
            }
            else if (shotDy>0) {
                if (activeTiles[boardX][bottomCol]<3 ||
                        activeTiles[leftRow][bottomCol]<3) {
                    if (blinking) {
                        defenseValue -= shotDx;
                        animFrames2 -= shotDy;
                    }
                    else {
                        defenseValue =-18;
                        animFrames2 =-18;
                        shotDy=0;
                        shotDx=0;
                    }
                }
            }
            //check horizontal movement
            if (shotDx<0) {
                if (activeTiles[boardX][boardY]<3 ||
                        activeTiles[boardX][bottomCol]<3) {
                    //undo the move
                    if (blinking) {
                        defenseValue -= shotDx;
                        animFrames2 -= shotDy;
                    }
                    else {
                        defenseValue =-18;
                        animFrames2 =-18;
                        shotDy=0;
                        shotDx=0;
                    }
                }
            }
            else if (shotDx>0) {
                if (activeTiles[leftRow][boardY]<3 ||
                        activeTiles[leftRow][bottomCol]<3) {
                    if (blinking) {
                        defenseValue -= shotDx;
                        animFrames2 -= shotDy;
                    }
                    else {
                        defenseValue =-18;
                        animFrames2 =-18;
                        shotDy=0;
                        shotDx=0;
                    }
                }
            }
        }
        if (mouseX >0 && mouseY >0) {
            boardX=(mouseX +6-7)/18;
            boardY=(mouseY +6-7)/18;
            leftRow=(mouseX +12-7)/18;
            bottomCol=(mouseY +12-7)/18;
            if (leftRow>boardCols-1) leftRow=boardCols-1;
            if (bottomCol>boardRows-1) bottomCol=boardRows-1;
            //check vertical movement
            if (anchorY <0) {
                if (activeTiles[boardX][boardY]<3 ||
                        activeTiles[leftRow][boardY]<3) {
                    //undo the move
                    if (blinking) {
                        mouseX -= anchorX;
                        mouseY -= anchorY;
                    }
                    else {
                        mouseX =-18;
                        mouseY =-18;
                        anchorY =0;
                        anchorX =0;
                    }
                }
            }
            else if (anchorY >0) {
                if (activeTiles[boardX][bottomCol]<3 ||
                        activeTiles[leftRow][bottomCol]<3) {
                    if (blinking) {
                        mouseX -= anchorX;
                        mouseY -= anchorY;
                    }
                    else {
                        mouseX =-18;
                        mouseY =-18;
                        anchorY =0;
                        anchorX =0;
                    }
                }
            }
            //check horizontal movement
            if (anchorX <0) {
                if (activeTiles[boardX][boardY]<3 ||
                        activeTiles[boardX][bottomCol]<3) {
                    //undo the move
                    if (blinking) {
                        mouseX -= anchorX;
                        mouseY -= anchorY;
                    }
                    else {
                        mouseX =-18;
                        mouseY =-18;
                        anchorY =0;
                        anchorX =0;
                    }
                }
            }
            else if (anchorX >0) {
                if (activeTiles[leftRow][boardY]<3 ||
                        activeTiles[leftRow][bottomCol]<3) {
                    if (blinking) {
                        mouseX -= anchorX;
                        mouseY -= anchorY;
                    }
                    else {
                        mouseX =-18;
                        mouseY =-18;
                        anchorY =0;
                        anchorX =0;
                    }
                }
            }
        }
    }

    /**
     * Tests if moving (srcRow, srcCol) to (dstRow, dstCol) is a valid move.
     * Returns true if the move may go ahead, possibly after printing a message;
     * a chosen exchange opens its dialog and returns false.
     */
    private boolean validateMove(int srcRow, int srcCol, int dstRow, int dstCol, boolean finish) {
        if (!attacking && !attackMode) {
            if (pieceOwner[boardPieces[srcRow][srcCol]] == playerSide)
                showMessage("");
            capturedUnit=boardPieces[srcRow][srcCol];
        }
        boolean isPowerPoint=false;
        for (int i=0; i<dxTable.length; i++)
            if (dstRow==dxTable[i] && dstCol==colOffsets[i]) isPowerPoint=true;

        //special cases
        if (attacking || exchangeMode || teleportMode || attackMode || isBoardInitialized || abilitySelectedAlt) {
            if (exchangeMode || isBoardInitialized) {
                if (boardPieces[dstRow][dstCol]!=20 && !isPowerPoint &&
                        (srcRow!=casterRow1 || srcCol!=casterCol1) &&
                        (srcRow!=casterRow2 || srcCol!=casterCol2) &&
                        (dstRow!=casterRow1 || dstCol!=casterCol1) &&
                        (dstRow!=casterRow2 || dstCol!=casterCol2) &&
                        !(exchangeMode && (srcRow==dstRow && srcCol==dstCol))) {
                    exchangeMode=isBoardInitialized=false;
                    fromRow=srcRow;
                    fromCol=srcCol;
                    toRow2=dstRow;
                    toCol2=dstCol;
                    boardRows2=boardPieces[fromRow][fromCol];
                    boardCols2=boardPieces[dstRow][dstCol];
                    bestIndex=srcRow;
                    bestScore=srcCol;
                    attackRow=dstRow;
                    attackCol=dstCol;
                    screenState=4;
                    return false;
                }
                else {
                    if (isPowerPoint) showMessage("Not on Power Points");
                    else if (boardPieces[dstRow][dstCol]==20) showMessage("Square is empty");
                    else if (exchangeMode && srcRow==dstRow && srcCol==dstCol && cursorMode == 0) showMessage("Deselected");
                    else if (cursorMode == 0) showMessage("Imprisoned!");
                    if ((exchangeMode && enemySide == 0) || (isBoardInitialized && enemySide == 1))
                        alertFlags[4]=4;
                    else alertFlagsAlt[4]=4;
                    finishMove(true);
                    isBoardInitialized =exchangeMode=isBoardInitialized=false;
                    //failed to exchange
                    return false;
                }
            }
            if (attacking || attackMode) {
                if ((boardPieces[dstRow][dstCol]!=20) &&
                        !isPowerPoint &&
                        pieceOwner[boardPieces[srcRow][srcCol]] !=
                        pieceOwner[boardPieces[dstRow][dstCol]]) {
                    if (attacking&&enemySide==0 || attackMode&&enemySide==1) {
                        capturedUnit = 8;
                        capturedHealth = unitMaxHealth[8];
                    }
                    else {
                        capturedUnit = 18;
                        capturedHealth = unitMaxHealth[18];
                    }
                }
                else {
                    if (isPowerPoint) showMessage("Not on Power Points");
                    else if (boardPieces[dstRow][dstCol]==20) showMessage("Square is empty");
                    else showMessage("Can't attack own unit");
                    if (attacking&&enemySide==0 || attackMode&&enemySide==1)
                        alertFlags[6]=6;
                    else alertFlagsAlt[6]=6;
                    attackMode=attacking=false;
                    finishMove(true);
                    //failed to attack
                    return false;
                }
                showMessage("");
                attackMode=false;
                attacking=false;
                return true;
            }
            if ((teleportMode && pieceOwner[boardPieces[srcRow][srcCol]]==enemySide) ||
                    abilitySelectedAlt && pieceOwner[boardPieces[srcRow][srcCol]]==playerSide) {
                if (pieceOwner[boardPieces[dstRow][dstCol]]==enemySide || isPowerPoint ||
                        ((srcRow==casterRow1 && srcCol==casterCol1)||
                        (srcRow==casterRow2 && srcCol==casterCol2))) {
                    if (isPowerPoint) showMessage("Not on Power Points");
                    else if (pieceOwner[boardPieces[dstRow][dstCol]]==enemySide) showMessage("Square is occupied");
                    else showMessage("Imprisoned!");
                    if (teleportMode&&enemySide==0 || abilitySelectedAlt&&enemySide==1)
                        alertFlags[2]=2;
                    else alertFlagsAlt[2]=2;
                    finishMove(true);
                    teleportMode = abilitySelectedAlt =false;
                    //failed to translocate
                    return false;
                }
                //possibly valid switch
                return true;
            }
        }
        //check for same player
        if (pieceOwner[boardPieces[srcRow][srcCol]]==
                pieceOwner[boardPieces[dstRow][dstCol]]) {
            if (pieceOwner[boardPieces[srcRow][srcCol]]==enemySide)
                showMessage("Friendly unit");
            //invalid other player move
            return false;
        }
        //imprisoned units cannot move
        if ((srcRow==casterRow1 && srcCol==casterCol1)||
                (srcRow==casterRow2 && srcCol==casterCol2)) {
            if (pieceOwner[boardPieces[srcRow][srcCol]]==enemySide)
                showMessage("Imprisoned!");
            return false;
        }
        //check range
        int rowDistance;
        if (srcRow>dstRow) rowDistance=srcRow-dstRow; else rowDistance=dstRow-srcRow;
        int toCol3;
        if (srcCol>dstCol) toCol3=srcCol-dstCol; else toCol3=dstCol-srcCol;
        if (cooldown[capturedUnit]==1 || cooldown[capturedUnit]==2) {
            if (rowDistance<=moveRange[capturedUnit]&&toCol3<=moveRange[capturedUnit]) {
                //possibly valid move
                return true;
            }
            //out of range
            else {
                if (pieceOwner[boardPieces[srcRow][srcCol]]==enemySide) showMessage("Out of range");
                finishMove(finish);
                return false;
            }
        }
        else if (rowDistance+toCol3>moveRange[capturedUnit]) {
            //target is farther than the unit's range
            if (pieceOwner[boardPieces[srcRow][srcCol]]==enemySide) showMessage("Out of range");
            finishMove(finish);
            return false;
        }
        // check for travel path obstruction
        else {
            for (int i=0; i<9; i++)
                for (int j=0; j<9; j++) {
                    //do this for all squares not holding another unit of the moving side
                    if ((boardPieces[i][j]==20)||(i==srcRow && j==srcCol)||
                            (pieceOwner[boardPieces[i][j]]!=pieceOwner[boardPieces[srcRow][srcCol]])) {
                        //calculate distance to target
                        int srcRow2=dstRow-i;
                        if (srcRow2<0) srcRow2=-srcRow2;
                        int fromCol3=dstCol-j;
                        if (fromCol3<0) fromCol3=-fromCol3;
                        //if this distance is > moveRange, ignore the square
                        if (srcRow2+fromCol3>moveRange[capturedUnit])
                            distanceMap[i][j]=10;
                        else {
                            //if the cell is empty or the moving unit's own square use distance
                            if ((pieceOwner[boardPieces[i][j]]==20)||(i==srcRow && j==srcCol))
                                distanceMap[i][j]=srcRow2+fromCol3;
                            else distanceMap[i][j]=moveRange[capturedUnit];
                            //possible obstruction
                        }
                    }
                    //friendly units block the path
                    else distanceMap[i][j]=9;
                }
            //target isn't obstacle
            distanceMap[dstRow][dstCol]=0;
            //keep a distance only where a neighbour is one step closer to the target
            for (int k=1; k<=moveRange[capturedUnit]; k++)
                for (int i=0; i<9; i++)
                    for (int j=0; j<9; j++) {
                        //if cell is reachable (current distance is global target's distance)
                        if (distanceMap[i][j]==k) {
                            //if neighboring square has global target as one smaller
                            if ((i>0&&distanceMap[i-1][j]==k-1)||
                                    (j>0&&distanceMap[i][j-1]==k-1)||
                                    (i<8&&distanceMap[i+1][j]==k-1)||(j<8&&distanceMap[i][j+1]==k-1))
                                //current can be reached
                                distanceMap[i][j]=k;
                            else
                                //don't use this distance-step to propogate neighboring distance
                                distanceMap[i][j]=k+1;
                        }
                    }
            //if the source is still out of range, target square couldn't be reached
            if (distanceMap[srcRow][srcCol]>moveRange[capturedUnit]) {
                if (pieceOwner[boardPieces[srcRow][srcCol]]==enemySide) {
                    showMessage("Path blocked");
                    finishMove(finish);
                }
                //invalid path
                return false;
            }
        }

        //if it gets here...it can make a valid move
        targetRow=dstRow;
        targetCol=dstCol;
        fromRow2=srcRow;
        stepRow=srcRow;
        fromCol2=srcCol;
        stepCol=srcCol;
        animating=false;
        showMessage("");
        return true;
    }

    /** Handles animation for a selected unit moving. */
    private synchronized void animateUnit(Graphics graphics) {
        if (!canMove) {
            screenState=20;
        }
        cursorMode++;
        if (cooldown[capturedUnit]==2 || teleportMode || abilitySelectedAlt) {
            //set up translocation
            bestIndex=fromRow2;
            bestScore=fromCol2;
            attackRow=stepRow;
            attackCol=stepCol;
            boardRows2=capturedUnit;
            screenState=2;
        }
        else if (cooldown[capturedUnit]==1) {
            //move straight towards the destination
            animating=true;
            if (fromCol2<stepCol && dragOffsetX !=frameH) {
                if (dragOffsetX <frameH)
                    dragOffsetX +=6; else
                    dragOffsetX =frameH;
            }
            else if (fromCol2>stepCol && dragOffsetX !=frameH) {
                if (dragOffsetX >frameH)
                    dragOffsetX -=6; else
                    dragOffsetX =frameH;
            }
            if (fromRow2<stepRow && fromPixelX !=nextCol) {
                if (fromPixelX <nextCol)
                    fromPixelX +=6; else
                    fromPixelX =nextCol;
            }
            else if (fromRow2>stepRow && fromPixelX !=nextCol) {
                if (fromPixelX >nextCol)
                    fromPixelX -=6; else
                    fromPixelX =nextCol;
            }
        }
        //if still moving to reach destination
        else if (!animating) {
            //next square reached: pick the neighbour one step closer to the target
            if (fromRow2==stepRow && fromCol2==stepCol) {
                if (fromRow2<8 && distanceMap[fromRow2+1][fromCol2]==
                        distanceMap[fromRow2][fromCol2]-1) {
                    stepRow=fromRow2+1;
                    stepCol=fromCol2;
                }
                else if (fromCol2<8 && distanceMap[fromRow2][fromCol2+1]==
                        distanceMap[fromRow2][fromCol2]-1) {
                    stepRow=fromRow2;
                    stepCol=fromCol2+1;
                }
                else if (fromRow2>0 && distanceMap[fromRow2-1][fromCol2]==
                        distanceMap[fromRow2][fromCol2]-1) {
                    stepRow=fromRow2-1;
                    stepCol=fromCol2;
                }
                else if (fromCol2>0 && distanceMap[fromRow2][fromCol2-1]==
                        distanceMap[fromRow2][fromCol2]-1) {
                    stepRow=fromRow2;
                    stepCol=fromCol2-1;
                }
                fromPixelX =7+fromRow2*18;
                dragOffsetX =7+fromCol2*18;
                nextCol=7+stepRow*18;
                frameH =7+stepCol*18;
            }
            //move along one axis at a time
            if (fromCol2<stepCol && dragOffsetX !=frameH) {
                if (dragOffsetX <frameH)
                    dragOffsetX +=6; else
                    dragOffsetX =frameH;
            }
            else if (fromCol2>stepCol && dragOffsetX !=frameH) {
                if (dragOffsetX >frameH)
                    dragOffsetX -=6; else
                    dragOffsetX =frameH;
            }
            else if (fromRow2<stepRow && fromPixelX !=nextCol) {
                if (fromPixelX <nextCol)
                    fromPixelX +=6; else
                    fromPixelX =nextCol;
            }
            else if (fromRow2>stepRow && fromPixelX !=nextCol) {
                if (fromPixelX >nextCol)
                    fromPixelX -=6; else
                    fromPixelX =nextCol;
            }
        }
        //if destination reached
        if (fromPixelX ==nextCol && dragOffsetX ==frameH) {
            if (animating) {
                animFrame =1;
                actedCells[stepRow][stepCol]=true;
                try {
                    Thread.sleep(150L);
                }
                catch(InterruptedException e) {}
                actionDone=false;
                checkMove=false;
                if (pieceOwner[capturedUnit]==0) facing=5;
                else facing=2;
                //occupied square: start a fight
                if (boardPieces[stepRow][stepCol] != 20) {
                    boardVisible=false;
                    battleActive =true;
                }
                else { //plain move
                    boardPieces[stepRow][stepCol] = capturedUnit;
                    boardHealth[stepRow][stepCol] = capturedHealth;
                    canMove =!canMove;
                    //check for victory
                    checkVictory(20);
                }
            }
            else {
                //starting moving to new destination
                fromRow2=stepRow;
                fromCol2=stepCol;
                //final square reached
                if (stepRow==targetRow && stepCol==targetCol) {
                    showMessage("");
                    animating=true; //say it's animating
                }
            }
        }
        else {
            //unit is moving to destination
            if (fromPixelX <nextCol) facing=5;
            else if (fromPixelX >nextCol) facing=2;
            else if (dragOffsetX >frameH) facing=1;
            else if (dragOffsetX <frameH) facing=6;
            int pieceX=pixelToCol(fromPixelX);
            int pieceY=pixelToRow(dragOffsetX);
            //mark the squares around the moving unit and redraw its square
            for (int i=Math.max(0,pieceX-1); i<Math.min(9,pieceX+2); i++)
                for (int j=Math.max(0,pieceY-1); j<Math.min(9,pieceY+2); j++) {
                    actedCells[i][j]=true;
                    drawSpellIcon(bufferGraphics,boardState[pieceX][pieceY],
                            7+pieceX*18,7+pieceY*18);
                    highlightSquare(pieceX,pieceY);
                    if (pieceOwner[boardPieces[pieceX][pieceY]]==0)
                        drawUnit(graphics,boardPieces[pieceX][pieceY],
                                7+pieceX*18,7+pieceY*18,5,1,
                                false);
                    else drawUnit(graphics,boardPieces[pieceX][pieceY],
                            7+pieceX*18,7+pieceY*18,2,1,
                            false);
                }
        }
        //redraw the next square unless an action is pending
        if (!actionDone) {
            drawSpellIcon(graphics,boardState[stepRow][stepCol],
                    7+stepRow*18,7+stepCol*18);
            highlightSquare(stepRow,stepCol);
        }
        //display current travel unit
        drawUnit(graphics,capturedUnit,fromPixelX,dragOffsetX,facing,animFrame,false);
    }

    public void run() {
        while (!Archon.shutdown) {
            while (paused3 == false) {
                if (Runtime.getRuntime().freeMemory()<70000L) System.gc();
                frameDelay =75L-(System.currentTimeMillis()-lastFrameTime);
                lastFrameTime =System.currentTimeMillis();
                if (!battleActive || paused2 || screenState ==677) {
                    running=false;
                }
                //resolve a pending fight action after 250 ms
                else {
                    if (running) {
                        if (System.currentTimeMillis()-holdStartMillis>250L) {
                            resolveFight();
                            running=false;
                        }
                    }
                }
                if (frameDelay >0L) {
                    if (frameDelay >5000L) {}
                    try { Thread.sleep(frameDelay); }
                    catch(InterruptedException e) {}
                }
                requestRepaint();
                if ((boardVisible || battleActive) && screenState !=20) {
                    if (canMove) performAction(screenState,enemySide);
                    else performAction(screenState,playerSide);
                }
            }
            //wait to be woken up
            synchronized(this) {
                try {
                    Archon.redrawAll = true;
                    wait();
                }
                catch(InterruptedException e) {}
            }
        }
        releaseImages();
        System.gc();
    }

    /** Wakes the game thread after a pause. */
    public void wakeUp() {
        synchronized(this) {
            notify();
        }
    }

    void startOrResume() {
        if (Runtime.getRuntime().freeMemory()<70000L) System.gc();
        paused3=false;
        if (null==gameThread) {
            gameThread=new Thread(this);
            gameThread.start();
        }
        else {
            clearPause();
            wakeUp();
        }
    }

    void clearPause() {
        if (Runtime.getRuntime().freeMemory()<70000L) System.gc();
        paused3=false;
    }

    void pauseRun() {
        paused3=true;
        if (Runtime.getRuntime().freeMemory()<70000L) System.gc();
    }

    protected void hideNotify() {
        pauseRun();
        saveGameState();
        archon.pauseApp();
    }

    protected void showNotify() {
        requestRepaint();
        startOrResume();
    }
}
