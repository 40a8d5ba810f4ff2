/*
 * Runs the menu and overlay screens of a MIDP game: main menu, setup, instructions, credits, unit
 * info, spell info, the in-battle spell menu and the end-of-game summary. A background thread
 * calls tick, repaint and serviceRepaints about every 40 ms until paused, then waits on the canvas
 * monitor until start notifies it. The int screen picks what paint draws and how keyPressed routes
 * keys, while setScreen refills the shared menuItems vector and selected index and records
 * previousScreen for Back. Most state is static and shared with Archon and BattleCanvas, whose
 * flags this class reads to choose labels, colours and endings, and writes to hand spell choices
 * back to the battle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that is also its own Runnable; the constructor starts the loop, so Archon's
 * fonts, images and screen size must already be loaded when it is built.
 */
public final class GameCanvas2 extends Canvas implements Runnable 
{
	
	/**
	 * Current screen id. Besides choosing drawing and key handling, drawScreen uses it as a row
	 * offset into titleImage, so screen s shows header rows s to s+23. 999 means return to the
	 * game and 444 makes paint start a new game.
	 */
	static int screen               = 0;
	/**
	 * Written by every setScreen call before screen changes; Back and the spell info OK return
	 * here.
	 */
	static int previousScreen       = 0;
	/**
	 * Index into menuItems, not a button id, so its meaning depends on the order setScreen added
	 * the buttons.
	 */
	static int selected             = 0;
	
	/**
	 * 0 to 6; indexes spellDescriptions and the title switch for screen 144, and on the spell menu
	 * follows selected except when Cancel (7) is highlighted.
	 */
	static int spellIndex           = 0;
	/**
	 * Buttons of the current screen in navigation order; setScreen clears and refills it on each
	 * screen change except 999.
	 */
	static Vector menuItems = new Vector();

	/**
	 * Copied from Archon in the constructor after the first setScreen(0), which does not read
	 * them.
	 */
	static int width, height;
	
	public static Image frameImage;
	public static Image titleImage;
	/**
	 * Dropped once the cover is dismissed by a key or by the timeout in run.
	 */
	static Image coverImage;
	
	/**
	 * Created on the first start call; later calls wake it instead of making a new thread.
	 */
	private static Thread thread=null;
	
	static Archon app; 
	
	/**
	 * Read by the run loop between frames; setting it lets the current frame finish, then the
	 * thread leaves the inner loop and waits.
	 */
	static boolean paused      = false;
	/**
	 * Switches the cursor sprite between 9 and 10 in paint; flipped on screen changes and setting
	 * changes.
	 */
	static boolean blink       = false;
	
	/**
	 * True while the player chooses a fallen unit to revive on the spell menu; targetIndex indexes
	 * BattleCanvas.fallenUnits.
	 */
	static boolean pickingTarget = false;
	static int     targetIndex   = 0;
	
	/**
	 * Random positions of the question marks shown for the RANDOM side choice; null when another
	 * side is chosen.
	 */
	static int[]   questionMarkX;
	static int[]   questionMarkY;
	
	static BitmapFont titleFont;
	static BitmapFont bigFont;
	static BitmapFont bodyFont;
	static BitmapFont labelFont;
	
	
	/**
	 * animFrame cycles 0 to 3, advancing once every three ticks; animTick counts those ticks.
	 */
	static int  animFrame   = 0;
	static int  animTick    = 0;
	/**
	 * While true, paint draws only the cover image; showingSplash takes priority and draws only
	 * the logo on a dark fill.
	 */
	static boolean showingCover = false;
	static boolean showingSplash = true;

	/**
	 * run drops the cover image once more than cacheTimeout milliseconds have passed since
	 * lastPausedTime.
	 */
	static long lastPausedTime;
	static long cacheTimeout = 4000L;
	
	/**
	 * Pixels the credits or ending text has scrolled; scrollDone is set by the draw methods when
	 * the text has passed the window and stops tick from scrolling further.
	 */
	static int  scrollY    = 0;
	static boolean scrollDone = false;
	static int scrollTick = 0;

	/**
	 * Height returned by wrapText for the ending text, used by drawEndingText to know when the
	 * text has scrolled out.
	 */
	static int textHeight  = 0;
	
	/**
	 * Built once in the constructor and reused across screens; a true pressed flag greys a button
	 * out, and selectNext and selectPrev skip it.
	 */
	static MenuButton creditsButton, quitButton, sideButton,
		 firstTurnButton, musicButton, okButton, difficultyButton,
		 continueButton, newGameButton, summonButton, imprisonButton, healButton, teleportButton, exchangeButton, reviveButton, shiftTimeButton, cancelButton;
	
	/**
	 * Indexed [outcome][humanSide][difficulty], where outcome is the winning side (0 or 1) or 2
	 * for a draw, and difficulty is Archon.difficulty as set from difficultyButton.
	 */
	static final String[][][] endingTexts = new String[3][2][3];
	
	/**
	 * Same order as the spell buttons and the screen 144 title switch: summon, imprison, heal,
	 * teleport, exchange, revive, shift time.
	 */
	static final String[] spellDescriptions = new String[7];	
	
	/**
	 * Holds the most recent key code passed to keyPressed.
	 */
	int lastKey = 0;
	
	/**
	 * Fills the ending table and the seven spell descriptions once at class load, before any
	 * screen can read them.
	 */
	static 
	{
		// Side 0 won while the human played side 0, so these are win texts; the last index follows
		// difficultyButton labels, so 0 is MEDIUM, 1 HARD and 2 EASY.
		endingTexts[0][0][2] = "Your band of heroes repels the slavering herd, staving them off with the bite of steel and the kiss of flame. \n\n The Dark forces are routed, but for how long?";
		endingTexts[0][0][0] = "With these five Power Points in hand, your forces find themselves in a position of absolute supremacy. \n\n In the name of peace and freedom, the wretched races that provoked the conflict are rounded up and placed in labour camps to work off the damage they have wrought. \n\n While those interned are initially distressed, after several generations they learn to perform their penance diligently, and in silence.";			
		endingTexts[0][0][1] = "The glorious victory of your Army of Light shakes the world to its very core. Throughout the Eastern wastes, shafts of supernatural light pierce the roiling clouds, searing Dark survivors in their mountain strongholds. A few manage flee to underground dens, but soon these too are cleansed and consumed by the flames of advancing Light forces. In a dozen generations, the story of the Dark Sorceress becomes a legend. \n\n In a few dozen more, it becomes a myth.";
		
		// Side 1 won while the human played side 0: loss texts for that player.
		endingTexts[1][0][2] = "Though the odds were stacked in your favour, a series of unfortunate events leads to your defeat at the hands of the Dark warband. \n\n The battle may be lost, but the war has only just begun...";
		endingTexts[1][0][0] = "Despite the best efforts of you and your forces, Darkness prevails. The coming months bring pain and tragedy as scores of innocent creatures are swept from their homes by the nesting of goblins and trolls, returning from their exile in the Eastern wastes. Harried and preyed upon, your broken band of followers is driven into the former refuge of their enemies. \n\n It is not long before that fell and fallen place warps their bodies and minds into a mocking semblance of the Dark brutes they hated so...";			
		endingTexts[1][0][1] = "The Dark Horde bellows in collective triumph, before turning its rage and savage hunger on the shattered remains of what was once the mighty Army of Light. For a time the world sinks into total darkness as the ash from burning forests blots out the sun. \n\n You and your fellow warriors are annihilated.";
		
		// Side 1 won with the human on side 1: win texts for that player.
		endingTexts[1][1][2] = "Surveying the carnage, you cannot help but smirk as you watch some goblins squabbling over the remains of a fallen archer. \n\n Flushed with delight, and drunk on your heady victory, you think you finally understand the meaning of the term 'war party'...";
		endingTexts[1][1][0] = "Giddy with bloodlust, you are not content to let your victory end with the lives of your crusading foes. \n\n Instead you bring the battle to their heirs, your vengeance to their cities and villages. Nourished by the tender screams of simple folk, your legions tear across the land, leaving nests and vulgar hives in their wake. \n\n A new age dawns as Darkness reigns unfettered.";			
		endingTexts[1][1][1] = "At the helm of the Dark Horde, you deal a fatal blow to the sanctimonious Army of Light. \n\n Shattered and scattered, your fleeing foes make easy pickings for your predatory host. With the mewling Wizard dead, there is little resistance to your rise to power. Humbled, your enemies sink into submission, praising you and kissing your feet even as your minions devour their young. \n\n With all resistance crushed, you set your sights on distant stars - impertinent glimmers of Light in your new world of Darkness...";
		
		// Side 0 won while the human played side 1: loss texts for that player.
		endingTexts[0][1][2] = "Though it was ripe for the picking, victory eludes you on this day. \n\n Death comes swiftly, as zealous Light troops hack your fleeing raiders limb from beastly limb.";
		endingTexts[0][1][0] = "Your legions are overrun, and butchered by Light forces. The domination does not end on the battlefield, but soon extends into the Eastern homelands of your allies. \n\n Whole species are condemned to servitude and subjugation, forced to work off the debts of the war - long after it is forgotten. \n\n As centuries pass, these enslaved Dark souls fade to apathy as memories of chaos dim, and instincts wither into crumbs...";			
		endingTexts[0][1][1] = "The Dark Horde falls in a cataclysmic defeat, their enemies spurred on by centuries of bitter hatred. Reveling in the bloodshed, Light forces invade the Eastern wastes, seeking to cleanse the world of the last of their wicked and sinful foes. \n\n Only a handful of Dark ones escape the carnage, scurrying deep underground to places too dank and fetid to sustain the flames of their tormentors. \n\n In time the creatures of Dark are forgotten, but they themselves do not forget...";
		
		// Outcome index 2 holds the draw texts, one row per human side.
		endingTexts[2][0][2] = "In the end, both sides have to settle for something less than victory. \n\n Splattered with blood and ichor, your surviving troops return home downcast, mourning the deaths of their sisters and brothers in arms.";
		endingTexts[2][0][0] = "There is debate among your allies as to the wisest course of action, but all wish to avoid another Dark incursion. \n\n Over the coming months, you work hard to seek an end to the conflict, turning to diplomacy and compromise to make peace with your enemies. In time there grows a glimmer of trust, and trade opens up between East and West. \n\n For a while, there is balance...";			
		endingTexts[2][0][1] = "This deadlock between the Light and Dark forces halts the Cycle in a state of perpetual twilight. The resulting strife lasts for decades - a chain of gloomy pitched battles in which countless lives are lost. As the war drags on, even the Power Points start to falter as their mystic energies are steadily exhausted. \n\n Faced with the wasting of these life-sustaining places, both sides concede an uneasy truce until the Cycle is restored...";
		
		endingTexts[2][1][2] = "A fine little skirmish this turned out to be, with many lives lost on both sides - and nothing accomplished. \n\n It may take some time to re-staff your wicked warband, but you take solace in the fact that you'll sleep while your enemies work, and plot while your enemies sleep.";
		endingTexts[2][1][0] = "Both sides withdraw from the conflict, carrying their dead back to their camps to mourn them and honour them with funerary rituals. As you chew thoughtfully on the thigh of a martyred goblin, you recognize this deadlock as a chance to take a different tact. \n\n In three months you are signing a treaty with the Light alliance, a model of sincerity and sober resignation as your Dark soul broods, and bides its time...";			
		endingTexts[2][1][1] = "This deadlock between the Light and Dark forces halts the Cycle in a state of perpetual twilight. The resulting strife lasts for decades - a chain of gloomy pitched battles in which countless lives are lost. As the war drags on, even the Power Points start to falter as their mystic energies are exhausted by the strain. \n\n Heedless of the consequences, both sides continue to draw on the essence of these primal places. When the Power Points finally give way the world collapses with a sigh, and Life itself is snuffed out like a candle in the dark.";
                
		// Slot order must stay in step with the spell menu, because spellIndex is set straight
		// from the selected button's position there.
		spellDescriptions[0] = "Summons an otherworldly creature to attack an enemy unit. The Light version of this spell summons a Fire Elemental, the Dark version summons a Water Elemental. After combat, the elemental will vanish forever.";
		spellDescriptions[1] = "Holds an enemy creature, preventing it from moving or casting spells until the light cycle becomes whatever extreme matches that creature's side. For example, a Light unit will remain held until the changing squares all become light.";
		spellDescriptions[2] = "This spell restores an injured creature to full health. Note that combat damage is always taken from bonus health points first, so a Light unit injured in a battle on a light square might not still be injured after the battle.";
		spellDescriptions[3] = "Teleports a friendly unit to an empty or enemy square. This spell cannot be used to move a unit from or onto a Power Point. Please note that this spell is different to the Wizard and Sorceress 'Teleport' movement ability.";
		spellDescriptions[4] = "This spell allows you to swap the positions of any two creatures, be they friend or foe. The only condition is that neither unit can be standing on a Power Point.";
		spellDescriptions[5] = "Brings any creature back from the dead. After selecting this spell you must first pick the unit you wish to revive, then choose an empty square next to your spell caster to place it in. Units cannot be revived onto Power Points.";
		spellDescriptions[6] = "Inverts the current colour and direction of the light cycle. If the cycle was going towards darkness, it will go towards light instead. A good way to free Imprisoned creatures, or to hold enemy prisoners for longer than is normally possible.";
	}
	
	
	/**
	 * Casts the midlet to Archon, takes its shared fonts and images, builds every button, picks a
	 * random starting cursor sprite, enters the main menu and starts the loop thread.
	 */
	public GameCanvas2( MIDlet midlet ) 
	{
		app = (Archon)midlet;
		setFullScreenMode(true);
		
		bigFont   = Archon.largeFont;
		titleFont = Archon.smallFont;
		bodyFont  = Archon.tinyFont;
		labelFont = Archon.tinyFontAlt;
		
		frameImage = Archon.spriteSheet;
		titleImage = Archon.headersImage;
		coverImage = Archon.splashImage;
		
		// initialise buttons
		creditsButton    = new MenuButton(38,90,100,19,"Credits",bigFont);
		quitButton       = new MenuButton(63,136,50,19,"Quit",bigFont);
		sideButton       = new MenuButton(28,52,70,19,"LIGHT",bigFont);
		firstTurnButton  = new MenuButton(28,93,70,19,"LIGHT",bigFont);
		musicButton      = new MenuButton(38,113,100,19,"Music Off",bigFont);
		okButton         = new MenuButton(124,144,38,19,"OK",bigFont);
		difficultyButton = new MenuButton(28,131,70,19,"MEDIUM",bigFont);
		continueButton   = new MenuButton(38,44,100,19,"Continue",bigFont);
		newGameButton    = new MenuButton(38,67,100,19,"New Game",bigFont);
		summonButton     = new MenuButton(17,44,142,18,"Summon Elemental",titleFont);
		imprisonButton   = new MenuButton(17,66,76,18,"Imprison",titleFont);
		healButton       = new MenuButton(97,66,62,18,"Heal",titleFont);
		teleportButton   = new MenuButton(17,88,68,18,"Teleport",titleFont);
		exchangeButton   = new MenuButton(89,88,70,18,"Exchange",titleFont);
		reviveButton     = new MenuButton(17,110,60,18,"Revive",titleFont);
		shiftTimeButton  = new MenuButton(82,110,76,18,"Shift Time",titleFont);
		cancelButton     = new MenuButton(110,146,53,18,"Cancel",titleFont);
		// Labels are indexed in the order added: musicButton 0 is Music Off and 1 is Music On,
		// matching refreshButtons, which shows 0 when sound is muted.
		musicButton.addLabel("Music On");
		// sideButton labels 0 LIGHT, 1 DARK, 2 RANDOM line up with Archon.sideChoice values tested
		// in drawUnitRoster and the highlight colours.
		sideButton.addLabel("DARK");
		sideButton.addLabel("RANDOM");
		firstTurnButton.addLabel("DARK");
		firstTurnButton.addLabel("RANDOM");
		// difficultyButton labels end up as 0 MEDIUM, 1 HARD, 2 EASY, and Archon.difficulty takes
		// these indexes.
		difficultyButton.addLabel("HARD");
		difficultyButton.addLabel("EASY");		
		
		// okButton shows OK (0) on the info screens and GO (1) on setup.
		okButton.addLabel("GO");		

		// randomize blinking cursor
		if (BattleCanvas.random.nextInt() < 0) blink = true;
		
		// Needs the buttons built first, since it adds them to menuItems and may call selectNext
		// on them.
		setScreen(0);
		
		// initialize variables
		width      = Archon.screenWidth;
		height     = Archon.screenHeight;
	
		// Starts the tick thread, so the canvas animates as soon as it exists.
		start();
	}
	
	// ............................................................ 
	public void refreshButtons()
	{
		// modify the labels of some buttons to match settings etc.
		continueButton.pressed = !Archon.canContinue;
		// The label is set from the mute flag, not toggled, so it stays right even if the flag
		// changed elsewhere.
		if (Archon.soundMuted) musicButton.setLabelIndex(0);
		  else musicButton.setLabelIndex(1);		
		// These label indexes equal the stored setting values directly, for example sideChoice 2
		// shows RANDOM.
		sideButton.setLabelIndex(Archon.sideChoice);
		firstTurnButton.setLabelIndex(Archon.firstTurnChoice);
		difficultyButton.setLabelIndex(Archon.difficulty);
		
		// gray out unavailable spells
		if (BattleCanvas.humanSide==0)
		{
			// Spell slots are in a different order from the buttons: revive reads slot 5, teleport
			// 2, exchange 4, shift time 3, heal 1, summon 6 and imprison 0. A slot holding 20
			// greys the button out, and spellMenuKeyPressed maps buttons back to the same slots.
			if (BattleCanvas.lightSpells[5]==20) reviveButton.pressed = true; else reviveButton.pressed = false;
			if (BattleCanvas.lightSpells[2]==20) teleportButton.pressed = true; else teleportButton.pressed = false;
			if (BattleCanvas.lightSpells[4]==20) exchangeButton.pressed = true; else exchangeButton.pressed = false;
			if (BattleCanvas.lightSpells[3]==20) shiftTimeButton.pressed = true; else shiftTimeButton.pressed = false;
			if (BattleCanvas.lightSpells[1]==20) healButton.pressed = true; else healButton.pressed = false;
			if (BattleCanvas.lightSpells[6]==20) summonButton.pressed = true; else summonButton.pressed = false;
			if (BattleCanvas.lightSpells[0]==20) imprisonButton.pressed = true; else imprisonButton.pressed = false;
		}
		else
		{
			// Same mapping against the dark array, used for any humanSide other than 0.
			if (BattleCanvas.darkSpells[5]==20) reviveButton.pressed = true; else reviveButton.pressed = false;
			if (BattleCanvas.darkSpells[2]==20) teleportButton.pressed = true; else teleportButton.pressed = false;
			if (BattleCanvas.darkSpells[4]==20) exchangeButton.pressed = true; else exchangeButton.pressed = false;
			if (BattleCanvas.darkSpells[3]==20) shiftTimeButton.pressed = true; else shiftTimeButton.pressed = false;
			if (BattleCanvas.darkSpells[1]==20) healButton.pressed = true; else healButton.pressed = false;
			if (BattleCanvas.darkSpells[6]==20) summonButton.pressed = true; else summonButton.pressed = false;
			if (BattleCanvas.darkSpells[0]==20) imprisonButton.pressed = true; else imprisonButton.pressed = false;
		}
	}

	// ............................................................ 
	public void run() 
	{
		// Outer loop lives until shutdown; the inner loop renders while unpaused, and the
		// synchronized block below parks the thread while paused.
		while(!Archon.shutdown)
		{
			while(!paused)
			{
				// Forces a collection when free heap drops under 70000 bytes before rendering a
				// frame.
				if (Runtime.getRuntime().freeMemory() < 70000L) System.gc();
			
				try
				{
					// don't cache the logo screen for too long
					if (showingCover)
					{
						// Timeout is measured from lastPausedTime, so the cover image and logo are
						// released and collected after about four seconds.
						if (System.currentTimeMillis()-lastPausedTime > cacheTimeout)
						{
							showingCover = false;
							coverImage = null;
							Archon.logoImage = null;
							System.gc();
						}
					}
					
					// Checked again because pause can be called during the previous sleep;
					// skipping the frame avoids drawing after hideNotify.
					if((!paused))
					{
						tick();
						repaint();
						// Blocks until paint has run, so each tick is followed by one finished
						// frame before the thread sleeps.
						serviceRepaints();
					}				
					
					// don't sleep if scrolling the credits screen
					if (screen != 72) Thread.sleep(40);
				}
				catch (InterruptedException ie) { }
			}
			
			// Uses the same monitor as paint and wake, so notify in wake can reach this wait.
			synchronized(this)
			{
				try 
				{
					// Asks Archon for a full redraw on the first frame after resuming.
					Archon.redrawAll = true;
					// start() may have cleared paused and notified before this thread got here
					if (paused && !Archon.shutdown) wait();
				}
				catch (InterruptedException ie){ }
			}
		}
		// Reached only after Archon.shutdown is set; drops image references so they can be
		// collected.
		releaseImages();
		System.gc();
	}

	// ............................................................ 
	public void tick()
	{
		// Scrolls on the credits and ending screens. scrollTick starts at 0 and becomes 3, which
		// is above 2, so scrollY rises one pixel on every tick and scrollTick goes back to 0.
		if (screen==72 || screen==120)
		{
			if (!scrollDone) 
			{
				scrollTick+=3;
				if (scrollTick > 2)
				{
					scrollY++;
					scrollTick = 0;
				}
			}
		}
		
		// The ending screen moves on to the credits once its text has scrolled out.
		if (screen==120)
		{
			if (scrollDone) setScreen(72);
		}

		// animTick runs 1, 2, then 3 which resets to 0, so animFrame advances once every three
		// ticks.
		animTick++;
		if (animTick > 2)
		{
			animTick = 0;
		}
		if (animTick == 2)
		{
			animFrame++;
			if (animFrame > 3)
			{
				animFrame = 0;
				// blinkOn flips each time animFrame wraps, that is every twelve ticks; drawScreen
				// uses it to pulse the highlight colour.
				BattleCanvas.blinkOn = !BattleCanvas.blinkOn;
			}
		}
	}

	// ............................................................ 
	public void wake()
	{
		// notify must be called while holding the monitor the run loop waits on.
		synchronized(this) 
		{
			notify();
		}
	}

	// ............................................................ 	
	public void releaseImages()
	{
		// Fonts keep their image objects; only the image references are dropped, so drawing after
		// this would have no images.
		titleImage = null;
		coverImage = null;
		frameImage = null;
		titleFont.image = null;
		bigFont.image = null;
		bodyFont.image = null;
		labelFont.image = null;
		MenuButton.buttonImage = null;
		Archon.hazeImage = null;
	}

	// ............................................................ 
	public synchronized void paint(Graphics g) 
	{
		// Resets any clip left by a previous screen before drawing.
		g.setClip(0,0,width,height);
		// The music timer advances once per painted frame.
		Archon.updateMusicTimer();	
		if (showingSplash)
		{
			// initially display a dark background until splash loaded
			g.setColor(87,64,39);
			g.fillRect(0,0,width,height);
			// While the splash flag is set, nothing else is drawn, not even the background.
			g.drawImage(Archon.logoImage,width/2,height/2,Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		
		if (showingCover)
		{
			// The cover image replaces the whole frame and needs no background.
			g.drawImage(coverImage,0,0,Graphics.LEFT | Graphics.TOP);
			return;
		}

		// Background and the 162-pixel framed panel at (7,7) come first; screens draw on top of
		// them.
		Archon.drawBackground(g);
		drawFrame(g,7,7);
		
		// The cursor sprite alternates with blink between sprites 10 and 9 at (48,181).
		if (blink)
		{
			Archon.drawSprite(g,10,48,181);
		}
		else Archon.drawSprite(g,9,48,181);			
		
		// Screen 444 starts a new game from inside paint instead of drawing a screen.
		if (screen==444) app.startNewGame();
		else drawScreen(g);
	}

	// ............................................................ 
	public static void drawFrame(Graphics g, int x, int y)
	{
		g.setColor(148,142,140);
		g.fillRect(x+2,y+2,158,158);
		g.setColor(218,210,210);
		g.drawLine(x,y,x+161,y);
		g.drawLine(x+1,y+1,x+160,y+1);
		g.drawLine(x,y+1,x,y+161);
		g.drawLine(x+1,y+2,x+1,y+160);
		g.setColor(94,90,102);
		g.drawLine(x+2,y+160,x+161,y+160);
		g.drawLine(x+1,y+161,x+161,y+161);
		g.drawLine(x+161,y+159,x+161,y+1);
		g.drawLine(x+160,y+161,x+160,y+2);	
	}
	
	// ............................................................ 
	public void drawScreen(Graphics g)
	{
		// The credits screen shows header rows 72 to 95 (image y 15-72 = -57), then returns early,
		// skipping the menu buttons and general header below.
		if (screen==72)
		{
			g.setClip(38,15,110,24);
			g.drawImage(titleImage,37,-57,Graphics.LEFT | Graphics.TOP);
			g.setClip(0,0,width,height);
			drawCredits(g);
			titleFont.drawString(g,"Back",4,height-11);
			return;
		}
		if (screen==168)
		{
			bigFont.drawStringCentered(g,"Instructions",0,27,width,0);
			Archon.drawCursor(g,20,40,136);
            // Draws lines that wrapText stored in the font during setScreen(168), so the wrap must
            // happen before this is drawn.
            bodyFont.drawWrappedLines(g,40,38,false);
			BattleCanvas.drawUnit(g,19,13,52,5,animFrame,false);
			BattleCanvas.drawUnit(g,9,13,85,5,animFrame,false);
			titleFont.drawString(g,"Back",4,height-11);
		}
		else if (screen==0)
		{
			// Decorates the highlighted main menu row with a pair of sprites; Quit (4) gets none.
			switch (selected)
			{
				case 0:
					BattleCanvas.drawUnit(g,7,16,44,5,animFrame,false);
					BattleCanvas.drawUnit(g,17,width-33,44,2,animFrame,false);
					break;
				case 1:
					Archon.drawSprite(g,0,18,70);
					Archon.drawSprite(g,1,width-30,70);
					break;
				case 2:
					Archon.drawSprite(g,19,18,93);		
					Archon.drawSprite(g,20,width-31,93);
					break;
				case 3:
					// Picks the sprite pair by the music label shown, not by the mute flag.
					if (musicButton.labelIndex==1)
					{
						Archon.drawSprite(g,15,18,117);
						Archon.drawSprite(g,16,width-30,117);						
					}
					else
					{
						Archon.drawSprite(g,17,18,117);		
						Archon.drawSprite(g,18,width-29,117);						
					}
					break;
			}
		}
		else if (screen==96)
		{
			// Clips the unit portrait to its 18-pixel square so animation frames don't spill over
			// the chevrons.
			g.setClip(22,16,18,18);
			BattleCanvas.drawUnit(g,BattleCanvas.infoUnit,22,16,5,animFrame,false);
			g.setClip(0,0,width,height);		
			g.setColor(255,255,255);
            Archon.drawChevronLeft(g,16,21);
			Archon.drawChevronRight(g,43,21);
			Archon.drawCursor(g,20,40,136);
			titleFont.drawStringCentered(g,BattleCanvas.unitNames[BattleCanvas.infoUnit],4,27,width,0);
            // Shows the description that setScreen(96) or a left/right press wrapped into the
            // font.
            bodyFont.drawWrappedLines(g,15,38,false);
		
			// Units 19 and 9 get no stats block.
			if (BattleCanvas.infoUnit != 19 && BattleCanvas.infoUnit != 9)
			{
				labelFont.drawString( g,"Move: "    ,15,118 );
				labelFont.drawString( g,"Health: "  ,15,129 );
				labelFont.drawString( g,"Attack: "  ,15,140 );
				labelFont.drawString( g,"Side: "    ,15,151 );
				
				// The health row groups unitMaxHealth: below 80 is Weak, below 110 Average,
				// otherwise Tough, so 95 shows Average; unit 16 shows Varies for both health and
				// attack.
				bodyFont.drawString( g,BattleCanvas.unitTagsPlain[BattleCanvas.infoUnit],68,118 );
		
				// health
				if (BattleCanvas.infoUnit==16) bodyFont.drawString( g,"Varies",68,129 );
				else if (BattleCanvas.unitMaxHealth[BattleCanvas.infoUnit] < 80) bodyFont.drawString( g,"Weak",68,129 );
				else if (BattleCanvas.unitMaxHealth[BattleCanvas.infoUnit] < 110) bodyFont.drawString( g,"Average",68,129 );
				else bodyFont.drawString( g,"Tough",68,129 );
			
				// attack type	
				if (BattleCanvas.infoUnit==13 || BattleCanvas.infoUnit==5) bodyFont.drawString( g,"Melee",68,140 );
				else if (BattleCanvas.infoUnit==4 || BattleCanvas.infoUnit==10) bodyFont.drawString( g,"Area",68,140 );
				else if (BattleCanvas.infoUnit==16) bodyFont.drawString( g,"Varies",68,140 );
				else bodyFont.drawString( g,"Ranged",68,140 );
		
				// side
				if (BattleCanvas.infoUnit >= 0 && BattleCanvas.infoUnit <= 7)  bodyFont.drawString( g,"Light",68,151 );
				// Ids 0 to 7 are labelled Light and 10 to 17 Dark; ids outside both ranges get no
				// side text.
				if (BattleCanvas.infoUnit >= 10 && BattleCanvas.infoUnit <= 17)  bodyFont.drawString( g,"Dark",68,151 );
			}
		}		
		else if (screen==144)
		{
			Archon.drawCursor(g,20,40,136);
			g.setClip(0,0,width,height);		
			g.setColor(255,255,255);
			Archon.drawChevronLeft(g,22,22);
			Archon.drawChevronRight(g,151,22);
			// Titles are in the same order as spellDescriptions, so both follow spellIndex.
			switch (spellIndex)
			{
				case 0: titleFont.drawStringCentered(g,"Summon Elemental",0,27,width,0);
						break;
				case 1: titleFont.drawStringCentered(g,"Imprison",0,27,width,0);
						break;
				case 2: titleFont.drawStringCentered(g,"Heal",0,27,width,0);
						break;
				case 3: titleFont.drawStringCentered(g,"Teleport",0,27,width,0);
						break;
				case 4: titleFont.drawStringCentered(g,"Exchange",0,27,width,0);
						break;
				case 5: titleFont.drawStringCentered(g,"Revive",0,27,width,0);
						break;
				case 6: titleFont.drawStringCentered(g,"Shift Time",0,27,width,0);
						break;
			}
		    bodyFont.drawWrappedLines(g,15,38,false);		
		}
		
		else if (screen==48)
		{
			// Row labels line up with the side, first turn and difficulty buttons; drawUnitRoster
			// fills the right column.
			titleFont.drawString(g,"Player is:" ,14,40);					
			titleFont.drawString(g,"First turn:" ,14,81);					
			titleFont.drawString(g,"Difficulty:" ,14,120);					
			drawUnitRoster(g);
		}
		else if (screen==24)
		{
			if (pickingTarget)
			{
				// Shows the fallen unit currently chosen for Revive, with chevrons for cycling and
				// its name below.
				if (BattleCanvas.humanSide==0) BattleCanvas.drawUnit(g,BattleCanvas.fallenUnits[targetIndex],45,133,5,animFrame,false);
				else BattleCanvas.drawUnit(g,BattleCanvas.fallenUnits[targetIndex],45,133,2,animFrame,false);
				g.setColor(255,255,255);
				Archon.drawChevronLeft(g,39,139);
				Archon.drawChevronRight(g,67,139);
				bodyFont.drawStringCentered(g,BattleCanvas.unitNames[BattleCanvas.fallenUnits[targetIndex]],17,150,77,13);
			}
			titleFont.drawString(g,"Info",width-33,height-11);
		}

		// Copies a 110 by 24 band of titleImage: with screen 48 the image sits at y -33, so rows
		// 48 to 71 show inside the clip at y 15.
		if (screen != 120) 
		{
			g.setClip(38,15,110,24);
			g.drawImage(titleImage,37,15-screen,Graphics.LEFT | Graphics.TOP);
			g.setClip(0,0,width,height);		
		}
		else
		{
			titleFont.drawString(g,"Menu",4,height-11);			
			// Widened only for the win, lose and draw words, and undone at the end of this branch,
			// since the font is shared.
			bigFont.charSpacing += 3;
			if (BattleCanvas.humanWon && BattleCanvas.humanSide == 0)
			{
				// The side 0 ending panel sits at x 93, and YOU WIN goes in the left column at x
				// 17; side 1 mirrors this.
				Archon.drawEndingPanel(g,93,17,0);
				Archon.drawSprite(g,2,40,84);				
				bigFont.drawStringCentered(g,"YOU",17,23,65,31 );
				bigFont.drawStringCentered(g,"WIN",17,42,65,31 );
			}
			else if (BattleCanvas.humanWon && BattleCanvas.humanSide==1)
			{
				Archon.drawEndingPanel(g,17,17,1); 
				Archon.drawSprite(g,3,40,84);				
				bigFont.drawStringCentered(g,"YOU",93,23,65,31 );
				bigFont.drawStringCentered(g,"WIN",93,42,65,31 );
			}
			else if (BattleCanvas.computerWon && BattleCanvas.computerSide==0)
			{
				Archon.drawEndingPanel(g,93,17,0); 
				Archon.drawSprite(g,2,40,84);				
				bigFont.drawStringCentered(g,"YOU",17,23,65,31 );
				bigFont.drawStringCentered(g,"LOSE",17,42,65,31 );
			}
			else if (BattleCanvas.computerWon && BattleCanvas.computerSide==1)
			{
				Archon.drawEndingPanel(g,17,17,1); 
				Archon.drawSprite(g,3,40,84);				
				bigFont.drawStringCentered(g,"YOU",93,23,65,31 );
				bigFont.drawStringCentered(g,"LOSE",93,42,65,31 );
			}
			else if (BattleCanvas.gameDrawn)
			{
				Archon.drawEndingPanel(g,58,17,2);
				bigFont.drawStringCentered(g,"DRAW",0,82,182,18 );
				// Each caster sprite is drawn only while its side's caster column and row are both
				// above -1; the Light caster is read from the human when humanSide is 0, otherwise
				// from the computer.
				if (((BattleCanvas.humanSide == 0) && ((BattleCanvas.humanCasterCol > -1) && (BattleCanvas.humanCasterRow > -1)))||((BattleCanvas.humanSide != 0) && ((BattleCanvas.computerCasterCol > -1) && (BattleCanvas.computerCasterRow > -1)))) BattleCanvas.drawUnit(g,7,25,36,13,1, false);
				if (((BattleCanvas.humanSide == 1) && ((BattleCanvas.humanCasterCol > -1) && (BattleCanvas.humanCasterRow > -1)))||((BattleCanvas.humanSide != 1) && ((BattleCanvas.computerCasterCol > -1) && (BattleCanvas.computerCasterRow > -1)))) BattleCanvas.drawUnit(g,17,width-47,36,10,1,false);
			}
			bigFont.charSpacing -= 3;
            drawEndingText(g);	
		}			
			
		// Screens with no buttons, such as the ending screen, return here without a highlight box
		// or Back label.
		int count = menuItems.size();
		
		if (count == 0) return;		
		
		for (int i=0; i<count; i++)
		{
			((MenuButton)menuItems.elementAt(i)).draw(g);
			g.setClip(0,0,width,height);		
		}			
		
		// setScreen keeps selected within menuItems, so this lookup assumes a valid index.
		MenuButton selectedButton = (MenuButton)menuItems.elementAt(selected);

		// Menus take the highlight colour from the side setting; the battle overlays 24 and 96 use
		// the side the human is playing.
		if (! ((screen==24) || (screen==96)))  
		{ // Used to distinguish between menus and battle screen
			if (Archon.sideChoice == 0)
			{ 	// yellowish colour
				// While blinkOn is set the colour darkens with animFrame: frame 3 gives
				// (140,140,0) against the base (200,200,0).
				if (BattleCanvas.blinkOn) g.setColor(200-20*animFrame,200-20*animFrame,0);
				else g.setColor(200,200,0);
			}
			else 
			{
				if (Archon.sideChoice == 1)
				{ 	// purplish colour
					// Frame 3 gives (161,14,161) from the base (230,20,230).
					if (BattleCanvas.blinkOn) g.setColor(230-23*animFrame,20-2*animFrame,230-23*animFrame);
					else g.setColor(230,20,230);
				}
				else
				{
					// Used for sideChoice 2 (RANDOM); frame 3 gives (58,112,180).
					if (BattleCanvas.blinkOn) g.setColor(82-8*animFrame,157-15*animFrame,255-25*animFrame);
					else g.setColor(82,157,255);	
				}
			}
		}
		else
		{
			if (BattleCanvas.humanSide == 0)
			{
				if (BattleCanvas.blinkOn) g.setColor(200-20*animFrame,200-20*animFrame,0);
				else g.setColor(200,200,0);
			}
			else if (BattleCanvas.humanSide == 1)
			{
				if (BattleCanvas.blinkOn) g.setColor(230-23*animFrame,20-2*animFrame,230-23*animFrame);
				else g.setColor(230,20,230);
			}
			else
			{
				if (BattleCanvas.blinkOn) g.setColor(82-8*animFrame,157-15*animFrame,255-25*animFrame);
				else g.setColor(82,157,255);	
			}
		}
				
												
		// draw coloured box around selected item
		g.drawRect(selectedButton.x-1,selectedButton.y-1,selectedButton.width+1,selectedButton.height+1);

		// Screen 0 never shows Back, and neither does screen 999.
		if (screen != 0 && screen != 999) // no back button on the main menu 					
			titleFont.drawString(g,"Back",4,height-11);					
	}
	
	// ............................................................ 
	public void setScreen(int screenIndex)
	{
		// Any screen change drops revive target picking and resets its index.
		Archon.redrawBottom = true;
		pickingTarget       = false;
		targetIndex         = 0;
		
		// previousScreen is written before the 999 check, so a failed return must restore it.
		previousScreen = screen; 
		screen = screenIndex; 
				
		// 999 returns to the game
		if (screenIndex == 999)
		{
			// Without a game in progress the screen stays as it was, and previousScreen becomes
			// 999.
			if (Archon.gameInProgress) 
			{
				app.openGame();  				
			}
			else
			{
				screen         = previousScreen;
				previousScreen = 999;
			}
			return;
		}
		
		// Flips the cursor sprite on each real screen change.
		blink = !blink;

		// From here every screen starts with a fresh button list and selected 0 unless a case
		// below changes it.
		menuItems.removeAllElements();		
		selected = 0;

		switch (screenIndex)
		{
			case 0:
				// Coming back from setup leaves New Game highlighted.
				if (previousScreen == 48)	selected = 1;	
				menuItems.addElement(continueButton);
				menuItems.addElement(newGameButton);
				menuItems.addElement(creditsButton);
				menuItems.addElement(musicButton);
				menuItems.addElement(quitButton);
				// Leaving the credits or ending restarts the menu track; returning from the game
				// only queues it.
				if (previousScreen == 72 || previousScreen == 120) Archon.playTrack(0,600);								
				if (previousScreen == 999) Archon.pendingTrack = 0;
				break;
				
			// Credits start unscrolled with track 2.
			case 72:
				scrollY = 0;
				scrollDone = false;
				Archon.playTrack(2,0);
				break;
				

			case 48:
				menuItems.addElement(sideButton);
				menuItems.addElement(firstTurnButton);
				menuItems.addElement(difficultyButton);
				okButton.setLabelIndex(1);
				menuItems.addElement(okButton);
				// New positions are rolled each time setup opens with RANDOM chosen.
				if (Archon.sideChoice == 2) placeQuestionMarks();
				// Setup opens with the OK button (index 3) highlighted.
				selected = 3;
				break;
				
			case 96:
				okButton.setLabelIndex(0);
				menuItems.addElement(okButton);
				// Wraps the unit text to 148 pixels into the font for drawScreen to draw.
				bodyFont.wrapText(BattleCanvas.unitDescriptions[BattleCanvas.infoUnit],148);
                break;

			case 144:
				okButton.setLabelIndex(0);
				menuItems.addElement(okButton);
				bodyFont.wrapText(spellDescriptions[spellIndex],148);
				break;
				
			case 168:			
				okButton.setLabelIndex(0);
				menuItems.addElement(okButton);
				// The rules text depends on the side chosen and is wrapped to 121 pixels to leave
				// the left strip for the two unit sprites.
				if (Archon.sideChoice == 1) bodyFont.wrapText("Control all 5 Power Points to win the game. \n \nDark creatures are stronger on dark squares and vice versa. Some squares " +
				                                                  "change colour over time. \n ",121);
				else bodyFont.wrapText("Control all 5 Power Points to win the game. \n \nLight creatures are stronger on light squares and vice versa. Some squares " +
				                       "change colour over time. \n ",121);				
				break;
							
			case 24:
				// Counts every opening of the spell menu.
				BattleCanvas.spellMenuCount++;
				menuItems.addElement(summonButton);
				menuItems.addElement(imprisonButton);
				menuItems.addElement(healButton);
				menuItems.addElement(teleportButton);
				menuItems.addElement(exchangeButton);
				menuItems.addElement(reviveButton);
				menuItems.addElement(shiftTimeButton);
				menuItems.addElement(cancelButton);
				// Returning from spell info reselects the spell that was viewed; otherwise Cancel
				// (index 7) is highlighted.
				if (previousScreen == 144)
					selected = spellIndex;
				else
					selected = 7;
				break;			


			// The ending text scrolls from the bottom of its window, so the scroll state is reset.
			case 120:				
				scrollY = 0;
				scrollDone = false;				
				String countText = null;
				// Under 14 turns the count is prefixed, for example 9 turns reads "only 9".
				if (BattleCanvas.turnsPlayed < 14) countText = "only " + BattleCanvas.turnsPlayed;
				  else countText = "" +  BattleCanvas.turnsPlayed;
				// textHeight keeps the wrapped height so drawEndingText can tell when scrolling is
				// done.
				if (BattleCanvas.humanWon) textHeight = bodyFont.wrapText("You win after " + countText + " turns. \n\n " + getOutcomeText(),width-30);					
				else if (BattleCanvas.computerWon) textHeight = bodyFont.wrapText("The enemy wins after " + countText + " turns. \n\n " + getOutcomeText(),width-30);					
				else textHeight = bodyFont.wrapText("You draw the game after " + countText + " turns. \n\n " + getOutcomeText(),width-30);					
				Archon.playTrack(2,1500);					
				break;
		}
		
		refreshButtons();
		// Moves the selection off a greyed-out default, for example from Continue to New Game when
		// no game can be continued.
		if (menuItems.size() != 0) while (((MenuButton)menuItems.elementAt(selected)).pressed)	selectNext();
	}

	// ............................................................ 
	public String getOutcomeText()
	{
		// The outcome is the winner's side, or 2 for a draw. A computer win as side 1 against a
		// human on side 0 at difficulty 1 reads endingTexts[1][0][1].
		int outcomeIndex = 0;
		
		if (BattleCanvas.humanWon) outcomeIndex = BattleCanvas.humanSide;
		else if (BattleCanvas.computerWon) outcomeIndex = BattleCanvas.computerSide;
		else outcomeIndex = 2;
		
		return(endingTexts[outcomeIndex][BattleCanvas.humanSide][Archon.difficulty]);
	}

	// ............................................................ 
	public void drawEndingText(Graphics g)
	{
		// The text starts at y 163 and rises one pixel per scrollY step inside the 61-pixel window
		// at y 102.
		int txtY = 163-scrollY;
		g.setClip(9,102,width-20,61);
		// BitmapFont keeps its own static clip, which must be set along with the Graphics clip and
		// reset afterwards.
		BitmapFont.setClip(9,102,width-20,61);
		// Done when txtY < -(textHeight - 82): with textHeight 300 that is txtY below -218, which
		// happens once scrollY exceeds 381.
		if (txtY < -(textHeight - 102 + 20)) scrollDone = true;
		bodyFont.drawWrappedLines(g,17,txtY,true);
		g.setClip(0,0,width,height);		
		BitmapFont.setClip(0,0,Archon.screenWidth,Archon.screenHeight);
	}

	// ............................................................ 
	public void drawCredits(Graphics g)
	{
		// Each txtY+=10 runs before its draw, so every line sits 10 pixels below the last, and
		// each section adds 20 extra.
		int txtY = 163-scrollY;
		Archon.drawCursor(g,20,40,136);
		g.setClip(10,45,width-20,118);
		BitmapFont.setClip(10,45,width-20,118);
		
		
		// Names are drawn with one extra pixel of spacing, undone before the sprite below.
		bodyFont.charSpacing++;
		
		titleFont.drawStringCentered(g,"Production:",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Alex Morgan",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Sam Taylor",0,txtY+=10,width,0);
		txtY+=20;
		
		titleFont.drawStringCentered(g,"Artwork:",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Chris Bell",0,txtY+=10,width,0);
		txtY+=20;

		titleFont.drawStringCentered(g,"Music:",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Pat Lane",0,txtY+=10,width,0);
		txtY+=20;

		titleFont.drawStringCentered(g,"Development:",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Robin Gray",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Jamie Ford",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Casey Reed",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Drew Hart",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Lee Porter",0,txtY+=10,width,0);
		txtY+=20;

		titleFont.drawStringCentered(g,"Testing:",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Kim Walsh",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Max Fisher",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Jo Baker",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Terry Stone",0,txtY+=10,width,0);
		txtY+=20;

		titleFont.drawStringCentered(g,"Special Thanks To:",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"Quinn Marsh",0,txtY+=10,width,0);
		txtY += 40;

		bodyFont.drawStringCentered(g,"© 2005 SAMPLE STUDIOS",0,txtY+=10,width,0);
		bodyFont.drawStringCentered(g,"www.studio.example",0,txtY+=10,width,0);
		bodyFont.charSpacing--;
		
		txtY+=30;
		// The closing sprite is clipped to the same scroll window as the text.
		Archon.drawSpriteClipped(g,23,12,txtY,0,45,width,118);
		txtY+=44;		

		// Done once the bottom of the whole block, 44 pixels under the sprite's top, rises above y
		// 148.
		if (txtY < 148) scrollDone = true;
		g.setClip(0,0,width,height);		
		BitmapFont.setClip(0,0,Archon.screenWidth,Archon.screenHeight);
	}

	// ............................................................ 
	public void drawUnitRoster(Graphics g)
	{
		// Draws the chosen side's units in a 1-2-2-2-1 diamond at x 117: rows 18 pixels apart,
		// with single units centred at x+9.
		if (Archon.sideChoice == 0) {
                    int x=117;
                    int y=45;

                    BattleCanvas.drawUnit(g,7,x+9,y, 5, animFrame, false);
                    y+=18;
                    BattleCanvas.drawUnit(g,1,x,y, 5, animFrame, false);
                    BattleCanvas.drawUnit(g,4,x+18,y, 5, animFrame, false);
                    y+=18;
                    BattleCanvas.drawUnit(g,2,x,y, 5, animFrame, false);
                    BattleCanvas.drawUnit(g,6,x+18,y, 5, animFrame, false);
                    y+=18;
                    BattleCanvas.drawUnit(g,0,x,y, 5, animFrame, false);
                    BattleCanvas.drawUnit(g,3,x+18,y, 5, animFrame, false);
                    y+=18;
                    BattleCanvas.drawUnit(g,5,x+9,y, 5, animFrame, false);
                }
                else if (Archon.sideChoice == 1) {
                    int x=117;
                    int y=45;

                    BattleCanvas.drawUnit(g,17,x+9,y, 2, animFrame, false);
                    y+=18;
                    BattleCanvas.drawUnit(g,12,x,y, 2, animFrame, false);
                    BattleCanvas.drawUnit(g,16,x+18,y, 2, animFrame, false);
                    y+=18;
                    BattleCanvas.drawUnit(g,11,x,y, 2, animFrame, false);
                    BattleCanvas.drawUnit(g,15,x+18,y, 2, animFrame, false);
                    y+=18;
                    BattleCanvas.drawUnit(g,14,x,y, 2, animFrame, false);
                    BattleCanvas.drawUnit(g,10,x+18,y, 2, animFrame, false);
                    y+=18;
                    BattleCanvas.drawUnit(g,13,x+9,y, 2, animFrame, false);
                }
                else if (sideButton.labelIndex == 2) {
                    for (int i=0; i < questionMarkX.length; i++)
                            bodyFont.drawString(g,"?",questionMarkX[i],questionMarkY[i]);
                }
       
	}

	// ............................................................ 
	protected void keyPressed(int keyCode)
	{
		lastKey = keyCode;
		
		// Any of the listed keys dismisses the cover and frees its images; other keys fall through
		// to the normal handling.
		if (showingCover)
		{
			if (keyCode==Archon.keySoftRight || keyCode==Archon.keySoftLeft || keyCode==Archon.keyFire || keyCode==KEY_NUM5)
			{
				showingCover = false;
				coverImage = null;
				Archon.logoImage = null;
				System.gc();
				repaint();
				serviceRepaints();
				return;
			}
		}
		
		// On the credits the soft keys and fire return to the main menu.
		if (screen==72)
		{
			if (keyCode==Archon.keySoftRight || keyCode==Archon.keySoftLeft || keyCode==Archon.keyFire || keyCode==KEY_NUM5)
			{
				setScreen(0);
				repaint();
				serviceRepaints();
				return;
			}
		}

		// start the game from the instructions screen	
		if (screen==168)
		{
			// Fire on the instructions starts the game directly; soft-left goes back to setup.
			if (keyCode==Archon.keyFire || keyCode==KEY_NUM5)
			{
				app.startNewGame();
				return;
			}
			else if (keyCode==Archon.keySoftLeft)
			{
				setScreen(48);
				return;
			}
		}
		
		// if the player is slecting a suitable target unit
		if (screen==24)
		{
			// The spell menu handles every key itself.
			spellMenuKeyPressed(keyCode);
			return;
		}
		
		// if the game is over pressing back will restart the game
		if (screen==120)
		{
			// Soft-left on the ending screen resets the battle, saves that fresh state and
			// disables Continue before the main menu is shown.
			if (keyCode==Archon.keySoftLeft)
			{
				Archon.gameScreen.resetGame();
				Archon.gameScreen.saveGameState();
				Archon.canContinue = false;
				setScreen(0);
				
				repaint();
				serviceRepaints();			
				return;
			}
		}		

		// Down and up move through menuItems, skipping greyed buttons and wrapping at the ends.
		if (keyCode == Archon.keyDown || keyCode == KEY_NUM8) selectNext();	        		
        else if (keyCode == Archon.keyUp || keyCode == KEY_NUM2) selectPrev();

        else if (keyCode == Archon.keySoftLeft)
		{
			// Soft-left on the main menu returns to a running game; setup always goes back to the
			// main menu, and other screens to previousScreen.
			if (screen==0) setScreen(999);
			else
			{
				if (screen==48) setScreen(0);
				else setScreen(previousScreen);
			}
		}
		
        else if (keyCode == Archon.keyFire || keyCode == KEY_NUM5)
		{
			// Fire acts per screen; spell info returns to where it was opened from.
			switch (screen)
			{
				case 0: selectMain();
						  break;
				case 48: selectSetup();
						   break;
				case 96: app.openGame();
							   break;
				case 144: setScreen(previousScreen);
						   break;
			}
		}
		
        else if (keyCode == Archon.keyLeft || keyCode == KEY_NUM4)
		{
			// Unit info cycles ids 0 to 19, wrapping at both ends and skipping 8 and 18: left from
			// 9 lands on 8, which becomes 7.
			if (screen==96) 
			{
				if (BattleCanvas.infoUnit > 0) BattleCanvas.infoUnit--;
				else  BattleCanvas.infoUnit = 19;
				
				if (BattleCanvas.infoUnit==8) BattleCanvas.infoUnit = 7;
				if (BattleCanvas.infoUnit==18) BattleCanvas.infoUnit = 17;
				// Re-wraps the new unit's description so drawScreen shows it.
				bodyFont.wrapText(BattleCanvas.unitDescriptions[BattleCanvas.infoUnit],148);
			}
			else
			if (screen==48)
			{
				// On setup left moves from OK to Difficulty, and right always jumps to OK.
				if (selected == 3)	selected--;						
			}
			else 
			if (screen==144)
			{
				// Spell info cycles 0 to 6 with wrap-around.
				spellIndex--;
				if (spellIndex < 0) spellIndex = 6;
				bodyFont.wrapText(spellDescriptions[spellIndex],148);
			}
		}
		
        else if (keyCode == Archon.keyRight || keyCode == KEY_NUM6)
		{
			if (screen==96) 
			{				
				if (BattleCanvas.infoUnit < 19) BattleCanvas.infoUnit++;
				else BattleCanvas.infoUnit = 0;	
				if (BattleCanvas.infoUnit==8) BattleCanvas.infoUnit = 9;
				if (BattleCanvas.infoUnit==18) BattleCanvas.infoUnit = 19;
				bodyFont.wrapText(BattleCanvas.unitDescriptions[BattleCanvas.infoUnit],148);
			}
			else
			if (screen==48)
			{
				selected = 3;
			}
			else 
			if (screen==144)
			{
				spellIndex++;
				if (spellIndex > 6) spellIndex = 0;
				bodyFont.wrapText(spellDescriptions[spellIndex],148);
			}
		}				
			
		repaint();
		serviceRepaints();
	}

	// ............................................................ 
	private void selectMain()
	{
		// Cases follow the order setScreen(0) added the buttons: Continue, New Game, Credits,
		// Music, Quit.
		switch(selected)
		{
			case 0: 
				app.openGame();
				break;
			
			case 1: 
				setScreen(48);
				break;
				
			case 2:
				setScreen(72);
				break;
				
			case 3: 
				// The label and the mute flag are toggled together.
				musicButton.nextLabel();
				Archon.soundMuted = !Archon.soundMuted;
				// Unmuting switches to track 0; muting stops and frees all three music players.
				if (!Archon.soundMuted) Archon.switchTrack(0);
				else
				{
					Archon.stopAndFree(Archon.menuMusic);
					Archon.stopAndFree(Archon.emeldaMusic);
					Archon.stopAndFree(Archon.persianMusic);
				}
				blink = !blink;
				break;
	
			case 4: 
				// save the game before quitting
				if ((musicButton.labelIndex == 0 && Archon.soundMuted)||(musicButton.labelIndex == 1 && !Archon.soundMuted))
					if (Archon.canContinue) Archon.gameScreen.saveGameState();
				// Setting paused first lets the render loop stop before the midlet is destroyed.
				paused = true;
				app.shutdownResources();
				app.notifyDestroyed();
				break;					
		}
	}

	// ............................................................ 
	private void spellMenuKeyPressed(int key)
	{		
		// Buttons form a grid: Summon (0) alone, then Imprison/Heal (1,2), Teleport/Exchange
		// (3,4), Revive/Shift Time (5,6), and Cancel (7).
		MenuButton selectedButton = (MenuButton)menuItems.elementAt(selected);		

		int selectionStep = 0;
		
		
		// Down keeps the column: summon and shift time step 1, Cancel wraps to 0, others step 2,
		// so Imprison 1 goes to Teleport 3.
		if (key == Archon.keyDown || key == KEY_NUM8) 
		{
			// Moving up or down abandons revive target picking.
			if (pickingTarget) pickingTarget = false;
			
			// down
			if (selectedButton == summonButton || selectedButton == shiftTimeButton) selectionStep = 1; 
			else if (selectedButton == cancelButton) selected = 0; 
			else selectionStep=2;
		}
					
		else if (key == Archon.keyUp || key == KEY_NUM2)
		{
			// Up mirrors down: Summon wraps to Cancel, Cancel and Imprison step back 1, others
			// step 2, so Heal 2 goes to Summon 0.
			if (pickingTarget) pickingTarget = false; 
			
			// up
			if (selectedButton == summonButton) selected = 7; 
			else if (selectedButton == cancelButton || selectedButton == imprisonButton) selectionStep = -1;
			else selectionStep=-2;
		}
		
		else if (key == Archon.keyLeft || key == KEY_NUM4)
		{
			// Left only moves from a right-hand button or Cancel; right only from a left-hand one.
			if (!pickingTarget)
			{
				// move left
				if (selected==2 || selected==4 || selected==6 || selected==7) selectionStep = -1; 
			}
			else
			{
				// Cycles back through fallen units, skipping entries equal to 20; from index 0 it
				// wraps to the last entry not equal to 20.
				if (targetIndex > 0) 
				{
					do 
					{
						targetIndex--;
					}
					while (BattleCanvas.fallenUnits[targetIndex]==20);
				}
				else
				{	
					targetIndex = BattleCanvas.fallenUnits.length-1;
					while (BattleCanvas.fallenUnits[targetIndex]==20) targetIndex--;					
				}
			}
		}
		
		else if (key == Archon.keyRight || key == KEY_NUM6)
		{
			if (!pickingTarget)
			{
				// move right
				if (selected==1 || selected==3 || selected==5) selectionStep = 1;
			}
			else
			{
				// Moving right treats the first 20 reached as the end of the list and goes back to
				// index 0.
				if (targetIndex < BattleCanvas.fallenUnits.length-1) 
				{
					targetIndex++;
					if (BattleCanvas.fallenUnits[targetIndex]==20) targetIndex = 0;
				}
				else 
				{
					targetIndex = 0;
					while (BattleCanvas.fallenUnits[targetIndex]==20) targetIndex ++;
				}
			}			
		}
						
		else if (key == Archon.keyFire || key == KEY_NUM5)
		{
			// Confirms the revive target: records the unit, selects spell slot 5, returns to the
			// game, then casts.
			if (pickingTarget)
			{
				BattleCanvas.humanReviveUnit = BattleCanvas.fallenUnits[targetIndex];
				BattleCanvas.selectedSpell = 5;
				// spellRenewPending is true only for the duration of the setScreen(999) call and
				// cleared before the cast.
				BattleCanvas.spellRenewPending = true;
				setScreen(999);
				// reset spellRenewPending after setScreen(999)
				BattleCanvas.spellRenewPending = false;
				Archon.gameScreen.castSelectedSpell();
				return;
			}

			// do not cast spell if pending cast is aborted by spell cancel
			if (menuItems.elementAt(selected) == cancelButton)
			{
				BattleCanvas.spellRenewPending = false;
				BattleCanvas.spellCancelled  = true;			
				BattleCanvas.unitSelected = false;
				setScreen(999);			
				return;
			}
			
			// do not cast spell if the button is grayed out
			if (!((MenuButton)menuItems.elementAt(selected)).pressed)
			{
				// cast a spell if it can be cast
				BattleCanvas.selectedSpell = 20;					
				switch (selected)
				{
					// Button positions map to spell slots in the same way refreshButtons reads
					// them.
					case 0: BattleCanvas.selectedSpell = 6;
							break;
					case 1: BattleCanvas.selectedSpell = 0;
							break;
					case 2: BattleCanvas.selectedSpell = 1;
							break;				
					case 3: BattleCanvas.selectedSpell = 2;
							break;								
					case 4: BattleCanvas.selectedSpell = 4;
							break;								
					// With a revive unit available, fire toggles target picking; otherwise the
					// cast is cancelled with a message.
					case 5: if (BattleCanvas.humanReviveUnit != 20) pickingTarget = !pickingTarget;
							else 
							{
								BattleCanvas.castPending = false;
								BattleCanvas.spellRenewPending = false;
								BattleCanvas.spellCancelled  = true;			
								BattleCanvas.unitSelected = false;
								BattleCanvas.showMessage("Nothing to revive");
								setScreen(999);							
							}
							break; 				
					case 6: BattleCanvas.selectedSpell = 3;
							break;
				}
				// Uses the same set, return and clear sequence as the revive cast above.
				if (BattleCanvas.selectedSpell != 20)
				{
					// cast the selected spell
					BattleCanvas.spellRenewPending = true;
					setScreen(999);			
					BattleCanvas.spellRenewPending = false;
					Archon.gameScreen.castSelectedSpell();
					return;
				}
			}
		}			
		else if (key == Archon.keySoftLeft )
		{
			// Soft-left aborts the spell choice entirely.
			BattleCanvas.castPending        = false;
			BattleCanvas.spellRenewPending = false;
			BattleCanvas.spellCancelled  = true;			
			BattleCanvas.unitSelected = false;
			setScreen(999);			
			return;
		}
		else if (key == Archon.keySoftRight )
		{
			// Soft-right opens help for the highlighted spell, since spellIndex already follows
			// selected.
			BattleCanvas.unitSelected = false;
			setScreen(144);			
			return;
		}		
																													
		// The step is applied only after the key cases, so keys that set selected directly keep
		// that value.
		if (selectionStep != 0)
			selected += selectionStep;
		
		// Cancel leaves spellIndex on the last spell highlighted.
		if (selected != 7) spellIndex = selected;

		repaint();
		serviceRepaints();
	}

	// ............................................................ 
	private void selectSetup()
	{
		// Cases follow the setup order: side, first turn, difficulty, then OK.
		switch(selected)
		{
			case 0: 
				// Cycles the label and stores its index as the setting, then rebuilds or clears
				// the question marks.
				sideButton.nextLabel();
				Archon.sideChoice = sideButton.labelIndex;
				blink = !blink;
				if (sideButton.labelIndex == 2) placeQuestionMarks();
				else
				{
					questionMarkX = null;
					questionMarkY = null;
				}
				break;
			case 1: 
				firstTurnButton.nextLabel();
				Archon.firstTurnChoice = firstTurnButton.labelIndex;
				blink = !blink;
				break;
			case 2:
				difficultyButton.nextLabel();
				Archon.difficulty = difficultyButton.labelIndex;
				blink = !blink;
				break;
			// A BattleCanvas.flag below 124 shows the instructions first; otherwise the game
			// starts at once.
			case 3:
				// go to the instructions screen, else start the game
				if (BattleCanvas.flag < 124) setScreen(168);
				else app.startNewGame();
		}
	}

	// ............................................................ 
	protected void selectPrev() 
	{
		// Wraps at the top and skips greyed buttons, giving up after size+1 steps so that an
		// all-greyed list cannot loop forever here.
		if (menuItems.size() == 0) return;
		int i = 0;		
		do
		{
			if (selected > 0) selected--;
			else selected = menuItems.size()-1;
			i++;			
		}
		while (((MenuButton)menuItems.elementAt(selected)).pressed && i<=menuItems.size());
	}

	// ............................................................ 
	protected void selectNext()
	{
		// Same as selectPrev, moving forward and wrapping to 0.
		if (menuItems.size() == 0) return;
		int i = 0;		
		do
		{
			if (selected < menuItems.size()-1) selected++;
			else selected = 0;
			i++;
		}
		while (((MenuButton)menuItems.elementAt(selected)).pressed && i<=menuItems.size());
	}
	
	// ............................................................ 
	protected void hideNotify()
	{ 
		// Pauses rendering before the midlet's own pause handling.
		pause(); 	
		app.pauseApp();
	}

	// ............................................................ 
	protected void showNotify() 
	{
		// Resumes the loop and asks for a frame right away.
		start();
		repaint();
	}

	// ............................................................ 
	public void start()
	{
		// paused is cleared before wake, so the woken thread sees it false and leaves its wait.
		if (Runtime.getRuntime().freeMemory() < 70000L) System.gc();
		paused = false;
		// The first call creates and starts the thread; later calls only notify the waiting loop.
		if (null == thread)
		{
			thread = new Thread(this);
			thread.start();
		}
		else wake();
	}

	// ............................................................ 
	public void pause()
	{
		// Only sets the flag; the loop stops after its current frame.
		paused = true;
	}
	
	// ............................................................ 
	private void placeQuestionMarks() 
	{
		// Draws 4 or 5 marks, each at x from 132 to 151 and y from 43 to 127.
		int count = 4 + Math.abs(BattleCanvas.random.nextInt()) % 2;
		int yPos = 43;
		questionMarkX = new int[count];
		questionMarkY = new int[count];
		int xPos = 132;
		for (int i=0; i< count; i++) 
		{
			questionMarkX[i] = xPos + Math.abs(BattleCanvas.random.nextInt()) % 20;
			questionMarkY[i] = yPos + Math.abs(BattleCanvas.random.nextInt()) % 85;
		}
	}
}
