import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends GameCanvas implements Runnable {

	public static boolean paused=false;
	public static int cursorMode=0;
	public static boolean eventsEnabled=false;
	private static long lastFrameTime;
	private static long frameDelay;
	private static int blinkTick=0;
	private static int boardOrigin=25;
	private static int boardX, boardY, bannerTimer;
	private static int midRow;
	private static int leftRow;
	private static int bottomCol;

	public static StringBuffer messageBuffer = new StringBuffer(64);

	public static boolean canMove, animating, boardChanged, musicOn, sfxOn;

	public static boolean gameOver=false, boardVisible=true;
	public static boolean pieceHeld;
	public static boolean inSpellMode, battleActive, checkMove, actionDone, fireOn, captureFlag;
	public static boolean attackPending, defeat, aiTurn, attackActiveRight, hasSave, endTurnPending;
	public static boolean teleportMode, healMode, flipBoard, imprisonMode, exchangeMode, attacking;
	public static boolean darkSide;

	private static boolean abilitySelectedAlt;
	private static boolean attackMode;
	private static boolean boardReady2;

	public static int screenWidth, screenHeight;

	private static int boardWidth=169, boardHeight=169;

	public static int cursorCol;
	public static int cursorRow;

	private static int fromRow2,fromCol2,toRow,toCol,lastToRow,lastToCol;
	private static int lastCursorCol= 0;
	private static int colOffset= 0;

	public static int hoverRow, hoverCol;
	private int capturedUnit;
	private int capturedHealth;
	private static int fromPiece, toPiece;

	private int fromPixelX;
	private int nextCol;
	private int dragOffsetX, dragX, dragY;

	public static int spellIndex;

	private int frameH;
	private int facing;
	private int shakeAmount;

	public static boolean soundOn=false;

	private static int idleCounter=875/7;

	public static int playerSide;
	public static int cursorX, cursorY;
	public static int leftBarX;
	public static int minRange;
	public static int cursorDirection;
	public static int cursorDx;
	public static int attackDamage;
	public static int hoverTile;
	public static int cursorRow2;
	public static int cursorCol2;
	public static int selectedRow, selectedCol;
	public static int targetRow, targetCol;
	public static int movesLeft;
	public static int turnCount;
	public static int lightScore, darkScore;
	public static int spellTarget, spellCaster;
	public static int winnerSide;

	private static int animStartX, animStartY, animEndX, animEndY;
	private static int animStep, animSteps;
	private static int pathIndex, pathLength;
	private static int scrollX, scrollY;
	private static int shakeTimer, flashTimer;
	private static int bannerY, bannerX;
	private static int menuIndex, menuCount;
	private static int textScroll, textLines;
	private static int popupTimer, popupX, popupY;
	private static int lastKey;

	public static int selectedIndex=0;
	public static int enemySide=0;
	public static int boardVariant;
	public static int pauseState=0;

	public final static String[] movementTypes={"Ground","Fly","Teleport"};

	static final String[] unitNames = {"Archer", "Genie", "Golem", "Valkyrie", "Phoenix", "Soldier", "Unicorn", "Wizard",
			"Water", "Shading Cycle", "Banshee", "Basilisk", "Dragon", "Goblin", "Manticore", "Troll", "Shapeshifter",
			"Sorceress", "Fire", "Power Point"};
	static final String[] enemyUnitNames = {"Enemy Archer", "Enemy Genie", "Enemy Golem", "Enemy Valkyrie", "Enemy Phoenix",
			"Enemy Soldier", "Enemy Unicorn", "Enemy Wizard", "", "", "Enemy Banshee", "Enemy Basilisk", "Enemy Dragon",
			"Enemy Goblin", "Enemy Manticore", "Enemy Troll", "Enemy Shapeshifter", "Enemy Sorceress", "", ""};
	public static final String[] unitMoveLabels = {"<Ground 3>", "<Fly 4>", "<Ground 3>", "<Fly 3>", "<Fly 5>", "<Ground 3>",
			"<Ground 4>", "<Teleport 3>", "", "", "<Fly 3>", "<Ground 3>", "<Fly 4>", "<Ground 3>", "<Ground 3>",
			"<Ground 3>", "<Fly 5>", "<Teleport 3>", "", ""};
	public static final String[] unitMoveTexts = {"Ground 3", "Fly 4", "Ground 3", "Fly 3", "Fly 5", "Ground 3", "Ground 4",
			"Teleport 3", "", "", "Fly 3", "Ground 3", "Fly 4", "Ground 3", "Ground 3", "Ground 3", "Fly 5",
			"Teleport 3", "", ""};

	private static int[][] pieceGrid = new int[9][9];
	private static int[][] pieceHealth = new int[9][9];
	private static int[][] pieceSide = new int[9][9];
	private static int[][] backupGrid = new int[9][9];
	private static int[][] backupHealth = new int[9][9];

	public static int emptyMarker = 20;
	private static boolean initDone = false;
	private static boolean resetPending = false;

	static Graphics bufferGraphics;

	public static boolean menuOpen = false;
	private static boolean redrawAll = false;
	private static int selectedPieceRow = -1;
	private static int selectedPieceCol = -1;
	private static Piece currentPiece = new Piece(0, 3, 21, 0, 0, 0);
	private static int[] pathRows = new int[32];
	private static int[] pathCols = new int[32];
	private static int[] pathCosts = new int[32];
	private static int pathCount = 0;
	private static int hitRow = -1;
	private static int hitCol = -1;
	private static int origRow = -1;
	private static int origCol = -1;
	private static int pathStep = 0;
	private static int cellSize = 18;
	private static int lightPower = 20;
	private static int darkPower = 20;
	private static int arenaX;
	private static int arenaY;
	private static int arenaWidth;
	private static int arenaHeight;
	public static int roundCount = 0;
	public static boolean demoMode = false;
	public static boolean twoPlayer = false;
	public static int difficulty = 0;
	static StringBuffer infoBuffer = new StringBuffer(64);
	static StringBuffer titleBuffer = new StringBuffer(64);
	static boolean infoVisible = false;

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

	public static final int[] powerPointRows = {0, 4, 4, 4, 8};
	public static final int[] powerPointCols = {4, 0, 4, 8, 4};
	public static int boardCols = 9;
	public static int boardRows = 9;
	public static int[][] unitGrid = new int[9][9];
	public static int[][] healthGrid = new int[9][9];
	public static int[][] sideGrid = new int[9][9];
	public static int[][] shadeGrid = new int[9][9];
	private static int[][] savedUnits;
	private static int[][] savedHealth;
	private static int[][] effectBoard;
	private static int[][] midTiles;
	private static int[][] tempMapE;
	public static int[][] activeTiles;
	private static long lastTime2 = 0L;
	private static long elapsedTime2 = 0L;
	private static boolean timerRunning = false;
	private static int cyclePhase = 5;
	private static int attackerType;
	private static int defenderType;
	private static int attackerHealth;
	private static int defenderHealth;
	private static int battleRow;
	private static int battleCol;
	private static int attackerX;
	private static int defenderX;
	private static long battleStartTime = 0L;
	private static int lightEnergy = 20;
	private static int darkEnergy = 20;
	private static boolean cycleForward = true;
	private static int cycleIndex = 0;
	private static int cycleTick = 0;
	private static int cycleCount = 0;
	private static int cycleLength = 10;
	private static long cycleDelay = 300L;
	private static long turnDelay = 2000L;
	private static long messageDelay = 1000L;
	private static long aiDelay = turnDelay;
	private static long lastAiTime = 0L;
	private static int aiThinkTime = 20;
	public static int[] unitMaxHealth = new int[21];
	public static int[] attackPower = new int[21];
	public static int[] unitReach = new int[21];
	public static int[] cooldown = new int[21];
	public static int[] pieceOwner = new int[21];
	public static int[] stepFrames = new int[21];
	public static int[] pieceRange = new int[21];
	public static int[] moveDistance = new int[21];
	public static int[] cellOffsets = new int[21];
	public static int[] lightSpells = new int[7];
	public static int[] darkSpells = new int[7];
	public static int[] availableSpells;
	public static int[] castSpells;
	public static int[] reserveUnits = {20, 20, 20, 20, 20, 20};
	public static Random random = new Random(System.currentTimeMillis());
	private static Thread gameThread= null;
	static Image tileImage;
	static Image[] pieceImages = new Image[9];
	static Image[] darkImages = new Image[9];
	static Sprite[] unitSprites = new Sprite[9];
	static Sprite[] altUnitSprites = new Sprite[9];
	static boolean[] spellCast = {false, false, false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false};
	public int viewCols = 3;
	public int viewRows = 4;
	public boolean isBoardInitialized=false;
	public int[] viewBounds = {0, 0, 9, 9};
	private static boolean firstFrame = true;
	public static int[] keyStates = {0, 0, 0, 0};
	private static int blinkRate = 5;
	private static long lastBlinkTime = 0L;
	private static boolean blinkOn = false;
	static boolean helpShown = false;
	static int fontHeight = 12;
	private static int[][] positionWeights = {{40, 39, 40, 41, 45, 41, 40, 39, 40}, {38, 40, 40, 41, 42, 41, 40, 40, 38},
			{40, 40, 40, 41, 42, 41, 40, 40, 40}, {40, 40, 41, 41, 42, 41, 41, 40, 40},
			{46, 40, 40, 41, 45, 41, 40, 40, 46}, {40, 40, 41, 41, 42, 41, 41, 40, 40},
			{40, 40, 40, 41, 42, 41, 40, 40, 40}, {38, 40, 40, 41, 42, 41, 40, 40, 38},
			{40, 39, 40, 41, 45, 41, 40, 39, 40}};
	private static int[][] scoreGrid = new int[9][9];
	private static int[] moveFromRow = new int[18];
	private static int[] moveFromCol = new int[18];
	private static int[] moveToRow = new int[18];
	private static int[] moveToCol = new int[18];
	private static int moveCount = 0;
	private static int bestMove = 0;
	private static int bestScore = 0;
	private static boolean aiThinking = false;
	private static boolean aiMoved = false;
	private static boolean aiDone = false;
	private static int[] powerPointOwners = new int[5];
	private static int[] powerPointUnits = new int[5];
	private static int powerPointCount = 0;
	private static int[] candidateUnits = new int[16];
	private static int[] candidateRows = new int[16];
	private static int[] candidateCols = new int[16];
	private static int[] candidateTargets = new int[16];
	private static int[] candidateScores = new int[16];
	private static int candidateCount = 0;
	public static int moveStartRow = -1;
	public static int moveStartCol = -1;
	public static int moveEndRow = -1;
	public static int moveEndCol = -1;
	private static int animFrame = 0;
	private static int animDelay = 0;
	public static byte gameState = 0;
	private static boolean[][] boardMask = new boolean[9][9];
	private static int tick = 0;
	private static int tickCount = 0;
	private static long lastTickTime = 0L;
	private static RecordStore recordStore;

	public BattleCanvas(Archon ma) {
		super(false);
		setFullScreenMode(true);
		this.archon=ma;
		bufferGraphics = getGraphics();

		effectBoard = new int[boardCols][boardRows];
		midTiles = new int[boardCols][boardRows];
		tempMapE = new int[boardCols][boardRows];
		activeTiles = new int[boardCols][boardRows];

		screenWidth = Archon.screenWidth;
		screenHeight = Archon.screenHeight;

		for(int row=0; row < 9; row++) {
			for(int col=0; col < 9; col++) {
				boardMask[row][col]=true;
			}
		}

		try {
			tileImage = Image.createImage("/squares.png");
			for (int i = 0; i < pieceImages.length; i++) {
				pieceImages[i] = Image.createImage("/light/" + i + ".png");
				unitSprites[i] = new Sprite(pieceImages[i]);

				darkImages[i] = Image.createImage("/dark/" + (i+10) + ".png");
				altUnitSprites[i] = new Sprite(darkImages[i]);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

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

		pieceRange[0] = 126;
		pieceRange[1] = 144;
		pieceRange[2] = 108;
		pieceRange[3] = 126;
		pieceRange[4] = 20;
		pieceRange[5] = 18;
		pieceRange[6] = 144;
		pieceRange[7] = 144;
		pieceRange[18] = 126;

		pieceRange[10] = 20;
		pieceRange[11] = 144;
		pieceRange[12] = 144;
		pieceRange[13] = 18;
		pieceRange[14] = 126;
		pieceRange[15] = 108;
		pieceRange[16] = 0;
		pieceRange[17] = 144;

		pieceRange[8] = 126;

		cooldown[0] = 0;
		cooldown[1] = 1;
		cooldown[2] = 0;
		cooldown[3] = 1;
		cooldown[4] = 1;
		cooldown[5] = 0;
		cooldown[6] = 0;
		cooldown[7] = 2;
		cooldown[18] = 1;

		cooldown[10] = 1;
		cooldown[11] = 0;
		cooldown[12] = 1;
		cooldown[13] = 0;
		cooldown[14] = 0;
		cooldown[15] = 0;
		cooldown[16] = 1;
		cooldown[17] = 2;

		cooldown[8] = 1;
		cooldown[19] = 0;
		cooldown[9] = 0;

		moveDistance[0] = 24;
		moveDistance[1] = 30;
		moveDistance[2] = 18;
		moveDistance[3] = 18;
		moveDistance[6] = 39;
		moveDistance[7] = 30;
		moveDistance[18] = 18;
		moveDistance[11] = 39;
		moveDistance[12] = 24;
		moveDistance[14] = 20;
		moveDistance[15] = 16;
		moveDistance[16] = 0;
		moveDistance[17] = 36;

		moveDistance[8] = 30;

		cellOffsets[0] = 40;
		cellOffsets[1] = 45;
		cellOffsets[2] = 50;
		cellOffsets[3] = 40;
		cellOffsets[4] = 50;
		cellOffsets[5] = 20;
		cellOffsets[6] = 30;
		cellOffsets[7] = 40;
		cellOffsets[18] = 50;

		cellOffsets[10] = 50;
		cellOffsets[11] = 30;
		cellOffsets[12] = 60;
		cellOffsets[13] = 20;
		cellOffsets[14] = 40;
		cellOffsets[15] = 50;
		cellOffsets[16] = 0;
		cellOffsets[17] = 40;

		cellOffsets[8] = 30;

		stepFrames[0] = 8;
		stepFrames[1] = 8;
		stepFrames[2] = 6;
		stepFrames[3] = 8;
		stepFrames[4] = 8;
		stepFrames[5] = 8;
		stepFrames[6] = 8;
		stepFrames[7] = 8;
		stepFrames[18] = 8;

		stepFrames[10] = 8;
		stepFrames[11] = 8;
		stepFrames[12] = 8;
		stepFrames[13] = 8;
		stepFrames[14] = 8;
		stepFrames[15] = 6;
		stepFrames[16] = 8;
		stepFrames[17] = 8;

		stepFrames[8] = 8;

		// scale the raw table values down
		for(int i=0; i < stepFrames.length; i++) {
			stepFrames[i]= stepFrames[i]/3+1;
			moveDistance[i]= moveDistance[i]/3;
			cellOffsets[i]= cellOffsets[i]/2;
		}

		stepFrames[15]--;
		stepFrames[2]--;

		stepFrames[19]=0;
		stepFrames[9]= 0;

		// slots 0-8 light, 10-19 dark, the rest empty
		for (int i = 0; i < pieceOwner.length; i++) {
			if(i < 9)
				 pieceOwner[i]=0;

			else if(i > 9 && i < 20)
				 pieceOwner[i]=1;

			else
				 pieceOwner[i]=20;
		}

		lastFrameTime = System.currentTimeMillis();
	}
}
