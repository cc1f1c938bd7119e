/*
 * Walks the menus of the emulated MIDlet with key presses, one step per test in name order, each
 * starting on the screen the last one left. Screens are told apart by the number passed to menu().
 * Text is checked against CPPanicMIDlet.lines and GameController fields, and records are written
 * straight through GameController to set up a case. Test g ends inside a loaded game, which h then
 * hides and shows again to test the pause.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.veldator.cppanic.CPPanicMIDlet;

/**
 * The menu jobs, played through the MIDlet in MicroEmulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		start();
	}

	@Test
	public void a_startShowsLogoThenTitleThenMenu() throws Exception
	{
		menu(21);
		// logoShownAt is set when the logo is first painted, and the title must not appear sooner
		// than 1500 ms after that.
		assertTrue("logo painted first", CPPanicMIDlet.menuScene.logoShownAt > 0);
		assertTrue("logo shown 1.5 s", System.currentTimeMillis() - CPPanicMIDlet.menuScene.logoShownAt >= 1500);
		waitFor("menu assets", () -> GameController.gameStarted);
		press(FIRE);
		menu(0);
		// The main menu has four entries, and the first reads lines[1].
		assertEquals(4, menuItems().size());
		assertEquals(CPPanicMIDlet.lines[1], menuItems().elementAt(0));
		assertTrue(BaseScreen.display.isShown());
	}

	@Test
	public void b_mainMenuMovesSelectsAndGoesBack() throws Exception
	{
		mainMenu();
		press(DOWN, DOWN, FIRE);
		menu(4);
		press(RIGHT_SOFT);
		menu(0);
		press(UP, UP, UP, FIRE); // wraps to the last entry and back to multiplayer
		menu(2);
		assertEquals(CPPanicMIDlet.lines[5], menuItems().elementAt(0));
		press(RIGHT_SOFT);
		menu(0);
	}

	@Test
	public void c_highScoresListTheRecordedGames() throws Exception
	{
		mainMenu();
		GameController.recordScore((short) 40, (short) 2);
		GameController.recordScore((short) 90, (short) 3);
		// Both recorded games are listed, with the higher score first: round 3 with 90 points
		// heads the list.
		press(DOWN, DOWN, FIRE, FIRE);
		menu(7);
		assertEquals(2, menuItems().size());
		// Each entry reads lines[43], the round, lines[44] and the score.
		assertEquals(CPPanicMIDlet.lines[43] + ":3 " + CPPanicMIDlet.lines[44] + ":90", menuItems().elementAt(0));
		press(RIGHT_SOFT);
		menu(4);
	}

	@Test
	public void d_multiplayerRecordShowsWinsAndLosses() throws Exception
	{
		mainMenu();
		// One win and one loss make hitCount and missCount 1 each.
		GameController.updateMultiplayerRecord(true);
		GameController.updateMultiplayerRecord(false);
		press(DOWN, DOWN, FIRE, DOWN, FIRE);
		menu(8);
		assertEquals(1, CPPanicMIDlet.menuScene.hitCount);
		assertEquals(1, CPPanicMIDlet.menuScene.missCount);
		assertTrue(CPPanicMIDlet.menuScene.statsVisible);
		press(FIRE);
		menu(4);
		assertFalse(CPPanicMIDlet.menuScene.statsVisible);
	}

	@Test
	public void e_helpTopicsAndAbout() throws Exception
	{
		mainMenu();
		press(DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
		menu(9);
		// Topic t takes t DOWN presses, so the help list must put the cursor back on its first
		// entry after each return; topic t opens screen 17 + t with text lines[22 + t].
		for(int topic = 0; topic < 4; topic++)
		{
			for(int down = 0; down < topic; down++)
				press(DOWN);
			press(FIRE);
			menu(17 + topic);
			assertEquals(CPPanicMIDlet.lines[22 + topic], GameController.bulletText);
			press(RIGHT_SOFT);
			menu(9);
		}
		// RIGHT_SOFT goes back to the list that holds scores, record and help, and its fourth
		// entry opens About, screen 10.
		press(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
		menu(10);
		assertEquals(CPPanicMIDlet.lines[17], GameController.bulletText);
		assertTrue(GameController.bulletText.indexOf('\n') > 0);
	}

	@Test
	public void f_musicSwitchesOffAndOnAndIsKept() throws Exception
	{
		mainMenu();
		// Here UP from the top wraps to entry 4, the music switch; turning it off changes the
		// label to lines[13] and stops the track (-1).
		press(DOWN, DOWN, FIRE, UP, FIRE);
		menu(4);
		assertFalse(GameController.musicOn);
		assertEquals(CPPanicMIDlet.lines[13], menuItems().elementAt(4));
		assertEquals(-1, SoundManager.getInstance().getCurrentTrack());
		assertFalse(GameController.isMusicEnabled());
		// Switching music back on restores the flag and the kept setting and plays the first
		// track, soundIds[0].
		press(UP, FIRE);
		assertTrue(GameController.musicOn);
		assertTrue(GameController.isMusicEnabled());
		assertEquals(GameController.soundIds[0], SoundManager.getInstance().getCurrentTrack());
	}

	@Test
	public void g_continueOffersTheSavedGame() throws Exception
	{
		mainMenu();
		// Writing "reset" to the state record is read as having no saved game.
		CPPanicMIDlet.saveRecord("CPPanicState", "reset");
		press(FIRE);
		menu(3); // no saved game: straight to the choice of character
		press(RIGHT_SOFT);
		menu(0);
		// Score 7, round 2, lives 1 and side 1 are read back after continuing, and round 2 loads
		// 03.dat.
		GameController.saveState((short) 7, (short) 2, (short) 1, (short) 1);
		press(FIRE);
		menu(1);
		assertEquals(CPPanicMIDlet.lines[7], menuItems().elementAt(0));
		press(FIRE);
		waitFor("the saved game", () -> CPPanicMIDlet.state == 1 && CPPanicMIDlet.gameScene != null && CPPanicMIDlet.gameScene.drawing);
		assertEquals(7, GameScreen.score);
		assertEquals(2, GameScreen.round);
		assertEquals(1, GameScreen.lives);
		assertEquals(1, GameScreen.side);
		assertEquals("03.dat", CPPanicMIDlet.gameScene.levelFile);
	}

	@Test
	public void h_hidingTheGamePausesIt() throws Exception
	{
		// Starts from the game g continued, once its loop is running.
		waitFor("the game loop", () -> !CPPanicMIDlet.gameScene.animating && CPPanicMIDlet.state == 1);
		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(start());
		// Showing another Displayable hides the game canvas, which must pause it; showing the
		// canvas again must resume.
		display.setCurrent(new javax.microedition.lcdui.Form("other"));
		waitFor("paused", () -> GameScreen.paused);
		display.setCurrent(BaseScreen.display);
		// After the resume, pauseApp and startApp are called directly and must set and clear
		// paused just as hiding did.
		waitFor("resumed", () -> !GameScreen.paused);
		((CPPanicMIDlet) start()).pauseApp();
		assertTrue(GameScreen.paused);
		((CPPanicMIDlet) start()).startApp();
		assertFalse(GameScreen.paused);
	}
}
