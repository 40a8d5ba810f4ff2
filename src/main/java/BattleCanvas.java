/*
 * Runs a whole game on a 9×9 board. It covers the turn-based board phase, the real-time duel that
 * decides a contested square, the computer opponent, and saving to the record store. One game
 * thread (run) paces frames at roughly 75 ms, repaints through paint, flushFrame and drawScene,
 * and hands any pending action code to performAction, which plays its animation synchronously
 * through waitFrames. Key events arrive on the platform thread and change selection, spell modes
 * and duel velocities; nearly all state lives in static fields shared by both threads and the
 * drawing code. drawScene detects a turn change by comparing canMove with computerTurnNoted and
 * then calls endTurn, which cycles shades, heals units, checks for victory and saves. Pieces are
 * small integer codes, 20 means an empty square, an unused spell slot or no choice, and every
 * board array is indexed by column first.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Passing false to the GameCanvas constructor leaves key events unsuppressed, so keyPressed and
 * keyReleased still receive every key. Runnable lets the same object serve as the body of the
 * single game thread started by startOrResume.
 */
public final class BattleCanvas extends GameCanvas implements Runnable {

	/**
	 * Holds !canMove as of the last turn change that was handled. drawScene calls endTurn when
	 * this value equals canMove, which happens exactly once after each flip of canMove.
	 */
	public static boolean computerTurnNoted=false;
	/**
	 * Counts fire presses while a spell mode is active. keyPressed sets it to 12 after the first
	 * teleport or exchange prompt, so later tests for values below 2 or equal to 0 fail for the
	 * rest of that spell.
	 */
	public static int spellClicks=0;
	public static boolean eventsEnabled=false;
	private static long lastFrameTime;
	private static long frameDelay;
	/**
	 * Alternates between 0 and 1 each painted frame; animFrame advances only on frames where it is
	 * 1.
	 */
	private static int blinkTick=0;
	/**
	 * Each duel starts reloads at reloadTime minus this value, so both units need 25 frames before
	 * their first shot whatever their type. For example, an Archer with reload 20 starts at −5.
	 */
	private static int firstShotDelay=25;
	/**
	 * Board cells that cover the human duel sprite, computed by stopAtWalls and read by
	 * nudgeHuman. The 'unit' variants are inset by 3 px so a sprite can brush a wall without
	 * counting as inside it.
	 */
	private static int leftCol, topRow, unitLeftCol;
	private static int unitTopRow;
	private static int rightCol;
	private static int bottomRow;

	/**
	 * Message for the status line. updateStatus prefers it over hover text, and keyPressed clears
	 * it at the start of every key press.
	 */
	public static StringBuffer message = new StringBuffer(64);

	/**
	 * canMove is true while the human may act and flips each time a turn ends. animating marks
	 * that the moving unit is on its final square, or flies straight there. arenaPending asks
	 * arenaFrame to set up a fresh duel.
	 */
	public static boolean canMove, animating, arenaPending, showInfo, sfxOn;

	/**
	 * fightOver is set when a duel unit's health reaches 0; endFight then waits for shots and
	 * attacks to finish before settling the square. boardVisible is false while the duel or the
	 * info and spell screens replace the board.
	 */
	public static boolean fightOver=false, boardVisible=true;
	public static boolean infoShown;
	public static boolean inSpellMode, battleActive, unitSelected, unitMoving, fireOn, humanAttacking;
	public static boolean humanShapeshifter, humanWon, gameDrawn, computerAttacking, computerShapeshifter, computerWon;
	public static boolean teleportMode, healMode, shiftTimeMode, imprisonMode, exchangeMode, summonMode;
	public static boolean reviveMode;

	private static boolean computerTeleport;
	private static boolean computerSummon;
	private static boolean boardReady2;

	public static int screenWidth, screenHeight;

	/**
	 * Pixel extent of the board: cells start at pixel 7 and 9 cells of 18 px end at 169, so a
	 * unit's top-left corner is clamped to 7..151 in drawFight.
	 */
	private static int boardWidth=169, boardHeight=169;

	/**
	 * Cursor cell that keyPressed moves. cursorPos holds the pixel position that glides toward it.
	 */
	public static int cursorCol;
	public static int cursorRow;

	/**
	 * moveFromCol/Row is the source of the current move, or the selected unit. stepCol/Row is the
	 * next square of a ground path and, once a fight starts, the contested square. lastToCol/Row
	 * records the computer's last chosen destination.
	 */
	private static int moveFromCol,moveFromRow,stepCol,stepRow,lastToCol,lastToRow;
	/**
	 * Cursor cell restored by endTurn after each turn change. keyPressed updates it on every fire
	 * press, so the cursor returns to the last clicked square.
	 */
	private static int lastCursorCol= 0;
	private static int lastCursorRow= 0;

	/**
	 * computerBlastTimer counts frames of a Phoenix or Banshee area blast; the blast ends after 6
	 * frames (timer values 0 to 5).
	 */
	public static int computerBlastTimer, hoverCol;
	/**
	 * Piece code and health of the unit being moved. For a summon these become the elemental
	 * chosen in validateMove.
	 */
	private int movingUnit;
	private int movingHealth;
	private static int computerOriginalType, humanOriginalType;

	/**
	 * Pixel position of the moving unit during a board move. stepX/stepY is the pixel target of
	 * the current step.
	 */
	private int movingX;
	private int stepX;
	private int movingY, savedMoveType;
	public static int humanShotY;

	/**
	 * Index 0 to 6 of the spell picked in the spell menu: imprison, heal, teleport, shift time,
	 * exchange, revive, summon.
	 */
	public static int selectedSpell;

	private int stepY;
	/**
	 * Pose used when drawing the moving board unit: 1 up, 2 left, 5 right, 6 down. Adding 8 to
	 * these gives the duel attack poses 9, 10, 13 and 14.
	 */
	private int facing;
	/**
	 * Vertical offset into the tile sheet for the duel floor: 18 selects the dark-floor row when
	 * the contested square is dark-shaded, 0 selects the light row.
	 */
	private int arenaFloorY;

	public static boolean cursorSaved=false;

	/**
	 * Grey level of the pulsing border around the pause panel. It rises by 3 per paused frame up
	 * to 200, and pausing resets it to 125.
	 */
	private static int pauseBoxShade=125;

	/**
	 * Side codes: 0 is light and 1 is dark, and computerSide is always the side opposite
	 * humanSide.
	 */
	public static int computerSide;
	/**
	 * Duel state for the human unit: pixel position, position of the screen marker and health bar,
	 * facing pose, and per-frame velocity.
	 */
	public static int humanX, humanY;
	public static int humanMarkerX;
	public static int humanBarX;
	public static int humanFacing;
	public static int humanDx;
	public static int humanDy;
	/**
	 * Piece code or info index shown on the information screen: a unit code, 9 for an empty
	 * square, 19 for a power point.
	 */
	public static int infoUnit;
	public static int cursorRow2;
	public static int cursorCol2;
	public static int selectedRow, selectedCol;
	public static int pathEndCol, pathEndRow;
	public static int movesLeft;
	/**
	 * Turn counters. turnsPlayed increases once per human-and-computer round and, after 5, hides
	 * the spell hint. lightScore and darkScore are kept here as plain counters.
	 */
	public static int turnCount;
	public static int lightScore, darkScore;
	/**
	 * winnerSide, spellTarget and spellCaster are public integers shared with other screens.
	 */
	public static int spellTarget, spellCaster;
	public static int winnerSide;

	private static int animStartX, animStartY, animEndX, animEndY;
	private static int computerFacing, animSteps;
	private static int pathIndex, pathLength;
	private static int scrollX, scrollY;
	private static int shakeTimer, flashTimer;
	private static int bannerY, bannerX;
	private static int menuIndex, menuCount;
	private static int textScroll, textLines;
	private static int popupTimer, popupX, popupY;
	private static int lastKey;

	/**
	 * firstSide is the side that moves first. pauseState is a public integer for other screens.
	 */
	public static int turnsPlayed=0;
	public static int humanSide=0;
	public static int firstSide;
	public static int pauseState=0;

	/**
	 * Indexed by a moveType value: 0 ground (Manhattan path around units), 1 fly (straight line,
	 * Chebyshev range), 2 teleport.
	 */
	public final static String[] movementTypes={"Ground","Fly","Teleport"};

	/**
	 * Indexed by piece code. Codes 0 to 7 are light units, 8 and 18 are the elementals a caster
	 * summons, 9 and 19 are info entries (shade cycle, power point), and 10 to 17 are dark units.
	 */
	static final String[] unitNames = {"Archer", "Genie", "Golem", "Valkyrie", "Phoenix", "Soldier", "Unicorn", "Wizard",
			"Water", "Shading Cycle", "Banshee", "Basilisk", "Dragon", "Goblin", "Manticore", "Troll", "Shapeshifter",
			"Sorceress", "Fire", "Power Point"};
	/**
	 * Names shown for pieces that belong to the computer's side; entries for the elementals and
	 * info codes are blank.
	 */
	static final String[] opponentNames = {"Enemy Archer", "Enemy Genie", "Enemy Golem", "Enemy Valkyrie", "Enemy Phoenix",
			"Enemy Soldier", "Enemy Unicorn", "Enemy Wizard", "", "", "Enemy Banshee", "Enemy Basilisk", "Enemy Dragon",
			"Enemy Goblin", "Enemy Manticore", "Enemy Troll", "Enemy Shapeshifter", "Enemy Sorceress", "", ""};
	/**
	 * Movement label per piece code, matching moveType and unitReach for the regular units; shown
	 * as the second status line when hovering.
	 */
	public static final String[] unitTags = {"<Ground 3>", "<Fly 4>", "<Ground 3>", "<Fly 3>", "<Fly 5>", "<Ground 3>",
			"<Ground 4>", "<Teleport 3>", "", "", "<Fly 3>", "<Ground 3>", "<Fly 4>", "<Ground 3>", "<Ground 3>",
			"<Ground 3>", "<Fly 5>", "<Teleport 3>", "", ""};
	public static final String[] unitTagsPlain = {"Ground 3", "Fly 4", "Ground 3", "Fly 3", "Fly 5", "Ground 3", "Ground 4",
			"Teleport 3", "", "", "Fly 3", "Ground 3", "Fly 4", "Ground 3", "Ground 3", "Ground 3", "Fly 5",
			"Teleport 3", "", ""};

	/**
	 * 9×9 scratch grids. savedShades stores a board to return to after an animation,
	 * shiftTimeShades the negated board a Shift Time spell produces, and the other three are
	 * full-light (7), full-dark (−7) and neutral (−1) targets for fades.
	 */
	private static int[][] savedShades = new int[9][9];
	private static int[][] shiftTimeShades = new int[9][9];
	private static int[][] lightShades = new int[9][9];
	private static int[][] darkShades = new int[9][9];
	private static int[][] neutralShades = new int[9][9];

	/**
	 * Action for the game thread: 20 means none; 0 to 6 are spell animations, 342 a fade to the
	 * menu, 445 the opening slide-in, 677 the end of a duel, and 717 the end-of-game shading.
	 */
	public static int pendingAction = 20;
	private static boolean computerSummoning = false;
	private static boolean performingAction = false;

	/**
	 * Off-screen buffer of this GameCanvas. Every draw helper, including those run from the game
	 * thread's animations, paints here, and paint copies it to the screen.
	 */
	static Graphics bufferGraphics;

	public static boolean menuOpen = false;
	/**
	 * Set by drawScene. If an animation has already drawn a frame since the last paint, flushFrame
	 * skips its own drawScene so the animation's extra overlays reach the screen.
	 */
	private static boolean drawing = false;
	/**
	 * Square chosen by a heal spell; animateHealing beams to it and sets its health to full.
	 */
	private static int healCol = -1;
	private static int healRow = -1;
	private static ShapeDrawer spellDrawer = new ShapeDrawer(0, 3, 21, 0, 0, 0);
	/**
	 * Up to 32 pieces that have finished sliding in during the opening animation, with their pixel
	 * positions; redrawQueue redraws the first 16 each frame.
	 */
	private static int[] slidePieces = new int[32];
	private static int[] slideXs = new int[32];
	private static int[] slideYs = new int[32];
	private static int slideCount = 0;
	private static int spellFromCol = -1;
	private static int hitCol = -1;
	private static int spellToCol = -1;
	private static int spellToRow = -1;
	private static int animFrames = 0;
	/**
	 * Height of the clip that drawUnit uses. Revive, teleport, exchange and vanish effects shrink
	 * or grow it to make a piece rise or sink, and each effect resets it to 18.
	 */
	private static int unitClipHeight = 18;
	/**
	 * Pieces swapped by exchange: movedPiece comes from the source square, swappedPiece from the
	 * target.
	 */
	private static int movedPiece = 20;
	private static int swappedPiece = 20;
	private static int exchangeFromCol;
	private static int exchangeFromRow;
	private static int exchangeToCol;
	private static int exchangeToRow;
	/**
	 * The 'click the caster twice' hint shows while this is below 2; endTurn sets it to 99 after
	 * five rounds.
	 */
	public static int spellMenuCount = 0;
	/**
	 * Set when a summoned elemental wins a duel, so playFightEnd plays a sinking exit instead of
	 * walking the unit back.
	 */
	public static boolean elementalVanishes = false;
	public static boolean isAnimating = false;
	public static int difficulty = 0;
	/**
	 * Status lines are reused buffers, so changing the text allocates no new StringBuffer each
	 * frame.
	 */
	static StringBuffer primaryText = new StringBuffer(64);
	static StringBuffer secondaryText = new StringBuffer(64);
	static boolean highlightBothLines = false;

	/**
	 * Indexed by piece code or info index and shown on the information screen. Index 9 describes
	 * the shade cycle and 19 the power points.
	 */
	public static final String[] unitDescriptions = {"Endowed with magical quivers that can never be emptied. \n ",
			"A mysterious and powerful being from the astral plane, half man and half cloud. \n ",
			"A lumbering hulk, the Golem rips boulders from the earth and hurls them with devastating force. \n ",
			"Can stride the air as if it were solid ground. Her spear returns to her hand of its own accord. \n ",
			"Can explode into a mass of fire, scorching anyone in the perimeter of the blaze. During this attack, the Phoenix cannot be harmed. \n ",
			"Swings a sword. Must be near opponent to inflict damage. Cannot withstand more than one blow from many of his enemies. \n ",
			"Swift and agile. Fires a blinding bolt of energy from its magical horn. \n ",
			"Leader of the Light Side. Rarely ventures from the safety of his home power point; he can nevertheless fling devastating fireballs in battle. Can cast magic spells. \n ",
			"",
			"Creatures on the Light Side are harder to defeat on light squares than on dark ones and vice versa. Some squares change their shading throughout the game. \n ",
			"Undead spirit that feeds off the souls of her opponents. Attacks with her wail, damaging anyone within range of her sound. \n ",
			"A crested reptile, with quick movements and a deadly glance. \n ",
			"Without peer in combat. Destroys with freezing breath. Very mobile and difficult to slay. Second in value only to the Sorceress. \n ",
			"On dark ground, its club is more than a match for the knight's sword. Must be near opponent to inflict damage. \n ",
			"Can fling spike-like quills over its head with surprising accuracy. \n ",
			"Dull and clumsy, but strong and hard to destroy. Seizes boulders, tree trunks -- whatever comes to hand -- and hurls them at enemies. \n ",
			"No shape of its own. In battle it becomes the mirror image of its opponent. No fixed lifespan. All wounds will heal when it assumes a new form. \n ",
			"Equal to the Wizard in power. Her lightning bolts are swifter and surer than his fireballs. Safest on the power point. Can cast magic spells. \n ",
			"",
			"The game is over when either side controls all of these. Units standing on Power Points heal faster, and are immune to magic spells. \n "};

	private Archon archon;

	/**
	 * The five power points: (0,4) and (8,4), which are the casters' home squares, and (4,0),
	 * (4,4), (4,8). A side holding all five wins.
	 */
	public static final int[] powerPointCols = {0, 4, 4, 4, 8};
	public static final int[] powerPointRows = {4, 0, 4, 8, 4};
	public static int boardCols = 9;
	public static int boardRows = 9;
	/**
	 * Board state indexed [column][row]: piece code (20 for empty), current health, and shade from
	 * −7 (darkest) to 7 (lightest).
	 */
	public static int[][] boardPieces = new int[9][9];
	public static int[][] boardHealth = new int[9][9];
	public static int[][] boardShades = new int[9][9];
	/**
	 * Per-square distance to a ground unit's target, built by validateMove and followed square by
	 * square in animateUnit.
	 */
	public static int[][] distanceMap = new int[9][9];
	/**
	 * Three random arena layouts plus pointers to the current layout and the next one. activeTiles
	 * is whichever layout is drawn and collision-tested; tile values below 3 are obstacles.
	 */
	private static int[][] nextLayout;
	private static int[][] currentLayout;
	private static int[][] firstLayout;
	private static int[][] secondLayout;
	private static int[][] thirdLayout;
	public static int[][] activeTiles;
	/**
	 * Time the current arena layout appeared and the time its flicker began; arenaFrame uses these
	 * to rotate layouts.
	 */
	private static long layoutShownAt = 0L;
	private static long flickerStartedAt = 0L;
	private static boolean flickering = false;
	/**
	 * Modulus for the random choice among ranked moves in playComputerMove. A larger value makes
	 * the computer choose its best move less reliably.
	 */
	private static int dangerLevel = 5;
	/**
	 * Duel cell coordinates of both units and of the human shot, refreshed each frame by
	 * updateCells. goalX/goalY is the pixel target the computer steers toward.
	 */
	private static int humanType;
	private static int humanRow;
	private static int humanShotCol;
	private static int humanShotRow;
	private static int computerCol;
	private static int computerRow;
	private static int goalX;
	private static int goalY;
	private static long battleStartTime = 0L;
	/**
	 * Direction the computer has decided to shoot (1, 2, 5 or 6), or 20 for none; updateAi fires
	 * it at its next think tick.
	 */
	private static int queuedShot = 20;
	/**
	 * Direction of a clear straight line from the computer's cell to the human's cell, or 20 when
	 * none exists.
	 */
	private static int lineToHuman = 20;
	private static boolean computerStill = true;
	private static int prevComputerX = 0;
	private static int prevComputerY = 0;
	/**
	 * Duel AI state: 0 decide, 1 chase the human's position, 2 wander to a random free cell.
	 * aggression is the percent chance per frame, tripled when a line is open, of switching to
	 * chase.
	 */
	private static int aiState = 0;
	private static int aggression = 10;
	/**
	 * Minimum milliseconds between AI dodge and shoot decisions. Chase mode ends after
	 * chaseTimeLimit milliseconds, which is 2000 plus a random value in (−1000, 1000).
	 */
	private static long aiThinkDelay = 300L;
	private static long chaseTimeBase = 2000L;
	private static long chaseTimeJitter = 1000L;
	private static long chaseTimeLimit = chaseTimeBase;
	private static long lastAiTime = 0L;
	private static int incomingShot = 20;
	/**
	 * Per-type stat tables indexed by piece code; index 20 (empty) stays 0.
	 */
	public static int[] unitMaxHealth = new int[21];
	public static int[] attackPower = new int[21];
	public static int[] unitReach = new int[21];
	public static int[] moveType = new int[21];
	public static int[] pieceOwner = new int[21];
	public static int[] unitSpeed = new int[21];
	public static int[] attackRange = new int[21];
	public static int[] shotSpeed = new int[21];
	public static int[] reloadTime = new int[21];
	/**
	 * Seven spell slots per side. A slot holding its own index is available and 20 means spent.
	 * humanSpells and computerSpells point at these two arrays depending on the side.
	 */
	public static int[] lightSpells = new int[7];
	public static int[] darkSpells = new int[7];
	public static int[] computerSpells;
	public static int[] humanSpells;
	/**
	 * Up to six distinct piece codes that have lost a duel (20 means an empty slot); addFallenUnit
	 * fills it.
	 */
	public static int[] fallenUnits = {20, 20, 20, 20, 20, 20};
	public static Random random = new Random(System.currentTimeMillis());
	private static Thread gameThread= null;
	static Image tileImage;
	static Image[] lightImages = new Image[9];
	static Image[] darkImages = new Image[9];
	static Sprite[] lightSprites = new Sprite[9];
	static Sprite[] darkSprites = new Sprite[9];
	/**
	 * Tracks each sprite's current mirror transform so drawUnit calls setTransform only when a
	 * piece changes between facing left and right.
	 */
	static boolean[] spriteMirrored = {false, false, false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false};
	public int fadeSpeed = 3;
	public int fadeAcceleration = 4;
	public static boolean computerExchange=false;
	/**
	 * Rectangle x, y, width, height animated by fadeSpellRect.
	 */
	public int[] fadeRect = {0, 0, 9, 9};
	private static boolean cursorValid = true;
	/**
	 * Pixel offset of the drawn cursor from the board origin, plus its size. drawCursor moves it
	 * toward cursorCol*18, cursorRow*18 at cursorSpeed per frame.
	 */
	public static int[] cursorPos = {0, 0, 0, 0};
	private static int cursorSpeed = 5;
	private static long holdStartMillis = 0L;
	public static boolean blinkOn = false;
	/**
	 * Set once both sides have fewer than 5 units; while set, endTurn counts stalemateTurns down
	 * from 12 and the game is drawn at 0.
	 */
	static boolean stalemate = false;
	static int stalemateTurns = 12;
	/**
	 * Base value of each square for the computer's move scoring. The power points score 45 or 46
	 * against about 40 elsewhere.
	 */
	private static int[][] squareWeights = {{40, 39, 40, 41, 45, 41, 40, 39, 40}, {38, 40, 40, 41, 42, 41, 40, 40, 38},
			{40, 40, 40, 41, 42, 41, 40, 40, 40}, {40, 40, 41, 41, 42, 41, 41, 40, 40},
			{46, 40, 40, 41, 45, 41, 40, 40, 46}, {40, 40, 41, 41, 42, 41, 41, 40, 40},
			{40, 40, 40, 41, 42, 41, 40, 40, 40}, {38, 40, 40, 41, 42, 41, 40, 40, 38},
			{40, 39, 40, 41, 45, 41, 40, 39, 40}};
	private static int[][] squareScores = new int[9][9];
	/**
	 * Cells of the computer's own pieces and of the human's pieces, gathered by scanBoard; each
	 * list holds 18 entries, one per starting unit.
	 */
	private static int[] ownCols = new int[18];
	private static int[] ownRows = new int[18];
	private static int[] enemyCols = new int[18];
	private static int[] enemyRows = new int[18];
	private static int fightWinner = 0;
	private static int enemyCount = 0;
	private static int spellFromRow = -1;
	private static boolean holdingPowerPoints = false;
	private static boolean fewUnitsLeft = false;
	private static boolean showComputerSpell = false;
	/**
	 * Human pieces that have pushed into the computer's half, collected by scanBoard and used to
	 * choose imprison and summon targets.
	 */
	private static int[] threatCols = new int[5];
	private static int[] threatRows = new int[5];
	private static int threatCount = 0;
	/**
	 * Up to 16 best computer moves, kept sorted by descending score by insertTopMove.
	 */
	private static int[] candidateFromCol = new int[16];
	private static int[] candidateFromRow = new int[16];
	private static int[] candidateToCol = new int[16];
	private static int[] candidateToRow = new int[16];
	private static int[] candidateScore = new int[16];
	private static int candidateCount = 0;
	/**
	 * Board cells of each side's caster (Wizard 7 or Sorceress 17), or −1 when that caster is
	 * gone.
	 */
	public static int computerCasterCol = -1;
	public static int computerCasterRow = -1;
	public static int humanCasterCol = -1;
	public static int humanCasterRow = -1;
	/**
	 * Animation frame 0 to 3. Draw code shows 3 as 1, giving the walk cycle 0, 1, 2, 1.
	 */
	private static int animFrame = 0;
	private static int computerDx = 0;
	public static byte flag = 0;
	/**
	 * Cells to redraw on the next frame. Cells stay marked while something covers or animates over
	 * them.
	 */
	private static boolean[][] dirtyCells = new boolean[9][9];
	private static int framesPerSecond = 0;
	private static int frameTicks = 0;
	private static long lastFpsTime = 0L;
	private static RecordStore recordStore;

	/**
	 * runnerPaused makes the game thread leave its frame loop and wait; fightPaused freezes the
	 * duel while it stays on screen.
	 */
	public static boolean runnerPaused = false;
	public static boolean fightPaused = false;
	/**
	 * spellCancelled is read by showNotify: when set, the board is shown again because the spell
	 * screen closed without a spell.
	 */
	public static boolean spellRenewPending, spellCancelled, castPending;
	public boolean exiting = false;
	/**
	 * Holds the teleported unit's original reach while a computer teleport temporarily sets it to
	 * 8; 20 means there is nothing to restore.
	 */
	private int savedReach;
	public static int humanHealth;
	public static int humanShotX;
	public static int humanShotDx, humanShotDy;
	public static int humanBlastTimer, humanReload;
	public static int humanPrisonCol, humanPrisonRow;
	public static int humanReviveUnit;
	public static int computerExchangeToCol, computerExchangeToRow;
	public static int summonCol, summonRow;
	private static int computerType, computerHealth;
	private static int computerX, computerY;
	private static int computerMarkerX, computerBarX;
	private static int computerDy;
	private static int computerShotX, computerShotY;
	private static int computerShotDx, computerShotDy;
	private static int computerReload;
	private static int computerPrisonCol, computerPrisonRow;
	private static int computerReviveUnit;
	private static int computerReviveCol, computerReviveRow;
	private static int computerExchangeFromCol, computerExchangeFromRow;
	/**
	 * Frames left to blink each side's health bar after a hit. drawHud draws the bar only on even
	 * counts and decrements the counter each frame.
	 */
	private static int humanHitFlash = 0;
	private static int computerHitFlash = 0;
	private static int humanCol;
	private static long aiStateSince = 0L;
	private static boolean skipHeld = false;
	private static int ownCount = 0;
	private static int unitLead = 0;


	/**
	 * Builds the canvas in full-screen mode. It caches the off-screen Graphics, allocates the
	 * arena layouts, marks every cell dirty for the first frame, loads the sprite sheets, and
	 * fills the per-type stat tables that the rest of the class reads.
	 */
	public BattleCanvas(Archon ma) {
		super(false);
		setFullScreenMode(true);
		this.archon=ma;
		bufferGraphics = getGraphics();

		firstLayout = new int[boardCols][boardRows];
		secondLayout = new int[boardCols][boardRows];
		thirdLayout = new int[boardCols][boardRows];
		activeTiles = new int[boardCols][boardRows];

		screenWidth = Archon.screenWidth;
		screenHeight = Archon.screenHeight;

		for(int row=0; row < 9; row++) {
			for(int col=0; col < 9; col++) {
				dirtyCells[row][col]=true;
			}
		}

		// Light sprites load from 0..8.png and dark ones from 10..18.png, so a dark piece code
		// minus 10 indexes darkImages. A load failure is only printed, and the remaining entries
		// stay null.
		try {
			tileImage = Image.createImage("/squares.png");
			for (int i = 0; i < lightImages.length; i++) {
				lightImages[i] = Image.createImage("/light/" + i + ".png");
				lightSprites[i] = new Sprite(lightImages[i]);

				darkImages[i] = Image.createImage("/dark/" + (i+10) + ".png");
				darkSprites[i] = new Sprite(darkImages[i]);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Maximum health per piece code. Codes 9 and 19 keep 0 because they never fight.
		unitMaxHealth[0] = 50;
		unitMaxHealth[1] = 150;
		unitMaxHealth[2] = 150;
		unitMaxHealth[3] = 80;
		unitMaxHealth[4] = 120;
		unitMaxHealth[5] = 50;
		unitMaxHealth[6] = 90;
		unitMaxHealth[7] = 100;
		unitMaxHealth[18] = 140;

		unitMaxHealth[10] = 80;
		unitMaxHealth[11] = 60;
		unitMaxHealth[12] = 170;
		unitMaxHealth[13] = 50;
		unitMaxHealth[14] = 80;
		unitMaxHealth[15] = 140;
		unitMaxHealth[16] = 100;
		unitMaxHealth[17] = 100;

		unitMaxHealth[8] = 100;

		// Squares a unit may travel in one move. The elementals get 15, so a summon can reach any
		// square on the 9-wide board.
		unitReach[0] = 3;
		unitReach[1] = 4;
		unitReach[2] = 3;
		unitReach[3] = 3;
		unitReach[4] = 5;
		unitReach[5] = 3;
		unitReach[6] = 4;
		unitReach[7] = 3;
		unitReach[18] = 15;

		unitReach[10] = 3;
		unitReach[11] = 3;
		unitReach[12] = 4;
		unitReach[13] = 3;
		unitReach[14] = 3;
		unitReach[15] = 3;
		unitReach[16] = 5;
		unitReach[17] = 3;

		unitReach[8]=15;
		unitReach[19]=0;
		unitReach[9]=0;

		// Damage per hit. The Shapeshifter's 0 never applies in a duel, because setupArena
		// replaces its type with its opponent's.
		attackPower[0] = 50;
		attackPower[1] = 70;
		attackPower[2] = 100;
		attackPower[3] = 70;
		attackPower[4] = 50;
		attackPower[5] = 50;
		attackPower[6] = 70;
		attackPower[7] = 100;
		attackPower[18] = 60;

		attackPower[10] = 40;
		attackPower[11] = 90;
		attackPower[12] = 110;
		attackPower[13] = 50;
		attackPower[14] = 40;
		attackPower[15] = 100;
		attackPower[16] = 0;
		attackPower[17] = 80;

		attackPower[8] = 90;
		attackPower[19] = 0;
		attackPower[9] = 0;

		// Duel shooting reach in pixels: 126 to 144 is 7 to 8 cells, 18 is one cell for the melee
		// Soldier and Goblin, and 20 is the Phoenix radius.
		attackRange[0] = 126;
		attackRange[1] = 144;
		attackRange[2] = 108;
		attackRange[3] = 126;
		attackRange[4] = 20;
		attackRange[5] = 18;
		attackRange[6] = 144;
		attackRange[7] = 144;
		attackRange[18] = 126;

		attackRange[10] = 20;
		attackRange[11] = 144;
		attackRange[12] = 144;
		attackRange[13] = 18;
		attackRange[14] = 126;
		attackRange[15] = 108;
		attackRange[16] = 0;
		attackRange[17] = 144;

		attackRange[8] = 126;

		// Movement class per piece code (see movementTypes). endTurn rewrites these same values
		// every turn, undoing any temporary teleport change.
		moveType[0] = 0;
		moveType[1] = 1;
		moveType[2] = 0;
		moveType[3] = 1;
		moveType[4] = 1;
		moveType[5] = 0;
		moveType[6] = 0;
		moveType[7] = 2;
		moveType[18] = 1;

		moveType[10] = 1;
		moveType[11] = 0;
		moveType[12] = 1;
		moveType[13] = 0;
		moveType[14] = 0;
		moveType[15] = 0;
		moveType[16] = 1;
		moveType[17] = 2;

		moveType[8] = 1;
		moveType[19] = 0;
		moveType[9] = 0;

		// Raw shot speeds. Area and melee attackers (4, 5, 10, 13) are left at 0 because they fire
		// no projectile.
		shotSpeed[0] = 24;
		shotSpeed[1] = 30;
		shotSpeed[2] = 18;
		shotSpeed[3] = 18;
		shotSpeed[6] = 39;
		shotSpeed[7] = 30;
		shotSpeed[18] = 18;
		shotSpeed[11] = 39;
		shotSpeed[12] = 24;
		shotSpeed[14] = 20;
		shotSpeed[15] = 16;
		shotSpeed[16] = 0;
		shotSpeed[17] = 36;

		shotSpeed[8] = 30;

		// Raw reload times, halved below to frames between attacks.
		reloadTime[0] = 40;
		reloadTime[1] = 45;
		reloadTime[2] = 50;
		reloadTime[3] = 40;
		reloadTime[4] = 50;
		reloadTime[5] = 20;
		reloadTime[6] = 30;
		reloadTime[7] = 40;
		reloadTime[18] = 50;

		reloadTime[10] = 50;
		reloadTime[11] = 30;
		reloadTime[12] = 60;
		reloadTime[13] = 20;
		reloadTime[14] = 40;
		reloadTime[15] = 50;
		reloadTime[16] = 0;
		reloadTime[17] = 40;

		reloadTime[8] = 30;

		unitSpeed[0] = 8;
		unitSpeed[1] = 8;
		unitSpeed[2] = 6;
		unitSpeed[3] = 8;
		unitSpeed[4] = 8;
		unitSpeed[5] = 8;
		unitSpeed[6] = 8;
		unitSpeed[7] = 8;
		unitSpeed[18] = 8;

		unitSpeed[10] = 8;
		unitSpeed[11] = 8;
		unitSpeed[12] = 8;
		unitSpeed[13] = 8;
		unitSpeed[14] = 8;
		unitSpeed[15] = 6;
		unitSpeed[16] = 8;
		unitSpeed[17] = 8;

		unitSpeed[8] = 8;

		// scale the raw table values down
		for(int i=0; i < unitSpeed.length; i++) {
			// Scales the raw values; for example speed 8 becomes 8/3+1 = 3 px per frame, shot
			// speed 24 becomes 8, and reload 40 becomes 20 frames.
			unitSpeed[i]= unitSpeed[i]/3+1;
			shotSpeed[i]= shotSpeed[i]/3;
			reloadTime[i]= reloadTime[i]/2;
		}

		// The Troll and the Golem scale to 3 like the others, so this drops them to 2 px per frame
		// and makes them the slowest duel units.
		unitSpeed[15]--;
		unitSpeed[2]--;

		unitSpeed[19]=0;
		unitSpeed[9]= 0;

		// slots 0-8 light, 10-19 dark, the rest empty
		for (int i = 0; i < pieceOwner.length; i++) {
			// Codes 9 and 20 get owner 20, so an empty square never matches either side in
			// pieceOwner[boardPieces[c][r]] comparisons.
			if(i < 9)
				 pieceOwner[i]=0;

			else if(i > 9 && i < 20)
				 pieceOwner[i]=1;

			else
				 pieceOwner[i]=20;
		}

		// Baseline for the first frame-delay calculation in run.
		lastFrameTime = System.currentTimeMillis();
	}


    /**
     * Starts a new game. It clears every mode, duel and shot flag, binds the spell arrays to the
     * sides, rebuilds shading and both armies at full health, and puts the cursor on the human
     * caster. It then applies difficulty and spell allowances and sets pendingAction 445 so the
     * game thread plays the opening slide-in.
     */
    public void resetGame() {
        cursorSaved = false;
        GameCanvas2.targetIndex = 0;
        // All six fallen-unit slots become empty (20).
        for (int index = 0; index < 6; ++index) {
            fallenUnits[index] = 20;
        }
        // 20 in both means no teleport override is waiting to be undone.
        savedMoveType = 20;
        savedReach = 20;
        computerTeleport = false;
        teleportMode = false;
        computerSummon = false;
        summonMode = false;
        reviveMode = false;
        shiftTimeMode = false;
        healMode = false;
        imprisonMode = false;
        computerAttacking = false;
        humanAttacking = false;
        computerExchange = false;
        exchangeMode = false;
        computerSummoning = false;
        if (flag <= 124) {
        }
        infoShown = false;
        unitMoving = false;
        unitSelected = false;
        battleActive = false;
        boardVisible = true;
        inSpellMode = false;
        arenaPending = true;
        humanAttacking = false;
        computerAttacking = false;
        computerShapeshifter = false;
        humanShapeshifter = false;
        gameDrawn = false;
        humanWon = false;
        computerWon = false;
        // −1 means that side has no imprisoned unit.
        humanPrisonCol = -1;
        humanPrisonRow = -1;
        computerPrisonCol = -1;
        computerPrisonRow = -1;
        // 20 means that side has nothing to revive.
        humanReviveUnit = 20;
        computerReviveUnit = 20;
        humanDx = 0;
        humanDy = 0;
        computerDx = 0;
        computerDy = 0;
        // Shots are parked off the board, the human's at −18 and the computer's past the screen
        // edge, so their hit boxes cannot touch a unit.
        humanShotY = -18;
        humanShotX = -18;
        humanShotDy = 0;
        humanShotDx = 0;
        computerShotX = computerShotY = BattleCanvas.screenWidth + 18;
        computerShotDy = 0;
        computerShotDx = 0;
        // The side chosen to go first gets the first turn.
        if (firstSide == humanSide) {
            canMove = true;
        } else {
            canMove = false;
        }
        // humanSpells and computerSpells are aliases of the light and dark arrays, so writes
        // through either name change the arrays that get saved.
        if (humanSide == 0) {
            computerSide = 1;
            humanSpells = lightSpells;
            computerSpells = darkSpells;
        } else {
            computerSide = 0;
            humanSpells = darkSpells;
            computerSpells = lightSpells;
        }
        // Every cell not fixed below starts at the same shade, +1 or −1 with equal odds, so the
        // changing squares begin the game all slightly light or all slightly dark.
        int sign;
        if (random.nextInt() < 0) {
            sign = 1;
        } else {
            sign = -1;
        }
        // The first index here is the column, as everywhere else on the board.
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                boardPieces[row][col] = 20;
                boardHealth[row][col] = 0;
                boardShades[row][col] = sign;
                lightShades[row][col] = 7;
                darkShades[row][col] = -7;
                neutralShades[row][col] = -1;
            }
        }
        // Some cells are fixed at -7 or 7; the rest keep the random sign chosen above
        boardShades[8][7] = -7; boardShades[8][4] = -7; boardShades[8][1] = -7;
        boardShades[7][8] = -7; boardShades[7][5] = -7; boardShades[7][3] = -7; boardShades[7][0] = -7;
        boardShades[6][6] = -7; boardShades[6][2] = -7;
        boardShades[5][7] = -7; boardShades[5][5] = -7; boardShades[5][3] = -7; boardShades[5][1] = -7;
        boardShades[3][6] = -7; boardShades[3][2] = -7;
        boardShades[2][8] = -7; boardShades[2][5] = -7; boardShades[2][3] = -7; boardShades[2][0] = -7;
        boardShades[1][7] = -7; boardShades[1][1] = -7;
        boardShades[0][8] = -7; boardShades[0][6] = -7; boardShades[0][2] = -7; boardShades[0][0] = -7;
        boardShades[0][7] = 7; boardShades[0][4] = 7; boardShades[0][1] = 7;
        boardShades[1][8] = 7; boardShades[1][5] = 7; boardShades[1][3] = 7; boardShades[1][0] = 7;
        boardShades[2][6] = 7; boardShades[2][2] = 7;
        boardShades[3][7] = 7; boardShades[3][5] = 7; boardShades[3][3] = 7; boardShades[3][1] = 7;
        boardShades[5][6] = 7; boardShades[5][2] = 7;
        boardShades[6][8] = 7; boardShades[6][5] = 7; boardShades[6][3] = 7; boardShades[6][0] = 7;
        boardShades[7][7] = 7; boardShades[7][1] = 7;
        boardShades[8][8] = 7; boardShades[8][6] = 7; boardShades[8][2] = 7; boardShades[8][0] = 7;
        // Light pieces fill columns 0 and 1 and dark pieces columns 7 and 8, with Soldiers and
        // Goblins in rows 1 to 7 of the inner columns. Each caster starts on its home power point
        // in row 4.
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
        // Each placed piece starts at its type's maximum health.
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                if (boardPieces[row][col] != 20) {
                    boardHealth[row][col] = unitMaxHealth[boardPieces[row][col]];
                }
            }
        }
        if (humanSide == 0) {
            humanCasterCol = 0;
            computerCasterCol = 8;
        } else {
            humanCasterCol = 8;
            computerCasterCol = 0;
        }
        humanCasterRow = 4;
        computerCasterRow = 4;
        // The cursor starts on the human caster's home square.
        BattleCanvas.cursorRow = 4;
        BattleCanvas.lastCursorRow = 4;
        if (humanSide == 0) {
            BattleCanvas.cursorCol = 0;
            BattleCanvas.lastCursorCol = 0;
        } else {
            BattleCanvas.cursorCol = 8;
            BattleCanvas.lastCursorCol = 8;
        }
        // Placing cursorPos exactly on the cell means the cursor does not glide at the start, so
        // fire presses are accepted at once.
        BattleCanvas.cursorPos[0] = BattleCanvas.cursorCol * 18;
        BattleCanvas.cursorPos[1] = BattleCanvas.cursorRow * 18;
        // Difficulty 2 gives a random move pick of modulus 7, 5 % aggression and 600 ms thinking;
        // difficulty 1 gives modulus 3, 20 % and 25 ms; difficulty 0 sits between them.
        if (Archon.difficulty == 2) {
            dangerLevel = 7;
            aggression = 5;
            aiThinkDelay = 600L;
        } else if (Archon.difficulty == 0) {
            dangerLevel = 5;
            aggression = 10;
            aiThinkDelay = 300L;
        } else if (Archon.difficulty == 1) {
            dangerLevel = 3;
            aggression = 20;
            aiThinkDelay = 25L;
        }
        // Below difficulty 2 both sides keep all seven spells except that the computer's Exchange
        // slot (4) is spent. At difficulty 2 the computer gets no spells at all.
        for (int slot = 0; slot < BattleCanvas.lightSpells.length; ++slot) {
            if (Archon.difficulty != 2) {
                if (humanSide != 0) {
                    if (slot == 4) {
                        BattleCanvas.lightSpells[slot] = 20;
                    } else {
                        BattleCanvas.lightSpells[slot] = slot;
                    }
                    BattleCanvas.darkSpells[slot] = slot;
                } else {
                    if (slot == 4) {
                        BattleCanvas.darkSpells[slot] = 20;
                    } else {
                        BattleCanvas.darkSpells[slot] = slot;
                    }
                    BattleCanvas.lightSpells[slot] = slot;
                }
            } else if (Archon.difficulty == 2 && computerSide == 0) {
                BattleCanvas.lightSpells[slot] = 20;
                BattleCanvas.darkSpells[slot] = slot;
            } else if (Archon.difficulty == 2 && computerSide == 1) {
                BattleCanvas.darkSpells[slot] = 20;
                BattleCanvas.lightSpells[slot] = slot;
            }
        }
        turnsPlayed = 0;
        stalemateTurns = 12;
        stalemate = false;
        // Matches canMove so drawScene does not report a turn change until canMove first flips.
        computerTurnNoted = !canMove;
        spellMenuCount = 0;
        // Clears the 16 slide slots that redrawQueue reads, so no pieces from a previous intro are
        // drawn.
        for (int slot = 0; slot < 16; ++slot) {
            slidePieces[slot] = 20;
            slideXs[slot] = -18;
            slideYs[slot] = -18;
        }
        // The game thread's next loop runs performAction(445): the pieces slide in, and keyPressed
        // lets any key skip the rest.
        pendingAction = 445;
    }

    /**
     * Clears selection, duel and shot state without touching the pieces, shading, spells or
     * counters, so the same game can continue cleanly after a trip to the menu. The casters' cells
     * are reset to their home squares; scanBoard recomputes them before the computer uses them.
     */
    public void resetRound() {
        cursorSaved = false;
        savedMoveType = 20;
        savedReach = 20;
        computerSummoning = false;
        infoShown = false;
        unitMoving = false;
        unitSelected = false;
        battleActive = false;
        boardVisible = true;
        inSpellMode = false;
        arenaPending = true;
        humanAttacking = false;
        computerAttacking = false;
        computerShapeshifter = false;
        humanShapeshifter = false;
        computerWon = false;
        humanWon = false;
        gameDrawn = false;
        humanDx = 0;
        humanDy = 0;
        computerDx = 0;
        computerDy = 0;
        humanShotY = -18;
        humanShotX = -18;
        humanShotDy = 0;
        humanShotDx = 0;
        computerShotX = computerShotY = BattleCanvas.screenWidth + 18;
        computerShotDy = 0;
        computerShotDx = 0;
        if (humanSide == 0) {
            computerSide = 1;
            humanSpells = lightSpells;
            computerSpells = darkSpells;
        } else {
            computerSide = 0;
            humanSpells = darkSpells;
            computerSpells = lightSpells;
        }
        // Snaps the drawn cursor onto its cell so the next fire press is not rejected as
        // mid-glide.
        cursorPos[0] = cursorCol * 18;
        cursorPos[1] = cursorRow * 18;
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                lightShades[row][col] = 7;
                darkShades[row][col] = -7;
                neutralShades[row][col] = -1;
            }
        }
        if (Archon.difficulty == 2) {
            dangerLevel = 7;
            aggression = 5;
            aiThinkDelay = 600L;
        } else if (Archon.difficulty == 0) {
            dangerLevel = 5;
            aggression = 10;
            aiThinkDelay = 300L;
        } else if (Archon.difficulty == 1) {
            dangerLevel = 3;
            aggression = 20;
            aiThinkDelay = 25L;
        }
        if (humanSide == 0) {
            humanCasterCol = 0;
            computerCasterCol = 8;
        } else {
            humanCasterCol = 8;
            computerCasterCol = 0;
        }
        humanCasterRow = 4;
        computerCasterRow = 4;
        computerTurnNoted = !canMove;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each game-thread frame includes
     * its own drawing before the next sleep is measured.
     */
    private void requestRepaint() {
        repaint();
        serviceRepaints();
    }

    /**
     * flushFrame updates timers and draws the scene into the off-screen buffer, then
     * GameCanvas.paint copies that buffer to the screen.
     */
    public synchronized void paint(Graphics graphics) {
        flushFrame();
        super.paint(graphics);
    }

    /**
     * blinkTick alternates 1, 0, so animFrame advances every second frame through 0 to 3. blinkOn
     * flips on each wrap, so the blink period is 8 frames, about 600 ms at the 75 ms pacing.
     */
    private void flushFrame() {
        if (!fightPaused) {
            ++BattleCanvas.blinkTick;
        }
        if (BattleCanvas.blinkTick > 1L) {
            BattleCanvas.blinkTick = 0;
        }
        if (BattleCanvas.blinkTick == 1L && !fightPaused) {
            ++BattleCanvas.animFrame;
            if (BattleCanvas.animFrame > 3) {
                BattleCanvas.animFrame = 0;
                BattleCanvas.blinkOn = !BattleCanvas.blinkOn;
            }
        }
        Archon.updateMusicTimer();
        // Skipped when an animation has already drawn this frame through drawScene, so its
        // overlays (beams, disks, sweeps) are not painted over.
        if (!drawing) {
            drawScene(BattleCanvas.bufferGraphics);
        }
        // Counts painted frames and once per second stores the count in framesPerSecond.
        ++frameTicks;
        if (System.currentTimeMillis() - lastFpsTime > 1000L) {
            framesPerSecond = frameTicks;
            frameTicks = 0;
            lastFpsTime = System.currentTimeMillis();
        }
        drawing = false;
    }

    /**
     * Draws one frame for the current phase. It handles a turn change, chooses which cells to
     * redraw, draws the board with units, cursor and status text, advances a move animation or
     * starts the computer's move, or runs one duel frame. Many animations call it directly and
     * then draw on top.
     */
    public void drawScene(Graphics graphics) {
        drawing = true;
        // A flip of canMove since the last frame means a turn ended; endTurn runs once and the
        // flag is realigned.
        if (BattleCanvas.computerTurnNoted == canMove) {
            BattleCanvas.computerTurnNoted = !canMove;
            endTurn();
        }
        // Full redraw requests, and the imprison and heal animations, mark every cell dirty.
        if (Archon.redrawAll || BattleCanvas.pendingAction == 1 || BattleCanvas.pendingAction == 0) {
            for (int row = 0; row < 9; ++row) {
                for (int col = 0; col < 9; ++col) {
                    BattleCanvas.dirtyCells[row][col] = true;
                }
            }
        }
        if (BattleCanvas.battleActive) {
            Archon.redrawBottom = true;
        }
        Archon.drawBackground(graphics);
        // While the computer is thinking, or during the opening slide-in, Archon.hazeImage is
        // tiled over the top, left and right edges and the bottom strip around the board.
        if ((!canMove && !BattleCanvas.battleActive && !BattleCanvas.computerWon && !BattleCanvas.humanWon && !BattleCanvas.gameDrawn && BattleCanvas.pendingAction != 677) || BattleCanvas.pendingAction == 445) {
            Archon.fillTiled(graphics, Archon.hazeImage, 0, 0, BattleCanvas.screenWidth, 6);
            Archon.fillTiled(graphics, Archon.hazeImage, 0, 6, 6, 164);
            Archon.fillTiled(graphics, Archon.hazeImage, 170, 6, 6, 164);
            Archon.fillTiled(graphics, Archon.hazeImage, 0, 170, 176, 50);
        }
        if (BattleCanvas.boardVisible) {
            redrawBoard(graphics);
            // During the slide-in only the landed pieces are drawn; while isAnimating (the
            // end-of-duel walk back) the board units are left to that animation.
            if (BattleCanvas.pendingAction != 445 && !BattleCanvas.isAnimating) {
                drawBoardUnits(graphics);
                updateStatus(graphics);
            } else if (BattleCanvas.pendingAction == 445) {
                redrawQueue();
            }
            // A decided game with GameCanvas2.paused set schedules action 717, the end-of-game
            // shading followed by a return to the menu.
            if ((computerWon || humanWon || gameDrawn) && GameCanvas2.paused) {
                BattleCanvas.pendingAction = 717;
            } else if (!canMove && !unitSelected && BattleCanvas.pendingAction == 20) {
                if (unitMoving) {
                    animateUnit(graphics);
                } else {
                    playComputerMove();
                }
                return;
            } else {
                BattleCanvas.showInfo = true;
                if (unitMoving) {
                    animateUnit(graphics);
                } else if (unitSelected) {
                    // The selected unit is drawn again on top of the cursor so the outline does
                    // not cover it; light pieces face right (5) and dark pieces left (2).
                    int px = 7 + moveFromCol * 18;
                    int py = 7 + moveFromRow * 18;
                    drawShade(graphics, BattleCanvas.boardShades[moveFromCol][moveFromRow], px, py);
                    drawCursor(graphics);
                    if (BattleCanvas.boardPieces[moveFromCol][moveFromRow] < 10) {
                        drawUnit(graphics, BattleCanvas.boardPieces[moveFromCol][moveFromRow], px, py, 5, BattleCanvas.animFrame, false);
                    } else {
                        drawUnit(graphics, BattleCanvas.boardPieces[moveFromCol][moveFromRow], px, py, 2, BattleCanvas.animFrame, false);
                    }
                }
            }
            graphics.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            // Soft-key labels appear only when the human can act.
            if (canMove && BattleCanvas.pendingAction == 20) {
                Archon.smallFont.drawString(graphics, "Info", BattleCanvas.screenWidth - 33, BattleCanvas.screenHeight - 11);
                Archon.smallFont.drawString(graphics, "Menu", 4, BattleCanvas.screenHeight - 11);
            }
        } else if (BattleCanvas.battleActive) {
            // Reload counters grow by one per live duel frame. Past 9999 they drop back to one
            // above the reload time, so the bar stays full without the counter growing further.
            if (!fightPaused) {
                ++humanReload;
                ++computerReload;
                if (humanReload > 9999) {
                    humanReload = reloadTime[humanType] + 1;
                }
                if (computerReload > 9999) {
                    computerReload = reloadTime[computerType] + 1;
                }
            }
            arenaFrame(graphics);
        }
        // During the computer's spell phase the board is redrawn and playComputerMove runs again.
        if (BattleCanvas.inSpellMode && !canMove) {
            redrawBoard(graphics);
            drawBoardUnits(graphics);
            updateStatus(graphics);
            playComputerMove();
        }
    }

    /**
     * Runs once per flip of canMove. It advances the shade cycle once per round, undoes temporary
     * teleport stats, restores the default movement tables, heals units, counts down a stalemate,
     * checks for victory, restores the cursor and saves the game.
     */
    private void endTurn() {
        if (!canMove) {
            // canMove has just become false, so the human's turn ended; one increment per round.
            ++turnsPlayed;
        }
        // Shades advance once per round, at the moment the turn returns to the side that moves
        // first.
        if ((canMove && firstSide == humanSide) || (!canMove && firstSide == computerSide)) {
            cycleShades();
        }
        // Gives back the original movement type and reach of the unit a computer teleport moved;
        // spellToCol/Row is where that unit landed.
        if (savedMoveType != 20 && savedReach != 20) {
            moveType[boardPieces[spellToCol][spellToRow]] = savedMoveType;
            unitReach[boardPieces[spellToCol][spellToRow]] = savedReach;
            savedMoveType = 20;
            savedReach = 20;
        }
        setPrimaryText("");
        setSecondaryText("");
        moveType[0] = 0; moveType[1] = 1; moveType[2] = 0; moveType[3] = 1;
        moveType[4] = 1; moveType[5] = 0; moveType[6] = 0; moveType[7] = 2;
        moveType[18] = 1; moveType[10] = 1; moveType[11] = 0; moveType[12] = 1;
        moveType[13] = 0; moveType[14] = 0; moveType[15] = 0; moveType[16] = 1;
        moveType[17] = 2; moveType[8] = 1;
        unitReach[0] = 3; unitReach[1] = 4; unitReach[2] = 3; unitReach[3] = 3;
        unitReach[4] = 5; unitReach[5] = 3; unitReach[6] = 4; unitReach[7] = 3;
        unitReach[18] = 15; unitReach[10] = 3; unitReach[11] = 3; unitReach[12] = 4;
        unitReach[13] = 3; unitReach[14] = 3; unitReach[15] = 3; unitReach[16] = 5;
        unitReach[17] = 3; unitReach[8] = 15;
        // After five rounds the caster hint in updateStatus (shown while spellMenuCount < 2)
        // disappears for good.
        if (turnsPlayed > 5) {
            spellMenuCount = 99;
        }
        regenerateUnits();
        if (stalemate) {
            --stalemateTurns;
        }
        checkVictory(20);
        // The first turn change stores the current cursor. After that the cursor returns to the
        // square keyPressed last recorded on a fire press, so the computer's move does not leave
        // it elsewhere.
        if (!cursorSaved) {
            lastCursorCol = BattleCanvas.cursorCol;
            lastCursorRow = BattleCanvas.cursorRow;
        }
        BattleCanvas.cursorCol = lastCursorCol;
        BattleCanvas.cursorRow = lastCursorRow;
        // The game is saved after every turn change, so a crash or exit loses at most the current
        // turn.
        saveGameState();
        cursorSaved = true;
        Archon.redrawAll = true;
    }

    /**
     * Decides a duel at once when the skip key is held. A weighted draw picks the winner, the
     * loser's health is then drained hit by hit while the winner sometimes takes return damage,
     * and resolveCollisions runs so endFight settles the square as in a played duel.
     */
    private static void resolveFight() {
        int humanPower = BattleCanvas.attackPower[BattleCanvas.humanType];
        int computerPower = BattleCanvas.attackPower[BattleCanvas.computerType];
        // Soldiers (5) and Goblins (13) count half their power for the odds only; the drain below
        // uses full power.
        if (BattleCanvas.humanType == 13 || BattleCanvas.humanType == 5) {
            humanPower /= 2;
        }
        if (BattleCanvas.computerType == 13 || BattleCanvas.computerType == 5) {
            computerPower /= 2;
        }
        // Example: 100 health with power 50 gives 10000 + 2500 = 12500; 50 health with power 100
        // gives the same, so each side wins half the time.
        int humanHp = BattleCanvas.humanHealth;
        int computerHp = BattleCanvas.computerHealth;
        int humanPowerSq = humanPower * humanPower;
        int computerPowerSq = computerPower * computerPower;
        int humanHpSq = humanHp * humanHp;
        // The winner is drawn with odds weighted by the squares of health and power
        if (Math.abs(BattleCanvas.random.nextInt()) % (humanHpSq + humanPowerSq + (computerHp * computerHp + computerPowerSq)) < humanHpSq + humanPowerSq) {
            // Each pass deals one full hit of the winner's power; 120 health against power 50
            // takes three passes. After each pass, with odds 1 in 4, the loser hits back: Phoenix
            // and Banshee for a fifth of their power, others for full power half of the time.
            while (BattleCanvas.computerHealth > 0) {
                BattleCanvas.computerHealth -= BattleCanvas.attackPower[BattleCanvas.humanType];
                if (Math.abs(BattleCanvas.random.nextInt()) % 4 == 0) {
                    if (BattleCanvas.computerType == 10 || BattleCanvas.computerType == 4) {
                        BattleCanvas.humanHealth -= BattleCanvas.attackPower[BattleCanvas.computerType] / 5;
                    } else if (BattleCanvas.random.nextInt() < 0) {
                        BattleCanvas.humanHealth -= BattleCanvas.attackPower[BattleCanvas.computerType];
                    }
                }
            }
        } else {
            while (BattleCanvas.humanHealth > 0) {
                BattleCanvas.humanHealth -= BattleCanvas.attackPower[BattleCanvas.computerType];
                if (Math.abs(BattleCanvas.random.nextInt()) % 4 == 0) {
                    if (BattleCanvas.humanType == 10 || BattleCanvas.humanType == 4) {
                        BattleCanvas.computerHealth -= BattleCanvas.attackPower[BattleCanvas.humanType] / 5;
                    } else if (BattleCanvas.random.nextInt() < 0) {
                        BattleCanvas.computerHealth -= BattleCanvas.attackPower[BattleCanvas.humanType];
                    }
                }
            }
        }
        resolveCollisions();
    }

    /**
     * Heals units at each turn change. A unit on a power point regains a quarter of its maximum,
     * for example a Golem gets 150/4 = 37, capped at its maximum. Any unit on a square of its own
     * colour regains 5 per shade level, for example a light unit on shade 5 gets 25. A unit can
     * receive both.
     */
    private void regenerateUnits() {
        for (int index = 0; index < powerPointCols.length; ++index) {
            if (BattleCanvas.boardPieces[BattleCanvas.powerPointCols[index]][BattleCanvas.powerPointRows[index]] != 20 && BattleCanvas.boardHealth[BattleCanvas.powerPointCols[index]][BattleCanvas.powerPointRows[index]] < BattleCanvas.unitMaxHealth[BattleCanvas.boardPieces[BattleCanvas.powerPointCols[index]][BattleCanvas.powerPointRows[index]]]) {
                BattleCanvas.boardHealth[BattleCanvas.powerPointCols[index]][BattleCanvas.powerPointRows[index]] += BattleCanvas.unitMaxHealth[BattleCanvas.boardPieces[BattleCanvas.powerPointCols[index]][BattleCanvas.powerPointRows[index]]] / 4;
                if (BattleCanvas.boardHealth[BattleCanvas.powerPointCols[index]][BattleCanvas.powerPointRows[index]] > BattleCanvas.unitMaxHealth[BattleCanvas.boardPieces[BattleCanvas.powerPointCols[index]][BattleCanvas.powerPointRows[index]]]) {
                    BattleCanvas.boardHealth[BattleCanvas.powerPointCols[index]][BattleCanvas.powerPointRows[index]] = BattleCanvas.unitMaxHealth[BattleCanvas.boardPieces[BattleCanvas.powerPointCols[index]][BattleCanvas.powerPointRows[index]]];
                }
            }
        }
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                if ((BattleCanvas.pieceOwner[BattleCanvas.boardPieces[row][col]] == 1 && BattleCanvas.boardShades[row][col] < 0) || (BattleCanvas.pieceOwner[BattleCanvas.boardPieces[row][col]] == 0 && BattleCanvas.boardShades[row][col] > 0)) {
                    BattleCanvas.boardHealth[row][col] = Math.min(BattleCanvas.unitMaxHealth[BattleCanvas.boardPieces[row][col]], BattleCanvas.boardHealth[row][col] + Math.abs(BattleCanvas.boardShades[row][col]) * 5);
                }
            }
        }
    }

    private void cycleShades() {
        // The cycle has 12 steps: 1→3→5→6→4→2→−1→−3→−5→−6→−4→−2→1. The fixed squares at ±7 (and 0)
        // match no case and never change.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // Advance every cell one step along its light/dark cycle
                switch (boardShades[row][col]) {
                    case -6:
                        boardShades[row][col] = -4;
                        break;
                    case -5:
                        boardShades[row][col] = -6;
                        break;
                    case -4:
                        boardShades[row][col] = -2;
                        break;
                    case -3:
                        boardShades[row][col] = -5;
                        break;
                    case -2:
                        boardShades[row][col] = 1;
                        break;
                    case -1:
                        boardShades[row][col] = -3;
                        break;
                    case 1:
                        boardShades[row][col] = 3;
                        break;
                    case 2:
                        boardShades[row][col] = -1;
                        break;
                    case 3:
                        boardShades[row][col] = 5;
                        break;
                    case 4:
                        boardShades[row][col] = 2;
                        break;
                    case 5:
                        boardShades[row][col] = 6;
                        break;
                    case 6:
                        boardShades[row][col] = 4;
                }
            }
        }

        // The centre square is part of the cycle, so each step may bring it to ±6 and free a
        // prisoner.
        releasePrisoners();
    }

    /**
     * When the centre square (4,4) reaches −6 the dark side's prisoner is freed, and at 6 the
     * light side's. Only the first matching branch runs in a call.
     */
    private void releasePrisoners() {
        if (boardShades[4][4] == 6 || boardShades[4][4] == -6) {
            if (computerSide == 1 && computerPrisonCol > -1 && computerPrisonRow > -1
                    && boardShades[4][4] == -6) {
                computerPrisonCol = -1;
                computerPrisonRow = -1;
            } else if (humanSide == 1 && humanPrisonCol > -1 && humanPrisonRow > -1
                    && boardShades[4][4] == -6) {
                humanPrisonCol = -1;
                humanPrisonRow = -1;
            } else if (computerSide == 0 && computerPrisonCol > -1 && computerPrisonRow > -1
                    && boardShades[4][4] == 6) {
                computerPrisonCol = -1;
                computerPrisonRow = -1;
            } else if (humanSide == 0 && humanPrisonCol > -1 && humanPrisonRow > -1
                    && boardShades[4][4] == 6) {
                humanPrisonCol = -1;
                humanPrisonRow = -1;
            }
        }

    }

    /**
     * One duel frame. It sets up the duel on its first frame, rotates the arena layouts, runs the
     * computer AI and wall checks while play is live, then draws everything.
     */
    private void arenaFrame(Graphics g) {
        // First frame of a new duel: builds the layouts, starts on the first one, clears the hit
        // flashes and sends the computer to wander toward a random free cell.
        if (arenaPending) {
            setupArena();
            arenaPending = false;
            fightOver = false;
            layoutShownAt = System.currentTimeMillis();
            flickering = false;
            currentLayout = firstLayout;
            nextLayout = secondLayout;
            activeTiles = currentLayout;
            computerSummoning = false;
            elementalVanishes = false;
            fightPaused = false;
            prevComputerX = computerX;
            prevComputerY = computerY;
            computerStill = true;
            setAiState(2, true);
            humanHitFlash = 0;
            computerHitFlash = 0;
            Archon.redrawAll = true;
        }

        // Every few seconds the arena flickers between two layouts, then switches to the next one
        if (flickering && pendingAction != 677) {
            if (activeTiles == currentLayout) {
                activeTiles = nextLayout;
            } else {
                activeTiles = currentLayout;
            }
            // After 400 ms of alternating every frame, the next layout becomes current and the
            // rotation advances first → second → third → first. During action 677 the arena stops
            // changing.
            if (System.currentTimeMillis() - flickerStartedAt > 400L) {
                layoutShownAt = System.currentTimeMillis();
                flickering = false;
                currentLayout = nextLayout;
                if (nextLayout == firstLayout) {
                    nextLayout = secondLayout;
                } else if (nextLayout == secondLayout) {
                    nextLayout = thirdLayout;
                } else {
                    nextLayout = firstLayout;
                }

                activeTiles = currentLayout;
            }
        } else if (System.currentTimeMillis() - layoutShownAt > 5000) {
            flickerStartedAt = System.currentTimeMillis();
            flickering = true;
        }

        // AI steering and wall collision run only while the duel is live and unpaused.
        if (pendingAction == 20 && !fightPaused) {
            updateAi();
            stopAtWalls();
        }
        drawFight(g);
    }

    // Pushes the human's unit back when one of its corner cells is blocked
    public static void nudgeHuman() {
        // Reads the cells stopAtWalls just computed, so it must run after that method in the same
        // frame. It moves the unit 1 px against its facing: facing 6 (down) lifts it one pixel,
        // facing 5 (right) moves it one pixel left.
        if (activeTiles[rightCol][unitTopRow] < 3 || activeTiles[rightCol][bottomRow] < 3
                || activeTiles[unitLeftCol][unitTopRow] < 3
                || activeTiles[unitLeftCol][bottomRow] < 3 || activeTiles[unitLeftCol][bottomRow] < 3
                || activeTiles[rightCol][bottomRow] < 3 || activeTiles[unitLeftCol][unitTopRow] < 3
                || activeTiles[rightCol][unitTopRow] < 3) {
            if (humanFacing == 6) {
                humanY--;
            } else if (humanFacing == 1) {
                humanY++;
            } else if (humanFacing == 5) {
                humanX--;
            } else if (humanFacing == 2) {
                humanX++;
            }
        }

    }

    // Pushes the computer's unit back out of a blocked cell
    public static void nudgeComputer() {
        // Pushes the unit back by twice its speed against its facing (6 px for speed 3), stops it,
        // resets its goal to where it now stands, and chooses a new wander goal.
        if (activeTiles[computerCol][computerRow] < 3) {
            if (computerFacing == 6) {
                computerY -= unitSpeed[computerType] * 2;
            } else if (computerFacing == 1) {
                computerY += unitSpeed[computerType] * 2;
            } else if (computerFacing == 5) {
                computerX -= unitSpeed[computerType] * 2;
            } else if (computerFacing == 2) {
                computerX += unitSpeed[computerType] * 2;
            }

            computerCol = pixelToCol(computerX);
            computerRow = pixelToRow(computerY);
            goalX = computerX;
            goalY = computerY;
            computerDx = 0;
            computerDy = 0;
            setAiState(2, true);
        }

    }

    /**
     * Prepares a duel between the moving unit and the defender on stepCol/stepRow. It assigns
     * human and computer roles, applies Shapeshifter copying, places both units, adds a bonus from
     * the square's shade, and builds three random arena layouts.
     */
    private void setupArena() {
        humanReload = reloadTime[humanType] - firstShotDelay;
        computerReload = reloadTime[computerType] - firstShotDelay;
        humanAttacking = false;
        computerAttacking = false;
        humanShotX = -18;
        humanShotY = -18;
        computerShotX = computerShotY = screenWidth;
        humanShotDx = 0;
        humanShotDy = 0;
        computerShotDx = 0;
        computerShotDy = 0;
        // The attacker is movingUnit with movingHealth (already removed from its source square);
        // the defender stays on the contested square.
        if (pieceOwner[movingUnit] == computerSide) {
            computerType = movingUnit;
            computerHealth = movingHealth;
            humanType = boardPieces[stepCol][stepRow];
            humanHealth = boardHealth[stepCol][stepRow];
        } else {
            humanType = movingUnit;
            humanHealth = movingHealth;
            computerType = boardPieces[stepCol][stepRow];
            computerHealth = boardHealth[stepCol][stepRow];
        }

        // The original types are kept so endFight can put the real piece back on the board.
        computerOriginalType = computerType;
        humanOriginalType = humanType;
        // A Shapeshifter (16) takes its opponent's type and current health; against a Golem at 120
        // it fights as a Golem at 120.
        if (humanType == 16) {
            humanType = computerType;
            humanHealth = computerHealth;
            humanShapeshifter = true;
            computerShapeshifter = false;
        } else if (computerType == 16) {
            computerType = humanType;
            computerHealth = humanHealth;
            computerShapeshifter = true;
            humanShapeshifter = false;
        } else {
            computerShapeshifter = false;
            humanShapeshifter = false;
        }

        // The light unit starts on the left. A computer Shapeshifter is a dark piece even when its
        // copied type is light, so it starts on the right.
        if (pieceOwner[computerType] == 0 && !computerShapeshifter) {
            computerBarX = 38;
            humanBarX = 111;
            humanMarkerX = screenWidth - 44;
            computerMarkerX = 32;
            // Pixels 25 and 133 in row 79 are the centres of cells (1,4) and (7,4): (25−7+9)/18 =
            // 1, (133−7+9)/18 = 7, (79−7+9)/18 = 4.
            computerX = 25;
            humanX = 133;
            computerY = 79;
            humanY = 79;
            computerFacing = 5;
            humanFacing = 2;
        } else {
            computerBarX = 111;
            humanBarX = 38;
            humanMarkerX = 32;
            computerMarkerX = screenWidth - 44;
            humanX = 25;
            computerX = 133;
            computerY = 79;
            humanY = 79;
            humanFacing = 5;
            computerFacing = 2;
        }

        goalX = computerX;
        goalY = computerY;
        // Shade bonus: the light unit gains (shade+7)*5 and the dark unit (7−shade)*5. On shade 7
        // the light unit gains 70 and the dark unit 0, so a unit can start above its maximum
        // health.
        if (humanSide == 0) {
            humanHealth += (boardShades[stepCol][stepRow] + 7) * 5;
            computerHealth += (7 - boardShades[stepCol][stepRow]) * 5;
        } else {
            computerHealth += (boardShades[stepCol][stepRow] + 7) * 5;
            humanHealth += (7 - boardShades[stepCol][stepRow]) * 5;
        }

        if (boardShades[stepCol][stepRow] < 0) {
            arenaFloorY = 18;
        } else {
            arenaFloorY = 0;
        }

        // Random floor tiles, then up to three layers of obstacles (tile 0-2) inside the border
        int[][] layout = new int[boardCols][boardRows];
        int roll;

        // Floor tiles by roll of 0..99: above 60 gives tile 3 (39 %), 21–60 tile 4 (40 %), 11–20
        // tile 5 (10 %), 6–10 tile 6 (5 %), 0–5 tile 7 (6 %). All three layouts start from the
        // same floor.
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

                firstLayout[col][row] = layout[col][row];
                secondLayout[col][row] = layout[col][row];
                thirdLayout[col][row] = layout[col][row];
                // Interior cells get an obstacle (tile 0, 1 or 2, 3 % each) in each layout. The
                // second and third layouts add obstacles only where the earlier layouts are open,
                // so no cell is blocked in two layouts.
                if (col > 0 && col < boardCols - 1 && row > 0 && row < boardRows - 1) {
                    roll = Math.abs(random.nextInt()) % 100;
                    if (roll <= 8 && roll > 5) {
                        firstLayout[col][row] = 0;
                    } else if (roll <= 5 && roll > 2) {
                        firstLayout[col][row] = 1;
                    } else if (roll <= 2) {
                        firstLayout[col][row] = 2;
                    }

                    roll = Math.abs(random.nextInt()) % 100;
                    if (roll <= 8 && roll > 5 && firstLayout[col][row] > 2) {
                        secondLayout[col][row] = 0;
                    } else if (roll <= 5 && roll > 2 && firstLayout[col][row] > 2) {
                        secondLayout[col][row] = 1;
                    } else if (roll <= 2 && firstLayout[col][row] > 2) {
                        secondLayout[col][row] = 2;
                    }

                    roll = Math.abs(random.nextInt()) % 100;
                    if (roll <= 8 && roll > 5 && firstLayout[col][row] > 2
                            && secondLayout[col][row] > 2) {
                        thirdLayout[col][row] = 0;
                    } else if (roll <= 5 && roll > 2 && firstLayout[col][row] > 2
                            && secondLayout[col][row] > 2) {
                        thirdLayout[col][row] = 1;
                    } else if (roll <= 2 && firstLayout[col][row] > 2 && secondLayout[col][row] > 2) {
                        thirdLayout[col][row] = 2;
                    }
                }

                // The starting cells (1,4) and (7,4) are forced to open floor 3–7 in all layouts.
                // This runs on every pass, so only the last roll stays.
                roll = Math.abs(random.nextInt()) % 5 + 3;
                firstLayout[1][4] = roll;
                secondLayout[1][4] = roll;
                thirdLayout[1][4] = roll;
                roll = Math.abs(random.nextInt()) % 5 + 3;
                thirdLayout[7][4] = roll;
                firstLayout[7][4] = roll;
                secondLayout[7][4] = roll;
                activeTiles = firstLayout;
            }
        }

        // Repeats the reload setup now that Shapeshifter copying has settled both unit types, so a
        // copied unit reloads like the type it copied.
        humanReload = reloadTime[humanType] - firstShotDelay;
        computerReload = reloadTime[computerType] - firstShotDelay;
        humanAttacking = false;
        computerAttacking = false;
    }

    /**
     * Per-frame hit tests between the units and their attacks. Projectiles hit within ±9 px of a
     * unit. Melee hits within 27 px ahead and 9 px to the side. Area blasts hit within a Manhattan
     * radius. A Phoenix in mid-blast absorbs incoming shots. The hit units lose health, get hit
     * flashes, and endFight checks whether the duel can end.
     */
    private static synchronized void resolveCollisions() {
        boolean humanHit = false;
        int dx;
        int dy;
        if (humanX > computerX) {
            dx = humanX - computerX;
        } else {
            dx = computerX - humanX;
        }

        if (humanY > computerY) {
            dy = humanY - computerY;
        } else {
            dy = computerY - humanY;
        }

        // The human's attack counts unless the human is an area attacker, or the computer is a
        // Phoenix in mid-blast, which is immune.
        if (humanType != 10 && humanType != 4 && (computerType != 4 || !computerAttacking)) {
            if (humanType != 5 && humanType != 13) {
                if (computerX > humanShotX - 9 && computerX < humanShotX + 9 && computerY > humanShotY - 9
                        && computerY < humanShotY + 9) {
                    computerHealth -= attackPower[humanType];
                    humanHit = true;
                }
            } else if (humanAttacking) {
                if (humanFacing == 13 && computerX > humanX && computerX <= humanX + 27
                        && computerY >= humanY - 9 && computerY <= humanY + 9) {
                    computerHealth -= attackPower[humanType];
                    humanHit = true;
                } else if (humanFacing == 10 && computerX < humanX && computerX >= humanX - 27
                        && computerY >= humanY - 9 && computerY <= humanY + 9) {
                    computerHealth -= attackPower[humanType];
                    humanHit = true;
                } else if (humanFacing == 9 && computerY < humanY && computerY >= humanY - 27
                        && computerX >= humanX - 9 && computerX <= humanX + 9) {
                    computerHealth -= attackPower[humanType];
                    humanHit = true;
                } else if (humanFacing == 14 && computerY > humanY && computerY <= humanY + 27
                        && computerX >= humanX - 9 && computerX <= humanX + 9) {
                    computerHealth -= attackPower[humanType];
                    humanHit = true;
                }
            }
        } else if (computerType == 4 && computerAttacking) {
            humanShotX = -18;
            humanShotY = -18;
            humanShotDy = 0;
            humanShotDx = 0;
        } else if (humanAttacking && (humanType == 4 && dx + dy < 32
                || humanType == 10 && dx + dy < 24)) {
            computerHealth -= attackPower[humanType] / 4;
            humanHit = true;
        }

        // Flash length is power/5 frames for a shot or melee hit (a Golem's 100 gives 20 frames)
        // and power/20 for area hits. A projectile that hits is removed.
        if (humanHit) {
            if (humanType != 4 && humanType != 10) {
                humanShotX = -18;
                humanShotY = -18;
                humanShotDy = 0;
                humanShotDx = 0;
                computerHitFlash += attackPower[humanType] / 5;
            } else {
                computerHitFlash += attackPower[humanType] / 20;
            }
        }

        // Mirror of the human side. A computer melee attack hits whenever it is active, because
        // computerCanHit already checked the range, and area hits take a fifth of power per frame.
        boolean computerHit = false;
        if (computerType != 10 && computerType != 4 && (humanType != 4 || !humanAttacking)) {
            if (computerType != 5 && computerType != 13) {
                if (humanX > computerShotX - 9 && humanX < computerShotX + 9 && humanY > computerShotY - 9
                        && humanY < computerShotY + 9) {
                    humanHealth -= attackPower[computerType];
                    computerHit = true;
                }
            } else if (computerAttacking) {
                humanHealth -= attackPower[computerType];
                computerHit = true;
            }
        } else if (humanType == 4 && humanAttacking) {
            computerShotX = screenWidth + 18;
            computerShotY = screenHeight + 18;
            computerShotDy = 0;
            computerShotDx = 0;
        } else if (computerAttacking && (computerType == 4 && dx + dy < 32
                || computerType == 10 && dx + dy < 24)) {
            humanHealth -= attackPower[computerType] / 5;
            computerHit = true;
        }

        if (computerHit) {
            if (computerType != 4 && computerType != 10) {
                computerShotX = screenWidth + 18;
                computerShotY = screenHeight + 18;
                computerShotDy = 0;
                computerShotDx = 0;
                humanHitFlash += attackPower[computerType] / 5;
            } else {
                humanHitFlash += attackPower[computerType] / 20;
            }
        }

        // At zero health the dead unit's last step is undone and fightOver is set; endFight waits
        // for shots and blasts to finish before settling the square.
        if (humanHealth <= 0) {
            fightOver = true;
            humanX -= humanDx;
            humanY -= humanDy;
        }

        if (computerHealth <= 0) {
            fightOver = true;
            computerX -= computerDx;
            computerY -= computerDy;
        }

        endFight();
    }

    /**
     * Draws the duel status strip: side markers, two reload bars (light on the left at x 68, dark
     * at x 101), and health bars whose height is measured against the Dragon's 170 maximum, so
     * bars are comparable across types. Below them are the health numbers and the soft-key labels.
     */
    public static void drawHud(Graphics g) {
        int barOffset = -3;
        Archon.drawSprite(g, 0, humanMarkerX, 177);
        Archon.drawSprite(g, 1, computerMarkerX, 177);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (humanSide == 0) {
            drawReloadBar(g, 68, 149 + 24, 5, 28, humanSide);
            drawReloadBar(g, 101, 149 + 24, 5, 28, computerSide);
        } else {
            drawReloadBar(g, 68, 149 + 24, 5, 28, computerSide);
            drawReloadBar(g, 101, 149 + 24, 5, 28, humanSide);
        }

        // A hit makes the bar blink while its timer runs down
        if (humanHitFlash % 2 == 0) {
            // Bar height is health*23/170; 85 health gives 11 px, drawn upward from 31 px below
            // the top. Sprite 7 is the light fill and 8 the dark fill.
            Archon.drawSprite(g, 6, humanBarX, 176 + barOffset);
            if (humanSide == 0) {
                Archon.drawSpriteClipped(g, 7, humanBarX, 176 + barOffset, humanBarX,
                        176 + barOffset + 31 - humanHealth * 23 / unitMaxHealth[12], 27,
                        humanHealth * 23 / unitMaxHealth[12]);
            } else {
                Archon.drawSpriteClipped(g, 8, humanBarX, 176 + barOffset, humanBarX,
                        176 + barOffset + 31 - humanHealth * 23 / unitMaxHealth[12], 27,
                        humanHealth * 23 / unitMaxHealth[12]);
            }
        }

        if (computerHitFlash % 2 == 0) {
            Archon.drawSprite(g, 6, computerBarX, 176 + barOffset);
            if (humanSide == 0) {
                Archon.drawSpriteClipped(g, 8, computerBarX, 176 + barOffset, computerBarX,
                        176 + barOffset + 31 - computerHealth * 23 / unitMaxHealth[12], 27,
                        computerHealth * 23 / unitMaxHealth[12]);
            } else {
                Archon.drawSpriteClipped(g, 7, computerBarX, 176 + barOffset, computerBarX,
                        176 + barOffset + 31 - computerHealth * 23 / unitMaxHealth[12], 27,
                        computerHealth * 23 / unitMaxHealth[12]);
            }
        }

        if (humanHitFlash > 0) {
            --humanHitFlash;
        }

        if (computerHitFlash > 0) {
            --computerHitFlash;
        }

        // Health text is clamped at 0, although health can go negative after the final hit.
        Archon.tinyFontAlt.drawStringCentered(g, "" + Math.max(0, humanHealth), humanBarX,
                185 + barOffset, 30, 30);
        Archon.tinyFontAlt.drawStringCentered(g, "" + Math.max(0, computerHealth), computerBarX,
                185 + barOffset, 30, 30);

        g.setClip(0, 0, screenWidth, screenHeight);
        Archon.drawBackgroundExtras(g);
        if (pendingAction != 677) {
            if (!fightPaused) {
                Archon.smallFont.drawString(g, "Skip", screenWidth - 29, screenHeight - 11);
                Archon.smallFont.drawString(g, "Pause", 4, screenHeight - 11);
            } else {
                Archon.smallFont.drawString(g, "Resume", 4, screenHeight - 11);
            }
        }
    }

    /**
     * Draws the arena tiles (or the pause panel), the status strip and both units, then in live
     * play moves the units, clamps them to the board, runs the hit tests, ends one-frame attacks,
     * and moves and removes shots.
     */
    private void drawFight(Graphics g) {
        if (!fightPaused) {
            for (int col = 0; col < boardCols; ++col) {
                for (int row = 0; row < boardRows; ++row) {
                    int cellX = 7 + col * 18;
                    int cellY = 7 + row * 18;
                    g.setClip(cellX, cellY, 18, 18);
                    // Each tile is clipped to its cell and chosen by shifting the sheet left by
                    // tile index × 18 and up by arenaFloorY.
                    g.drawImage(tileImage, cellX - activeTiles[col][row] * 18, cellY - arenaFloorY, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else if (pendingAction != 677) {
            // While paused, a grey panel covers the arena and its border brightens by 3 per frame
            // toward 200.
            g.setColor(125, 125, 125);
            g.fillRect(7, 7, boardWidth - 7, boardHeight - 7);
            Archon.smallFont.drawStringCentered(g, "P A U S E D", 7, 7, boardWidth - 7, boardHeight - 7);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (pauseBoxShade < 200) {
                pauseBoxShade += 3;
            }

            g.setColor(pauseBoxShade, pauseBoxShade, pauseBoxShade);
            g.drawRect(38, 75, screenWidth - 76, 25);
        }

        drawHud(g);
        if (!fightPaused) {
            // Velocities apply first, then both units are clamped to 7..151 so an 18-px sprite
            // stays inside the 169-px board.
            humanX += humanDx;
            humanY += humanDy;
            computerX += computerDx;
            computerY += computerDy;
            if (computerX < 7) {
                computerX = 7;
            }

            if (computerX > boardWidth - 18) {
                computerX = boardWidth - 18;
            }

            if (computerY < 7) {
                computerY = 7;
            }

            if (computerY > boardHeight - 18) {
                computerY = boardHeight - 18;
            }

            if (humanX < 7) {
                humanX = 7;
            }

            if (humanX > boardWidth - 18) {
                humanX = boardWidth - 18;
            }

            if (humanY < 7) {
                humanY = 7;
            }

            if (humanY > boardHeight - 18) {
                humanY = boardHeight - 18;
            }
        }

        // The lower piece on screen is drawn last so it overlaps the other
        if (fightPaused) {
            if (computerY >= humanY) {
                drawUnit(g, humanType, humanX, humanY, humanFacing, animFrame, humanAttacking);
                drawUnit(g, computerType, computerX, computerY, computerFacing, animFrame, computerAttacking);
            } else {
                drawUnit(g, computerType, computerX, computerY, computerFacing, animFrame, computerAttacking);
                drawUnit(g, humanType, humanX, humanY, humanFacing, animFrame, humanAttacking);
            }
        } else if (computerY >= humanY) {
            // Standing ground units show the still frame 1, while fliers (moveType 1) keep
            // flapping; action 677 freezes both on frame 1.
            if ((humanDx != 0 || humanDy != 0 || moveType[humanType] == 1) && pendingAction != 677) {
                drawUnit(g, humanType, humanX, humanY, humanFacing, animFrame, humanAttacking);
            } else {
                drawUnit(g, humanType, humanX, humanY, humanFacing, 1, humanAttacking);
            }

            if ((!computerStill || moveType[computerType] == 1) && pendingAction != 677) {
                drawUnit(g, computerType, computerX, computerY, computerFacing, animFrame, computerAttacking);
            } else {
                drawUnit(g, computerType, computerX, computerY, computerFacing, 1, computerAttacking);
            }
        } else {
            if ((!computerStill || moveType[computerType] == 1) && pendingAction != 677) {
                drawUnit(g, computerType, computerX, computerY, computerFacing, animFrame, computerAttacking);
            } else {
                drawUnit(g, computerType, computerX, computerY, computerFacing, 1, computerAttacking);
            }

            if ((humanDx != 0 || humanDy != 0 || moveType[humanType] == 1) && pendingAction != 677) {
                drawUnit(g, humanType, humanX, humanY, humanFacing, animFrame, humanAttacking);
            } else {
                drawUnit(g, humanType, humanX, humanY, humanFacing, 1, humanAttacking);
            }
        }

        // While paused, attack effects are drawn in place without moving.
        if (fightPaused) {
            if (humanType != 10 && humanType != 4) {
                drawAttackEffect(g, humanType, humanShotX, humanShotY, false);
            } else if (humanAttacking) {
                drawAttackEffect(g, humanType, humanX, humanY, false);
            }

            if (computerType != 10 && computerType != 4) {
                drawAttackEffect(g, computerType, computerShotX, computerShotY, true);
            } else if (computerAttacking) {
                drawAttackEffect(g, computerType, computerX, computerY, true);
            }
        } else {
            // Hit tests run only while no action is pending, so nothing takes damage during the
            // fight-end animation.
            if (pendingAction == 20) {
                resolveCollisions();
            }

            // Projectile and melee attack flags last one frame; on the next frame the attack pose
            // (9, 10, 13, 14) drops back by 8 to the walking pose. Area attackers keep their flag
            // until their blast timer ends.
            if (humanAttacking && humanType != 10 && humanType != 4) {
                humanAttacking = false;
            } else if (humanFacing == 13 || humanFacing == 10 || humanFacing == 9
                    || humanFacing == 14) {
                humanFacing -= 8;
            }

            if (computerAttacking && computerType != 10 && computerType != 4) {
                computerAttacking = false;
            } else if (computerFacing == 13 || computerFacing == 10 || computerFacing == 9 || computerFacing == 14) {
                computerFacing -= 8;
            }

            // A shot that leaves the playable cells is parked and stopped.
            if (humanShotX > 7 + (boardCols - 1) * 18 || humanShotX < 7
                    || humanShotY > 7 + (boardRows - 1) * 18 || humanShotY < 7) {
                humanShotY = -18;
                humanShotX = -18;
                humanShotDy = 0;
                humanShotDx = 0;
            }

            if (computerShotX > 7 + (boardCols - 1) * 18 || computerShotX < 7
                    || computerShotY > 7 + (boardRows - 1) * 18 || computerShotY < 7) {
                computerShotX = computerShotY = screenWidth + 18;
                computerShotDy = 0;
                computerShotDx = 0;
            }

            // Projectiles advance by their velocity every frame. Area blasts instead count 6
            // frames (timer 0 to 5) and then stop.
            if (humanType != 10 && humanType != 4) {
                humanShotX += humanShotDx;
                humanShotY += humanShotDy;
                drawAttackEffect(g, humanType, humanShotX, humanShotY, false);
            } else {
                ++humanBlastTimer;
                if (humanBlastTimer > 5) {
                    humanBlastTimer = 0;
                    humanAttacking = false;
                } else if (humanAttacking) {
                    drawAttackEffect(g, humanType, humanX, humanY, false);
                }
            }

            if (computerType != 10 && computerType != 4) {
                computerShotX += computerShotDx;
                computerShotY += computerShotDy;
                drawAttackEffect(g, computerType, computerShotX, computerShotY, true);
            } else {
                ++computerBlastTimer;
                if (computerBlastTimer > 5) {
                    computerBlastTimer = 0;
                    computerAttacking = false;
                } else if (computerAttacking) {
                    drawAttackEffect(g, computerType, computerX, computerY, true);
                }
            }

        }
    }

  /**
   * Linear check of (col, row) against the five power points; −1 coordinates never match.
   */
  private static boolean isPowerPoint(int col, int row) {
    for (int i = 0; i < 5; ++i) {
      if (col == powerPointCols[i] && row == powerPointRows[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Decides whether the game is over. A side with no free units loses unless movingSide is that
   * side. Both sides below five units starts the stalemate count, and a draw follows when it runs
   * out or no units remain. Holding all five power points wins. Called with 20 after ordinary
   * turns and with the duel winner after a fight.
   */
  private synchronized void checkVictory(int movingSide) {
    int humanUnits = 0;
    int computerUnits = 0;

    // free pieces of each side
    for (int col = 0; col < 9; ++col) {
      // Imprisoned units are left out here, so a side whose only units are imprisoned counts as
      // having none.
      for (int row = 0; row < 9; ++row) {
        if (pieceOwner[boardPieces[col][row]] == humanSide
            && (humanPrisonCol != col || humanPrisonRow != row)) {
          ++humanUnits;
        }
        else if (pieceOwner[boardPieces[col][row]] == computerSide
                 && (computerPrisonCol != col || computerPrisonRow != row)) {
          ++computerUnits;
        }
      }
    }

    // The computer's moving unit has left its square during a move animation, so it is added back
    // to the computer's count.
    if (unitMoving) {
      ++computerUnits;
    }

    // During a duel both fighters count, because the attacker has already been removed from its
    // square.
    if (battleActive) {
      ++computerUnits;
      ++humanUnits;
    }

    if (computerUnits < 1 && humanUnits > 0 && movingSide != computerSide) {
      humanWon = true;
      computerWon = false;
      return;
    }

    if (humanUnits < 1 && computerUnits > 0 && movingSide != humanSide) {
      computerWon = true;
      humanWon = false;
      return;
    }

    // imprisoned pieces still count for the stalemate check
    for (int col = 0; col < 9; ++col) {
      for (int row = 0; row < 9; ++row) {
        if (pieceOwner[boardPieces[col][row]] == humanSide && humanPrisonCol == col
            && humanPrisonRow == row) {
          ++humanUnits;
        }
        else if (pieceOwner[boardPieces[col][row]] == computerSide
                 && computerPrisonCol == col && computerPrisonRow == row) {
          ++computerUnits;
        }
      }
    }

    // Counting prisoners, if both sides have fewer than 5 units the stalemate counter runs;
    // showMessage displays it only during the human's turn.
    if (humanUnits < 5 && computerUnits < 5) {
      showMessage("Stalemate in " + stalemateTurns + " turns");
      stalemate = true;
    }

    // A draw follows when the countdown from 12 reaches 0 or both sides are empty.
    if ( (stalemate && stalemateTurns < 1) || (humanUnits < 1 && computerUnits < 1)) {
      computerWon = false;
      humanWon = false;
      gameDrawn = true;
      return;
    }

    int humanPoints = 0;
    int computerPoints = 0;

    for (int i = 0; i < powerPointCols.length; ++i) {
      if (pieceOwner[boardPieces[powerPointCols[i]][powerPointRows[i]]] == humanSide) {
        ++humanPoints;
      }
      else if (pieceOwner[boardPieces[powerPointCols[i]][powerPointRows[i]]] ==
               computerSide) {
        ++computerPoints;
      }
    }

    // Holding all five power points wins. The calling thread then sleeps for one second so the
    // final position stays visible.
    if (humanPoints == 5) {
      humanWon = true;
      computerWon = false;

      try {
        Thread.sleep(1000L);
      }
      catch (InterruptedException ex) {
      }
    }
    else if (computerPoints == 5) {
      computerWon = true;
      humanWon = false;

      try {
        Thread.sleep(1000L);
      }
      catch (InterruptedException ex) {
      }
    }
  }

  /**
   * Red marks a square where the current action is not allowed. Otherwise the cursor is yellow
   * (light) or magenta (dark) for plain browsing and green while a unit is selected or a heal or
   * imprison target is chosen. While blinkOn the colour dims by 25 per animFrame.
   */
  private static void drawCursor(Graphics g) {
    if (!cursorValid) {
      if (blinkOn) {
        g.setColor(255 - 25 * animFrame, 0, 0);
      }
      else {
        g.setColor(255, 0, 0);
      }
    }
    else if (!unitSelected && !imprisonMode && !healMode) {
      if (humanSide == 0) {
        if (blinkOn) {
          g.setColor(255 - 25 * animFrame, 255 - 25 * animFrame, 0);
        }
        else {
          g.setColor(255, 255, 0);
        }
      }
      else if (blinkOn) {
        g.setColor(255 - 25 * animFrame, 0, 255 - 25 * animFrame);
      }
      else {
        g.setColor(255, 0, 255);
      }
    }
    else if (blinkOn) {
      g.setColor(0, 255 - 25 * animFrame, 0);
    }
    else {
      g.setColor(0, 255, 0);
    }

    // Archon.moveTowardTargets returns the cursor box moved toward its cell at cursorSpeed. Once
    // it arrives the speed returns to 5; cancelSelection sets 15 so the cursor glides back fast.
    cursorPos = Archon.moveTowardTargets(cursorPos[0], cursorPos[1], 18, 18,
                                    cursorCol * 18, cursorRow * 18,
                                    18, 18, cursorSpeed);
    if (cursorPos[0] == cursorCol * 18 && cursorPos[1] == cursorRow * 18) {
      cursorSpeed = 5;
    }

    // The coloured 15-px outline sits between two dark outlines, so it stands out on both light
    // and dark squares.
    g.drawRect(7 + cursorPos[0] + 1, 7 + cursorPos[1] + 1, 15, 15);
    g.setColor(40, 40, 40);
    g.drawRect(7 + cursorPos[0], 7 + cursorPos[1], 17, 17);
    g.drawRect(7 + cursorPos[0] + 2, 7 + cursorPos[1] + 2, 13, 13);
  }

  /**
   * Builds the two status lines and the unit info box for the cursor square. Precedence runs:
   * pending message, hover text, spell-mode prompts, then the turn marker and announcements of
   * computer spells. The text is drawn only once the cursor has settled during the human's turn.
   */
  private static void updateStatus(Graphics g) {
    if (!computerWon && !humanWon && !gameDrawn) {
      if (canMove && pendingAction == 20 && !unitSelected && !unitMoving) {
        drawCursor(g);
      }

      // Clips to the status strip below the board (y 172 to 208).
      g.setClip(0, 172, 176, 36);
      // A pending message wins; in a spell mode the second line names the active spell.
      if (message.length() != 0) {
        setPrimaryText(message.toString());
        if (teleportMode || healMode || imprisonMode || exchangeMode
            || summonMode || reviveMode) {
          if (teleportMode) {
            setSecondaryText("<Teleport>");
          }
          else if (exchangeMode) {
            setSecondaryText("<Exchange>");
          }
          else if (healMode) {
            setSecondaryText("<Heal>");
          }
          else if (imprisonMode) {
            setSecondaryText("<Imprison>");
          }
          else if (summonMode) {
            setSecondaryText("<Summon>");
          }
          else if (reviveMode) {
            setSecondaryText("<Revive>");
          }
        }
      }
      else if (!teleportMode && !healMode && !imprisonMode && !exchangeMode
               && !summonMode && !reviveMode) {
        // Hovering a unit shows its name (enemy names for the computer's side), its health box,
        // and its movement label, or "<Imprisoned>".
        if (canMove && !unitSelected && boardPieces[cursorCol][cursorRow] != 20) {
          if (pieceOwner[boardPieces[cursorCol][cursorRow]] != humanSide) {
            setPrimaryText(opponentNames[boardPieces[cursorCol][cursorRow]]);
            drawInfo(g, pieceOwner[boardPieces[cursorCol][cursorRow]]);
          }
          else {
            setPrimaryText(unitNames[boardPieces[cursorCol][cursorRow]]);
            drawInfo(g, pieceOwner[boardPieces[cursorCol][cursorRow]]);
          }

          if (computerPrisonCol == cursorCol && computerPrisonRow == cursorRow
              || humanPrisonCol == cursorCol && humanPrisonRow == cursorRow) {
            setSecondaryText("<Imprisoned>");
          }
          else {
            setSecondaryText(unitTags[boardPieces[cursorCol][cursorRow]]);
          }
        }
        else if (canMove && !unitSelected && boardPieces[cursorCol][cursorRow] == 20) {
          if (isPowerPoint(cursorCol, cursorRow)) {
            setPrimaryText("Occupy all 5 of");
            setSecondaryText("these to win");
          }
          else if (spellMenuCount < 2 && humanCasterCol > -1 && humanCasterRow > -1
                   && (humanPrisonCol != humanCasterCol || humanPrisonRow != humanCasterRow)) {
            if (humanSide == 0) {
              setPrimaryText("Click the Wizard");
              setSecondaryText("twice for spells");
            }
            else {
              setPrimaryText("Click the Sorceress");
              setSecondaryText("twice for spells");
            }
          }
          else {
            setSecondaryText("");
            setPrimaryText("");
          }

          highlightBothLines = true;
        }
        else if (unitSelected && !unitMoving) {
          if (boardPieces[cursorCol][cursorRow] != 20) {
            if (pieceOwner[boardPieces[cursorCol][cursorRow]] == humanSide) {
              setPrimaryText(unitNames[boardPieces[cursorCol][cursorRow]]);
            }
            else {
              setPrimaryText(opponentNames[boardPieces[cursorCol][cursorRow]]);
            }
            setSecondaryText(unitTags[boardPieces[cursorCol][cursorRow]]);
            drawInfo(g, pieceOwner[boardPieces[cursorCol][cursorRow]]);
          }
          else {
            setSecondaryText("");
            setPrimaryText("");
          }
        }
      }
      else {
        if (boardPieces[cursorCol][cursorRow] != 20) {
          if (pieceOwner[boardPieces[cursorCol][cursorRow]] != humanSide) {
            setPrimaryText(opponentNames[boardPieces[cursorCol][cursorRow]]);
          }
          else {
            setPrimaryText(unitNames[boardPieces[cursorCol][cursorRow]]);
          }
        }

        if (teleportMode) {
          setSecondaryText("<Teleport>");
          if (unitSelected) {
            setPrimaryText("Pick a destination");
          }
          else if (pieceOwner[boardPieces[cursorCol][cursorRow]] != humanSide) {
            setPrimaryText("Pick an allied unit");
          }
        }
        else if (exchangeMode) {
          setSecondaryText("<Exchange>");
          if (boardPieces[cursorCol][cursorRow] == 20) {
            setPrimaryText("Pick any unit");
          }
        }
        else if (healMode) {
          setSecondaryText("<Heal>");
          if (pieceOwner[boardPieces[cursorCol][cursorRow]] != humanSide) {
            setPrimaryText("Pick an allied unit");
          }
        }
        else if (imprisonMode) {
          setSecondaryText("<Imprison>");
          if (pieceOwner[boardPieces[cursorCol][cursorRow]] != computerSide) {
            setPrimaryText("Pick an enemy unit");
          }
        }
        else if (summonMode) {
          setSecondaryText("<Summon>");
          if (pieceOwner[boardPieces[cursorCol][cursorRow]] != computerSide) {
            setPrimaryText("Pick an enemy unit");
          }
        }
        else if (reviveMode) {
          setSecondaryText("<Revive>");
          if (boardPieces[cursorCol][cursorRow] != 20) {
            setPrimaryText("Pick an empty square");
          }
          else {
            setPrimaryText("Pick next to caster");
          }
        }

        if (boardPieces[cursorCol][cursorRow] != 20) {
          drawInfo(g, pieceOwner[boardPieces[cursorCol][cursorRow]]);
        }
      }

      int firstLineY = 178;
      int secondLineY = firstLineY + 10;
      // the text is only drawn once the cursor has reached its square
      if (pendingAction == 20 && canMove && cursorCol * 18 == cursorPos[0]
          && cursorRow * 18 == cursorPos[1]) {
        // With highlightBothLines both lines use tinyFontAlt; otherwise the second line uses
        // tinyFont. The flag is cleared after one frame.
        if (highlightBothLines) {
          Archon.tinyFontAlt.drawStringCentered(g, primaryText.toString(), 0, firstLineY, screenWidth, 0);
          Archon.tinyFontAlt.drawStringCentered(g, secondaryText.toString(), 0, secondLineY, screenWidth, 0);
        }
        else {
          Archon.tinyFontAlt.drawStringCentered(g, primaryText.toString(), 0, firstLineY, screenWidth, 0);
          Archon.tinyFont.drawStringCentered(g, secondaryText.toString(), 0, secondLineY, screenWidth, 0);
        }
        highlightBothLines = false;
      }

      // The turn marker sits at the acting side's end: x 21 for light, x 146 for dark.
      if (canMove) {
        if (humanSide == 0) {
          Archon.drawSprite(g, 0, 21, 173);
        }
        else {
          Archon.drawSprite(g, 0, 146, 173);
        }
      }
      else {
        if (humanSide != 0) {
          Archon.drawSprite(g, 1, 21, 173);
        }
        else {
          Archon.drawSprite(g, 1, 146, 173);
        }

        // While the computer casts, its spell is named from pendingAction: 0 imprison, 1 heal, 2
        // teleport, 3 shift time, 4 exchange, 5 revive, plus summon via computerSummoning.
        if ( (pendingAction > -1 && pendingAction < 7 || computerSummoning) && showComputerSpell) {
          if (computerSummoning) {
            setPrimaryText("Enemy: Summon");
          }
          else if (pendingAction == 5) {
            setPrimaryText("Enemy: Revive");
          }
          else if (pendingAction == 2) {
            setPrimaryText("Enemy: Teleport");
          }
          else if (pendingAction == 3) {
            setPrimaryText("Enemy: Shift Time");
          }
          else if (pendingAction == 4) {
            setPrimaryText("Enemy: Exchange");
          }
          else if (pendingAction == 1) {
            setPrimaryText("Enemy: Heal");
          }
          else if (pendingAction == 0) {
            setPrimaryText("Enemy: Imprison");
          }
          setSecondaryText("");
          Archon.tinyFont.drawStringCentered(g, primaryText.toString(), 0, 179, screenWidth, 0);
        }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Replaces the text in the shared buffer and requests a redraw of the bottom strip.
   */
  private static void setPrimaryText(String text) {
    Archon.redrawBottom = true;
    primaryText.delete(0, primaryText.length());
    primaryText.append(text);
  }

  private static void setSecondaryText(String text) {
    Archon.redrawBottom = true;
    secondaryText.delete(0, secondaryText.length());
    secondaryText.append(text);
  }

  /**
   * Does nothing during the computer's turn, so the computer's calls to validateMove while
   * searching for moves cannot overwrite the human's status text. It also blanks the second line.
   */
  public static void showMessage(String text) {
    if (!canMove) {
      return;
    }
    message.delete(0, message.length());
    message.append(text);
    setSecondaryText("");
  }

  /**
   * Draws units on dirty cells only, light pieces facing right and dark pieces left, and draws
   * bars over imprisoned units in a pink that blinks.
   */
  private static void drawBoardUnits(Graphics g) {
    if (blinkOn) {
      g.setColor(255, 0, 125);
    }
    else {
      g.setColor(255 - 11 * animFrame, 0, 125 - 11 * animFrame);
    }

    for (int col = 0; col < 9; ++col) {
      for (int row = 0; row < 9; ++row) {
        if (dirtyCells[col][row]) {
          int x = 7 + col * 18;
          int y = 7 + row * 18;
          if (boardPieces[col][row] < 10) {
            drawUnit(g, boardPieces[col][row], x, y, 5, 1, false);
          }
          else {
            drawUnit(g, boardPieces[col][row], x, y, 2, 1, false);
          }

          // bars over imprisoned pieces
          if (!battleActive && boardVisible
              && (col == humanPrisonCol && row == humanPrisonRow
                  || col == computerPrisonCol && row == computerPrisonRow)
              && pendingAction != 0) {
            g.drawRect(x + 1, y + 1, 15, 15);
            g.drawRect(x + 6, y + 1, 5, 15);
          }

          // The cursor cell and the prison cells stay dirty, so they are redrawn every frame above
          // the cursor and the bars.
          if ( (col != cursorCol || row != cursorRow)
              && (col != humanPrisonCol || row != humanPrisonRow)
              && (col != computerPrisonCol || row != computerPrisonRow)) {
            dirtyCells[col][row] = false;
          }
        }
      }
    }

    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws a piece with its top-left corner at (x, y) in a pose and frame. Pieces 9 and 19 are
   * icons from the tile sheet. The others use a sprite whose position is shifted by a sheet offset
   * so the wanted cell shows through an 18-px clip (27 px for attack poses). Codes outside 0..19
   * draw nothing.
   */
  public static void drawUnit(Graphics g, int piece, int x, int y, int pose, int frame,
                               boolean attackActive) {
    if (piece >= 0 && piece <= 19) {
      g.setClip(x, y, Math.min(18, screenWidth - x), unitClipHeight);
      int offsetX = 0;
      int offsetY = 0;
      // Frame 3 is shown as frame 1, so animFrame's 0, 1, 2, 3 plays as 0, 1, 2, 1.
      if (frame == 3) {
        frame = 1;
      }

      // during teleport and exchange every piece uses a fixed pose
      if (pendingAction == 2 || pendingAction == 4) {
        pose = 2;
        if (piece < 8) {
          pose = 5;
        }
        frame = 1;
      }

      // Pose 1 (up) uses sheet row 18, 5 (right) row 0, 6 (down) row 36, and 2 (left) the mirrored
      // right row. Attack poses 9, 10, 13 and 14 use 27-px frames in rows 80, 58, 58 and 102, with
      // frame 0 while attacking.
      switch (pose) {
        case 1:
          offsetX = frame * 18;
          offsetY = 18;
          break;
        case 2:
          // Mirroring reverses the sheet's columns, so frame f sits at 36 − 18f; frame 0 is at 36.
          offsetX = 36 - frame * 18;
          offsetY = 0;
          break;
        case 5:
          offsetX = frame * 18;
          offsetY = 0;
          break;
        case 6:
          offsetX = frame * 18;
          offsetY = 36;
          break;
        case 9:
          if (attackActive) {
            frame = 0;
          }
          else {
            frame = 1;
          }
          g.setClip(x - 5, y - 4, Math.min(27, screenWidth - x), 22);
          offsetX = 5 + frame * 27;
          offsetY = 80;
          break;
        case 10:
          if (attackActive) {
            frame = 0;
          }
          else {
            frame = 1;
          }
          g.setClip(x - 9, y - 4, Math.min(27, screenWidth - x), 22);
          offsetX = 36 - frame * 27;
          offsetY = 58;
          break;
        case 13:
          if (attackActive) {
            frame = 0;
          }
          else {
            frame = 1;
          }
          g.setClip(x, y - 4, Math.min(27, screenWidth - x), 22);
          offsetX = frame * 27;
          offsetY = 58;
          break;
        case 14:
          if (attackActive) {
            frame = 0;
          }
          else {
            frame = 1;
          }
          g.setClip(x - 5, y - 4, Math.min(27, screenWidth - x), 22);
          offsetX = 5 + frame * 27;
          offsetY = 102;
          break;
        default:
          break;
      }

      // Code 9 (shade cycle) takes an icon from the third row of the tile sheet and code 19 (power
      // point) takes column 162, both animated by frame.
      switch (piece) {
        case 9:
          g.drawImage(tileImage, x - (90 + frame * 18), y - 36, Graphics.LEFT | Graphics.TOP);
          break;
        case 19:
          g.drawImage(tileImage, x - 162, y - frame * 18, Graphics.LEFT | Graphics.TOP);
          break;
        default: {
          Sprite sprite;
          if (piece >= 10) {
            sprite = darkSprites[piece - 10];
          }
          else {
            sprite = lightSprites[piece];
          }

          // left-facing poses use the mirrored sprite
          if (pose != 2 && pose != 10) {
            // Poses 5 and 13 need the sprite unmirrored and poses 2 and 10 mirrored. Other poses
            // keep the current transform, which spriteMirrored tracks to avoid repeated
            // setTransform calls.
            if ( (pose == 5 || pose == 13) && spriteMirrored[piece]) {
              sprite.setTransform(Sprite.TRANS_NONE);
              spriteMirrored[piece] = false;
            }
          }
          else if (!spriteMirrored[piece]) {
            sprite.setTransform(Sprite.TRANS_MIRROR);
            spriteMirrored[piece] = true;
          }

          // Intersecting with the board rectangle keeps the sprite from spilling over the board
          // border.
          g.clipRect(7, 7, 162, 162);
          sprite.setPosition(x - offsetX, y - offsetY);
          sprite.paint(g);
          break;
        }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Draws a unit's attack effect from row 120 of its sprite sheet. Arrow-like shots (types 0, 3,
   * 11, 14) pick a frame by direction, area blasts (4, 10) cover every cell within their radius,
   * and other types draw one frame. Soldiers and Goblins have no effect image.
   */
  private static synchronized void drawAttackEffect(Graphics g, int unitType, int x, int y,
                                                    boolean computerShot) {
    if (unitType != 5 && unitType != 13) {
      g.setClip(Math.max(x, 7), Math.max(y, 7), Math.min(18, boardWidth - x),
                Math.min(18, boardHeight - y));
      int srcX = 18;
      int srcY = 120;
      Image image;
      if (unitType >= 10) {
        image = darkImages[unitType - 10];
      }
      else {
        image = lightImages[unitType];
      }

      switch (unitType) {
        case 0:
        case 3:
        case 11:
        case 14: {
          int dirX;
          int dirY;
          if (computerShot) {
            dirX = computerShotDx;
            dirY = computerShotDy;
          }
          else {
            dirX = humanShotDx;
            dirY = humanShotDy;
          }

          int frameX;
          int frameY;
          // Right, left, down and up shots use separate frames; the leftward frame is narrower, so
          // it gets a 20×9 clip.
          if (dirX > 0) {
            frameX = 5;
            frameY = 129;
          }
          else if (dirX < 0) {
            frameX = 5;
            frameY = 120;
            g.setClip(Math.max(x, 7), Math.max(y, 7), Math.min(20, boardWidth - x),
                      Math.min(9, boardHeight - y));
          }
          else if (dirY > 0) {
            frameX = 25;
            frameY = 120;
          }
          else {
            frameX = 39;
            frameY = 120;
          }
          g.drawImage(image, x - frameX, y - frameY, Graphics.LEFT | Graphics.TOP);
          break;
        }
        case 4:
        case 10: {
          // area attack: draw the effect on every square within the radius
          int radius;
          if (unitType == 4) {
            radius = 32;
          }
          else {
            radius = 24;
          }

          // Tests the cells ±90 px around the unit in 18-px steps and draws on those whose
          // Manhattan offset is under the radius. Both radii, 32 and 24, admit the unit's own cell
          // and its four orthogonal neighbours, since a diagonal offset is 36.
          for (int cellX = x - 90; cellX < x + 90; cellX += 18) {
            for (int cellY = y - 90; cellY < y + 90; cellY += 18) {
              int distX;
              if (x > cellX) {
                distX = x - cellX;
              }
              else {
                distX = cellX - x;
              }
              int distY;
              if (y > cellY) {
                distY = y - cellY;
              }
              else {
                distY = cellY - y;
              }
              if (distX + distY < radius) {
                g.setClip(Math.max(cellX, 7), Math.max(cellY, 7), Math.min(18, boardWidth - cellX),
                          Math.min(18, boardHeight - cellY));
                g.drawImage(image, cellX - srcX, cellY - srcY, Graphics.LEFT | Graphics.TOP);
              }
            }
          }
          break;
        }
        default:
          g.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
          break;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  private static void redrawBoard(Graphics g) {
    // mark the squares around the moving cursor for redrawing
    if (cursorCol * 18 != cursorPos[0] || cursorRow * 18 != cursorPos[1]) {
      // While the cursor glides, the cell under it (rounded to the nearest cell) and its
      // neighbours are marked for redrawing so no trail is left.
      int col = pixelToCol(7 + cursorPos[0]);
      int row = pixelToRow(7 + cursorPos[1]);
      for (int markCol = Math.max(0, col - 1); markCol < Math.min(9, col + 2); markCol++) {
        for (int markRow = Math.max(0, row - 1); markRow < Math.min(9, row + 2); markRow++) {
          dirtyCells[markCol][markRow] = true;
        }
      }
    }

    // Redraws the shade of each dirty cell. Empty cells are finished now; occupied cells stay
    // dirty until drawBoardUnits puts their units back on top.
    for (int col = 0; col < 9; col++) {
      for (int row = 0; row < 9; row++) {
        if (dirtyCells[col][row]) {
          drawShade(g, boardShades[col][row], 7 + col * 18, 7 + row * 18);
          if (boardPieces[col][row] == 20) {
            dirtyCells[col][row] = false;
          }
        }
      }
    }

    drawPowerPoints(g);
  }

  /**
   * Draws the animated power-point tiles (frame 3 shown as 1) over the shading. Each occupied
   * power point is marked dirty so its unit is drawn again over the tile.
   */
  private static void drawPowerPoints(Graphics g) {
    int frame = animFrame;
    if (animFrame == 3) {
      frame = 1;
    }
    int srcX = 162;
    int srcY = frame * 18;
    for (int i = 0; i < powerPointCols.length; i++) {
      int x = 7 + powerPointCols[i] * 18;
      int y = 7 + powerPointRows[i] * 18;
      g.setClip(x, y, 18, 18);
      g.drawImage(tileImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
      if (boardPieces[powerPointCols[i]][powerPointRows[i]] != 20) {
        dirtyCells[powerPointCols[i]][powerPointRows[i]] = true;
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Single power-point tile, clipped to unitClipHeight like the unit effects drawn with it.
   */
  private static void drawPowerPoint(Graphics g, int index) {
    int frame = animFrame;
    if (animFrame == 3) {
      frame = 1;
    }
    int srcX = 162;
    int srcY = frame * 18;
    int x = 7 + powerPointCols[index] * 18;
    int y = 7 + powerPointRows[index] * 18;
    g.setClip(x, y, 18, unitClipHeight);
    g.drawImage(tileImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

    // Draws one 18-pixel icon for the given level from the third row of the tile sheet.
    private static void drawShade(Graphics graphics, int level, int x, int y) {
        graphics.setClip(x, y, 18, unitClipHeight);
        // Icons are 18 px wide, from −7 at column 0 to 7 at column 8, and neighbouring levels such
        // as −5 and −4 share one icon. Level 3 draws at x − 90, which is column 5.
        switch (level) {
            case -7:
                graphics.drawImage(tileImage, x, y - 36, Graphics.LEFT | Graphics.TOP);
                break;
            case -6:
                graphics.drawImage(tileImage, x - 18, y - 36, Graphics.LEFT | Graphics.TOP);
                break;
            case -5:
            case -4:
                graphics.drawImage(tileImage, x - 36, y - 36, Graphics.LEFT | Graphics.TOP);
                break;
            case -3:
            case -2:
                graphics.drawImage(tileImage, x - 54, y - 36, Graphics.LEFT | Graphics.TOP);
                break;
            case -1:
            case 0:
            case 1:
                graphics.drawImage(tileImage, x - 72, y - 36, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
            case 3:
                graphics.drawImage(tileImage, x - 90, y - 36, Graphics.LEFT | Graphics.TOP);
                break;
            case 4:
            case 5:
                graphics.drawImage(tileImage, x - 108, y - 36, Graphics.LEFT | Graphics.TOP);
                break;
            case 6:
                graphics.drawImage(tileImage, x - 126, y - 36, Graphics.LEFT | Graphics.TOP);
                break;
            case 7:
                graphics.drawImage(tileImage, x - 144, y - 36, Graphics.LEFT | Graphics.TOP);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Handles keys for the board, the info and spell screens, and the duel. Any exception ends the
     * call silently.
     */
    protected void keyPressed(int keyCode) {
        try {
            // Every key press clears the status message.
            showMessage("");
            if (unitMoving || exiting) {
                return;
            }
            // Keys are ignored while an action animates. The only exception is the opening
            // slide-in (445), which any key skips: queueSlide returns at once once pendingAction
            // changes.
            if (pendingAction != 20 && pendingAction != 445) {
                return;
            }
            if (pendingAction == 445) {
                pendingAction = 20;
                return;
            }
            // Right soft key: on the board it opens the info screen for the cursor square; during
            // a live duel it starts the skip hold that run completes after 250 ms.
            if (keyCode == Archon.keySoftRight) {
                if (boardVisible) {
                    boardVisible = false;
                    infoShown = true;
                    // An empty square shows entry 9 (the shade cycle) and an empty power point
                    // shows entry 19.
                    infoUnit = boardPieces[cursorCol][cursorRow];
                    if (infoUnit < 0) {
                        infoUnit = 0;
                    }
                    if (infoUnit == 20) {
                        infoUnit = 9;
                        for (int index = 0; index < 5; index++) {
                            if (cursorCol == powerPointCols[index] && cursorRow == powerPointRows[index]) {
                                infoUnit = 19;
                            }
                        }
                    }
                    archon.returnToMenu(96);
                } else if (battleActive && !fightPaused) {
                    holdStartMillis = System.currentTimeMillis();
                    skipHeld = true;
                }
            } else if (keyCode == Archon.keySoftLeft) {
                // Left soft key off the board toggles duel pause, or closes the info or spell
                // screen and returns to the board.
                if (!boardVisible) {
                    infoShown = false;
                    inSpellMode = false;
                    if (battleActive) {
                        fightPaused = !fightPaused;
                        pauseBoxShade = 125;
                        return;
                    }
                    boardVisible = true;
                    return;
                }
                // On the board it opens the menu. A decided game is replaced by a new one;
                // otherwise the game loop pauses and the round state is cleared.
                if (humanWon || computerWon || gameDrawn) {
                    endBattle();
                }
                fireOn = false;
                leaveBattle();
                resetBoard();
                archon.returnToMenu(0);
                return;
            }
            // Beyond this point the human acts only on its own turn, in a duel, or from the info
            // screen.
            if (!canMove && !battleActive && !infoShown) {
                return;
            }
            // Arrows and 2/4/6/8 step the cursor one cell, and 1/3/7/9 step diagonally, all
            // clamped to 0..8. Keys that are not directions fall through to the fire handling in
            // the innermost branch.
            if (boardVisible) {
                if (keyCode != Archon.keyRight && keyCode != KEY_NUM6) {
                    if (keyCode != Archon.keyLeft && keyCode != KEY_NUM4) {
                        if (keyCode != Archon.keyDown && keyCode != KEY_NUM8) {
                            if (keyCode != Archon.keyUp && keyCode != KEY_NUM2) {
                                if (keyCode == KEY_NUM7) {
                                    if (cursorCol > 0) {
                                        cursorCol--;
                                    }
                                    if (cursorRow < 8) {
                                        cursorRow++;
                                    }
                                } else if (keyCode == KEY_NUM9) {
                                    if (cursorCol < 8) {
                                        cursorCol++;
                                    }
                                    if (cursorRow < 8) {
                                        cursorRow++;
                                    }
                                } else if (keyCode == KEY_NUM3) {
                                    if (cursorCol < 8) {
                                        cursorCol++;
                                    }
                                    if (cursorRow > 0) {
                                        cursorRow--;
                                    }
                                } else if (keyCode == KEY_NUM1) {
                                    if (cursorCol > 0) {
                                        cursorCol--;
                                    }
                                    if (cursorRow > 0) {
                                        cursorRow--;
                                    }
                                } else if (keyCode == Archon.keyFire || keyCode == KEY_NUM5) {
                                    // Fire is ignored until the cursor has finished gliding onto
                                    // its cell.
                                    if (cursorCol * 18 != cursorPos[0] || cursorRow * 18 != cursorPos[1]) {
                                        return;
                                    }
                                    int onPowerPoint = 0;
                                    // Presses are counted only inside a spell mode; the count
                                    // decides whether the first prompt or a "Deselected" message
                                    // appears.
                                    if (!healMode && !imprisonMode && !exchangeMode && !shiftTimeMode && !summonMode && !teleportMode) {
                                        spellClicks = 0;
                                    } else {
                                        spellClicks++;
                                    }
                                    showMessage("");
                                    // Stores the clicked square; endTurn returns the cursor here
                                    // after the computer's turn.
                                    lastCursorCol = cursorCol;
                                    lastCursorRow = cursorRow;
                                    for (int index = 0; index < powerPointCols.length; index++) {
                                        if (cursorCol == powerPointCols[index] && cursorRow == powerPointRows[index]) {
                                            onPowerPoint = 1;
                                        }
                                    }
                                    // Spells refuse power points, and teleport (before a unit is
                                    // chosen) and exchange refuse empty squares. On refusal the
                                    // slot is refunded by writing its index back, and every spell
                                    // mode is cleared.
                                    if (onPowerPoint != 0 && (healMode || imprisonMode || summonMode || exchangeMode || teleportMode)
                                            || (teleportMode && !unitSelected || exchangeMode) && (boardPieces[cursorCol][cursorRow] == 20
                                            || boardPieces[moveFromCol][moveFromRow] == 20 && !message.toString().equals("Teleport unit to?"))) {
                                        if ((teleportMode && !unitSelected || exchangeMode)
                                                && (boardPieces[cursorCol][cursorRow] == 20 || boardPieces[moveFromCol][moveFromRow] == 20)) {
                                            showMessage("Square is empty");
                                        } else {
                                            showMessage("Not on Power Points");
                                        }
                                        if (humanSide == 0) {
                                            if (healMode) {
                                                lightSpells[1] = 1;
                                            } else if (imprisonMode) {
                                                lightSpells[0] = 0;
                                            } else if (summonMode) {
                                                lightSpells[6] = 6;
                                            } else if (exchangeMode) {
                                                lightSpells[4] = 4;
                                            } else if (teleportMode) {
                                                lightSpells[2] = 2;
                                            }
                                        } else if (healMode) {
                                            darkSpells[1] = 1;
                                        } else if (imprisonMode) {
                                            darkSpells[0] = 0;
                                        } else if (summonMode) {
                                            darkSpells[6] = 6;
                                        } else if (exchangeMode) {
                                            darkSpells[4] = 4;
                                        } else if (teleportMode) {
                                            darkSpells[2] = 2;
                                        }
                                        cancelSelection(true);
                                        teleportMode = false;
                                        exchangeMode = false;
                                        summonMode = false;
                                        imprisonMode = false;
                                        healMode = false;
                                        unitSelected = false;
                                        unitMoving = false;
                                        inSpellMode = false;
                                        return;
                                    }
                                    // Heal works only on an own, damaged unit that is not a
                                    // Shapeshifter. Health is set to full at once and action 1
                                    // plays the beams; any other target refunds the spell.
                                    if (healMode) {
                                        if (pieceOwner[boardPieces[cursorCol][cursorRow]] == humanSide
                                                && boardHealth[cursorCol][cursorRow] < unitMaxHealth[boardPieces[cursorCol][cursorRow]]
                                                && boardPieces[cursorCol][cursorRow] != 16) {
                                            healMode = false;
                                            boardHealth[cursorCol][cursorRow] = unitMaxHealth[boardPieces[cursorCol][cursorRow]];
                                            healCol = cursorCol;
                                            healRow = cursorRow;
                                            pendingAction = 1;
                                            return;
                                        }
                                        healMode = false;
                                        if (humanSide == 0) {
                                            lightSpells[1] = 1;
                                        } else {
                                            darkSpells[1] = 1;
                                        }
                                        if (pieceOwner[boardPieces[cursorCol][cursorRow]] != humanSide) {
                                            showMessage("Must be own unit");
                                        } else {
                                            showMessage("Health already full");
                                        }
                                        cancelSelection(true);
                                        return;
                                    }
                                    // Revive needs an empty square that is not a power point
                                    // within the 3×3 block around the caster. On success action 5
                                    // places humanReviveUnit there; otherwise the spell is
                                    // refunded with a reason.
                                    if (reviveMode) {
                                        int nextToCaster = 0;
                                        for (int col = humanCasterCol - 1; col <= humanCasterCol + 1; col++) {
                                            for (int row = humanCasterRow - 1; row <= humanCasterRow + 1; row++) {
                                                if (cursorCol == col && cursorRow == row) {
                                                    nextToCaster = 1;
                                                }
                                            }
                                        }
                                        if (onPowerPoint == 0 && boardPieces[cursorCol][cursorRow] == 20 && nextToCaster != 0) {
                                            inSpellMode = false;
                                            boardVisible = true;
                                            unitSelected = false;
                                            reviveMode = false;
                                            if (humanSide == 0) {
                                                lightSpells[5] = 20;
                                            } else {
                                                darkSpells[5] = 20;
                                            }
                                            pendingAction = 5;
                                            return;
                                        }
                                        if (nextToCaster == 0) {
                                            showMessage("Must be next to caster");
                                        } else if (boardPieces[cursorCol][cursorRow] != 20) {
                                            showMessage("Square must be empty");
                                        } else {
                                            showMessage("Not on Power Points");
                                        }
                                        if (humanSide == 0) {
                                            lightSpells[5] = 5;
                                        } else {
                                            darkSpells[5] = 5;
                                        }
                                        reviveMode = false;
                                        unitSelected = false;
                                        unitMoving = false;
                                        inSpellMode = false;
                                        cancelSelection(true);
                                        return;
                                    }
                                    // Imprison marks an enemy unit's square as the computer's
                                    // prison and action 0 animates it; own units and empty squares
                                    // refund the spell.
                                    if (imprisonMode) {
                                        if (pieceOwner[boardPieces[cursorCol][cursorRow]] == computerSide) {
                                            computerPrisonCol = cursorCol;
                                            computerPrisonRow = cursorRow;
                                            pendingAction = 0;
                                            imprisonMode = false;
                                            return;
                                        }
                                        imprisonMode = false;
                                        if (humanSide == 0) {
                                            lightSpells[0] = 0;
                                        } else {
                                            darkSpells[0] = 0;
                                        }
                                        if (pieceOwner[boardPieces[cursorCol][cursorRow]] == humanSide) {
                                            showMessage("Can't Imprison own unit");
                                        } else {
                                            showMessage("Square is empty");
                                        }
                                        cancelSelection(true);
                                        return;
                                    }
                                    // The first fire in teleport or exchange prompts for the
                                    // second square. spellClicks is set to 12, which stops this
                                    // prompt and "Deselected" from repeating.
                                    if (teleportMode && spellClicks < 2) {
                                        showMessage("Teleport unit to?");
                                        spellClicks = 12;
                                    } else if (exchangeMode && spellClicks < 2) {
                                        showMessage("Exchange unit with?");
                                        spellClicks = 12;
                                    }
                                    // Clicking an enemy unit shows its description.
                                    if (!unitSelected && boardPieces[cursorCol][cursorRow] >= 0
                                            && pieceOwner[boardPieces[cursorCol][cursorRow]] != humanSide) {
                                        showMessage(unitDescriptions[boardPieces[cursorCol][cursorRow]]);
                                    }
                                    // Selects an own unit (any unit in exchange mode) that is not
                                    // imprisoned, and starts the move from its square.
                                    if (!unitSelected && boardPieces[cursorCol][cursorRow] >= 0
                                            && (pieceOwner[boardPieces[cursorCol][cursorRow]] == humanSide || exchangeMode)
                                            && (cursorCol != humanPrisonCol || cursorRow != humanPrisonRow)) {
                                        try {
                                            Thread.sleep(50L);
                                        } catch (InterruptedException ex) {}
                                        unitSelected = true;
                                        moveFromCol = cursorCol;
                                        moveFromRow = cursorRow;
                                        movingX = 7 + moveFromCol * 18;
                                        movingY = 7 + moveFromRow * 18;
                                    } else if (unitSelected) {
                                        // Targeting another own unit (except in exchange) refunds
                                        // an active teleport or summon and drops the selection.
                                        if (!exchangeMode && pieceOwner[boardPieces[cursorCol][cursorRow]] == humanSide
                                                && (cursorCol != moveFromCol || cursorRow != moveFromRow)) {
                                            showMessage("Can't attack own unit");
                                            if (teleportMode) {
                                                if (humanSide == 0) {
                                                    lightSpells[2] = 2;
                                                } else {
                                                    darkSpells[2] = 2;
                                                }
                                                teleportMode = false;
                                            } else if (summonMode) {
                                                if (humanSide == 0) {
                                                    lightSpells[6] = 6;
                                                } else {
                                                    darkSpells[6] = 6;
                                                }
                                                summonMode = false;
                                            }
                                            unitSelected = false;
                                            unitMoving = false;
                                            inSpellMode = false;
                                            cancelSelection(true);
                                            return;
                                        }
                                        // Clicking the selected unit again deselects it, except
                                        // for the caster, whose second click opens the spell menu
                                        // below.
                                        if (cursorCol == moveFromCol && cursorRow == moveFromRow && spellClicks == 0
                                                && (cursorCol != humanCasterCol || cursorRow != humanCasterRow)) {
                                            showMessage("Deselected");
                                        }
                                        // A same-owner target ends the selection. When the
                                        // selected unit is a teleporter (the casters) this opens
                                        // the spell menu if any spell is left.
                                        if (boardPieces[cursorCol][cursorRow] != 20
                                                && pieceOwner[boardPieces[cursorCol][cursorRow]] == pieceOwner[boardPieces[moveFromCol][moveFromRow]]
                                                && !exchangeMode) {
                                            if (pieceOwner[boardPieces[cursorCol][cursorRow]] == pieceOwner[boardPieces[moveFromCol][moveFromRow]]
                                                    && moveType[boardPieces[moveFromCol][moveFromRow]] == 2) {
                                                int hasSpell = 0;
                                                for (int index = 0; index < lightSpells.length; index++) {
                                                    if (humanSide == 0 && lightSpells[index] != 20) {
                                                        hasSpell = 1;
                                                    }
                                                    if (humanSide == 1 && darkSpells[index] != 20) {
                                                        hasSpell = 1;
                                                    }
                                                    if (hasSpell != 0) {
                                                        break;
                                                    }
                                                }
                                                if (hasSpell != 0) {
                                                    selectedSpell = 0;
                                                    inSpellMode = true;
                                                    boardVisible = false;
                                                    archon.returnToMenu(24);
                                                } else {
                                                    showMessage("No spells left!");
                                                    unitSelected = false;
                                                    unitMoving = false;
                                                }
                                            } else {
                                                unitSelected = false;
                                                unitMoving = false;
                                            }
                                        } else {
                                            // Any other target is a move or an attack. During a
                                            // summon, movingUnit comes from validateMove (an
                                            // elemental); otherwise it is the selected piece.
                                            stepCol = cursorCol;
                                            stepRow = cursorRow;
                                            stepX = 7 + stepCol * 18;
                                            stepY = 7 + stepRow * 18;
                                            if (!summonMode) {
                                                movingUnit = boardPieces[moveFromCol][moveFromRow];
                                                movingHealth = boardHealth[moveFromCol][moveFromRow];
                                            }
                                            // A valid move starts animateUnit. The source square
                                            // is emptied, except for a summon, where the caster
                                            // stays and the elemental travels.
                                            if (validateMove(moveFromCol, moveFromRow, stepCol, stepRow, true)) {
                                                unitMoving = true;
                                                if (movingUnit != 18 && movingUnit != 8) {
                                                    boardPieces[moveFromCol][moveFromRow] = 20;
                                                    boardHealth[moveFromCol][moveFromRow] = 0;
                                                } else {
                                                    summonMode = false;
                                                }
                                                dirtyCells[cursorCol][cursorRow] = true;
                                                setPrimaryText("");
                                                setSecondaryText("");
                                            } else {
                                                unitSelected = false;
                                            }
                                        }
                                    } else if (cursorCol == humanPrisonCol && cursorRow == humanPrisonRow && !canLeavePrison(cursorCol, cursorRow)) {
                                        showMessage("Imprisoned!");
                                        unitSelected = false;
                                        unitMoving = false;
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
                // After a cursor step the cursor colour is updated to show whether this square is
                // a legal choice.
                if (keyCode != Archon.keyFire && keyCode != KEY_NUM5) {
                    cursorValid = isSelectable(cursorCol, cursorRow);
                }
                return;
            }
            if (!battleActive) {
                return;
            }
            // A dead duel unit stops and ignores input.
            if (humanHealth <= 0) {
                humanDx = 0;
                humanDy = 0;
                return;
            }
            // Each direction key sets that axis's velocity to the unit's speed. Facing changes
            // only while unpaused.
            if (keyCode == Archon.keyRight || keyCode == KEY_NUM6) {
                humanDx = unitSpeed[humanType];
                if (!fightPaused) {
                    humanFacing = 5;
                }
                return;
            }
            if (keyCode == Archon.keyLeft || keyCode == KEY_NUM4) {
                humanDx = -unitSpeed[humanType];
                if (!fightPaused) {
                    humanFacing = 2;
                }
                return;
            }
            if (keyCode == Archon.keyDown || keyCode == KEY_NUM8) {
                humanDy = unitSpeed[humanType];
                if (!fightPaused) {
                    humanFacing = 6;
                }
                return;
            }
            if (keyCode == Archon.keyUp || keyCode == KEY_NUM2) {
                humanDy = -unitSpeed[humanType];
                if (!fightPaused) {
                    humanFacing = 1;
                }
                return;
            }
            // Diagonal keys set both axes but use a left or right facing.
            if (keyCode == KEY_NUM1) {
                humanDy = -unitSpeed[humanType];
                humanDx = -unitSpeed[humanType];
                if (!fightPaused) {
                    humanFacing = 2;
                }
                return;
            }
            if (keyCode == KEY_NUM3) {
                humanDy = -unitSpeed[humanType];
                humanDx = unitSpeed[humanType];
                if (!fightPaused) {
                    humanFacing = 5;
                }
                return;
            }
            if (keyCode == KEY_NUM7) {
                humanDy = unitSpeed[humanType];
                humanDx = -unitSpeed[humanType];
                if (!fightPaused) {
                    humanFacing = 2;
                }
                return;
            }
            if (keyCode == KEY_NUM9) {
                humanDy = unitSpeed[humanType];
                humanDx = unitSpeed[humanType];
                if (!fightPaused) {
                    humanFacing = 5;
                }
                return;
            }
            if (!fightPaused) {
                if (keyCode != Archon.keyFire && keyCode != KEY_NUM5) {
                    return;
                }
                humanAttacks();
                return;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Starts a human attack if the reload has finished. It faces the computer along the axis with
     * the larger gap and fires a shot from its own position at the type's shot speed.
     */
    private static void humanAttacks() {
        if (humanReload < reloadTime[humanType]) {
            return;
        }
        humanReload = 0;
        if (computerX < humanX) {
            humanFacing = 2;
        } else {
            humanFacing = 5;
        }
        // With the computer 30 px right and 50 px up, the vertical gap wins and the shot goes up.
        if (Math.abs(humanY - computerY) > Math.abs(humanX - computerX)) {
            if (computerY < humanY) {
                humanFacing = 1;
            } else {
                humanFacing = 6;
            }
        }
        // A Banshee keeps moving while it wails; every other unit stops to attack.
        if (humanType != 10) {
            humanDx = 0;
            humanDy = 0;
        }
        humanShotX = humanX;
        humanShotY = humanY;
        if (humanFacing == 5) {
            humanShotDx = shotSpeed[humanType];
            humanShotDy = 0;
        } else if (humanFacing == 2) {
            humanShotDx = -shotSpeed[humanType];
            humanShotDy = 0;
        } else if (humanFacing == 6) {
            humanShotDx = 0;
            humanShotDy = shotSpeed[humanType];
        } else if (humanFacing == 1) {
            humanShotDx = 0;
            humanShotDy = -shotSpeed[humanType];
        }
        // Facing plus 8 is the attack pose; 5 (right) becomes 13.
        humanFacing = 8 + humanFacing;
        humanAttacking = true;
        humanBlastTimer = 0;
    }

    protected void keyReleased(int key) {
        try {
            if (key!=Archon.keySoftRight) {}
            else skipHeld=false;
            // KEY_NUM4
            if (key==Archon.keyLeft ||
                    key==KEY_NUM4) //move arrow
                humanDx=0;
            // KEY_NUM6
            if (key==Archon.keyRight ||
                    key==KEY_NUM6) //move arrow
                humanDx=0;
            // KEY_NUM2
            if (key==Archon.keyUp ||
                    key==KEY_NUM2) //move arrow
                humanDy=0;
            // KEY_NUM8
            if (key==Archon.keyDown ||
                    key==KEY_NUM8) //move arrow
                humanDy=0;
            // diagonal keys
            if (key==KEY_NUM1 ||
                    key==KEY_NUM3 ||
                    key==KEY_NUM7 ||
                    key==KEY_NUM9) {//move arrow
                // Releasing a direction key zeroes only that axis; a diagonal key zeroes both.
                // Releasing the right soft key cancels the skip hold.
                humanDy=0;
                humanDx=0;
            }
        }
        catch (Exception e) {}
    }

    /**
     * Turn screen coords into board squares and stop movement into blocked squares.
     */
    private static void stopAtWalls() {
        // Example at humanX = 25: unitLeftCol = (25+3−7)/18 = 1 and rightCol = (25−3+18−7)/18 = 1,
        // so the sprite, inset by 3 px, lies within cell 1.
        leftCol=(humanX-7)/18;
        topRow=(humanY-7)/18;
        unitLeftCol=(humanX+3-7)/18;
        unitTopRow=(humanY+3-7)/18;
        rightCol=(humanX-3+18-7)/18;
        bottomRow=(humanY-3+18-7)/18;
        // Only the right and bottom cells need clamping; positions are kept at 7 or more, so the
        // left and top cells cannot go below 0.
        if (rightCol>boardCols-1) rightCol=boardCols-1;
        if (bottomRow>boardRows-1) bottomRow=boardRows-1;
        // Moving into an obstacle (tile below 3) on either leading corner pushes the unit back 1
        // px and stops that axis.
        if (humanDy<0) {
            if (activeTiles[unitLeftCol][unitTopRow]<3 ||
                    activeTiles[rightCol][unitTopRow]<3) {
                humanY+=1;
                humanDy=0;
            }
        }
        else if (humanDy>0)
            if (activeTiles[unitLeftCol][bottomRow]<3 ||
                    activeTiles[rightCol][bottomRow]<3)  {
                humanY-=1;
                humanDy=0;
            }
        if (humanDx<0) {
            if (activeTiles[unitLeftCol][unitTopRow]<3 ||
                    activeTiles[unitLeftCol][bottomRow]<3) {
                humanX+=1;
                humanDx=0;
            }
        }
        else if (humanDx>0)
            if (activeTiles[rightCol][unitTopRow]<3 ||
                activeTiles[rightCol][bottomRow]<3) {
                humanX-=1;
                humanDx=0;
            }
        // Human facing follows velocity with horizontal first; the computer below checks vertical
        // first.
        if (humanDx>0) humanFacing=5;
        else if (humanDx<0) humanFacing=2;
        else if (humanDy >0) humanFacing=6;
        else if (humanDy <0) humanFacing=1;
        if (humanDx==0 && humanDy ==0)
            nudgeHuman();
        if (computerDy >0) computerFacing=6;
        else if (computerDy <0) computerFacing=1;
        else if (computerDx >0) computerFacing=5;
        else if (computerDx <0) computerFacing=2;
        nudgeComputer();
        // Shots use a tighter box, 6 to 12 px inside the sprite. While the layout flickers a
        // blocked shot steps back and waits; otherwise it is removed.
        if (humanShotX >0 && humanShotY>0) {
            leftCol=(humanShotX +6-7)/18;
            topRow=(humanShotY +6-7)/18;
            rightCol=(humanShotX +12-7)/18;
            bottomRow=(humanShotY +12-7)/18;
            if (rightCol>boardCols-1) rightCol=boardCols-1;
            if (bottomRow>boardRows-1) bottomRow=boardRows-1;
            //check vertical movement
            if (humanShotDy<0) {
                if (activeTiles[leftCol][topRow]<3 ||
                        activeTiles[rightCol][topRow]<3) {
                    //undo the move
                    if (flickering) {
                        humanShotX -= humanShotDx;
                        humanShotY -= humanShotDy;
                    }
                    else {
                        humanShotX =-18;
                        humanShotY =-18;
                        humanShotDy=0;
                        humanShotDx=0;
                    }
                }
            }
            else if (humanShotDy>0) {
                if (activeTiles[leftCol][bottomRow]<3 ||
                        activeTiles[rightCol][bottomRow]<3) {
                    if (flickering) {
                        humanShotX -= humanShotDx;
                        humanShotY -= humanShotDy;
                    }
                    else {
                        humanShotX =-18;
                        humanShotY =-18;
                        humanShotDy=0;
                        humanShotDx=0;
                    }
                }
            }
            //check horizontal movement
            if (humanShotDx<0) {
                if (activeTiles[leftCol][topRow]<3 ||
                        activeTiles[leftCol][bottomRow]<3) {
                    //undo the move
                    if (flickering) {
                        humanShotX -= humanShotDx;
                        humanShotY -= humanShotDy;
                    }
                    else {
                        humanShotX =-18;
                        humanShotY =-18;
                        humanShotDy=0;
                        humanShotDx=0;
                    }
                }
            }
            else if (humanShotDx>0) {
                if (activeTiles[rightCol][topRow]<3 ||
                        activeTiles[rightCol][bottomRow]<3) {
                    if (flickering) {
                        humanShotX -= humanShotDx;
                        humanShotY -= humanShotDy;
                    }
                    else {
                        humanShotX =-18;
                        humanShotY =-18;
                        humanShotDy=0;
                        humanShotDx=0;
                    }
                }
            }
        }
        if (computerShotX >0 && computerShotY >0) {
            leftCol=(computerShotX +6-7)/18;
            topRow=(computerShotY +6-7)/18;
            rightCol=(computerShotX +12-7)/18;
            bottomRow=(computerShotY +12-7)/18;
            if (rightCol>boardCols-1) rightCol=boardCols-1;
            if (bottomRow>boardRows-1) bottomRow=boardRows-1;
            //check vertical movement
            if (computerShotDy <0) {
                if (activeTiles[leftCol][topRow]<3 ||
                        activeTiles[rightCol][topRow]<3) {
                    //undo the move
                    if (flickering) {
                        computerShotX -= computerShotDx;
                        computerShotY -= computerShotDy;
                    }
                    else {
                        computerShotX =-18;
                        computerShotY =-18;
                        computerShotDy =0;
                        computerShotDx =0;
                    }
                }
            }
            else if (computerShotDy >0) {
                if (activeTiles[leftCol][bottomRow]<3 ||
                        activeTiles[rightCol][bottomRow]<3) {
                    if (flickering) {
                        computerShotX -= computerShotDx;
                        computerShotY -= computerShotDy;
                    }
                    else {
                        computerShotX =-18;
                        computerShotY =-18;
                        computerShotDy =0;
                        computerShotDx =0;
                    }
                }
            }
            //check horizontal movement
            if (computerShotDx <0) {
                if (activeTiles[leftCol][topRow]<3 ||
                        activeTiles[leftCol][bottomRow]<3) {
                    //undo the move
                    if (flickering) {
                        computerShotX -= computerShotDx;
                        computerShotY -= computerShotDy;
                    }
                    else {
                        computerShotX =-18;
                        computerShotY =-18;
                        computerShotDy =0;
                        computerShotDx =0;
                    }
                }
            }
            else if (computerShotDx >0) {
                if (activeTiles[rightCol][topRow]<3 ||
                        activeTiles[rightCol][bottomRow]<3) {
                    if (flickering) {
                        computerShotX -= computerShotDx;
                        computerShotY -= computerShotDy;
                    }
                    else {
                        computerShotX =-18;
                        computerShotY =-18;
                        computerShotDy =0;
                        computerShotDx =0;
                    }
                }
            }
        }
    }

    /**
     * Tests if moving (srcCol, srcRow) to (dstCol, dstRow) is a valid move.
     * Returns true if the move may go ahead, possibly after printing a message;
     * a chosen exchange opens its dialog and returns false.
     */
    private boolean validateMove(int srcCol, int srcRow, int dstCol, int dstRow, boolean finish) {
        // Outside a summon, movingUnit is the piece on the source square; showMessage stays silent
        // during the computer's turn.
        if (!summonMode && !computerSummon) {
            if (pieceOwner[boardPieces[srcCol][srcRow]] == computerSide)
                showMessage("");
            movingUnit=boardPieces[srcCol][srcRow];
        }
        boolean toPowerPoint=false;
        for (int i=0; i<powerPointCols.length; i++)
            if (dstCol==powerPointCols[i] && dstRow==powerPointRows[i]) toPowerPoint=true;

        //special cases
        if (summonMode || exchangeMode || teleportMode || computerSummon || computerExchange || computerTeleport) {
            // Exchange needs an occupied target off the power points, neither square imprisoned,
            // and two different squares. On success it records both squares and sets action 4, but
            // returns false so the caller starts no move.
            if (exchangeMode || computerExchange) {
                if (boardPieces[dstCol][dstRow]!=20 && !toPowerPoint &&
                        (srcCol!=humanPrisonCol || srcRow!=humanPrisonRow) &&
                        (srcCol!=computerPrisonCol || srcRow!=computerPrisonRow) &&
                        (dstCol!=humanPrisonCol || dstRow!=humanPrisonRow) &&
                        (dstCol!=computerPrisonCol || dstRow!=computerPrisonRow) &&
                        !(exchangeMode && (srcCol==dstCol && srcRow==dstRow))) {
                    exchangeMode=computerExchange=false;
                    exchangeFromCol=srcCol;
                    exchangeFromRow=srcRow;
                    exchangeToCol=dstCol;
                    exchangeToRow=dstRow;
                    movedPiece=boardPieces[exchangeFromCol][exchangeFromRow];
                    swappedPiece=boardPieces[dstCol][dstRow];
                    spellFromCol=srcCol;
                    spellFromRow=srcRow;
                    spellToCol=dstCol;
                    spellToRow=dstRow;
                    pendingAction=4;
                    return false;
                }
                else {
                    if (toPowerPoint) showMessage("Not on Power Points");
                    else if (boardPieces[dstCol][dstRow]==20) showMessage("Square is empty");
                    else if (exchangeMode && srcCol==dstCol && srcRow==dstRow && spellClicks == 0) showMessage("Deselected");
                    else if (spellClicks == 0) showMessage("Imprisoned!");
                    // The refund goes to whichever side cast it: a human exchange while playing
                    // light, or a computer exchange while the human plays dark, refunds light.
                    if ((exchangeMode && humanSide == 0) || (computerExchange && humanSide == 1))
                        lightSpells[4]=4;
                    else darkSpells[4]=4;
                    cancelSelection(true);
                    computerExchange =exchangeMode=computerExchange=false;
                    //failed to exchange
                    return false;
                }
            }
            // Summon needs an occupied square off the power points held by the other side; the
            // light caster's elemental is 8 and the dark caster's is 18. The move then goes ahead
            // and ends in a duel.
            if (summonMode || computerSummon) {
                if ((boardPieces[dstCol][dstRow]!=20) &&
                        !toPowerPoint &&
                        pieceOwner[boardPieces[srcCol][srcRow]] !=
                        pieceOwner[boardPieces[dstCol][dstRow]]) {
                    if (summonMode&&humanSide==0 || computerSummon&&humanSide==1) {
                        movingUnit = 8;
                        movingHealth = unitMaxHealth[8];
                    }
                    else {
                        movingUnit = 18;
                        movingHealth = unitMaxHealth[18];
                    }
                }
                else {
                    if (toPowerPoint) showMessage("Not on Power Points");
                    else if (boardPieces[dstCol][dstRow]==20) showMessage("Square is empty");
                    else showMessage("Can't attack own unit");
                    if (summonMode&&humanSide==0 || computerSummon&&humanSide==1)
                        lightSpells[6]=6;
                    else darkSpells[6]=6;
                    computerSummon=summonMode=false;
                    cancelSelection(true);
                    //failed to attack
                    return false;
                }
                showMessage("");
                computerSummon=false;
                summonMode=false;
                return true;
            }
            // Teleport refuses a square held by the human's side, a power point, or an imprisoned
            // source, and otherwise accepts any square without a path check.
            if ((teleportMode && pieceOwner[boardPieces[srcCol][srcRow]]==humanSide) ||
                    computerTeleport && pieceOwner[boardPieces[srcCol][srcRow]]==computerSide) {
                if (pieceOwner[boardPieces[dstCol][dstRow]]==humanSide || toPowerPoint ||
                        ((srcCol==humanPrisonCol && srcRow==humanPrisonRow)||
                        (srcCol==computerPrisonCol && srcRow==computerPrisonRow))) {
                    if (toPowerPoint) showMessage("Not on Power Points");
                    else if (pieceOwner[boardPieces[dstCol][dstRow]]==humanSide) showMessage("Square is occupied");
                    else showMessage("Imprisoned!");
                    if (teleportMode&&humanSide==0 || computerTeleport&&humanSide==1)
                        lightSpells[2]=2;
                    else darkSpells[2]=2;
                    cancelSelection(true);
                    teleportMode = computerTeleport =false;
                    //failed to translocate
                    return false;
                }
                //possibly valid switch
                return true;
            }
        }
        //check for same player
        if (pieceOwner[boardPieces[srcCol][srcRow]]==
                pieceOwner[boardPieces[dstCol][dstRow]]) {
            // Only the human's units get a message; the computer's move search reaches here for
            // every square it tries.
            if (pieceOwner[boardPieces[srcCol][srcRow]]==humanSide)
                showMessage("Friendly unit");
            //invalid other player move
            return false;
        }
        //imprisoned units cannot move
        if ((srcCol==humanPrisonCol && srcRow==humanPrisonRow)||
                (srcCol==computerPrisonCol && srcRow==computerPrisonRow)) {
            if (pieceOwner[boardPieces[srcCol][srcRow]]==humanSide)
                showMessage("Imprisoned!");
            return false;
        }
        //check range
        int colDistance;
        // Example: from (0,4) to (4,0) both distances are 4.
        if (srcCol>dstCol) colDistance=srcCol-dstCol; else colDistance=dstCol-srcCol;
        int rowDistance;
        if (srcRow>dstRow) rowDistance=srcRow-dstRow; else rowDistance=dstRow-srcRow;
        // Fliers and teleporters may move up to reach squares along each axis, with no path check.
        // Ground units are limited to a Manhattan distance of reach and must have an open path.
        if (moveType[movingUnit]==1 || moveType[movingUnit]==2) {
            if (colDistance<=unitReach[movingUnit]&&rowDistance<=unitReach[movingUnit]) {
                //possibly valid move
                return true;
            }
            //out of range
            else {
                if (pieceOwner[boardPieces[srcCol][srcRow]]==humanSide) showMessage("Out of range");
                cancelSelection(finish);
                return false;
            }
        }
        else if (colDistance+rowDistance>unitReach[movingUnit]) {
            //target is farther than the unit's range
            if (pieceOwner[boardPieces[srcCol][srcRow]]==humanSide) showMessage("Out of range");
            cancelSelection(finish);
            return false;
        }
        // check for travel path obstruction
        else {
            // Builds the grid: 10 for squares too far from the target, 9 for the mover's other
            // units, the reach value for enemy squares (so they cannot pass a step on), and
            // Manhattan distance for empty squares and the source.
            for (int i=0; i<9; i++)
                for (int j=0; j<9; j++) {
                    //do this for all squares not holding another unit of the moving side
                    if ((boardPieces[i][j]==20)||(i==srcCol && j==srcRow)||
                            (pieceOwner[boardPieces[i][j]]!=pieceOwner[boardPieces[srcCol][srcRow]])) {
                        //calculate distance to target
                        int colsToTarget=dstCol-i;
                        if (colsToTarget<0) colsToTarget=-colsToTarget;
                        int rowsToTarget=dstRow-j;
                        if (rowsToTarget<0) rowsToTarget=-rowsToTarget;
                        //if this distance is > moveRange, ignore the square
                        if (colsToTarget+rowsToTarget>unitReach[movingUnit])
                            distanceMap[i][j]=10;
                        else {
                            //if the cell is empty or the moving unit's own square use distance
                            if ((pieceOwner[boardPieces[i][j]]==20)||(i==srcCol && j==srcRow))
                                distanceMap[i][j]=colsToTarget+rowsToTarget;
                            else distanceMap[i][j]=unitReach[movingUnit];
                            //possible obstruction
                        }
                    }
                    //friendly units block the path
                    else distanceMap[i][j]=9;
                }
            //target isn't obstacle
            distanceMap[dstCol][dstRow]=0;
            //keep a distance only where a neighbour is one step closer to the target
            for (int k=1; k<=unitReach[movingUnit]; k++)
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
            if (distanceMap[srcCol][srcRow]>unitReach[movingUnit]) {
                if (pieceOwner[boardPieces[srcCol][srcRow]]==humanSide) {
                    showMessage("Path blocked");
                    cancelSelection(finish);
                }
                //invalid path
                return false;
            }
        }

        //if it gets here...it can make a valid move
        pathEndCol=dstCol;
        pathEndRow=dstRow;
        moveFromCol=srcCol;
        stepCol=srcCol;
        moveFromRow=srcRow;
        stepRow=srcRow;
        animating=false;
        showMessage("");
        return true;
    }

    /** Handles animation for a selected unit moving. */
    private synchronized void animateUnit(Graphics graphics) {
        // Advances the moving board unit by one frame. Teleport hands over to action 2; fliers
        // slide 6 px per axis straight to the target; ground units step square by square along
        // distanceMap. On arrival the unit either starts a duel or takes the square and ends the
        // turn.
        if (!canMove) {
            pendingAction=20;
        }
        spellClicks++;
        // Teleporters and teleport spells do not walk; action 2 (animateTeleport) plays the jump.
        if (moveType[movingUnit]==2 || teleportMode || computerTeleport) {
            //set up translocation
            spellFromCol=moveFromCol;
            spellFromRow=moveFromRow;
            spellToCol=stepCol;
            spellToRow=stepRow;
            movedPiece=movingUnit;
            pendingAction=2;
        }
        else if (moveType[movingUnit]==1) {
            //move straight towards the destination
            animating=true;
            if (moveFromRow<stepRow && movingY !=stepY) {
                if (movingY <stepY)
                    movingY +=6; else
                    movingY =stepY;
            }
            else if (moveFromRow>stepRow && movingY !=stepY) {
                if (movingY >stepY)
                    movingY -=6; else
                    movingY =stepY;
            }
            if (moveFromCol<stepCol && movingX !=stepX) {
                if (movingX <stepX)
                    movingX +=6; else
                    movingX =stepX;
            }
            else if (moveFromCol>stepCol && movingX !=stepX) {
                if (movingX >stepX)
                    movingX -=6; else
                    movingX =stepX;
            }
        }
        //if still moving to reach destination
        else if (!animating) {
            //next square reached: pick the neighbour one step closer to the target
            if (moveFromCol==stepCol && moveFromRow==stepRow) {
                // Neighbour priority on ties is right, down, left, then up.
                if (moveFromCol<8 && distanceMap[moveFromCol+1][moveFromRow]==
                        distanceMap[moveFromCol][moveFromRow]-1) {
                    stepCol=moveFromCol+1;
                    stepRow=moveFromRow;
                }
                else if (moveFromRow<8 && distanceMap[moveFromCol][moveFromRow+1]==
                        distanceMap[moveFromCol][moveFromRow]-1) {
                    stepCol=moveFromCol;
                    stepRow=moveFromRow+1;
                }
                else if (moveFromCol>0 && distanceMap[moveFromCol-1][moveFromRow]==
                        distanceMap[moveFromCol][moveFromRow]-1) {
                    stepCol=moveFromCol-1;
                    stepRow=moveFromRow;
                }
                else if (moveFromRow>0 && distanceMap[moveFromCol][moveFromRow-1]==
                        distanceMap[moveFromCol][moveFromRow]-1) {
                    stepCol=moveFromCol;
                    stepRow=moveFromRow-1;
                }
                // The pixel positions reset to the start of this step and the next square.
                movingX =7+moveFromCol*18;
                movingY =7+moveFromRow*18;
                stepX=7+stepCol*18;
                stepY =7+stepRow*18;
            }
            //move along one axis at a time
            if (moveFromRow<stepRow && movingY !=stepY) {
                // Ground units move along one axis at a time, 6 px per frame, and snap onto the
                // target when the remaining gap is less than a step.
                if (movingY <stepY)
                    movingY +=6; else
                    movingY =stepY;
            }
            else if (moveFromRow>stepRow && movingY !=stepY) {
                if (movingY >stepY)
                    movingY -=6; else
                    movingY =stepY;
            }
            else if (moveFromCol<stepCol && movingX !=stepX) {
                if (movingX <stepX)
                    movingX +=6; else
                    movingX =stepX;
            }
            else if (moveFromCol>stepCol && movingX !=stepX) {
                if (movingX >stepX)
                    movingX -=6; else
                    movingX =stepX;
            }
        }
        //if destination reached
        if (movingX ==stepX && movingY ==stepY) {
            if (animating) {
                animFrame =1;
                dirtyCells[stepCol][stepRow]=true;
                try {
                    // A 150 ms pause on the final square before the fight or the placement.
                    Thread.sleep(150L);
                }
                catch(InterruptedException e) {}
                unitMoving=false;
                unitSelected=false;
                if (pieceOwner[movingUnit]==0) facing=5;
                else facing=2;
                //occupied square: start a fight
                if (boardPieces[stepCol][stepRow] != 20) {
                    // The square is occupied, so the duel replaces the board; arenaPending makes
                    // arenaFrame build it on the next frame.
                    boardVisible=false;
                    battleActive =true;
                }
                else { //plain move
                    // An empty target takes the unit and its health and passes the turn.
                    boardPieces[stepCol][stepRow] = movingUnit;
                    boardHealth[stepCol][stepRow] = movingHealth;
                    canMove =!canMove;
                    //check for victory
                    checkVictory(20);
                }
            }
            else {
                //starting moving to new destination
                moveFromCol=stepCol;
                moveFromRow=stepRow;
                //final square reached
                if (stepCol==pathEndCol && stepRow==pathEndRow) {
                    showMessage("");
                    animating=true; //say it's animating
                }
            }
        }
        else {
            //unit is moving to destination
            if (movingX <stepX) facing=5;
            else if (movingX >stepX) facing=2;
            else if (movingY >stepY) facing=1;
            else if (movingY <stepY) facing=6;
            // The cell under the moving unit and its neighbours are marked dirty, and its shade,
            // power point and unit are redrawn under the moving sprite.
            int pieceX=pixelToCol(movingX);
            int pieceY=pixelToRow(movingY);
            //mark the squares around the moving unit and redraw its square
            for (int i=Math.max(0,pieceX-1); i<Math.min(9,pieceX+2); i++)
                for (int j=Math.max(0,pieceY-1); j<Math.min(9,pieceY+2); j++) {
                    dirtyCells[i][j]=true;
                    drawShade(bufferGraphics,boardShades[pieceX][pieceY],
                            7+pieceX*18,7+pieceY*18);
                    redrawPowerPoint(pieceX,pieceY);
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
        if (!unitMoving) {
            // Once the move ends, the destination square is redrawn under the moving sprite.
            drawShade(graphics,boardShades[stepCol][stepRow],
                    7+stepCol*18,7+stepRow*18);
            redrawPowerPoint(stepCol,stepRow);
        }
        //display current travel unit
        drawUnit(graphics,movingUnit,movingX,movingY,facing,animFrame,false);
    }

    /**
     * Body of the game thread. While not paused it keeps memory in check, paces frames to about 75
     * ms, completes a held skip, repaints, and runs any pending action for the side whose turn it
     * is. When paused it waits until wakeRunner notifies it, and on shutdown it drops the images.
     */
    public void run() {
        while (!Archon.shutdown) {
            while (runnerPaused == false) {
                // Below 70000 free bytes a collection is requested before the frame.
                if (Runtime.getRuntime().freeMemory()<70000L) System.gc();
                // The sleep is 75 ms minus the time since the previous mark: 30 ms elapsed gives a
                // 45 ms sleep, and a slow frame gives no sleep.
                frameDelay =75L-(System.currentTimeMillis()-lastFrameTime);
                lastFrameTime =System.currentTimeMillis();
                if (!battleActive || fightPaused || pendingAction ==677) {
                    skipHeld=false;
                }
                //resolve a pending fight action after 250 ms
                else {
                    // Holding the right soft key for over 250 ms ends the duel through
                    // resolveFight.
                    if (skipHeld) {
                        if (System.currentTimeMillis()-holdStartMillis>250L) {
                            resolveFight();
                            skipHeld=false;
                        }
                    }
                }
                if (frameDelay >0L) {
                    if (frameDelay >5000L) {}
                    try { Thread.sleep(frameDelay); }
                    catch(InterruptedException e) {}
                }
                requestRepaint();
                // Actions run on this thread and block it for their whole animation; their own
                // waitFrames calls keep the screen updating.
                if ((boardVisible || battleActive) && pendingAction !=20) {
                    if (canMove) performAction(pendingAction,humanSide);
                    else performAction(pendingAction,computerSide);
                }
            }
            //wait to be woken up
            synchronized(this) {
                try {
                    // A full redraw is requested so the first frame after resuming repaints
                    // everything.
                    Archon.redrawAll = true;
                    // a resume may have cleared runnerPaused and notified before this thread got here
                    if (runnerPaused && !Archon.shutdown) wait();
                }
                catch(InterruptedException e) {}
            }
        }
        // After shutdown the image references are dropped so the memory can be reclaimed.
        releaseImages();
        System.gc();
    }

    /** Wakes the game thread after a pause. */
    public void wakeRunner() {
        // notify must be called while holding this object's monitor; it releases the wait in run.
        synchronized(this) {
            notify();
        }
    }

    /**
     * The first call creates and starts the game thread; later calls clear the pause and wake the
     * waiting thread.
     */
    void startOrResume() {
        if (Runtime.getRuntime().freeMemory()<70000L) System.gc();
        runnerPaused=false;
        if (null==gameThread) {
            gameThread=new Thread(this);
            gameThread.start();
        }
        else {
            clearPause();
            wakeRunner();
        }
    }

    void clearPause() {
        if (Runtime.getRuntime().freeMemory()<70000L) System.gc();
        runnerPaused=false;
    }

    /**
     * Only sets the flag; the thread finishes its current frame and then waits in run.
     */
    void pauseRun() {
        runnerPaused=true;
        if (Runtime.getRuntime().freeMemory()<70000L) System.gc();
    }

    // Menu on a decided game: the game is over, so a fresh one takes its place
    private void endBattle() {
        resetGame();
    }

    // Leaving the board for the menu: the game loop stops until Continue
    private void leaveBattle() {
        pauseRun();
    }

    // The turn's passing state (selection, spell menu, arena) is dropped before the game is saved
    private void resetBoard() {
        resetRound();
    }

    // A prisoner is held until the light cycle reaches its side's extreme
    private boolean canLeavePrison(int col, int row) {
        // Light units (owner 0) need 6 on the centre square and dark units −6. An empty square
        // counts as dark because its owner code is 20.
        return boardShades[4][4] == (pieceOwner[boardPieces[col][row]] == 0 ? 6 : -6);
    }

    /**
     * The platform calls this when the canvas is hidden: the game loop pauses, the game is saved,
     * and the Archon instance is told to pause.
     */
    protected void hideNotify() {
        pauseRun();
        saveGameState();
        archon.pauseApp();
    }

    protected void showNotify() {
        // the spell menu was left with no spell cast (GameCanvas2 sets the flag): the board shows again
        if (spellCancelled) {
            spellCancelled = inSpellMode = false;
            boardVisible = true;
        }
        // Repaints before resuming so the first visible frame is current.
        requestRepaint();
        startOrResume();
    }

    // Serializes a single chunk of game state data
    //
    // @param kind -- Determines what part of the game state to serialize
    // @return A byte array with the selected state
    private byte[] serializeRecord(int kind) {
        // Kinds 0 to 2 write 81 bytes in column order: piece codes, shades, and health divided by
        // 10 (95 is stored as 9 and loads as 90). Every value fits a signed byte.
        if (kind < 3) {
            byte[] data = new byte[81];
            int idx = 0;
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    if (kind == 0) {
                        data[idx] = (byte) boardPieces[i][j];
                    } else if (kind == 1) {
                        data[idx] = (byte) boardShades[i][j];
                    } else if (kind == 2) {
                        data[idx] = (byte) (boardHealth[i][j] / 10);
                    }
                    idx++;
                }
            }
            return data;
        } else if (kind == 3) {
            byte[] data = new byte[39];
            // Kind 3 is 39 bytes: settings, prison cells (−1 fits a byte), the 7+7 spell slots,
            // flags, sides, turn, cursor, counters, and the six fallen units.
            data[0] = (byte) Archon.difficulty;
            data[1] = (byte) Archon.sideChoice;
            data[2] = (byte) humanReviveUnit;
            data[3] = (byte) computerReviveUnit;
            data[4] = (byte) humanPrisonCol;
            data[5] = (byte) humanPrisonRow;
            data[6] = (byte) computerPrisonCol;
            data[7] = (byte) computerPrisonRow;
            for (int i = 8; i < 15; i++) {
                data[i] = (byte) lightSpells[i - 8];
            }
            for (int i = 15; i < 22; i++) {
                data[i] = (byte) darkSpells[i - 15];
            }
            if (Archon.canContinue) {
                data[22] = 1;
            } else {
                data[22] = 0;
            }
            if (Archon.soundMuted) {
                data[23] = 1;
            } else {
                data[23] = 0;
            }
            data[24] = (byte) Archon.firstTurnChoice;
            data[25] = (byte) humanSide;
            data[26] = (byte) firstSide;
            if (canMove) {
                data[27] = 1;
            } else {
                data[27] = 0;
            }
            data[28] = (byte) cursorCol;
            data[29] = (byte) cursorRow;
            data[30] = (byte) turnsPlayed;
            data[31] = (byte) stalemateTurns;
            data[32] = flag;
            for (int i = 0; i < 6; i++) {
                data[i + 33] = (byte) fallenUnits[i];
            }
            return data;
        }
        // Any other kind yields null.
        return null;
    }

    // Load the game state from the RMS store
    void loadGameState() {
        // A saved game is exactly four records. Any other nonzero count wipes the store, and then
        // a new default game is started and written.
        try {
            if (openRecordStore().getNumRecords() == 4) {
                // Records 1 to 4 are in save order, because saveGameState deletes the store and
                // adds the four records to a fresh store, where RMS numbers records from 1.
                byte[] piecesRec = openRecordStore().getRecord(1);
                byte[] stateRec = openRecordStore().getRecord(2);
                byte[] healthRec = openRecordStore().getRecord(3);
                byte[] metaRec = openRecordStore().getRecord(4);
                int idx = 0;
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        boardPieces[i][j] = piecesRec[idx];
                        boardShades[i][j] = stateRec[idx];
                        // Health comes back in whole tens, so up to 9 points per unit are lost on
                        // each load.
                        boardHealth[i][j] = healthRec[idx] * 10;
                        idx++;
                    }
                }
                Archon.difficulty = metaRec[0];
                Archon.sideChoice = metaRec[1];
                humanReviveUnit = metaRec[2];
                computerReviveUnit = metaRec[3];
                humanPrisonCol = metaRec[4];
                humanPrisonRow = metaRec[5];
                computerPrisonCol = metaRec[6];
                computerPrisonRow = metaRec[7];
                for (int i = 8; i < 15; i++) {
                    lightSpells[i - 8] = metaRec[i];
                }
                for (int i = 15; i < 22; i++) {
                    darkSpells[i - 15] = metaRec[i];
                }
                if (metaRec[22] == 1) {
                    Archon.canContinue = true;
                } else {
                    Archon.canContinue = false;
                }
                if (metaRec[23] == 1) {
                    Archon.soundMuted = true;
                } else {
                    Archon.soundMuted = false;
                }
                Archon.firstTurnChoice = metaRec[24];
                humanSide = metaRec[25];
                firstSide = metaRec[26];
                if (metaRec[27] == 1) {
                    canMove = true;
                } else {
                    canMove = false;
                }
                cursorCol = metaRec[28];
                cursorRow = metaRec[29];
                turnsPlayed = metaRec[30];
                stalemateTurns = metaRec[31];
                flag = metaRec[32];
                for (int i = 0; i < 6; i++) {
                    fallenUnits[i] = metaRec[i + 33];
                }
            } else {
                if (openRecordStore().getNumRecords() > 0) {
                    // Unexpected number of records
                    resetRecordStore();
                }
                // new game
                humanSide = 0;
                // A missing save starts a light-side game at difficulty 0 with light moving first.
                firstSide = 0;
                Archon.difficulty = 0;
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
        // Rewrites the whole save: the store is deleted, then the four records are added in order.
        // A failure partway leaves fewer than four records, which loadGameState treats as no save.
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

    // Open the record store
    //
    // @return The open record store
    private static RecordStore openRecordStore() {
        // getSize is a validity probe. The field starts null and the store may have been closed or
        // deleted, and any resulting throwable reopens it, creating it if needed. If opening fails
        // the old reference is returned.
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
        // Closes and then deletes the store; each step's failure is only printed, so the other
        // step still runs.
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
        lightImages = null;
        darkImages = null;
        darkSprites = null;
        lightSprites = null;
    }

    // Adds a piece type to the first free captured pieces slot unless it is already listed
    //
    // @param pieceType -- Piece value to add to captured pieces
    public static void addFallenUnit(int pieceType) {
        // Elementals are never recorded. A type already listed is kept once, and when all six
        // slots are full further types are dropped.
        if (pieceType == 18 || pieceType == 8) {
            return;
        }
        for (int pIdx = 0; pIdx < 6; pIdx++) {
            // Check value is already in list
            if (fallenUnits[pIdx] == pieceType) {
                return;
            } else if (fallenUnits[pIdx] == 20) {
                fallenUnits[pIdx] = pieceType;
                return;
            }
        }
    }

    // Sets board status based upon currently selected spell
    public void castSelectedSpell() {
        // Casts the spell chosen in the menu when the selected caster still holds it, marking the
        // slot spent (20) at once. Most spells then switch the board into a targeting mode; Shift
        // Time starts its animation directly. Refusals later in keyPressed write the slot back.
        if (boardPieces[moveFromCol][moveFromRow] == 7 && lightSpells[selectedSpell] != 20
            || boardPieces[moveFromCol][moveFromRow] == 17 && darkSpells[selectedSpell] != 20) {
            // Mark spell as cast
            if (boardPieces[moveFromCol][moveFromRow] == 7) {
                lightSpells[selectedSpell] = 20;
            } else {
                darkSpells[selectedSpell] = 20;
            }
            switch (selectedSpell) {
                case 0:
                    showMessage("Imprison who?");
                    imprisonMode = true;
                    inSpellMode = false;
                    boardVisible = true;
                    unitSelected = false;
                    break;
                case 1:
                    showMessage("Heal who?");
                    healMode = true;
                    inSpellMode = false;
                    boardVisible = true;
                    unitSelected = false;
                    break;
                case 2:
                    showMessage("Teleport who?");
                    teleportMode = true;
                    inSpellMode = false;
                    boardVisible = true;
                    unitSelected = false;
                    break;
                case 3:
                    shiftTimeMode = true;
                    inSpellMode = false;
                    boardVisible = true;
                    unitSelected = false;
                    // Shift Time negates every shade except the fixed ±7, so −6 becomes 6, and
                    // action 3 animates the change.
                    Archon.copyGrid(boardShades, shiftTimeShades);
                    for (int iRow = 0; iRow < 9; iRow++) {
                        for (int iCol = 0; iCol < 9; iCol++) {
                            if (boardShades[iRow][iCol] != 7 && boardShades[iRow][iCol] != -7) {
                                shiftTimeShades[iRow][iCol] = -boardShades[iRow][iCol];
                            }
                        }
                    }
                    pendingAction = 3;
                    shiftTimeMode = false;
                    break;
                case 4:
                    showMessage("Exchange who?");
                    exchangeMode = true;
                    inSpellMode = false;
                    boardVisible = true;
                    unitSelected = false;
                    break;
                case 5:
                    // Locates the caster so keyPressed can check that the revive square is next to
                    // it.
                    for (int iRow = 0; iRow < 9; iRow++) {
                        for (int iCol = 0; iCol < 9; iCol++) {
                            if (humanSide == 0) {
                                if (boardPieces[iRow][iCol] == 7) {
                                    humanCasterCol = iRow;
                                    humanCasterRow = iCol;
                                }
                            } else {
                                if (boardPieces[iRow][iCol] == 17) {
                                    humanCasterCol = iRow;
                                    humanCasterRow = iCol;
                                }
                            }
                        }
                    }
                    // With nothing to revive (20) the spell is refunded.
                    if (humanReviveUnit == 20) {
                        // Give the spell back if no piece is available to revive
                        if (humanSide == 0) {
                            lightSpells[5] = 5;
                        } else {
                            darkSpells[5] = 5;
                        }
                        showMessage("No room near caster");
                        inSpellMode = false;
                        boardVisible = true;
                        unitSelected = false;
                        break;
                    }
                    showMessage("Revive where?");
                    reviveMode = true;
                    inSpellMode = false;
                    boardVisible = true;
                    unitSelected = false;
                    break;
                case 6:
                    showMessage("Attack who?");
                    summonMode = true;
                    inSpellMode = false;
                    boardVisible = true;
                    // Summon selects the square under the cursor as the source, so the next fire
                    // treats the target as the elemental's destination.
                    unitSelected = true;
                    moveFromCol = cursorCol;
                    moveFromRow = cursorRow;
                    movingX = 7 + (moveFromCol * 18);
                    movingY = 7 + (moveFromRow * 18);
                    break;
                default:
                    break;
            }
            // The cursor colour is updated for the new mode.
            cursorValid = isSelectable(cursorCol, cursorRow);
        }
    }

    // Return a new board one step toward given targets state
    //
    // @param current State of board before
    // @param target State of board planned for next step
    // @return The new temporary game state between current and target
    int[][] stepBoardToward(int[][] current, int[][] target) {
        // Moves each cell one shade step toward the target and marks every changed cell dirty.
        // Called in a loop until the grids match, this gives the fading shade animations.
        int[][] next = new int[9][9]; 
        Archon.copyGrid(current, next);
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                // Going up, landing on −1, −3 or −5 skips one further step unless the target is 1,
                // −2 or −4 respectively. For example −6 heading for 7 becomes −4 in one call.
                if (current[i][j] < target[i][j]) {
                    next[i][j] += 1;
                    if (next[i][j] == -1 && target[i][j] != 1) {
                        next[i][j] += 1;
                    } else if (next[i][j] == -3 && target[i][j] != -2) {
                        next[i][j] += 1;
                    } else if (next[i][j] == -5 && target[i][j] != -4) {
                        next[i][j] += 1;
                    }
                    dirtyCells[i][j] = true;
                } else if (current[i][j] > target[i][j]) {
                    next[i][j] -= 1;
                    if (next[i][j] == 1 && target[i][j] != -1) {
                        next[i][j] -= 1;
                    } else if (next[i][j] == 3 && target[i][j] != 2) {
                        next[i][j] -= 1;
                    } else if (next[i][j] == 5 && target[i][j] != 4) {
                        next[i][j] -= 1;
                    }
                    dirtyCells[i][j] = true;
                }
            }
        }
        return next;
    }

    // Steps the board toward a layout chosen by the centre square, then toward the effect board
    void animateShiftTime() {
        int[][] targetBoard;
        // Centre shades −6, −4, −2, 1, 3 and 5 fade through full light, the others through full
        // dark. The board then fades to the negated grid, which is copied in exactly, and
        // prisoners are checked for release.
        if (boardShades[4][4] == -6
            || boardShades[4][4] == -4
            || boardShades[4][4] == -2
            || boardShades[4][4] == 1
            || boardShades[4][4] == 3
            || boardShades[4][4] == 5) {
            targetBoard = lightShades;
        } else {
            targetBoard = darkShades;
        }
        Archon.copyGrid(shiftTimeShades, savedShades);
        // Loop through effect board steps forward
        while (!Archon.gridsEqual(boardShades, targetBoard)) {
            boardShades = stepBoardToward(boardShades, targetBoard);
            waitFrames(2);
        }
        waitFrames(8);
        // Loop through effect board steps backward
        while (!Archon.gridsEqual(boardShades, savedShades)) {
            boardShades = stepBoardToward(boardShades, savedShades);
            waitFrames(2);
        }
        Archon.copyGrid(savedShades, boardShades);
        releasePrisoners();
    }

    // Wait a fixed number of frames, followed with screen repaint
    //
    // @param frames -- Number of frames to wait
    void waitFrames(int frames) { 
        // Paces like the run loop, 75 ms per frame minus elapsed time, and repaints each frame. It
        // blocks the caller, so it is used only on the game thread.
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
    // @param actingSide - The side whose action it is
    public void performAction(int action, int actingSide) {
        // Runs on the game thread and blocks it for the animation. Afterwards pendingAction
        // returns to 20 and the game either goes to the menu (after 717) or checks for victory.
        performingAction = true;
        setPrimaryText(""); //  Clear text so it is not drawn
        setSecondaryText(""); //  Clear text so it is not drawn
        Archon.redrawAll = true; //  Redraw entire screen including text
        switch (action) {
        // Each spell case waits, animates, waits, and then passes the turn by flipping canMove.
        case 0:
            waitFrames(10);
            animateImprisonTarget(actingSide);
            waitFrames(15);
            canMove = !canMove;
            break;
        case 1:
            waitFrames(10);
            animateHealing(actingSide);
            waitFrames(15);
            canMove = !canMove;
            break;
        // Teleport does not flip the turn here; the turn ends in animateUnit when the teleported
        // unit is placed or starts a fight.
        case 2:
            waitFrames(10);
            animateTeleport();
            waitFrames(1);
            // On the human's turn, undoes the temporary stats left by a computer teleport.
            if (canMove && !computerTurnNoted && movingUnit != 17 && movingUnit != 7 && savedMoveType != 20 && savedReach != 20) {
                moveType[boardPieces[spellToCol][spellToRow]] = savedMoveType;
                unitReach[boardPieces[spellToCol][spellToRow]] = savedReach;
                savedMoveType = 20;
                savedReach = 20;
            }
            break;
        case 3:
            waitFrames(8);
            animateShiftTime();
            waitFrames(10);
            canMove = !canMove;
            break;
        case 4:
            waitFrames(10);
            animateExchange();
            waitFrames(15);
            canMove = !canMove;
            break;
        case 5:
            waitFrames(10);
            animateRevive();
            waitFrames(15);
            canMove = !canMove;
            break;
        // Summon only sets computerSummoning for the status text; the elemental's move was set up
        // by tryComputerSpell and continues in animateUnit.
        case 6:
            computerSummoning = true;
            break;
        // Fades a rectangle over the board, then asks the Archon instance for menu code 96.
        case 342:
            fadeSpellRect();
            archon.returnToMenu(96);
            break;
        // The opening slide-in. The 20-frame pause is skipped if a key has already ended the
        // intro.
        case 445:
            waitFrames(10);
            setupInitialBoard();
            if (pendingAction == 445) {
                waitFrames(20);
            }
            for (int i = 0; i < 16; i++) {
                slidePieces[i] = 20;
                slideXs[i] = -18;
                slideYs[i] = -18;
            }
            break;
        // Plays the end of the duel. If the game is not yet decided it stops there; otherwise it
        // continues into the end-of-game shading.
        case 677:
            playFightEnd(fightWinner);
            fightWinner = 20;
            if (!humanWon && !computerWon && !gameDrawn) {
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
        // After the end-of-game shading the Archon instance is asked for menu code 120; other
        // actions end with a victory check.
        if (pendingAction == 717) {
            pendingAction = 20;
            archon.returnToMenu(120);
        } else {
            pendingAction = 20;
            checkVictory(20);
        }
        performingAction = false;
    }

    // Animates the imprison spell from the caster to the target square
    //
    // @param casterSide -- Owner of the casting piece
    void animateImprisonTarget(int casterSide) {
        // Finds the casting side's caster; the last Wizard or Sorceress found in the scan wins.
        int casterCol = 0;
        int casterRow = 0;
        int pr = 255;
        int pg = 0;
        int pb = 127;
        for (int iRow = 0; iRow < 9; iRow++) {
            for (int iCol = 0; iCol < 9; iCol++) {
                if (pieceOwner[boardPieces[iRow][iCol]] == casterSide) {
                    if (boardPieces[iRow][iCol] == 7 || boardPieces[iRow][iCol] == 17) {
                        casterCol = iRow;
                        casterRow = iCol;
                    }
                }
            }
        }
        int step = 0;
        int targetCol;
        int targetRow;        
        // During the human's turn the target is the computer's prison square, during the
        // computer's turn the human's.
        if (canMove) {
            targetCol = computerPrisonCol;
            targetRow = computerPrisonRow;
        } else {
            targetCol = humanPrisonCol;
            targetRow = humanPrisonRow;
        }
        int x1 = 7 + casterCol * 18 + 9;
        int y1 = 7 + casterRow * 18 + 9;
        int x2 = 7 + targetCol * 18 + 9;
        int y2 = 7 + targetRow * 18 + 9;
        // Three disks 8 px apart shrink by 1 px per frame until the largest reaches 1, which takes
        // 48 frames.
        int[] diskSizes = {49, 41, 33}; //  Sizes of the shrinking disks
        int pose = 2;
        while (step < spellDrawer.startY * 2) {
            step++;
            drawScene(bufferGraphics);
            spellDrawer.drawBeam(bufferGraphics, x1, y1, x2, y2, pr, pg, pb, step, 3);
            waitFrames(2);
        }
        waitFrames(9);
        if (boardPieces[targetCol][targetRow] < 8) {
            pose = 5;
        }
        // Shrink the disks around the target piece
        while (diskSizes[0] > 1) {
            // Each frame redraws the scene, draws the disks clipped to the board, then the target
            // unit on top.
            drawScene(bufferGraphics);
            diskSizes[0] -= 1;
            diskSizes[1] -= 1;
            diskSizes[2] -= 1;
            // Keep the disks inside the board
            bufferGraphics.setClip(7, 7, 18 * 9 + 7 - 7, 18 * 9 + 7 - 7);
            spellDrawer.drawDisk(bufferGraphics, x2, y2, pr, pg, pb, diskSizes[0]);
            spellDrawer.drawDisk(bufferGraphics, x2, y2, pr, pg, pb, diskSizes[1]);
            spellDrawer.drawDisk(bufferGraphics, x2, y2, pr, pg, pb, diskSizes[2]);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawUnit(bufferGraphics, boardPieces[targetCol][targetRow], x2 - 9, y2 - 9, pose, 1, false);
            waitFrames(1);
        }
    }

    // Animates the heal spell from the power points and restores the target's health
    //
    // @param casterSide -- Owner of the casting piece
    void animateHealing(int casterSide) {
        // Draws 40 frames of beams from all five power points to the healed square, then sets its
        // health to full. The human path has already done this in keyPressed.
        int casterCol = 0;
        int casterRow = 0;
        int step = 0;
        for (int iRow = 0; iRow < 9; iRow++) {
            for (int iCol = 0; iCol < 9; iCol++) {
                if (pieceOwner[boardPieces[iRow][iCol]] == casterSide) {
                    if (boardPieces[iRow][iCol] == 7 || boardPieces[iRow][iCol] == 17) {
                        casterCol = iRow;
                        casterRow = iCol;
                    }
                }
            }
        }
        int x1 = 7 + casterCol * 18 + 9;
        int y1 = 7 + casterRow * 18 + 9;
        int x2 = 7 + healCol * 18 + 9;
        int y2 = 7 + healRow * 18 + 9;
        int pr = 82;
        int pg = 157;
        int pb = 255;
        int pr2 = 68;
        int pg2 = 225;
        int pb2 = 68;
        int beamSteps = 20;
        int fromX;
        int fromY;
        while (step < 40) {
            drawScene(bufferGraphics);
            step += 1;
            // Draw a line from each power point to the target
            for (int i = 0; i < 5; i++) {
                fromX = 7 + (powerPointCols[i] * 18) + 9;
                fromY = 7 + (powerPointRows[i] * 18) + 9;
                spellDrawer.drawThickLine(bufferGraphics, pr, pg, pb, pr2, pg2, pb2, fromX, fromY, x2, y2, step, beamSteps);
            }
            waitFrames(2);
        }
        // Update unit health game board state
        boardHealth[healCol][healRow] = unitMaxHealth[boardPieces[healCol][healRow]];
    }

    // Grows a rectangle from the cursor square until it covers the board
    private void fadeSpellRect() {
        // The rectangle starts on the cursor square and grows toward the 158-px board area; its
        // speed rises by 4 each frame (7, 11, 15 …).
        fadeRect[0] = 7 + (cursorCol * 18);
        fadeRect[1] = 7 + (cursorRow * 18);
        fadeRect[2] = 18;
        fadeRect[3] = 18;
        while (fadeRect[2] < 158) {
            drawScene(bufferGraphics);
            fadeSpeed += fadeAcceleration;
            fadeRect = Archon.moveTowardTargets(fadeRect[0], fadeRect[1], fadeRect[2], fadeRect[3], 7, 7, 158, 158, fadeSpeed);
            bufferGraphics.setColor(148, 142, 140);
            bufferGraphics.fillRect(fadeRect[0], fadeRect[1], fadeRect[2], fadeRect[3]);
            waitFrames(1);
        }
        // Reset animation values
        fadeSpeed = 2;
        // Resets the rectangle and speed for the next fade.
        fadeRect[0] = 10;
        fadeRect[1] = 10;
        fadeRect[2] = 158;
        fadeRect[3] = 158;
    }

    // Steps the board toward the layout chosen by the end of game state
    void applyTargetBoard() {
        // At the end of the game the board fades to all light (7) for a light winner, all dark
        // (−7) for a dark winner, or neutral (−1) for a draw.
        int[][] targetBoard;
        if (humanWon && humanSide == 0 || computerWon && computerSide == 0) {
            targetBoard = lightShades;
        } else if (humanWon && humanSide == 1 || computerWon && computerSide == 1) {
            targetBoard = darkShades;
        } else {
            targetBoard = neutralShades;
        }
        while (!Archon.gridsEqual(boardShades, targetBoard)) {
            boardShades = stepBoardToward(boardShades, targetBoard);
            waitFrames(2);
        }
    }

    // Clears the placement queue and queues the starting pieces
    void setupInitialBoard() {
        // Queues all 16 piece groups in alternating order starting with the side that moves first.
        // Each queueSlide blocks until its piece lands or the intro is skipped.
        slideCount = 0;
        for (int i = 0; i < 32; i++) {
            slidePieces[i] = 20;
            slideXs[i] = -18;
            slideYs[i] = -18;
        }
        if (firstSide == 0) {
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

    /**
     * Plays the end of a duel. Interlaced lines sweep across, the winner stays on a blank screen
     * for a second, then either walks back to the contested square while the board fades in from
     * the winner's colour, or sinks away if it is a vanishing elemental. Finally it returns to the
     * board, flips the turn and checks for victory with the winner.
     */
    void playFightEnd(int winner) {
        int sweep = 0;
        if (random.nextInt() < 0) {
            int spare = 2;
        } else {
            int spare = 5;
        }
        // Both units stop, and Shapeshifters show as themselves again.
        humanDx = 0;
        humanDy = 0;
        computerDx = 0;
        computerDy = 0;
        computerAttacking = false;
        humanAttacking = false;
        if (computerShapeshifter) {
            computerType = 16;
        }
        if (humanShapeshifter) {
            humanType = 16;
        }
        // Sweep interlaced lines in from both screen edges
        while (sweep < screenWidth) {
            // The sweep grows 9 px per frame, about 20 frames on a 176-px screen. Even rows come
            // from the left and odd rows from the right, each with up to 12 px of random jitter.
            sweep += 9;
            drawScene(bufferGraphics);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            if (winner == 1) {
                bufferGraphics.setColor(11, 11, 11);
            } else if (winner == 0) {
                bufferGraphics.setColor(255, 255, 254);
            } else {
                bufferGraphics.setColor(255, 255, 254);
            }
            for (int row = 0; row <= screenHeight; row += 2) {
                int jitter = random.nextInt() % 13;
                bufferGraphics.drawLine(0, row, sweep + jitter, row);
            }
            if (winner == 20) {
                bufferGraphics.setColor(11, 11, 11);
            }
            for (int row = 1; row <= screenHeight; row += 2) {
                int jitter = random.nextInt() % 13;
                bufferGraphics.drawLine(screenWidth, row, screenWidth - sweep - jitter, row);
            }
            int frame;
            // Ground units, Shapeshifters and vanishing elementals are drawn still; fliers keep
            // flapping.
            if (winner == humanSide && moveType[humanType] != 1 || humanShapeshifter || winner == computerSide && moveType[computerType] != 1 || computerShapeshifter || elementalVanishes) {
                frame = 1;
            } else {
                frame = animFrame;
            }
            if (winner == humanSide) {
                drawUnit(bufferGraphics, humanType, humanX, humanY, humanFacing, frame, humanAttacking);
            }
            if (winner == computerSide) {
                drawUnit(bufferGraphics, computerType, computerX, computerY, computerFacing, frame, computerAttacking);
            }
            waitFrames(1);
        }
        Archon.redrawAll = true;
        // The winner stays alone on a filled screen for one second.
        if (winner != 20) {
            long startMs = System.currentTimeMillis();
            while (System.currentTimeMillis() - startMs < 1000L) {
                drawing = true;
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                int frame;
                if (winner == humanSide && moveType[humanType] != 1 || humanShapeshifter || winner == computerSide && moveType[computerType] != 1 || computerShapeshifter || elementalVanishes) {
                    frame = 1;
                } else {
                    frame = animFrame;
                }
                if (winner == humanSide) {
                    drawUnit(bufferGraphics, humanType, humanX, humanY, humanFacing, frame, humanAttacking);
                }
                if (winner == computerSide) {
                    drawUnit(bufferGraphics, computerType, computerX, computerY, computerFacing, frame, computerAttacking);
                }
                waitFrames(1);
            }
            if (!elementalVanishes) {
                int dir;
                if (winner == humanSide) {
                    dir = humanFacing;
                } else {
                    dir = computerFacing;
                }
                int curX;
                int curY;
                if (winner == humanSide) {
                    curX = humanX;
                    curY = humanY;
                } else {
                    curX = computerX;
                    curY = computerY;
                }
                // The walk ends on the contested square's top-left pixel.
                int targetX = stepCol * 18 + 7;
                int targetY = stepRow * 18 + 7;
                // The board jumps to the winner's full colour and then steps back one shade step
                // per frame, while the unit walks 3 px per frame.
                Archon.copyGrid(boardShades, savedShades);
                if (winner == 0) {
                    boardShades = lightShades;
                } else if (winner == 1) {
                    boardShades = darkShades;
                } else {
                    boardShades = neutralShades;
                }
                battleActive = false;
                boardVisible = true;
                isAnimating = true;
                Archon.redrawAll = true;
                // Walk the unit back to its square while the board restores
                while (curX != targetX || curY != targetY || !Archon.gridsEqual(boardShades, savedShades)) {
                    boardShades = stepBoardToward(boardShades, savedShades);
                    drawScene(bufferGraphics);
                    if (winner == humanSide) {
                        drawUnit(bufferGraphics, humanType, curX, curY, dir, animFrame, false);
                    } else if (winner == computerSide) {
                        drawUnit(bufferGraphics, computerType, curX, curY, dir, animFrame, false);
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
                    for (int markCol = Math.max(0, boardCol - 1); markCol < Math.min(9, boardCol + 2); markCol++) {
                        for (int markRow = Math.max(0, boardRow - 1); markRow < Math.min(9, boardRow + 2); markRow++) {
                            dirtyCells[markCol][markRow] = true;
                        }
                    }
                }
                // The winner then faces its side's direction for 700 ms.
                int dirFinal;
                if (winner == 0) {
                    dirFinal = 5;
                } else {
                    dirFinal = 2;
                }
                long endMs = System.currentTimeMillis();
                while (System.currentTimeMillis() - endMs < 700L) {
                    drawScene(bufferGraphics);
                    if (winner == humanSide) {
                        drawUnit(bufferGraphics, humanType, curX, curY, dirFinal, 1, false);
                    }
                    if (winner == computerSide) {
                        drawUnit(bufferGraphics, computerType, curX, curY, dirFinal, 1, false);
                    }
                    waitFrames(1);
                }
                isAnimating = false;
                Archon.copyGrid(savedShades, boardShades);
            } else {
                // A vanishing elemental sinks 1 px every second frame over 18 steps while its clip
                // shrinks, then the board fades back in.
                int flip = 0;
                int step = 0;
                while (step < 18) {
                    drawing = true;
                    if (winner == 1) {
                        bufferGraphics.setColor(11, 11, 11);
                    } else if (winner == 0) {
                        bufferGraphics.setColor(255, 255, 254);
                    }
                    bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    unitClipHeight = 18 - step;
                    if (winner == humanSide) {
                        drawUnit(bufferGraphics, humanType, humanX, humanY + step, humanFacing, 1, false);
                    }
                    if (winner == computerSide) {
                        drawUnit(bufferGraphics, computerType, computerX, computerY + step, computerFacing, 1, false);
                    }
                    waitFrames(1);
                    if (flip != 0) {
                        step++;
                    }
                    flip = flip == 0 ? 1 : 0;
                }
                unitClipHeight = 18;
                elementalVanishes = false;
                Archon.copyGrid(boardShades, savedShades);
                if (winner == 0) {
                    boardShades = lightShades;
                } else if (winner == 1) {
                    boardShades = darkShades;
                } else {
                    boardShades = neutralShades;
                }
                battleActive = false;
                boardVisible = true;
                isAnimating = true;
                while (!Archon.gridsEqual(boardShades, savedShades)) {
                    boardShades = stepBoardToward(boardShades, savedShades);
                    drawScene(bufferGraphics);
                    waitFrames(2);
                }
                isAnimating = false;
                Archon.copyGrid(savedShades, boardShades);
            }
        } else {
            Archon.copyGrid(boardShades, savedShades);
            boardShades = neutralShades;
            battleActive = false;
            boardVisible = true;
            isAnimating = true;
            while (!Archon.gridsEqual(boardShades, savedShades)) {
                boardShades = stepBoardToward(boardShades, savedShades);
                drawScene(bufferGraphics);
                waitFrames(2);
            }
            isAnimating = false;
            Archon.copyGrid(savedShades, boardShades);
        }
        if (computerShapeshifter) {
            computerShapeshifter = false;
        }
        if (humanShapeshifter) {
            humanShapeshifter = false;
        }
        // Leaves the duel, marks the next one for setup, flips the turn, and lets checkVictory
        // ignore elimination of the winning side.
        battleActive = false;
        boardVisible = true;
        arenaPending = true;
        canMove = !canMove;
        checkVictory(winner);
    }

    void queueSlide(int piece, int col, int row) {
        if (pendingAction != 445) {
            return;
        }
        // Slide the piece in from the screen edge to its column
        int x = screenWidth + 25 - 18;
        // Light pieces enter from x −25 and dark pieces from past the right edge, moving 4 px per
        // frame; a light piece bound for column 0 reaches x 7 in 8 frames.
        if (piece < 8) {
            x = -25;
        }
        int y = 7 + 18 * row;
        int targetX = 7 + 18 * col;
        int dir = 2;
        if (piece < 8) {
            dir = 5;
        }
        while (x != targetX) {
            if (dir == 5) {
                x += 4;
                if (x > targetX) {
                    x = targetX;
                }
            } else {
                x -= 4;
                if (x < targetX) {
                    x = targetX;
                }
            }
            Archon.redrawTop = true;
            drawScene(bufferGraphics);
            drawPieceAt(piece, x, y, dir, animFrame);
            waitFrames(1);
        }
        // The landed piece is recorded so redrawQueue keeps drawing it every frame.
        slidePieces[slideCount] = piece;
        slideXs[slideCount] = x;
        slideYs[slideCount] = y;
        slideCount++;
    }

    /**
     * Draws every landed piece of the opening animation, facing inward and on frame 1.
     */
    private static void redrawQueue() {
        int first = 0;
        int second = 0;
        for (int i = 0; i < 16; i++) {
            if (slidePieces[i] != 20) {
                int piece = slidePieces[i];
                int x = slideXs[i];
                int y = slideYs[i];
                int dir = 2;
                if (piece < 8) {
                    dir = 5;
                }
                drawPieceAt(piece, x, y, dir, 1);
            }
        }
    }

    private static void drawPieceAt(int piece, int x, int y, int dir, int frame) {
        if (pendingAction != 445) {
            return;
        }
        drawUnit(bufferGraphics, piece, x, y, dir, frame, false);
        // One slide stands for every copy of that type on its side. Soldiers and Goblins fill six
        // more rows below, Archers, Manticores, Valkyries and Banshees get a copy 8 rows down,
        // Golems and Trolls 6 rows down, and Unicorns and Basilisks 4 rows down.
        if (piece != 5 && piece != 13) {
            if (piece != 0 && piece != 14 && piece != 3 && piece != 10) {
                if (piece != 15 && piece != 2) {
                    if (piece == 6 || piece == 11) {
                        y += 72;
                        drawUnit(bufferGraphics, piece, x, y, dir, frame, false);
                    }
                } else {
                    y += 108;
                    drawUnit(bufferGraphics, piece, x, y, dir, frame, false);
                }
            } else {
                drawUnit(bufferGraphics, piece, x, y + 144, dir, frame, false);
            }
        } else {
            y += 18;
            drawUnit(bufferGraphics, piece, x, y, dir, frame, false);
            y += 18;
            drawUnit(bufferGraphics, piece, x, y, dir, frame, false);
            y += 18;
            drawUnit(bufferGraphics, piece, x, y, dir, frame, false);
            y += 18;
            drawUnit(bufferGraphics, piece, x, y, dir, frame, false);
            y += 18;
            drawUnit(bufferGraphics, piece, x, y, dir, frame, false);
            y += 18;
            drawUnit(bufferGraphics, piece, x, y, dir, frame, false);
        }
    }

    /**
     * Raises the revived unit into its square over 19 frames, with the clip growing as the sprite
     * rises, then places it at full health: on the cursor square for the human or on the chosen
     * square for the computer.
     */
    void animateRevive() {
        int cellCol;
        int cellRow;
        if (canMove) {
            cellCol = cursorCol;
            cellRow = cursorRow;
        } else {
            cellCol = computerReviveCol;
            cellRow = computerReviveRow;
        }
        int px = 7 + 18 * cellCol;
        int py = 7 + 18 * cellRow;
        int dir;
        if (canMove) {
            if (humanSide == 0) {
                dir = 5;
            } else {
                dir = 2;
            }
        } else if (computerSide == 0) {
            dir = 5;
        } else {
            dir = 2;
        }
        for (int fadeLeft = unitClipHeight; fadeLeft >= 0; fadeLeft--) {
            drawScene(bufferGraphics);
            drawShade(bufferGraphics, boardShades[cellCol][cellRow], px, py);
            unitClipHeight = 18 - fadeLeft;
            if (canMove) {
                drawUnit(bufferGraphics, humanReviveUnit, px, py + fadeLeft, dir, 1, false);
            } else {
                drawUnit(bufferGraphics, computerReviveUnit, px, py + fadeLeft, dir, 1, false);
            }
            unitClipHeight = 18;
            waitFrames(2);
        }
        if (canMove) {
            boardPieces[cursorCol][cursorRow] = humanReviveUnit;
            boardHealth[cursorCol][cursorRow] = unitMaxHealth[humanReviveUnit];
        } else {
            boardPieces[computerReviveCol][computerReviveRow] = computerReviveUnit;
            boardHealth[computerReviveCol][computerReviveRow] = unitMaxHealth[computerReviveUnit];
        }
    }

    /**
     * Over 18 frames the moved piece appears on the destination while its source square is redrawn
     * empty. The move state is then marked as arrived; for the computer animateUnit runs once at
     * once, so the fight or placement happens inside this action.
     */
    void animateTeleport() {
        int fromX = 7 + 18 * spellFromCol;
        int fromY = 7 + 18 * spellFromRow;
        int toX = 7 + 18 * spellToCol;
        int toY = 7 + 18 * spellToRow;
        if (canMove) {
            pendingAction = 20;
        }
        animFrames = 18;
        while (animFrames > 0) {
            drawScene(bufferGraphics);
            drawShade(bufferGraphics, boardShades[spellToCol][spellToRow], toX, toY);
            redrawPowerPoint(spellToCol, spellToRow);
            if (boardPieces[spellToCol][spellToRow] != 20) {
                drawUnit(bufferGraphics, boardPieces[spellToCol][spellToRow], toX, toY, 0, 1, false);
            }
            unitClipHeight = 18 - animFrames;
            drawUnit(bufferGraphics, movedPiece, toX, toY, 0, 1, false);
            drawShade(bufferGraphics, boardShades[spellFromCol][spellFromRow], fromX, fromY);
            redrawPowerPoint(spellFromCol, spellFromRow);
            unitClipHeight = 18;
            waitFrames(2);
            animFrames--;
        }
        unitClipHeight = 18;
        if (canMove) {
            movingX = stepX;
            movingY = stepY;
            animating = true;
            if (teleportMode) {
                teleportMode = false;
            }
        } else {
            movingX = stepX;
            movingY = stepY;
            animating = true;
            if (computerTeleport) {
                computerTeleport = false;
            }
            animateUnit(bufferGraphics);
        }
        waitFrames(1);
        pendingAction = 20;
    }

    /**
     * Over 18 frames the two pieces trade places by growing and shrinking clips, then the board
     * swaps their codes and health using the human's or the computer's exchange squares.
     */
    private void animateExchange() {
        int fromX = 7 + 18 * spellFromCol;
        int fromY = 7 + 18 * spellFromRow;
        int toX = 7 + 18 * spellToCol;
        int toY = 7 + 18 * spellToRow;
        animFrames = 18;
        while (animFrames > 0) {
            dirtyCells[spellToCol][spellToRow] = true;
            dirtyCells[spellFromCol][spellFromRow] = true;
            drawScene(bufferGraphics);
            drawShade(bufferGraphics, boardShades[spellFromCol][spellFromRow], fromX, fromY);
            drawShade(bufferGraphics, boardShades[spellToCol][spellToRow], toX, toY);
            unitClipHeight = 18 - animFrames;
            drawUnit(bufferGraphics, movedPiece, fromX, fromY, 0, 1, false);
            drawShade(bufferGraphics, boardShades[spellFromCol][spellFromRow], fromX, fromY);
            redrawPowerPoint(spellFromCol, spellFromRow);
            unitClipHeight = 18;
            drawUnit(bufferGraphics, movedPiece, toX, toY, 0, 1, false);
            unitClipHeight = 18 - animFrames;
            drawUnit(bufferGraphics, swappedPiece, fromX, fromY, 0, 1, false);
            unitClipHeight = animFrames;
            drawShade(bufferGraphics, boardShades[spellToCol][spellToRow], toX, toY);
            redrawPowerPoint(spellToCol, spellToRow);
            unitClipHeight = 18;
            waitFrames(2);
            animFrames--;
        }
        if (canMove) {
            int tmpPiece = boardPieces[exchangeFromCol][exchangeFromRow];
            int tmpHealth = boardHealth[exchangeFromCol][exchangeFromRow];
            boardPieces[exchangeFromCol][exchangeFromRow] = boardPieces[exchangeToCol][exchangeToRow];
            boardHealth[exchangeFromCol][exchangeFromRow] = boardHealth[exchangeToCol][exchangeToRow];
            boardPieces[exchangeToCol][exchangeToRow] = tmpPiece;
            boardHealth[exchangeToCol][exchangeToRow] = tmpHealth;
        } else {
            int tmpPiece = boardPieces[computerExchangeFromCol][computerExchangeFromRow];
            int tmpHealth = boardHealth[computerExchangeFromCol][computerExchangeFromRow];
            boardPieces[computerExchangeFromCol][computerExchangeFromRow] = boardPieces[computerExchangeToCol][computerExchangeToRow];
            boardHealth[computerExchangeFromCol][computerExchangeFromRow] = boardHealth[computerExchangeToCol][computerExchangeToRow];
            boardPieces[computerExchangeToCol][computerExchangeToRow] = tmpPiece;
            boardHealth[computerExchangeToCol][computerExchangeToRow] = tmpHealth;
        }
        waitFrames(1);
    }

    /**
     * Redraws the power-point tile under (col, row) if there is one, and reports whether there
     * was.
     */
    private static boolean redrawPowerPoint(int col, int row) {
        for (int i = 0; i < 5; i++) {
            if (powerPointCols[i] == col && powerPointRows[i] == row) {
                drawPowerPoint(bufferGraphics, i);
                return true;
            }
        }
        return false;
    }

    /**
     * Losing a caster (7 or 17) spends all of that side's spells; other types change nothing.
     */
    public static void loseSpells(int type) {
        if (type == 7) {
            for (int idx = 0; idx < lightSpells.length; idx++) {
                lightSpells[idx] = 20;
            }
        } else if (type == 17) {
            for (int idx = 0; idx < darkSpells.length; idx++) {
                darkSpells[idx] = 20;
            }
        }
    }

    /**
     * Settles a finished duel once no shots or attacks are active. The surviving unit's real piece
     * goes back on the contested square with capped health. The loser is recorded for revive and
     * the fallen list, and its prison and caster cells are cleared. A summoning caster returns to
     * its source, elementals leave the board, and action 677 is scheduled for the end animation.
     */
    public static void endFight() {
        if (fightOver && humanShotDx == 0 && humanShotDy == 0 && computerShotDx == 0 && computerShotDy == 0 && !humanAttacking && !computerAttacking) {
            fightOver = false;
            fightWinner = 20;
            // The computer won. The square gets its original piece; a Shapeshifter goes back to 16
            // at its full 100, and any health above the maximum from the shade bonus is capped (a
            // Golem at 220 becomes 150).
            if (humanHealth <= 0) {
                if (fightWinner == humanSide) {
                    fightWinner = 20;
                } else {
                    fightWinner = computerSide;
                }
                stalemate = false;
                stalemateTurns = 12;
                if (computerType != 8 && computerType != 18 || computerShapeshifter) {
                    boardPieces[stepCol][stepRow] = computerOriginalType;
                } else {
                    boardPieces[stepCol][stepRow] = computerType;
                }
                loseSpells(humanOriginalType);
                // A summoned elemental that wins leaves the square empty and plays the sinking
                // exit.
                if ((computerType == 18 || computerType == 8) && computerOriginalType != 16) {
                    boardPieces[stepCol][stepRow] = 20;
                    boardHealth[stepCol][stepRow] = 0;
                    elementalVanishes = true;
                }
                if (computerShapeshifter) {
                    boardHealth[stepCol][stepRow] = unitMaxHealth[16];
                    boardPieces[stepCol][stepRow] = 16;
                } else if (computerHealth > unitMaxHealth[computerType]) {
                    boardHealth[stepCol][stepRow] = unitMaxHealth[computerType];
                } else {
                    boardHealth[stepCol][stepRow] = computerHealth;
                }
                // The beaten type becomes the human's revive candidate; a shifted Shapeshifter is
                // recorded as 16.
                if (humanType != 8 && humanType != 18) {
                    if (humanShapeshifter) {
                        humanReviveUnit = 16;
                    } else {
                        humanReviveUnit = humanType;
                    }
                }
                if (humanShapeshifter) {
                    addFallenUnit(16);
                } else {
                    addFallenUnit(humanType);
                }
                // A prisoner that dies frees its side's prison slot.
                if (humanPrisonCol == stepCol && humanPrisonRow == stepRow) {
                    humanPrisonCol = -1;
                    humanPrisonRow = -1;
                }
                // A lost caster leaves its side without a caster cell.
                if (humanType == 7 || humanType == 17) {
                    humanCasterCol = -1;
                    humanCasterRow = -1;
                }
            }
            if (computerHealth <= 0) {
                if (fightWinner == computerSide) {
                    fightWinner = 20;
                } else {
                    fightWinner = humanSide;
                }
                stalemate = false;
                stalemateTurns = 12;
                if (humanType != 8 && humanType != 18 || humanShapeshifter) {
                    boardPieces[stepCol][stepRow] = humanOriginalType;
                } else {
                    boardPieces[stepCol][stepRow] = humanType;
                }
                loseSpells(computerOriginalType);
                if ((humanType == 18 || humanType == 8) && humanOriginalType != 16) {
                    boardPieces[stepCol][stepRow] = 20;
                    boardHealth[stepCol][stepRow] = 0;
                    elementalVanishes = true;
                }
                if (humanShapeshifter) {
                    boardHealth[stepCol][stepRow] = unitMaxHealth[16];
                    boardPieces[stepCol][stepRow] = 16;
                } else if (humanHealth > unitMaxHealth[humanType]) {
                    boardHealth[stepCol][stepRow] = unitMaxHealth[humanType];
                } else {
                    boardHealth[stepCol][stepRow] = humanHealth;
                }
                if (computerType != 8 && computerType != 18) {
                    if (computerShapeshifter) {
                        computerReviveUnit = 16;
                    } else {
                        computerReviveUnit = computerType;
                    }
                }
                if (computerPrisonCol == stepCol && computerPrisonRow == stepRow) {
                    computerPrisonCol = -1;
                    computerPrisonRow = -1;
                }
                if (computerType == 7 || computerType == 17) {
                    computerCasterCol = -1;
                    computerCasterRow = -1;
                }
            }
            // After a duel involving an elemental, the summoning caster's piece (7 for 8, 17 for
            // 18) is written back on the source square the summon started from.
            if (humanType != 18 && computerType != 18) {
                if (humanType == 8 || computerType == 8) {
                    boardPieces[moveFromCol][moveFromRow] = 7;
                }
            } else {
                boardPieces[moveFromCol][moveFromRow] = 17;
            }
            // Elementals never stay on the board.
            if (boardPieces[stepCol][stepRow] == 18 || boardPieces[stepCol][stepRow] == 8) {
                boardPieces[stepCol][stepRow] = 20;
                boardHealth[stepCol][stepRow] = 0;
            }
            // The game thread picks up 677 and runs playFightEnd.
            pendingAction = 677;
            // When both units died, the square is emptied.
            if (fightWinner == 20) {
                boardPieces[stepCol][stepRow] = 20;
                boardHealth[stepCol][stepRow] = 0;
            }
        }
    }

	/**
	 * Plays one computer decision on the game thread. It pauses 750 ms, scans the board, tries a
	 * spell, and otherwise ranks every legal move and picks one with some randomness. The picked
	 * move is set up like a human move, and animateUnit carries it out on later frames.
	 */
	private void playComputerMove() {
		if (humanWon || computerWon || gameDrawn || performingAction) {
			return;
		}

		// Pause before the computer moves.
		try {
			Thread.sleep(750);
		} catch (Throwable e) {
		}

		// scanBoard refreshes the piece lists and caster cells that both the spell checks and move
		// scoring rely on.
		scanBoard();
		showComputerSpell = true;

		if (tryComputerSpell()) {
			return;
		}

		showComputerSpell = false;
		computeScores(computerSide);
		collectCandidates();
		// With no candidate the computer passes its turn.
		if (candidateCount == 0) {
			// no move is better than staying: the turn passes
			canMove = true;
			return;
		}

		// Prefer the best candidates, by how far they lead the next ones.
		int pick;
		// Example with dangerLevel 5: a lead of 3 points over the runner-up gives a roll 0..4 of
		// at most 3, so 4 in 5 chance to take the best move. A failed second roll takes a random
		// index below dangerLevel, limited to the candidate count.
		if ((Math.abs(random.nextInt()) % dangerLevel) <= candidateScore[0] - candidateScore[1]) {
			pick = 0;
		} else if ((Math.abs(random.nextInt()) % dangerLevel) <= candidateScore[1] - candidateScore[2]) {
			pick = Math.min(1, candidateCount - 1);
		} else {
			pick = Math.min(Math.abs(random.nextInt() % dangerLevel), candidateCount - 1);
		}

		moveFromCol = candidateFromCol[pick];
		moveFromRow = candidateFromRow[pick];
		stepCol = lastToCol = candidateToCol[pick];
		stepRow = lastToRow = candidateToRow[pick];

		movingUnit = boardPieces[moveFromCol][moveFromRow];
		movingHealth = boardHealth[moveFromCol][moveFromRow];
		// validateMove stores the path end and builds distanceMap for the ground walk; its result
		// is not needed because every candidate already passed it.
		validateMove(moveFromCol, moveFromRow, stepCol, stepRow, false);

		// The source square is emptied (0x14 is 20) while the unit is in transit.
		boardPieces[moveFromCol][moveFromRow] = 0x14;
		boardHealth[moveFromCol][moveFromRow] = 0;

		movingX = 7 + moveFromCol * 18;
		movingY = 7 + moveFromRow * 18;
		stepX = 7 + stepCol * 18;
		stepY = 7 + stepRow * 18;

		unitMoving = true;
		animating = false;
	}

	/**
	 * Tries the computer's spells in priority order: imprison, shift time, summon, teleport,
	 * revive, heal. The caster must be on the board and free. The first spell that applies is
	 * marked spent (0x14) and its action is scheduled.
	 */
	private boolean tryComputerSpell() {
		if (computerCasterCol < 0 || computerCasterRow < 0) {
			return false;
		}
		if (computerPrisonCol == computerCasterCol && computerPrisonRow == computerCasterRow) {
			return false;
		}

		if (findImprisonTarget()) {
			pendingAction = 0;
			computerSpells[0] = 0x14;
			return true;
		}

		if (wantsShiftTime()) {
			Archon.copyGrid(boardShades, shiftTimeShades);
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					if (boardShades[row][col] != 7 && boardShades[row][col] != -7) {
						shiftTimeShades[row][col] = -boardShades[row][col];
					}
				}
			}
			pendingAction = 3;
			computerSpells[3] = 0x14;
			return true;
		}

		// Summon sends the elemental from the caster toward summonCol/Row; a refused move clears
		// the selection.
		if (findSummonTarget()) {
			pendingAction = 6;
			computerSpells[6] = 0x14;
			computerSummon = true;
			unitSelected = true;

			moveFromCol = computerCasterCol;
			moveFromRow = computerCasterRow;
			stepCol = summonCol;
			stepRow = summonRow;

			movingX = 7 + moveFromCol * 18;
			movingY = 7 + moveFromRow * 18;
			stepX = 7 + stepCol * 18;
			stepY = 7 + stepRow * 18;

			boolean legal = validateMove(moveFromCol, moveFromRow, stepCol, stepRow, false);
			if (legal) {
				computerSummon = false;
			} else {
				unitSelected = false;
			}
			unitMoving = true;
			return true;
		}

		// Teleport temporarily gives the unit moveType 2 and reach 8 so validateMove accepts the
		// jump. The saved values are restored at the next turn change.
		if (findTeleport() && (spellFromCol != computerPrisonCol || spellFromRow != computerPrisonRow)) {
			pendingAction = 2;
			computerSpells[2] = 0x14;

			moveFromCol = spellFromCol;
			moveFromRow = spellFromRow;
			lastToCol = spellToCol;
			stepCol = spellToCol;
			lastToRow = spellToRow;
			stepRow = spellToRow;

			movingUnit = boardPieces[spellFromCol][spellFromRow];
			movingHealth = boardHealth[spellFromCol][spellFromRow];
			savedMoveType = moveType[movingUnit];
			savedReach = unitReach[movingUnit];
			moveType[movingUnit] = 2;
			unitReach[movingUnit] = 8;

			validateMove(spellFromCol, spellFromRow, spellToCol, spellToRow, false);
			boardPieces[spellFromCol][spellFromRow] = 0x14;
			boardHealth[spellFromCol][spellFromRow] = 0;

			movingX = 7 + moveFromCol * 18;
			movingY = 7 + moveFromRow * 18;
			stepX = 7 + stepCol * 18;
			stepY = 7 + stepRow * 18;

			unitMoving = true;
			animating = false;
			return true;
		}

		if (findReviveSquare()) {
			pendingAction = 5;
			computerSpells[5] = 0x14;
			return true;
		}

		if (findHealTarget()) {
			pendingAction = 1;
			computerSpells[1] = 0x14;
			return true;
		}

		return false;
	}

	/**
	 * Chooses a human unit to imprison, but only while the computer still has the spell and the
	 * centre square is far from freeing the human's side. It prefers the human caster when that
	 * caster is off the power points, and otherwise picks threats or strong enemy units.
	 */
	private boolean findImprisonTarget() {
		if (computerSpells[0] != 0) {
			return false;
		}

		// For a light computer the centre must be −4, −2, 1, 3 or 5, the stretch heading toward 6,
		// which leaves at least 7 steps before −6 frees a dark prisoner; dark uses the mirror set.
		int centreShade = boardShades[4][4];
		boolean inTime = false;
		if (computerSide == 0) {
			inTime = (centreShade == -4) || (centreShade == -2) || (centreShade == 1) || (centreShade == 3) || (centreShade == 5);
		} else if (computerSide == 1) {
			inTime = (centreShade == -5) || (centreShade == -3) || (centreShade == -1) || (centreShade == 2) || (centreShade == 4);
		}

		if (!inTime) {
			return false;
		}

		// When the human caster is unavailable the computer looks elsewhere, but it holds back if
		// the human could answer with Shift Time and the computer could not.
		if (isPowerPoint(humanCasterCol, humanCasterRow) || humanCasterCol <= -1 || humanCasterRow <= -1) {
			if (humanSpells[3] == 3 && computerSpells[3] != 3) {
				return false;
			}

			// A roll of 1 to 4 above the number of threats, which is always true with no threats,
			// means only 1 time in 4 a strong enemy unit on ground that suits it is imprisoned.
			// The scan direction is random.
			int roll = Math.abs(random.nextInt()) % 4 + 1;
			if (roll > threatCount) {
				if (Math.abs(random.nextInt()) % 4 != 0) {
					return false;
				}

				int i;
				if (random.nextInt() < 0) {
					for (i = 8; i >= 0; i--) {
						for (int j = 8; j >= 0; j--) {
							int unit = boardPieces[i][j];
							if (((unit == 12 || unit == 16) && computerSide == 0
									&& (boardShades[i][j] == 7 || boardShades[i][j] == 6 || boardShades[i][j] == boardShades[4][4]))
								|| (computerSide == 1 && (boardShades[i][j] == -7 || boardShades[i][j] == -6 || boardShades[i][j] == boardShades[4][4])
									&& (boardPieces[i][j] == 1 || boardPieces[i][j] == 4))) {
								if (!isPowerPoint(i, j)) {
									humanPrisonCol = i;
									humanPrisonRow = j;
									return true;
								}
							}
						}
					}
					return false;
				}

				for (i = 0; i < 9; i++) {
					for (int j = 0; j < 9; j++) {
						int unit = boardPieces[i][j];
						if (((unit == 12 || unit == 16) && computerSide == 0
								&& (boardShades[i][j] == 7 || boardShades[i][j] == 6 || boardShades[i][j] == boardShades[4][4]))
							|| (computerSide == 1 && (boardShades[i][j] == -7 || boardShades[i][j] == -6 || boardShades[i][j] == boardShades[4][4])
								&& (boardPieces[i][j] == 1 || boardPieces[i][j] == 4))) {
							if (!isPowerPoint(i, j)) {
								humanPrisonCol = i;
								humanPrisonRow = j;
								return true;
							}
						}
					}
				}
				return false;
			}

			// Otherwise the threat with the largest maximum health that is off the power points is
			// chosen, falling back to the first threat.
			int bestIdx = 0;
			int bestVal = 0;
			for (int k = 0; k < threatCount; k++) {
				int unit = boardPieces[threatCols[k]][threatRows[k]];
				if (unitMaxHealth[unit] > bestVal && !isPowerPoint(threatCols[k], threatRows[k])) {
					bestVal = unitMaxHealth[unit];
					bestIdx = k;
				}
			}
			humanPrisonCol = threatCols[bestIdx];
			humanPrisonRow = threatRows[bestIdx];
			return true;
		}

		humanPrisonCol = humanCasterCol;
		humanPrisonRow = humanCasterRow;
		return true;
	}

	/**
	 * Decides whether the computer casts Shift Time. It does so to free its own imprisoned unit
	 * when the centre is at the extreme that swapping would turn into the release value, or when
	 * the centre is heading toward the opposing extreme and the swap would gain something.
	 */
	private boolean wantsShiftTime() {
		if (computerSpells[3] != 3) {
			return false;
		}

		int centreShade = boardShades[4][4];
		// A light computer with the centre at −6 shifts only if it has a prisoner; negating to 6
		// frees it at once.
		if (computerSide == 0 && centreShade == -6) {
			return computerPrisonCol >= 0 && computerPrisonRow >= 0;
		}
		if (computerSide == 1 && centreShade == 6) {
			return computerPrisonCol >= 0 && computerPrisonRow >= 0;
		}

		// For light, centre values −5, −3, −1, 2 and 4 lead toward −6; negating them turns the
		// cycle toward 6 instead.
		boolean immediate = false;
		if (computerSide == 0) {
			immediate = (centreShade == -5) || (centreShade == -3) || (centreShade == -1) || (centreShade == 2) || (centreShade == 4);
		} else if (computerSide == 1) {
			immediate = (centreShade == -4) || (centreShade == -2) || (centreShade == 1) || (centreShade == 3) || (centreShade == 5);
		}

		if (!immediate) {
			return false;
		}

		// With its own unit imprisoned it shifts unless the human could shift back.
		if (computerPrisonCol >= 0 && computerPrisonRow >= 0) {
			if (humanSpells[3] == 3) {
				return false;
			}
			return true;
		}
		if (humanPrisonCol > -1 && humanPrisonRow > -1) {
			return true;
		}
		if (computerSpells[0] == 0) {
			return false;
		}
		if (humanSpells[0] == 0 || humanSpells[3] == 3) {
			return false;
		}
		return true;
	}

	/**
	 * Chooses a square for the computer's elemental. The human caster comes first when it is
	 * attackable and off the power points; an imprisoned caster is attacked only on strongly
	 * computer-coloured ground (beyond shade ±3). Otherwise it tries threats, or sometimes a
	 * strong enemy unit.
	 */
	private boolean findSummonTarget() {
		if (computerSpells[6] != 6) {
			return false;
		}

		if (!(isPowerPoint(humanCasterCol, humanCasterRow) || (humanCasterCol == humanPrisonCol && humanCasterRow == humanPrisonRow)
			|| (humanCasterCol <= -1 || humanCasterRow <= -1))) {
			if (humanCasterCol == humanPrisonCol && humanCasterRow == humanPrisonRow) {
				if (humanSide == 0) {
					if (boardShades[humanCasterCol][humanCasterRow] < -3) {
						summonCol = humanCasterCol;
						summonRow = humanCasterRow;
						return true;
					}
				} else if (humanSide == 1 && boardShades[humanCasterCol][humanCasterRow] > 3) {
					summonCol = humanCasterCol;
					summonRow = humanCasterRow;
					return true;
				}
				return false;
			}
			summonCol = humanCasterCol;
			summonRow = humanCasterRow;
			return true;
		}

		// Same threat roll as imprison: with fewer threats than the roll, a 1 in 4 chance searches
		// for a strong enemy standing beyond shade ±3 on computer-coloured ground.
		int roll = Math.abs(random.nextInt()) % 4 + 1;
		if (roll > threatCount) {
			if (Math.abs(random.nextInt()) % 4 != 0) {
				return false;
			}

			int i;
			int j;
			for (i = 0; i < 9; i++) {
				for (j = 0; j < 9; j++) {
					boolean suitable = (computerSide == 0 && boardShades[i][j] > 3
						&& (boardPieces[i][j] == 16 || boardPieces[i][j] == 12))
						|| (computerSide == 1 && boardShades[i][j] < -3
							&& (boardPieces[i][j] == 1 || boardPieces[i][j] == 4));
					if (suitable && !isPowerPoint(i, j) && (i != humanPrisonCol || j != humanPrisonRow)) {
						summonCol = i;
						summonRow = j;
						return true;
					}
				}
			}
			return false;
		}

		for (int k = 0; k < threatCount; k++) {
			boolean suitable = (humanSide == 0 && boardShades[threatCols[k]][threatRows[k]] < -3)
				|| (humanSide == 1 && boardShades[threatCols[k]][threatRows[k]] > 3);
			if (suitable) {
				summonCol = threatCols[k];
				summonRow = threatRows[k];
				return true;
			}
		}
		return false;
	}

	/**
	 * Chooses a teleport for the computer. It may drop a suitable unit onto the human caster when
	 * no normal move reaches it, or occasionally jump a home-column unit into the enemy's back
	 * columns. It sets spellFrom and spellTo on success.
	 */
	private boolean findTeleport() {
		if (computerSpells[2] != 2) {
			return false;
		}

		int i;
		int j;
		int score = 20;
		int threshold = 0;

		// Randomly pick an own piece that cannot make a normal move onto the enemy square (humanCasterCol, humanCasterRow).
		if (!(isPowerPoint(humanCasterCol, humanCasterRow) || humanCasterCol <= -1 || humanCasterRow <= -1)
			&& (humanPrisonCol != humanCasterCol || humanPrisonRow != humanCasterRow || (humanSide == 0 && boardShades[humanCasterCol][humanCasterRow] < -3)
				|| (humanSide == 1 && boardShades[humanCasterCol][humanCasterRow] > 3))) {
			for (j = 0; j < ownCount; j++) {
				int unit = boardPieces[ownCols[j]][ownRows[j]];
				if ((unit == 3 || unit == 2 || unit == 1 || unit == 4 || unit == 6 || unit == 10 || unit == 16 || unit == 12
					|| unit == 15 || unit == 11)
					&& !isPowerPoint(ownCols[j], ownRows[j])
					&& !validateMove(ownCols[j], ownRows[j], humanCasterCol, humanCasterRow, false)) {
					// For a light computer each candidate on dark ground raises the chance by 10
					// per shade level (shade −5 adds 50). Each rejected candidate adds another 10,
					// so later candidates become likelier.
					if (computerSide == 0) {
						threshold -= boardShades[ownCols[j]][ownRows[j]] * 10;
					} else {
						threshold += boardShades[ownCols[j]][ownRows[j]] * 10;
					}
					if (Math.abs(random.nextInt()) % 100 < threshold) {
						spellToCol = humanCasterCol;
						spellToRow = humanCasterRow;
						spellFromCol = ownCols[j];
						spellFromRow = ownRows[j];
						return true;
					}
					threshold += 10;
				}
			}
		}

		// Home-column jumps are only tried 1 time in 4.
		if (Math.abs(random.nextInt()) % 4 != 0) {
			return false;
		}

		int homeCol;
		if (computerSide == 0) {
			homeCol = 0;
		} else {
			homeCol = 8;
		}

		int row = Math.abs(random.nextInt()) % 9;
		if (boardPieces[homeCol][row] == 0x14) {
			return false;
		}

		if (pieceOwner[boardPieces[homeCol][row]] == computerSide && !isPowerPoint(homeCol, row)) {
			// A Troll or Golem, half the time, jumps to the best-scoring enemy back-column square,
			// but only if the gain exceeds 47.
			if (boardPieces[homeCol][row] == 15 || boardPieces[homeCol][row] == 2) {
				if (random.nextInt() < 0) {
					int gain = 0;
					if (computerSide == 0) {
						for (i = 7; i < 9; i++) {
							for (j = 0; j < 9; j++) {
								int val = scoreMove(homeCol, row, i, j) + squareScores[homeCol][row];
								if (val > gain && !isPowerPoint(i, j)) {
									gain = scoreMove(homeCol, row, i, j) + squareScores[homeCol][row];
								}
							}
						}
						if (gain <= 47) {
							return false;
						}
						for (i = 7; i < 9; i++) {
							for (j = 0; j < 9; j++) {
								if (scoreMove(homeCol, row, i, j) == gain && !isPowerPoint(i, j)) {
									spellToCol = i;
									spellToRow = j;
									spellFromCol = homeCol;
									spellFromRow = row;
									return true;
								}
							}
						}
					} else {
						for (i = 0; i < 1; i++) {
							for (j = 0; j < 9; j++) {
								int val = scoreMove(homeCol, row, i, j) + squareScores[homeCol][row];
								if (val > gain && !isPowerPoint(i, j)) {
									gain = scoreMove(homeCol, row, i, j) + squareScores[homeCol][row];
								}
							}
						}
						if (gain <= 47) {
							return false;
						}
						for (i = 0; i < 1; i++) {
							for (j = 0; j < 9; j++) {
								if (scoreMove(homeCol, row, i, j) == gain && !isPowerPoint(i, j)) {
									spellToCol = i;
									spellToRow = j;
									spellFromCol = homeCol;
									spellFromRow = row;
									return true;
								}
							}
						}
					}
				}
				return false;
			}

			// Ranged home units (Banshee, Valkyrie, Unicorn, Basilisk) jump onto the enemy unit
			// directly opposite in the far column when that enemy stands beyond shade ±4 on ground
			// coloured for the computer.
			if (boardPieces[homeCol][row] != 10 && boardPieces[homeCol][row] != 3
				&& boardPieces[homeCol][row] != 6 && boardPieces[homeCol][row] != 11) {
				return false;
			}

			if (computerSide == 0) {
				if (pieceOwner[boardPieces[8][row]] == humanSide && boardShades[8][row] > 4) {
					spellToCol = 8;
					spellToRow = row;
					spellFromCol = homeCol;
					spellFromRow = row;
					return true;
				}
			} else if (pieceOwner[boardPieces[0][row]] == humanSide && boardShades[0][row] < -4) {
				spellToCol = 0;
				spellToRow = row;
				spellFromCol = homeCol;
				spellFromRow = row;
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the unit and square for the computer's revive. Light tries a Genie, then a Phoenix;
	 * dark a Dragon, then a Shapeshifter, choosing a type not already among its pieces. The square
	 * is the best-scoring empty square of its own colour next to the caster, off the power points,
	 * and must score above 0.
	 */
	private boolean findReviveSquare() {
		if (computerSpells[5] != 5) {
			return false;
		}

		computerReviveUnit = 0x14;
		if (computerSide == 0) {
			computerReviveUnit = 1;
			int idx;
			for (idx = 0; idx < ownCount; idx++) {
				if (boardPieces[ownCols[idx]][ownRows[idx]] == computerReviveUnit) {
					computerReviveUnit = 0x14;
				}
			}
			if (computerReviveUnit == 0x14) {
				computerReviveUnit = 4;
				for (idx = 0; idx < ownCount; idx++) {
					if (boardPieces[ownCols[idx]][ownRows[idx]] == computerReviveUnit) {
						computerReviveUnit = 0x14;
					}
				}
			}
		} else {
			computerReviveUnit = 12;
			int idx;
			for (idx = 0; idx < ownCount; idx++) {
				if (boardPieces[ownCols[idx]][ownRows[idx]] == computerReviveUnit) {
					computerReviveUnit = 0x14;
				}
			}
			if (computerReviveUnit == 0x14) {
				computerReviveUnit = 16;
				for (idx = 0; idx < ownCount; idx++) {
					if (boardPieces[ownCols[idx]][ownRows[idx]] == computerReviveUnit) {
						computerReviveUnit = 0x14;
					}
				}
			}
		}

		if (computerReviveUnit == 0x14) {
			return false;
		}

		int bestScore = 0;
		for (int i = Math.max(computerCasterCol - 1, 0); i < Math.min(computerCasterCol + 2, 9); i++) {
			for (int j = Math.max(computerCasterRow - 1, 0); j < Math.min(computerCasterRow + 2, 9); j++) {
				if (boardPieces[i][j] == 0x14 && scoreMove(computerCasterCol, computerCasterRow, i, j) > bestScore
					&& ((computerSide == 0 && boardShades[i][j] > 0) || (computerSide == 1 && boardShades[i][j] < 0))
					&& !isPowerPoint(i, j)) {
					bestScore = scoreMove(computerCasterCol, computerCasterRow, i, j);
					computerReviveCol = i;
					computerReviveRow = j;
				}
			}
		}

		if (bestScore < 1) {
			return false;
		}
		return true;
	}

	/**
	 * The computer heals its first key unit below 60 health that is off the power points: Wizard,
	 * Genie or Phoenix for light, Sorceress (0x11) or Dragon for dark.
	 */
	private boolean findHealTarget() {
		if (computerSpells[1] != 1) {
			return false;
		}

		if (computerSide == 0) {
			for (int idx = 0; idx < ownCount; idx++) {
				if (!isPowerPoint(ownCols[idx], ownRows[idx])
					&& (boardPieces[ownCols[idx]][ownRows[idx]] == 7
						|| boardPieces[ownCols[idx]][ownRows[idx]] == 1
						|| boardPieces[ownCols[idx]][ownRows[idx]] == 4)
					&& boardHealth[ownCols[idx]][ownRows[idx]] < 60) {
					healCol = ownCols[idx];
					healRow = ownRows[idx];
					return true;
				}
			}
		} else {
			for (int idx = 0; idx < ownCount; idx++) {
				if (!isPowerPoint(ownCols[idx], ownRows[idx])
					&& (boardPieces[ownCols[idx]][ownRows[idx]] == 0x11
						|| boardPieces[ownCols[idx]][ownRows[idx]] == 12)
					&& boardHealth[ownCols[idx]][ownRows[idx]] < 60) {
					healCol = ownCols[idx];
					healRow = ownRows[idx];
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Clears the 16 candidate slots, then scores every legal move of every free computer unit and
	 * keeps the best 16.
	 */
	private void collectCandidates() {
		int i;
		int j;
		int s;

		for (s = 0; s < candidateScore.length; s++) {
			candidateScore[s] = 0;
			candidateFromCol[s] = -1;
			candidateFromRow[s] = -1;
			candidateToCol[s] = -1;
			candidateToRow[s] = -1;
		}

		candidateCount = 0;
		for (int n = 0; n < ownCount; n++) {
			if (computerPrisonCol == ownCols[n] && computerPrisonRow == ownRows[n]) {
				continue;
			}

			for (i = 0; i < 9; i++) {
				for (j = 0; j < 9; j++) {
					// Staying in place is excluded; validateMove with finish false shows no
					// message and cancels nothing.
					if (validateMove(ownCols[n], ownRows[n], i, j, false) && (ownCols[n] != i || ownRows[n] != j)) {
						int score = scoreMove(ownCols[n], ownRows[n], i, j);
						insertTopMove(ownCols[n], ownRows[n], i, j, score);
					}
				}
			}
		}
	}

	/**
	 * Scores a computer move as the gain of the target square's value over the source's. Holding
	 * power points gives a small fixed score for leaving one. An attack adds the target's missing
	 * health, the colour advantage and more. Moving onto an own piece scores 0.
	 */
	private static int scoreMove(int fromCol, int fromRow, int toCol, int toRow) {
		int score;
		// When the power points are nearly taken, leaving one scores only the colour of the
		// landing square plus dangerLevel for an attack.
		if (holdingPowerPoints && isPowerPoint(fromCol, fromRow) && !isPowerPoint(toCol, toRow)) {
			score = 0;
			if (computerSide == 1) {
				score = score + ((7 - boardShades[toCol][toRow]) / 2);
			} else {
				score = score + ((boardShades[toCol][toRow] + 7) / 2);
			}

			if (pieceOwner[boardPieces[toCol][toRow]] == humanSide) {
				score += dangerLevel;
			}

			return score;
		}

		// Example: target value 45 and source value 40 give 5 for a move to an empty square.
		score = squareScores[toCol][toRow];
		// An attack adds the target's missing health and the colour of the square, subtracts the
		// computer's unit lead, and when few units remain adds the difference in maximum health
		// between the attacker and its target.
		if (pieceOwner[boardPieces[toCol][toRow]] == humanSide) {
			score += unitMaxHealth[boardPieces[toCol][toRow]] - boardHealth[toCol][toRow];
			if (pieceOwner[boardPieces[toCol][toRow]] != humanSide) {
				score -= 5;
			}
			score -= unitLead;

			if (Archon.difficulty == 2) {
				if (computerSide == 1) {
					score += (7 - boardShades[toCol][toRow]) / 4;
				} else {
					score += (boardShades[toCol][toRow] + 7) / 4;
				}
			} else if (computerSide == 1) {
				score += (7 - boardShades[toCol][toRow]) / 2;
			} else {
				score += (boardShades[toCol][toRow] + 7) / 2;
			}

			score += casterSquareBonus(toCol, toRow);

			if (fewUnitsLeft) {
				score = score + unitMaxHealth[boardPieces[fromCol][fromRow]] - unitMaxHealth[boardPieces[toCol][toRow]];
			}
		} else if (pieceOwner[boardPieces[toCol][toRow]] != 0x14) {
			// A square holding the computer's own piece scores 0.
			return 0;
		}

		return score - squareScores[fromCol][fromRow];
	}

	/**
	 * Rebuilds the per-turn picture: caster cells for both sides, lists of own and enemy pieces,
	 * human pieces that are threats, whether either side holds more than three power points,
	 * whether either side is below five units, and the unit lead.
	 */
	private static void scanBoard() {
		computerCasterCol = -1;
		computerCasterRow = -1;
		humanCasterCol = -1;
		humanCasterRow = -1;
		ownCount = 0;
		enemyCount = 0;
		holdingPowerPoints = false;
		fewUnitsLeft = false;

		int i;
		int j;
		int protectedCount = 0;
		int enemyProtectedCount = 0;
		threatCount = 0;

		for (i = 0; i < 9; i++) {
			for (j = 0; j < 9; j++) {
				if (pieceOwner[boardPieces[i][j]] == computerSide) {
					if ((boardPieces[i][j] == 7 && computerSide == 0)
						|| (boardPieces[i][j] == 0x11 && computerSide == 1)) {
						computerCasterCol = i;
						computerCasterRow = j;
					}

					ownCols[ownCount] = i;
					ownRows[ownCount] = j;
					ownCount++;

					if (isPowerPoint(i, j)) {
						protectedCount++;
					}
				} else if (pieceOwner[boardPieces[i][j]] == humanSide) {
					if ((boardPieces[i][j] == 7 && humanSide == 0)
						|| (boardPieces[i][j] == 0x11 && humanSide == 1)) {
						humanCasterCol = i;
						humanCasterRow = j;
					}

					enemyCols[enemyCount] = i;
					enemyRows[enemyCount] = j;
					enemyCount++;

					if (isPowerPoint(i, j)) {
						enemyProtectedCount++;
					}

					int unit = boardPieces[i][j];
					// A threat is a human unit past the board's middle toward the computer,
					// limited to the ranged or strong types listed for each side.
					if ((computerSide == 1 && i > 4
							&& (unit == 7 || unit == 1 || unit == 4 || unit == 6))
						|| (computerSide == 0 && i < 4
							&& (unit == 0x11 || unit == 12 || unit == 16 || unit == 11))) {
						threatCols[threatCount] = i;
						threatRows[threatCount] = j;
						threatCount++;
					}
				}
			}
		}

		if (protectedCount > 3 || enemyProtectedCount > 3) {
			holdingPowerPoints = true;
		}

		if (enemyCount < 5 || ownCount < 5) {
			fewUnitsLeft = true;
		}

		unitLead = ownCount - enemyCount;
	}

    /**
     * Fills squareScores for a side: base weight, plus the colour bonus below difficulty 2, the
     * caster-home bonus, ±1 for a square of changing shade that is own or enemy coloured, +12 on
     * power points when they are nearly taken, and −30 where the side already stands.
     */
    private static void computeScores(int side)
    {
        for(int col = 0; col < 9; col++)
        {
            for(int row = 0; row < 9; row++)
            {
                // Colour bonus example: a dark side on shade −7 gets (7+7)/2 = 7; on shade 7 it
                // gets 0.
                squareScores[col][row] = squareWeights[col][row];
                if(Archon.difficulty != 2)
                {
                    if(side == 1)
                    {
                        squareScores[col][row] += (7 - boardShades[col][row]) / 2;
                    } else
                    {
                        squareScores[col][row] += (boardShades[col][row] + 7) / 2;
                    }
                }
                squareScores[col][row] += casterSquareBonus(col, row);
                if(boardShades[col][row] != 7 && boardShades[col][row] != -7)
                {
                    if(boardShades[col][row] > 0 && side == 0)
                    {
                        squareScores[col][row]++;
                    } else
                    if(boardShades[col][row] < 0 && side == 0)
                    {
                        squareScores[col][row]--;
                    } else
                    if(boardShades[col][row] > 0 && side == 1)
                    {
                        squareScores[col][row]--;
                    } else
                    if(boardShades[col][row] < 0 && side == 1)
                    {
                        squareScores[col][row]++;
                    }
                }
                if(holdingPowerPoints && isPowerPoint(col, row))
                {
                    squareScores[col][row] += 12;
                }
                if(pieceOwner[boardPieces[col][row]] == side)
                {
                    squareScores[col][row] -= 30;
                }
            }

        }

    }

    /**
     * Bonus for the casters' home squares (0,4) and (8,4). Below difficulty 2 it is 3 minus half
     * the spells that caster's side has spent, so 4 spent gives 1. At difficulty 2 the computer
     * values its own home less, and the human's more, by half the spent count.
     */
    private static int casterSquareBonus(int col, int row)
    {
        int bonus = 0;
        if(Archon.difficulty != 2)
        {
            if(col == 0 && row == 4)
            {
                bonus = 3 - countUsedSpells(lightSpells) / 2;
            } else
            if(col == 8 && row == 4)
            {
                bonus = 3 - countUsedSpells(darkSpells) / 2;
            }
        } else
        if(col == 0 && row == 4)
        {
            if(computerSide == 0)
            {
                bonus = -countUsedSpells(lightSpells) / 2;
            } else
            {
                bonus = countUsedSpells(lightSpells) / 2;
            }
        } else
        if(col == 8 && row == 4)
        {
            if(computerSide == 1)
            {
                bonus = -countUsedSpells(darkSpells) / 2;
            } else
            {
                bonus = countUsedSpells(darkSpells) / 2;
            }
        }
        return bonus;
    }

    /**
     * Counts slots whose value is not their index; a fresh array gives 0 and a fully spent one
     * gives 7.
     */
    private static int countUsedSpells(int spells[])
    {
        int used = 0;
        for(int slot = 0; slot < spells.length; slot++)
        {
            if(spells[slot] != slot)
            {
                used++;
            }
        }

        return used;
    }

    // Puts the move into the last slot and re-sorts the list by descending score.
    private static boolean insertTopMove(int fromCol, int fromRow, int toCol, int toRow, int score)
    {
        // Scores below the current last slot are refused. Since every slot starts at 0, negative
        // scores never enter.
        if(score < candidateScore[candidateScore.length - 1])
        {
            return false;
        }
        candidateScore[candidateScore.length - 1] = score;
        candidateFromCol[candidateScore.length - 1] = fromCol;
        candidateFromRow[candidateScore.length - 1] = fromRow;
        candidateToCol[candidateScore.length - 1] = toCol;
        candidateToRow[candidateScore.length - 1] = toRow;
        // One insertion-sort pass moves the new entry up to its place and keeps the rest in
        // descending order.
        int slot = 0;
        for(int next = 1; next < candidateScore.length; next++)
        {
            int nextScore = candidateScore[next];
            int nextFromCol = candidateFromCol[next];
            int nextFromRow = candidateFromRow[next];
            int nextToCol = candidateToCol[next];
            int nextToRow = candidateToRow[next];
            if(candidateScore[slot] < nextScore)
            {
                do
                {
                    candidateScore[slot + 1] = candidateScore[slot];
                    candidateFromCol[slot + 1] = candidateFromCol[slot];
                    candidateFromRow[slot + 1] = candidateFromRow[slot];
                    candidateToCol[slot + 1] = candidateToCol[slot];
                    candidateToRow[slot + 1] = candidateToRow[slot];
                } while(--slot >= 0 && candidateScore[slot] < nextScore);
                slot++;
                candidateScore[slot] = nextScore;
                candidateFromCol[slot] = nextFromCol;
                candidateFromRow[slot] = nextFromRow;
                candidateToCol[slot] = nextToCol;
                candidateToRow[slot] = nextToRow;
            }
            slot = next;
        }

        // The count grows to at most 16.
        candidateCount = Math.min(candidateCount + 1, candidateScore.length);
        return true;
    }

    // Board cells are 18 pixels wide, starting at pixel 7; rounds to the nearest cell.
    private static int pixelToCol(int x)
    {
        // Example: x = 69 gives (69−7+9)/18 = 3 and x = 70 gives 4, so the switch to the next cell
        // happens at the cell's halfway point.
        x -= 7;
        x += 9;
        x /= 18;
        return x;
    }

    private static int pixelToRow(int y)
    {
        y -= 7;
        y += 9;
        y /= 18;
        return y;
    }

    /**
     * Direction from the computer unit toward a human shot approaching along its row or column (1
     * up, 6 down, 2 left, 5 right), or 20 when no shot approaches.
     */
    private static int incomingShotDirection()
    {
        if(computerCol == humanShotCol)
        {
            if(humanShotDy > 0)
            {
                if(humanShotRow < computerRow)
                {
                    return 1;
                }
            } else
            if(humanShotDy < 0)
            {
                if(humanShotRow > computerRow)
                {
                    return 6;
                }
            }
        } else
        if(computerRow == humanShotRow)
        {
            if(humanShotDx > 0)
            {
                if(humanShotCol < computerCol)
                {
                    return 2;
                }
            } else
            if(humanShotDx < 0)
            {
                if(humanShotCol > computerCol)
                {
                    return 5;
                }
            }
        }
        return 20;
    }

    /**
     * One AI frame for the computer's duel unit. It updates cells, decides at most once per think
     * delay whether to dodge or fire a queued shot, steers toward its goal, and runs the idle,
     * chase and wander state machine. Afterwards its facing and stillness are updated.
     */
    private static void updateAi()
    {
        if(computerHealth <= 0)
        {
            computerDx = 0;
            computerDy = 0;
            return;
        }
        updateCells();
        if(System.currentTimeMillis() - lastAiTime > aiThinkDelay)
        {
            incomingShot = incomingShotDirection();
            // A dodge needs an approaching shot with a clear line to the computer. Afterwards the
            // computer wanders; at difficulty 2 it also picks a new wander goal.
            if(incomingShot != 20 && clearLineDirection(humanShotCol, humanShotRow, computerCol, computerRow) != 20)
            {
                dodge(incomingShot);
                if(Archon.difficulty == 2)
                {
                    setAiState(2, true);
                } else
                {
                    setAiState(2, false);
                }
            } else
            if(queuedShot != 20)
            {
                // A queued shot is fired at the next think tick; firing successfully starts
                // wandering to a new goal.
                if(computerAttacks(queuedShot))
                {
                    setAiState(2, true);
                }
                queuedShot = 20;
            }
            lastAiTime = System.currentTimeMillis();
        }
        steerToGoal();
        switch(aiState)
        {
        // Idle: with a clear line and reload ready it starts a chase with chance 3 × aggression %,
        // and without reload it wanders. With no line it starts a chase with chance aggression %
        // once reloaded.
        case 0:
            if(lineToHuman != 20)
            {
                if(computerReload >= reloadTime[computerType])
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
            if(computerReload >= reloadTime[computerType] && Math.abs(random.nextInt()) % 100 < aggression)
            {
                setAiState(1, true);
            }
            break;

        // Chase: queue a shot as soon as one can hit, take a fresh goal on reaching the human's
        // old spot, and give up after chaseTimeLimit except at difficulty 2.
        case 1:
            if(computerCanHit(lineToHuman))
            {
                queuedShot = lineToHuman;
                break;
            }
            if(computerX == goalX && computerY == goalY)
            {
                setAiState(1, true);
                break;
            }
            if(System.currentTimeMillis() - aiStateSince > chaseTimeLimit && Archon.difficulty != 2)
            {
                setAiState(2, true);
            }
            break;

        // Wander: reaching the goal returns to idle. At difficulty 1 the computer also shoots
        // whenever it can while wandering.
        case 2:
            if(computerX == goalX && computerY == goalY)
            {
                setAiState(0, true);
                break;
            }
            if(Archon.difficulty == 1)
            {
                if(computerCanHit(lineToHuman))
                {
                    queuedShot = lineToHuman;
                }
            }
            break;
        }
        if(computerDx > 0)
        {
            computerFacing = 5;
        } else
        if(computerDx < 0)
        {
            computerFacing = 2;
        } else
        if(computerDy > 0)
        {
            computerFacing = 6;
        } else
        if(computerDy < 0)
        {
            computerFacing = 1;
        }
        // computerStill is used by drawFight to show a standing computer unit on its still frame.
        if(computerX == prevComputerX && computerY == prevComputerY)
        {
            computerStill = true;
        } else
        {
            computerStill = false;
        }
        prevComputerX = computerX;
        prevComputerY = computerY;
    }

    /**
     * Whether an attack in this direction would reach the human: reload ready, gap along the
     * firing axis within attackRange, and for short-range types a closer test. Phoenix needs dx+dy
     * below 32, Banshee below 24, and Soldier or Goblin within 18 px along one axis and less than
     * 4 px off the other.
     */
    private static boolean computerCanHit(int direction)
    {
        if(computerReload >= reloadTime[computerType] && direction != 20)
        {
            int dx = Math.abs(computerX - humanX);
            int dy = Math.abs(computerY - humanY);
            if(direction == 1 || direction == 6)
            {
                if(dy > attackRange[computerType])
                {
                    return false;
                }
            } else
            if(direction == 2 || direction == 5)
            {
                if(dx > attackRange[computerType])
                {
                    return false;
                }
            }
            if(computerType == 4 || computerType == 10 || computerType == 5 || computerType == 13)
            {
                if((!(computerType == 4) || dx + dy >= 32) && (!(computerType == 10) || dx + dy >= 24) && (!(computerType == 13) || dx >= attackRange[13] || dy >= 4) && (!(computerType == 5) || dx >= attackRange[5] || dy >= 4) && (!(computerType == 13) || dy >= attackRange[13] || dx >= 4) && (!(computerType == 5) || dy >= attackRange[5] || dx >= 4))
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

    /**
     * Fires the computer's attack if its reload allows. The unit stops, takes the attack pose and
     * launches a shot along the direction. Area attackers only start their blast timer. The call
     * fails if the reload is not ready or the direction is 20.
     */
    private static boolean computerAttacks(int direction)
    {
        if(computerReload >= reloadTime[computerType] && direction != 20)
        {
            computerFacing = 8 + direction;
            computerAttacking = true;
            computerReload = 0;
            computerShotX = computerX;
            computerShotY = computerY;
            computerDx = 0;
            computerDy = 0;
            if(computerType == 10 || computerType == 4)
            {
                computerBlastTimer = 0;
                return true;
            }
            switch(direction)
            {
            case 1:
                computerShotDx = 0;
                computerShotDy = -shotSpeed[computerType];
                return true;

            case 2:
                computerShotDx = -shotSpeed[computerType];
                computerShotDy = 0;
                return true;

            case 5:
                computerShotDx = shotSpeed[computerType];
                computerShotDy = 0;
                return true;

            case 6:
                computerShotDx = 0;
                computerShotDy = shotSpeed[computerType];
                return true;
            }
            return false;
        } else
        {
            return false;
        }
    }

    /**
     * Changes the AI state, restarting its timer and drawing a new chase limit of 2000 plus a
     * value in (−1000, 1000) ms. With newGoal, chase aims at the human's current pixel and wander
     * at a random free cell, trying six times and then falling back to a random edge cell.
     */
    private static void setAiState(int state, boolean newGoal)
    {
        if(aiState != state)
        {
            aiState = state;
            aiStateSince = System.currentTimeMillis();
            chaseTimeLimit = chaseTimeBase + random.nextInt() % chaseTimeJitter;
        }
        if(aiState == 1)
        {
            if(newGoal)
            {
                goalX = humanX;
                goalY = humanY;
            }
        } else
        if(aiState != 0)
        {
            if(aiState == 2 && newGoal)
            {
                int tries = 0;
                int col;
                int row;
                do
                {
                    col = Math.abs(random.nextInt()) % boardCols;
                    row = Math.abs(random.nextInt()) % boardRows;
                    goalX = 7 + col * 18;
                    goalY = 7 + row * 18;
                    tries++;
                } while(activeTiles[col][row] < 3 && tries < 6);
                // No free cell found: fall back to a random cell on a board edge.
                if(activeTiles[col][row] < 3)
                {
                    switch(Math.abs(random.nextInt()) % 4)
                    {
                    case 0:
                        col = 0;
                        row = Math.abs(random.nextInt()) % boardRows;
                        break;

                    case 1:
                        col = boardCols - 1;
                        row = Math.abs(random.nextInt()) % boardRows;
                        break;

                    case 2:
                        col = Math.abs(random.nextInt()) % boardCols;
                        row = 0;
                        break;

                    case 3:
                        col = Math.abs(random.nextInt()) % boardCols;
                        row = boardRows - 1;
                        break;
                    }
                    goalX = 7 + col * 18;
                    goalY = 7 + row * 18;
                }
            }
        }
    }

    private static boolean steerToGoal()
    {
        // While its own shot is in flight or its attack is active, the unit holds course, except a
        // Banshee, and at difficulty 1 anything but a Phoenix.
        if((computerAttacking || computerShotDx != 0 || computerShotDy != 0) && computerType != 10 && (Archon.difficulty != 1 || computerType == 4))
        {
            return false;
        }
        // Each axis moves at most the unit's speed toward the goal, and only if the next cell that
        // way is open; otherwise the old velocity on that axis stays.
        if(computerX < goalX)
        {
            if(activeTiles[Math.min(boardCols - 1, computerCol + 1)][computerRow] > 2)
            {
                computerDx = Math.min(unitSpeed[computerType], goalX - computerX);
            }
        } else
        if(computerX > goalX)
        {
            if(activeTiles[Math.max(0, computerCol - 1)][computerRow] > 2)
            {
                computerDx = Math.max(-unitSpeed[computerType], goalX - computerX);
            }
        } else
        {
            computerDx = 0;
        }
        if(computerY < goalY)
        {
            if(activeTiles[computerCol][Math.min(boardRows - 1, computerRow + 1)] > 2)
            {
                computerDy = Math.min(unitSpeed[computerType], goalY - computerY);
            }
        } else
        if(computerY > goalY)
        {
            if(activeTiles[computerCol][Math.max(0, computerRow - 1)] > 2)
            {
                computerDy = Math.max(-unitSpeed[computerType], goalY - computerY);
            }
        } else
        {
            computerDy = 0;
        }
        if(computerX == goalX && computerY == goalY)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Sets the goal one cell left when that cell is open; the other three helpers do the same for
     * right, up and down, with right and down clamped to 151 px.
     */
    private static boolean goalLeft()
    {
        if(computerCol > 0)
        {
            if(activeTiles[computerCol - 1][computerRow] > 2)
            {
                goalX = 7 + 18 * (computerCol - 1);
                return true;
            }
        }
        return false;
    }

    private static boolean goalRight()
    {
        if(computerCol < boardCols - 1)
        {
            if(activeTiles[computerCol + 1][computerRow] > 2)
            {
                goalX = 7 + 18 * (computerCol + 1);
                goalX = Math.min(goalX, boardWidth - 18);
                return true;
            }
        }
        return false;
    }

    private static boolean goalUp()
    {
        if(computerRow > 0)
        {
            if(activeTiles[computerCol][computerRow - 1] > 2)
            {
                goalY = 7 + 18 * (computerRow - 1);
                return true;
            }
        }
        return false;
    }

    private static boolean goalDown()
    {
        if(computerRow < boardRows - 1)
        {
            if(activeTiles[computerCol][computerRow + 1] > 2)
            {
                goalY = 7 + 18 * (computerRow + 1);
                goalY = Math.min(goalY, boardHeight - 18);
                return true;
            }
        }
        return false;
    }

    /**
     * Dodges sideways from an approaching shot, first away from the side the shot is on, then the
     * other way. If both sides are blocked it steps along the shot's line: down for 1, up for 6,
     * right for 2, left for 5.
     */
    private static void dodge(int direction)
    {
        switch(direction)
        {
        case 1:
        case 6:
            if(humanShotX > computerX)
            {
                if(goalLeft())
                {
                    return;
                }
                if(goalRight())
                {
                    return;
                }
            } else
            {
                if(goalRight())
                {
                    return;
                }
                if(goalLeft())
                {
                    return;
                }
            }
            if(direction == 1)
            {
                goalDown();
            } else
            {
                goalUp();
            }
            return;

        case 2:
        case 5:
            if(humanShotY > computerY)
            {
                if(goalUp())
                {
                    return;
                }
                if(goalDown())
                {
                    return;
                }
            } else
            {
                if(goalDown())
                {
                    return;
                }
                if(goalUp())
                {
                    return;
                }
            }
            if(direction == 2)
            {
                goalRight();
            } else
            {
                goalLeft();
            }
            return;
        }
    }

    // Direction of a clear straight line between two cells, or 20 if there is none.
    private static int clearLineDirection(int fromCol, int fromRow, int toCol, int toRow)
    {
        // Example: from (3,5) to (3,2) the rows swap, reversed is set, and the result is 1 (up) if
        // rows 2 to 5 are all open. Identical cells give 6 when open.
        if(fromCol != toCol && fromRow != toRow)
        {
            return 20;
        }
        boolean reversed = false;
        if(fromCol > toCol)
        {
            int swap = fromCol;
            fromCol = toCol;
            toCol = swap;
            reversed = true;
        }
        if(fromRow > toRow)
        {
            int swap = fromRow;
            fromRow = toRow;
            toRow = swap;
            reversed = true;
        }
        if(fromCol == toCol)
        {
            for(int row = fromRow; row <= toRow; row++)
            {
                if(activeTiles[fromCol][row] < 3)
                {
                    return 20;
                }
            }

            if(reversed)
            {
                return 1;
            } else
            {
                return 6;
            }
        }
        for(int col = fromCol; col <= toCol; col++)
        {
            if(activeTiles[col][fromRow] < 3)
            {
                return 20;
            }
        }

        if(reversed)
        {
            return 2;
        } else
        {
            return 5;
        }
    }

    /**
     * Converts both units and the human shot to cells, rounding, and refreshes the line from the
     * computer to the human.
     */
    private static void updateCells()
    {
        humanCol = pixelToCol(humanX);
        humanRow = pixelToRow(humanY);
        computerCol = pixelToCol(computerX);
        computerRow = pixelToRow(computerY);
        humanShotCol = pixelToCol(humanShotX);
        humanShotRow = pixelToRow(humanShotY);
        lineToHuman = clearLineDirection(computerCol, computerRow, humanCol, humanRow);
    }

    /**
     * Whether the cursor square is a legal choice in the current mode, used for the cursor colour.
     * The spell modes test the cursor square itself; with a unit selected, a full validateMove is
     * run.
     */
    private boolean isSelectable(int col, int row)
    {
        if(exchangeMode)
        {
            if(pieceOwner[boardPieces[cursorCol][cursorRow]] != 20 && !isPowerPoint(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(imprisonMode)
        {
            if(pieceOwner[boardPieces[cursorCol][cursorRow]] == computerSide && !isPowerPoint(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(teleportMode)
        {
            if(unitSelected && pieceOwner[boardPieces[cursorCol][cursorRow]] != humanSide && !isPowerPoint(cursorCol, cursorRow))
            {
                return true;
            }
            if(!unitSelected && pieceOwner[boardPieces[cursorCol][cursorRow]] == humanSide && !isPowerPoint(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(healMode)
        {
            if(pieceOwner[boardPieces[cursorCol][cursorRow]] == humanSide && !isPowerPoint(cursorCol, cursorRow) && boardHealth[cursorCol][cursorRow] < unitMaxHealth[boardPieces[cursorCol][cursorRow]])
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(reviveMode)
        {
            if(pieceOwner[boardPieces[cursorCol][cursorRow]] == 20 && !isPowerPoint(cursorCol, cursorRow) && isAdjacent(cursorCol, cursorRow, humanCasterCol, humanCasterRow))
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(summonMode)
        {
            if(pieceOwner[boardPieces[cursorCol][cursorRow]] == computerSide && !isPowerPoint(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(unitSelected && (moveFromCol != col || moveFromRow != row))
        {
            return validateMove(moveFromCol, moveFromRow, col, row, false);
        } else
        {
            return true;
        }
    }

    /**
     * Drops the selection and glides the cursor back at speed 15: to the caster after a failed
     * teleport or exchange while the caster is alive, otherwise to the selected unit's square.
     * With cancel false nothing happens.
     */
    private void cancelSelection(boolean cancel)
    {
        if(!cancel)
        {
            return;
        }
        dirtyCells[cursorCol][cursorRow] = true;
        if(exchangeMode || teleportMode)
        {
            if(humanCasterCol >= 0 && humanCasterRow >= 0)
            {
                cursorCol = humanCasterCol;
                cursorRow = humanCasterRow;
                exchangeMode = false;
                teleportMode = false;
            } else
            {
                cursorCol = moveFromCol;
                cursorRow = moveFromRow;
            }
        } else
        {
            cursorCol = moveFromCol;
            cursorRow = moveFromRow;
        }
        cursorValid = true;
        unitSelected = false;
        cursorSpeed = 15;
    }

    /**
     * True only for the eight squares around a cell, both on the board; the cell itself and any
     * coordinate outside 0..8 give false.
     */
    private static boolean isAdjacent(int col, int row, int otherCol, int otherRow)
    {
        if(col < 0 || col > 8 || row < 0 || row > 8 || otherCol < 0 || otherCol > 8 || otherRow < 0 || otherRow > 8)
        {
            return false;
        }
        if(Math.abs(col - otherCol) > 1 || Math.abs(row - otherRow) > 1 || col == otherCol && row == otherRow)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Draws the unit info box for the cursor square during the human's idle board view: the side's
     * panel sprite with "health/max", or "? ? ?" for a Shapeshifter.
     */
    private static void drawInfo(Graphics g, int side)
    {
        if(pendingAction != 20 || !showInfo)
        {
            return;
        }
        if(cursorCol * 18 != cursorPos[0] || cursorRow * 18 != cursorPos[1])
        {
            return;
        }
        if(side == 1)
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

    /**
     * Maps a fill percent to a bar colour from red through yellow to green. For example 50 % gives
     * red 250 and green 150, blended halfway toward grey as (200, 150, 75).
     */
    private static void setReloadColor(Graphics g, int percent)
    {
        percent = Math.min(100, Math.max(0, percent));
        int red = 250;
        int green = 0;
        int blue = 0;
        if(percent <= 83)
        {
            green = percent * 3;
            blue = 0;
        } else
        {
            // Above 83 % red falls by 14 per percent, so 100 % gives red 12 and green 250, drawn
            // unblended.
            red -= (percent - 83) * 14;
            green = 250;
            blue = 0;
        }
        // Below full the colour is blended halfway towards grey.
        if(percent < 100)
        {
            g.setColor(red + 150 >>> 1, green + 150 >>> 1, blue + 150 >>> 1);
        } else
        {
            g.setColor(red, green, blue);
        }
    }

    /**
     * Draws a vertical reload bar that fills from the bottom. A Shapeshifter's bar is measured
     * against its opponent's reload time. Example: 10 of 20 frames on a 28-px bar fills 14 px.
     */
    private static void drawReloadBar(Graphics g, int x, int y, int width, int height, int side)
    {
        g.setColor(115, 100, 100);
        g.drawRect(x, y, width + 1, height + 1);
        int filled;
        if(side == humanSide)
        {
            if(humanType == 16)
            {
                setReloadColor(g, (Math.min(reloadTime[computerType], humanReload) * 100) / reloadTime[computerType]);
                filled = (Math.min(reloadTime[computerType], humanReload) * height) / reloadTime[computerType];
            } else
            {
                setReloadColor(g, (Math.min(reloadTime[humanType], humanReload) * 100) / reloadTime[humanType]);
                filled = (Math.min(reloadTime[humanType], humanReload) * height) / reloadTime[humanType];
            }
        } else
        if(computerType == 16)
        {
            setReloadColor(g, (Math.min(reloadTime[humanType], computerReload) * 100) / reloadTime[humanType]);
            filled = (Math.min(reloadTime[humanType], computerReload) * height) / reloadTime[humanType];
        } else
        {
            setReloadColor(g, (Math.min(reloadTime[computerType], computerReload) * 100) / reloadTime[computerType]);
            filled = (Math.min(reloadTime[computerType], computerReload) * height) / reloadTime[computerType];
        }
        g.fillRect(x + 1, (y + height + 1) - filled, width, filled);
        g.setColor(175, 164, 164);
        g.drawLine(x + width + 1, y + 1, x + width + 1, y + height + 1);
        g.drawLine(x + 1, y + height + 1, (x + width) - 0, y + height + 1);
    }
}
