import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet in MicroEmulator without a window and presses its keys. */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts Archon and waits for the cover picture. */
	static void start()
	{
		Headless.main(new String[] {"--usesystemclassloader", "Archon"});
		waitUntil("the cover", () -> GameCanvas2.showingCover);
	}

	static void press(int... keys)
	{
		for (int key : keys)
		{
			MIDletBridge.getMIDletAccess(GameCanvas2.app).getDisplayAccess().keyPressed(key);
			MIDletBridge.getMIDletAccess(GameCanvas2.app).getDisplayAccess().keyReleased(key);
			pause(150);
		}
	}

	static void waitUntil(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60000L;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(50);
		}
	}

	static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ignored) {}
	}

	/** From the cover: New Game, GO, OK on the instructions, then waits for the pieces to slide in. */
	static void newGame()
	{
		press(FIRE);
		waitUntil("the main menu", () -> !GameCanvas2.showingCover && GameCanvas2.screen == 0);
		press(FIRE, FIRE);
		waitUntil("the instructions", () -> GameCanvas2.screen == 168);
		press(FIRE);
		waitUntil("the board", () -> Archon.currentScreen == Archon.gameScreen && BattleCanvas.screenState == 20);
	}
}
