/*
 * Drives the main menu and the new-game setup with key presses and checks the state held by
 * GameCanvas2 and Archon. choose cycles a setup button's label with fire. The setup tests start a
 * game, check its sides, first turn and difficulty, and then leave the board so the main menu is
 * back for the next test.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest
{
	@BeforeClass
	public static void start()
	{
		Phone.start();
		Phone.mainMenu();
	}


	/** Cycles the selected setup button with fire until it shows the label. */
	private static void choose(MenuButton button, String label)
	{
		assertEquals(button, GameCanvas2.menuItems.elementAt(GameCanvas2.selected));
		// At most three presses, since each press moves to the next label. The assert after the
		// loop fails if the label never appeared.
		for (int i = 0; i < 3 && !button.label.equals(label); i++)
		{
			Phone.press(Phone.FIRE);
		}
		assertEquals(label, button.label);
	}

	@Test
	public void upAndDownSkipTheGreyedContinue()
	{
		// With canContinue false, button 0 is greyed and the selection starts on 1.
		Archon.canContinue = false;
		Archon.menuScreen.setScreen(0);
		Phone.waitUntil("the main menu", () -> GameCanvas2.screen == 0);
		assertTrue(GameCanvas2.continueButton.pressed);
		assertEquals(1, GameCanvas2.selected);
		// From 1, UP wraps to 4 and DOWN comes back to 1, never stopping on the greyed 0. The 8
		// and 2 keys, codes 56 and 50, move the selection the same way.
		Phone.press(Phone.UP);
		assertEquals(4, GameCanvas2.selected);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameCanvas2.selected);
		Phone.press(56);
		assertEquals(2, GameCanvas2.selected);
		Phone.press(50);
		assertEquals(1, GameCanvas2.selected);
	}

	@Test
	public void setupStartsTheGameAsChosenAndTheComputerMovesFirst()
	{
		Phone.select(1);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the setup", () -> GameCanvas2.screen == 48);
		Phone.press(Phone.LEFT);
		choose(GameCanvas2.difficultyButton, "HARD");
		Phone.press(Phone.UP);
		choose(GameCanvas2.firstTurnButton, "LIGHT");
		Phone.press(Phone.UP);
		choose(GameCanvas2.sideButton, "DARK");
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitUntil("the instructions", () -> GameCanvas2.screen == 168);
		// The left soft key on the instructions returns to the setup, and fire there opens them
		// again.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(48, GameCanvas2.screen);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the instructions", () -> GameCanvas2.screen == 168);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the game", () -> Archon.currentScreen == Archon.gameScreen);
		// DARK gives human side 1, LIGHT first gives firstSide 0, and HARD gives difficulty 1 with
		// dangerLevel 3 and aggression 20.
		assertEquals(1, BattleCanvas.humanSide);
		assertEquals(0, BattleCanvas.computerSide);
		assertEquals(0, BattleCanvas.firstSide);
		assertEquals(1, Archon.difficulty);
		assertEquals(3, Phone.field("dangerLevel"));
		assertEquals(20, Phone.field("aggression"));
		// The light side moves first, so the human has to wait for the computer's opening move.
		assertFalse(BattleCanvas.canMove);
		Phone.board();
		Phone.leaveBoard();
	}

	@Test
	public void randomSideResolvesToOneOfTheTwo()
	{
		Phone.select(1);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the setup", () -> GameCanvas2.screen == 48);
		Phone.press(Phone.UP, Phone.UP, Phone.UP);
		choose(GameCanvas2.sideButton, "RANDOM");
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitUntil("the instructions", () -> GameCanvas2.screen == 168);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the game", () -> Archon.currentScreen == Archon.gameScreen);
		assertTrue(BattleCanvas.humanSide == 0 || BattleCanvas.humanSide == 1);
		assertEquals(1 - BattleCanvas.humanSide, BattleCanvas.computerSide);
		Phone.board();
		Phone.leaveBoard();
	}

	@Test
	public void creditsScrollAndFireGoesBack()
	{
		Phone.select(2);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the credits", () -> GameCanvas2.screen == 72);
		Phone.waitUntil("the credits to scroll", () -> GameCanvas2.scrollY > 10);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the main menu", () -> GameCanvas2.screen == 0);
	}

	@Test
	public void musicButtonFlipsItsLabelAndTheMuting()
	{
		boolean muted = Archon.soundMuted;
		String label = GameCanvas2.musicButton.label;
		Phone.select(3);
		Phone.press(Phone.FIRE);
		// Each press flips the muting and the label, so two presses restore both.
		assertEquals(!muted, Archon.soundMuted);
		assertEquals(Archon.soundMuted ? "Music Off" : "Music On", GameCanvas2.musicButton.label);
		Phone.press(Phone.FIRE);
		assertEquals(muted, Archon.soundMuted);
		assertEquals(label, GameCanvas2.musicButton.label);
	}
}
