import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Game canvas holding the board, spell animations and saved game state.
public final class BattleCanvas extends GameCanvas implements Runnable {

    private static int[][] boardPrev = new int[9][9];
    private static int[][] effectBoard = new int[9][9]; // Used for board move animation
    private static int[][] elevationGrid = new int[9][9]; // Used for board move animation
    private static int[][] blackSetup = new int[9][9]; // Used for board move animation
    private static int[][] emptySetup = new int[9][9]; // Used for board move animation
    public static int screenState = 20; // Pending board action, 20 when there is none
    private static boolean actionQueued = false; // Set by action 6
    private static boolean buffered = false; // True while an action animation is running
    private static Graphics bufferGraphics; // Graphics used for drawing the animations
    private static int attackerRow = -1; // Target square of the heal animation
    private static int attackerCol = -1; // Target square of the heal animation
    private static ShapeDrawer defaultSpell = new ShapeDrawer(0, 3, 21, 0, 0, 0);
    private static int[] moveXs = new int[32];
    private static int[] moveYs = new int[32];
    private static int[] moveCosts = new int[32];
    private static int moveTotal = 0;
    private static int attackRow = -1;
    private static int attackCol = -1;
    public static boolean isAnimating = false;
    public static int moveCount = 0; // Passed to playTurnTransition()
    private Archon archon; // Allow us to call Archon instance methods
    public static final int[] dxTable = {0, 4, 4, 4, 8}; // First board coordinate of each power point
    public static final int[] colOffsets = {4, 0, 4, 8, 4}; // Second board coordinate of each power point
    public static int[][] boardPieces = new int[9][9]; // Represents board held pieces
    public static int[][] boardHealth = new int[9][9]; // Represents unit health
    public static int[][] boardState = new int[9][9]; // Square state values animated by the board effects
    public static int[][] distanceMap = new int[9][9];
    private static int dangerLevel = 5;
    private static boolean busy = true;
    public static int[] unitMaxHealth = new int[21];
    public static int[] heldValueA = new int[21];
    public static int[] cooldown = new int[21];
    public static int[] pieceOwner = new int[21];
    public static int[] alertFlags = new int[7]; // Spell slots of the first side, 20 once cast
    public static int[] alertFlagsAlt = new int[7]; // Spell slots of the second side, 20 once cast
    public static int[] capturedPieces = {20, 20, 20, 20, 20, 20}; // Holds captured pieces to display
    public static boolean aiTurn = false;
    static Image tileImage;
    static Image[] pieceImages = new Image[9];
    static Image[] darkImages = new Image[9];
    static Sprite[] unitSprites = new Sprite[9];
    static Sprite[] altUnitSprites = new Sprite[9];
    public int spellFrame = 3; // Growth step of the spell rectangle animation
    public int spellStep = 4; // Added to spellFrame on every frame
    public int[] borderRect = {0, 0, 9, 9}; // Rectangle of the spell animation (x, y, width, height)
    public static int selectedIndex = 0;
    private static boolean boardDirty = true;
    static int countdown = 12;
    private static long lastFrameTime; // Time of the last frame (in milliseconds)
    private static long frameDelay; // Time the canvas sleeps before the next repaint (in milliseconds)
    private static int bannerTimer = 0;
    public static boolean canMove = false;
    public static boolean boardVisible = true;
    public static boolean inSpellMode = false;
    public static int enemySide = 0;
    public static boolean checkMove = false;
    public static int boardVariant = 0; // Selects the order in which the starting pieces are placed
    public static int playerSide = 0;
    public static boolean defeat = false;
    public static boolean endTurnPending = false;
    public static boolean teleportMode; // Set while the teleport spell awaits a target
    public static boolean healMode; // Set while the heal spell awaits a target
    public static boolean flipBoard; // Set while the board flip spell is applied
    public static boolean imprisonMode; // Set while the imprison spell awaits a target
    public static boolean exchangeMode; // Set while the exchange spell awaits a target
    public static boolean attacking; // Set while the attack spell awaits a target
    public static boolean darkSide; // Set while the revive spell awaits a target
    private static boolean isBoardInitialized = false;
    public static int screenWidth; // Stores reference to screen width
    public static int screenHeight; // Stores reference to screen height
    public static boolean paused = false;
    public static int cursorCol;
    public static int cursorRow;
    private static int fromRow2; // Square of the selected caster
    private static int fromCol2; // Square of the selected caster
    private int capturedUnit;
    private int fromPixelX;
    private int dragOffsetX;
    public static int spellIndex = 0; // Selected spell slot
    private int fireKey; // Added to cooldown once move is made
    private int heldValueB; // Added to heldValueA once move is made
    public static int blackCaptureCount;
    public static int casterRow = 0;
    public static int casterCol = 0;
    public static int capturedPieceType; // 20 when no piece can be revived
    private static int animX;
    private static int animY;
    private static int casterCol2 = 0;
    private static int casterRow2 = 0;
    private static int dstState;
    private static int idleTicks;
    private static boolean inputLocked;
    private static int pendingIndex;
    static final String[] unitNames = {"Archer", "Genie", "Golem", "Valkyrie", "Phoenix", "Soldier", "Unicorn", "Wizard",
            "Water", "Shading Cycle", "Banshee", "Basilisk", "Dragon", "Goblin", "Manticore", "Troll", "Shapeshifter",
            "Sorceress", "Fire", "Power Point"};
    private static int[][] scratchGrid = new int[9][9];
    private static int[] slotBuffer = new int[5];
    public static int reviveCasterRow = -1; // Square of the caster of the revive spell
    public static int reviveCasterCol = -1; // Square of the caster of the revive spell
    public static byte stateFlag = 0;
    private static boolean[][] actedCells = new boolean[9][9]; // Squares changed by stepBoardToward()
    private static int redrawCounter = 0;

    // Serializes a single chunk of game state data
    //
    // @param kind -- Determines what part of the game state to serialize
    // @return A byte array with the selected state
    private byte[] serializeRecord(int kind) {
        if (kind < 3) {
            byte[] data = new byte[81];
            int idx = 0;
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    if (kind == 0) {
                        data[idx] = (byte) boardPieces[i][j];
                    } else if (kind == 1) {
                        data[idx] = (byte) boardState[i][j];
                    } else if (kind == 2) {
                        data[idx] = (byte) (boardHealth[i][j] / 10);
                    }
                    idx++;
                }
            }
            return data;
        } else if (kind == 3) {
            byte[] data = new byte[39];
            data[0] = (byte) Archon.sceneCounter;
            data[1] = (byte) Archon.menuSelectionA;
            data[2] = (byte) capturedPieceType;
            data[3] = (byte) dstState;
            data[4] = (byte) casterRow;
            data[5] = (byte) casterCol;
            data[6] = (byte) casterCol2;
            data[7] = (byte) casterRow2;
            for (int i = 8; i < 15; i++) {
                data[i] = (byte) alertFlags[i - 8];
            }
            for (int i = 15; i < 22; i++) {
                data[i] = (byte) alertFlagsAlt[i - 15];
            }
            if (Archon.updateFlag) {
                data[22] = 1;
            } else {
                data[22] = 0;
            }
            if (Archon.soundMuted) {
                data[23] = 1;
            } else {
                data[23] = 0;
            }
            data[24] = (byte) Archon.menuSelectionB;
            data[25] = (byte) enemySide;
            data[26] = (byte) boardVariant;
            if (canMove) {
                data[27] = 1;
            } else {
                data[27] = 0;
            }
            data[28] = (byte) cursorCol;
            data[29] = (byte) cursorRow;
            data[30] = (byte) selectedIndex;
            data[31] = (byte) countdown;
            data[32] = stateFlag;
            for (int i = 0; i < 6; i++) {
                data[i + 33] = (byte) capturedPieces[i];
            }
            return data;
        }
        return null;
    }

    // Load the game state from the RMS store
    void loadGameState() {
        try {
            if (openRecordStore().getNumRecords() == 4) {
                byte[] piecesRec = openRecordStore().getRecord(1);
                byte[] stateRec = openRecordStore().getRecord(2);
                byte[] healthRec = openRecordStore().getRecord(3);
                byte[] metaRec = openRecordStore().getRecord(4);
                int idx = 0;
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        boardPieces[i][j] = piecesRec[idx];
                        boardState[i][j] = stateRec[idx];
                        boardHealth[i][j] = healthRec[idx] * 10;
                        idx++;
                    }
                }
                Archon.sceneCounter = metaRec[0];
                Archon.menuSelectionA = metaRec[1];
                capturedPieceType = metaRec[2];
                dstState = metaRec[3];
                casterRow = metaRec[4];
                casterCol = metaRec[5];
                casterCol2 = metaRec[6];
                casterRow2 = metaRec[7];
                for (int i = 8; i < 15; i++) {
                    alertFlags[i - 8] = metaRec[i];
                }
                for (int i = 15; i < 22; i++) {
                    alertFlagsAlt[i - 15] = metaRec[i];
                }
                if (metaRec[22] == 1) {
                    Archon.updateFlag = true;
                } else {
                    Archon.updateFlag = false;
                }
                if (metaRec[23] == 1) {
                    Archon.soundMuted = true;
                } else {
                    Archon.soundMuted = false;
                }
                Archon.menuSelectionB = metaRec[24];
                enemySide = metaRec[25];
                boardVariant = metaRec[26];
                if (metaRec[27] == 1) {
                    canMove = true;
                } else {
                    canMove = false;
                }
                cursorCol = metaRec[28];
                cursorRow = metaRec[29];
                selectedIndex = metaRec[30];
                countdown = metaRec[31];
                stateFlag = metaRec[32];
                for (int i = 0; i < 6; i++) {
                    capturedPieces[i] = metaRec[i + 33];
                }
            } else {
                if (openRecordStore().getNumRecords() > 0) {
                    // Unexpected number of records
                    resetRecordStore();
                }
                // new game
                enemySide = 0;
                boardVariant = 0;
                Archon.sceneCounter = 0;
                resetGame();
                byte[] data0 = serializeRecord(0);
                openRecordStore().addRecord(data0, 0, 81);
                byte[] data1 = serializeRecord(1);
                openRecordStore().addRecord(data1, 0, 81);
                byte[] data2 = serializeRecord(2);
                openRecordStore().addRecord(data2, 0, 81);
                byte[] data3 = serializeRecord(3);
                openRecordStore().addRecord(data3, 0, 39);
            }
        } catch (RecordStoreException e) {
            // Something went wrong
            resetRecordStore();
            e.printStackTrace();
        }
    }

    // Saves the game to RMS
    void saveGameState() {
        byte[] data = new byte[81];
        try {
            resetRecordStore();
            byte[] data0 = serializeRecord(0);
            openRecordStore().addRecord(data0, 0, 81);
            byte[] data1 = serializeRecord(1);
            openRecordStore().addRecord(data1, 0, 81);
            byte[] data2 = serializeRecord(2);
            openRecordStore().addRecord(data2, 0, 81);
            byte[] data3 = serializeRecord(3);
            openRecordStore().addRecord(data3, 0, 39);
        } catch (RecordStoreException e) {
        // Something went wrong
            e.printStackTrace();
        }  
    }

    // Lazily opened record store
    private static RecordStore recordStore;

    // Open the record store
    //
    // @return The open record store
    private static RecordStore openRecordStore() {
        try {
            recordStore.getSize(); // check for the record store validity.
        } catch (Throwable t) {
            try {
                recordStore = RecordStore.openRecordStore("ArchonDB", true);
            } catch(RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return recordStore;
    }

    // Resets the record store (use with caution)
    private void resetRecordStore() {
        try {
            openRecordStore().closeRecordStore();
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("ArchonDB");
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    // Release images
    public void releaseImages() {
        tileImage = null;
        pieceImages = null;
        darkImages = null;
        altUnitSprites = null;
        unitSprites = null;
    }

    // Adds a piece type to the first free captured pieces slot unless it is already listed
    //
    // @param pieceType -- Piece value to add to captured pieces
    public static void addCapturedPiece(int pieceType) {
        if (pieceType == 18 || pieceType == 8) {
            return;
        }
        for (int pIdx = 0; pIdx < 6; pIdx++) {
            // Check value is already in list
            if (capturedPieces[pIdx] == pieceType) {
                return;
            } else if (capturedPieces[pIdx] == 20) {
                capturedPieces[pIdx] = pieceType;
                return;
            }
        }
    }

    // Sets board status based upon currently selected spell
    public void castSelectedSpell() {
        if (boardPieces[fromRow2][fromCol2] == 7 && alertFlags[spellIndex] != 20
            || boardPieces[fromRow2][fromCol2] == 17 && alertFlagsAlt[spellIndex] != 20) {
            // Mark spell as cast
            if (boardPieces[fromRow2][fromCol2] == 7) {
                alertFlags[spellIndex] = 20;
            } else {
                alertFlagsAlt[spellIndex] = 20;
            }
            switch (spellIndex) {
                case 0:
                    showMessage("Imprison who?");
                    imprisonMode = true;
                    inSpellMode = false;
                    boardVisible = true;
                    checkMove = false;
                    break;
                case 1:
                    showMessage("Heal who?");
                    healMode = true;
                    inSpellMode = false;
                    boardVisible = true;
                    checkMove = false;
                    break;
                case 2:
                    showMessage("Teleport who?");
                    teleportMode = true;
                    inSpellMode = false;
                    boardVisible = true;
                    checkMove = false;
                    break;
                case 3:
                    flipBoard = true;
                    inSpellMode = false;
                    boardVisible = true;
                    checkMove = false;
                    Archon.copyGrid(boardState, effectBoard);
                    for (int iRow = 0; iRow < 9; iRow++) {
                        for (int iCol = 0; iCol < 9; iCol++) {
                            if (boardState[iRow][iCol] != 7 && boardState[iRow][iCol] != -7) {
                                effectBoard[iRow][iCol] = -boardState[iRow][iCol];
                            }
                        }
                    }
                    screenState = 3;
                    flipBoard = false;
                    break;
                case 4:
                    showMessage("Exchange who?");
                    exchangeMode = true;
                    inSpellMode = false;
                    boardVisible = true;
                    checkMove = false;
                    break;
                case 5:
                    for (int iRow = 0; iRow < 9; iRow++) {
                        for (int iCol = 0; iCol < 9; iCol++) {
                            if (enemySide == 0) {
                                if (boardPieces[iRow][iCol] == 7) {
                                    reviveCasterRow = iRow;
                                    reviveCasterCol = iCol;
                                }
                            } else {
                                if (boardPieces[iRow][iCol] == 17) {
                                    reviveCasterRow = iRow;
                                    reviveCasterCol = iCol;
                                }
                            }
                        }
                    }
                    if (capturedPieceType == 20) {
                        // Give the spell back if no piece is available to revive
                        if (enemySide == 0) {
                            alertFlags[5] = 5;
                        } else {
                            alertFlagsAlt[5] = 5;
                        }
                        showMessage("No room near caster");
                        inSpellMode = false;
                        boardVisible = true;
                        checkMove = false;
                        break;
                    }
                    showMessage("Revive where?");
                    darkSide = true;
                    inSpellMode = false;
                    boardVisible = true;
                    checkMove = false;
                    break;
                case 6:
                    showMessage("Attack who?");
                    attacking = true;
                    inSpellMode = false;
                    boardVisible = true;
                    checkMove = true;
                    fromRow2 = cursorCol;
                    fromCol2 = cursorRow;
                    fromPixelX = 7 + (fromRow2 * 18);
                    dragOffsetX = 7 + (fromCol2 * 18);
                    break;
                default:
                    break;
            }
            boardDirty = isSelectable(cursorCol, cursorRow);
        }
    }

    // Return a new board one step toward given targets state
    //
    // @param current State of board before
    // @param target State of board planned for next step
    // @return The new temporary game state between current and target
    int[][] stepBoardToward(int[][] current, int[][] target) {
        int[][] next = new int[9][9]; 
        Archon.copyGrid(current, next);
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (current[i][j] < target[i][j]) {
                    next[i][j] += 1;
                    if (next[i][j] == -1 && target[i][j] != 1) {
                        next[i][j] += 1;
                    } else if (next[i][j] == -3 && target[i][j] != -2) {
                        next[i][j] += 1;
                    } else if (next[i][j] == -5 && target[i][j] != -4) {
                        next[i][j] += 1;
                    }
                    actedCells[i][j] = true;
                } else if (current[i][j] > target[i][j]) {
                    next[i][j] -= 1;
                    if (next[i][j] == 1 && target[i][j] != -1) {
                        next[i][j] -= 1;
                    } else if (next[i][j] == 3 && target[i][j] != 2) {
                        next[i][j] -= 1;
                    } else if (next[i][j] == 5 && target[i][j] != 4) {
                        next[i][j] -= 1;
                    }
                    actedCells[i][j] = true;
                }
            }
        }
        return next;
    }

    // Steps the board toward a layout chosen by the centre square, then toward the effect board
    void animateBoardMoves() {
        int[][] targetBoard;
        if (boardState[4][4] == -6
            || boardState[4][4] == -4
            || boardState[4][4] == -2
            || boardState[4][4] == 1
            || boardState[4][4] == 3
            || boardState[4][4] == 5) {
            targetBoard = elevationGrid;
        } else {
            targetBoard = blackSetup;
        }
        Archon.copyGrid(effectBoard, boardPrev);
        // Loop through effect board steps forward
        while (!Archon.gridsEqual(boardState, targetBoard)) {
            boardState = stepBoardToward(boardState, targetBoard);
            waitFrames(2);
        }
        waitFrames(8);
        // Loop through effect board steps backward
        while (!Archon.gridsEqual(boardState, boardPrev)) {
            boardState = stepBoardToward(boardState, boardPrev);
            waitFrames(2);
        }
        Archon.copyGrid(boardPrev, boardState);
        checkCenterTile();
    }

    // Wait a fixed number of frames, followed with screen repaint
    //
    // @param frames -- Number of frames to wait
    void waitFrames(int frames) { 
        while (frames > 0) {
            frameDelay = 75L - (System.currentTimeMillis() - lastFrameTime);
            lastFrameTime = System.currentTimeMillis();  
            if (frameDelay > 0) {
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
            requestRepaint();
            frames--;
        }
    }

    // Performs a board action with its animation, then returns to the menu or checks for victory
    //
    // @param action - The action to perform on the game board
    // @param selectedPiece - Targeted piece index
    public void performAction(int action, int selectedPiece) {
        buffered = true;
        setPrimaryText(""); //  Clear text so it is not drawn
        setSecondaryText(""); //  Clear text so it is not drawn
        Archon.redrawAll = true; //  Redraw entire screen including text
        switch (action) {
        case 0:
            waitFrames(10);
            animateImprisonTarget(selectedPiece);
            waitFrames(15);
            canMove = !canMove;
            break;
        case 1:
            waitFrames(10);
            animateHealing(selectedPiece);
            waitFrames(15);
            canMove = !canMove;
            break;
        case 2:
            waitFrames(10);
            animateMove();
            waitFrames(1);
            if (canMove && !paused && capturedUnit != 17 && capturedUnit != 7 && fireKey != 20 && heldValueB != 20) {
                cooldown[boardPieces[attackRow][attackCol]] = fireKey;
                heldValueA[boardPieces[attackRow][attackCol]] = heldValueB;
                fireKey = 20;
                heldValueB = 20;
            }
            break;
        case 3:
            waitFrames(8);
            animateBoardMoves();
            waitFrames(10);
            canMove = !canMove;
            break;
        case 4:
            waitFrames(10);
            animateSwap();
            waitFrames(15);
            canMove = !canMove;
            break;
        case 5:
            waitFrames(10);
            animateCapture();
            waitFrames(15);
            canMove = !canMove;
            break;
        case 6:
            actionQueued = true;
            break;
        case 342:
            fadeSpellRect();
            archon.returnToMenu(96);
            break;
        case 445:
            waitFrames(10);
            setupInitialBoard();
            if (screenState == 445) {
                waitFrames(20);
            }
            for (int i = 0; i < 16; i++) {
                moveXs[i] = 20;
                moveYs[i] = -18;
                moveCosts[i] = -18;
            }
            break;
        case 677:
            playTurnTransition(moveCount);
            moveCount = 20;
            if (!defeat && !endTurnPending && !aiTurn) {
                waitFrames(15);
                break;
            }
            // intentional fallthrough
        case 717:
            waitFrames(15);
            applyTargetBoard();
            waitFrames(30);
            break;
        default:
            break;
        }
        Archon.redrawAll = true; //  Redraw entire screen including text
        if (screenState == 717) {
            screenState = 20;
            archon.returnToMenu(120);
        } else {
            screenState = 20;
            checkVictory(20);
        }
        buffered = false;
    }

    // Animates the imprison spell from the caster to the target square
    //
    // @param enemySide -- Owner of the casting piece
    void animateImprisonTarget(int enemySide) {
        int p2SlotIndex = 0;
        int p2SlotType = 0;
        int pr = 255;
        int pg = 0;
        int pb = 127;
        for (int iRow = 0; iRow < 9; iRow++) {
            for (int iCol = 0; iCol < 9; iCol++) {
                if (pieceOwner[boardPieces[iRow][iCol]] == enemySide) {
                    if (boardPieces[iRow][iCol] == 7 || boardPieces[iRow][iCol] == 17) {
                        p2SlotIndex = iRow;
                        p2SlotType = iCol;
                    }
                }
            }
        }
        int pos = 0;
        int screenX;
        int screenY;        
        if (canMove) {
            screenX = casterCol2;
            screenY = casterRow2;
        } else {
            screenX = casterRow;
            screenY = casterCol;
        }
        int x1 = 7 + p2SlotIndex * 18 + 9;
        int y1 = 7 + p2SlotType * 18 + 9;
        int x2 = 7 + screenX * 18 + 9;
        int y2 = 7 + screenY * 18 + 9;
        int[] endDiagRefs = {49, 41, 33}; //  Sizes of the shrinking disks
        int frameCenter = 2;
        while (pos < defaultSpell.startY * 2) {
            pos++;
            drawScene(bufferGraphics);
            defaultSpell.drawRotatedPoint(bufferGraphics, x1, y1, x2, y2, pr, pg, pb, pos, 3);
            waitFrames(2);
        }
        waitFrames(9);
        if (boardPieces[screenX][screenY] < 8) {
            frameCenter = 5;
        }
        // Shrink the disks around the target piece
        while (endDiagRefs[0] > 1) {
            drawScene(bufferGraphics);
            endDiagRefs[0] -= 1;
            endDiagRefs[1] -= 1;
            endDiagRefs[2] -= 1;
            // Keep the disks inside the board
            bufferGraphics.setClip(7, 7, 18 * 9 + 7 - 7, 18 * 9 + 7 - 7);
            defaultSpell.drawDisk(bufferGraphics, x2, y2, pr, pg, pb, endDiagRefs[0]);
            defaultSpell.drawDisk(bufferGraphics, x2, y2, pr, pg, pb, endDiagRefs[1]);
            defaultSpell.drawDisk(bufferGraphics, x2, y2, pr, pg, pb, endDiagRefs[2]);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawUnit(bufferGraphics, boardPieces[screenX][screenY], x2 - 9, y2 - 9, frameCenter, 1, false);
            waitFrames(1);
        }
    }

    // Animates the heal spell from the power points and restores the target's health
    //
    // @param enemySide -- Owner of the casting piece
    void animateHealing(int enemySide) {
        int p2SlotIndex = 0;
        int p2SlotType = 0;
        int pos = 0;
        for (int iRow = 0; iRow < 9; iRow++) {
            for (int iCol = 0; iCol < 9; iCol++) {
                if (pieceOwner[boardPieces[iRow][iCol]] == enemySide) {
                    if (boardPieces[iRow][iCol] == 7 || boardPieces[iRow][iCol] == 17) {
                        p2SlotIndex = iRow;
                        p2SlotType = iCol;
                    }
                }
            }
        }
        int x1 = 7 + p2SlotIndex * 18 + 9;
        int y1 = 7 + p2SlotType * 18 + 9;
        int x2 = 7 + attackerRow * 18 + 9;
        int y2 = 7 + attackerCol * 18 + 9;
        int pr = 82;
        int pg = 157;
        int pb = 255;
        int pr2 = 68;
        int pg2 = 225;
        int pb2 = 68;
        int vibrations = 20;
        int ddx;
        int dy;
        while (pos < 40) {
            drawScene(bufferGraphics);
            pos += 1;
            // Draw a line from each power point to the target
            for (int i = 0; i < 5; i++) {
                ddx = 7 + (dxTable[i] * 18) + 9;
                dy = 7 + (colOffsets[i] * 18) + 9;
                defaultSpell.drawThickLine(bufferGraphics, pr, pg, pb, pr2, pg2, pb2, ddx, dy, x2, y2, pos, vibrations);
            }
            waitFrames(2);
        }
        // Update unit health game board state
        boardHealth[attackerRow][attackerCol] = unitMaxHealth[boardPieces[attackerRow][attackerCol]];
    }

    // Grows a rectangle from the cursor square until it covers the board
    private void fadeSpellRect() {
        borderRect[0] = 7 + (cursorCol * 18);
        borderRect[1] = 7 + (cursorRow * 18);
        borderRect[2] = 18;
        borderRect[3] = 18;
        while (borderRect[2] < 158) {
            drawScene(bufferGraphics);
            spellFrame += spellStep;
            borderRect = Archon.moveTowardTargets(borderRect[0], borderRect[1], borderRect[2], borderRect[3], 7, 7, 158, 158, spellFrame);
            bufferGraphics.setColor(148, 142, 140);
            bufferGraphics.fillRect(borderRect[0], borderRect[1], borderRect[2], borderRect[3]);
            waitFrames(1);
        }
        // Reset animation values
        spellFrame = 2;
        borderRect[0] = 10;
        borderRect[1] = 10;
        borderRect[2] = 158;
        borderRect[3] = 158;
    }

    // Steps the board toward the layout chosen by the end of game state
    void applyTargetBoard() {
        int[][] targetBoard;
        if (defeat && enemySide == 0 || endTurnPending && playerSide == 0) {
            targetBoard = elevationGrid;
        } else if (defeat && enemySide == 1 || endTurnPending && playerSide == 1) {
            targetBoard = blackSetup;
        } else {
            targetBoard = emptySetup;
        }
        while (!Archon.gridsEqual(boardState, targetBoard)) {
            boardState = stepBoardToward(boardState, targetBoard);
            waitFrames(2);
        }
    }

    // Clears the placement queue and queues the starting pieces
    void setupInitialBoard() {
        moveTotal = 0;
        for (int i = 0; i < 32; i++) {
            moveXs[i] = 20;
            moveYs[i] = -18;
            moveCosts[i] = -18;
        }
        if (boardVariant == 0) {
            queueSlide(0, 1, 0);
            queueSlide(14, 7, 0);
            queueSlide(5, 1, 1);
            queueSlide(13, 7, 1);
            queueSlide(3, 0, 0);
            queueSlide(10, 8, 0);
            queueSlide(2, 0, 1);
            queueSlide(15, 8, 1);
            queueSlide(6, 0, 2);
            queueSlide(11, 8, 2);
            queueSlide(1, 0, 3);
            queueSlide(16, 8, 3);
            queueSlide(4, 0, 5);
            queueSlide(12, 8, 5);
            queueSlide(7, 0, 4);
            queueSlide(17, 8, 4);
        } else {
            queueSlide(14, 7, 0);
            queueSlide(0, 1, 0);
            queueSlide(13, 7, 1);
            queueSlide(5, 1, 1);
            queueSlide(10, 8, 0);
            queueSlide(3, 0, 0);
            queueSlide(15, 8, 1);
            queueSlide(2, 0, 1);
            queueSlide(11, 8, 2);
            queueSlide(6, 0, 2);
            queueSlide(16, 8, 3);
            queueSlide(1, 0, 3);
            queueSlide(12, 8, 5);
            queueSlide(4, 0, 5);
            queueSlide(17, 8, 4);
            queueSlide(7, 0, 4);
        }
    }
}
