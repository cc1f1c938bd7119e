/*
 * Plays one single-player run through the emulated MIDlet, one step per test, and reaches into the
 * static fields of GameScreen, MiniGame and GameController to set up cases and check results. The
 * tests run in name order and share that static state, so each starts where the last left the
 * game: b leaves round 5 for h's score record, and g leaves a saved game for h to continue.
 * playing() is the sync point before each step. calmEnemy and rightOfPlayer rewrite the maze under
 * the running loop.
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
 * The single-player jobs, played through the MIDlet in MicroEmulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		// Brings the emulator from the title screen to the main menu once, for all the tests.
		start();
		menu(21);
		press(FIRE);
		menu(0);
	}

	/** Waits until the maze is played: no animation, no pause, no minigame. */
	static void playing() throws Exception
	{
		// The maze counts as played only in state 1 with the scene drawing, no versus animation, a
		// started clock and no minigame.
		final Condition maze = () -> CPPanicMIDlet.state == 1 && CPPanicMIDlet.gameScene != null && CPPanicMIDlet.gameScene.drawing
				&& !CPPanicMIDlet.gameScene.animating && GameScreen.gameTime > 0 && !MiniGame.running;
		waitFor("the maze", maze);
		final long frame = GameScreen.gameTime; // may be the last round's, before the versus and the flush of keys
		// The clock must change after the snapshot, which proves at least one loop tick ran in the
		// maze, so a step never acts on a stale frame.
		waitFor("the game loop", () -> GameScreen.gameTime != frame && maze.holds());
	}

	/** Keeps the enemy from touching the player. */
	static void calmEnemy()
	{
		// A cooldown of a million outlasts every test step, so the first enemy stays idle; test e
		// relies on the power tile replacing it with a stun of 3000 or less.
		GameScreen.units[0].cooldown = 1000000;
	}

	/** The tile right of the player, made a tile of the given kind. */
	static short rightOfPlayer(byte kind)
	{
		GameScreen.player.cooldown = 0;
		// Tiles are 8 pixels and rows 21 tiles wide: a player at pixel (40, 16) gives 40/8 + 1 +
		// 16/8 * 21 = 48, the tile to its right.
		short tile = (short) (GameScreen.player.posX / 8 + 1 + GameScreen.player.posY / 8 * 21);
		GameScreen.setTile(tile, kind);
		return tile;
	}

	static void eat(short tile) throws Exception
	{
		press(RIGHT);
		// An eaten tile reads 32, so this waits until the step right has consumed the tile,
		// whatever its kind.
		waitFor("eating tile " + tile, () -> GameScreen.levelData[tile] == 32);
	}

	@Test
	public void a_newGamePicksACharacterShowsTheVersusAndPlaysTheLevel() throws Exception
	{
		mainMenu();
		press(FIRE);
		menu(3);
		// DOWN selects the second character, which the test reads back as side 1.
		press(DOWN, FIRE);
		waitFor("the versus animation", () -> CPPanicMIDlet.gameScene != null && CPPanicMIDlet.gameScene.animating);
		playing();
		assertEquals(1, GameScreen.side);
		assertEquals("01.dat", CPPanicMIDlet.gameScene.levelFile);
		assertEquals(1, GameScreen.unitCount);
		assertSame(CPPanicMIDlet.gameScene, BaseScreen.display.current);
	}

	@Test
	public void b_movingEatsBallsAndClearingTheMazeWinsTheRound() throws Exception
	{
		playing();
		calmEnemy();
		final int score = GameScreen.score, left = GameScreen.remainingTiles;
		eat(rightOfPlayer((byte) 37));
		assertTrue(GameScreen.score > score);
		assertTrue(GameScreen.remainingTiles < left);
		// leave one ball, at round 4 with two lives
		GameScreen.round = 4;
		GameScreen.lives = 2;
		// Turning every tile of 33 and up into eaten ground leaves only the ball placed next, so
		// the next eat clears the maze.
		for(int i = 0; i < GameScreen.levelData.length; i++)
			if(GameScreen.levelData[i] >= 33) GameScreen.levelData[i] = 32;
		short last = rightOfPlayer((byte) 37);
		// The counter is set to 1 to match, so eating that ball brings it to zero and wins the
		// round.
		GameScreen.remainingTiles = 1;
		eat(last);
		waitFor("the next level", () -> "06.dat".equals(CPPanicMIDlet.gameScene.levelFile));
		// The saved game holds score, round, lives and side in that order: round 5, three lives
		// and side 1 from test a.
		assertArrayEquals(new String[] {"" + GameScreen.score, "5", "3", "1"}, GameController.loadRecord("CPPanicState"));
		playing();
		assertEquals(5, GameScreen.round);
		assertEquals("an extra life every fifth round", 3, GameScreen.lives);
	}

	@Test
	public void c_enemiesChaseAndTouchingOneCostsALife() throws Exception
	{
		playing();
		final int lives = GameScreen.lives;
		final Actor enemy = GameScreen.units[0];
		final int x = enemy.posX, y = enemy.posY;
		waitFor("the enemy to move", () -> enemy.posX != x || enemy.posY != y);
		// With both cooldowns cleared and the enemy moved onto the player, the next tick must
		// count the touch.
		enemy.cooldown = 0;
		GameScreen.player.cooldown = 0;
		enemy.posX = GameScreen.player.posX;
		enemy.posY = GameScreen.player.posY;
		// The lost life must also appear in field 2 of the state record, which shows the loss was
		// written out.
		waitFor("a life lost and saved", () -> GameScreen.lives == lives - 1
				&& ("" + GameScreen.lives).equals(GameController.loadRecord("CPPanicState")[2]));
		assertTrue(GameScreen.player.moving);
	}

	@Test
	public void d_bombTileGivesTwoChargesAndFireDropsABomb() throws Exception
	{
		playing();
		calmEnemy();
		// Test c leaves the player moving after the lost life, so this waits for the player to
		// stop before the new tile is placed.
		waitFor("the player back in play", () -> !GameScreen.player.moving);
		eat(rightOfPlayer((byte) 35));
		waitFor("two charges", () -> GameScreen.player.charges == 2);
		// The count is zeroed so that a count of one or more can only be the new bomb.
		GameScreen.projectileCount = 0;
		press(FIRE);
		waitFor("a bomb", () -> GameScreen.player.charges == 1);
		// The bomb may already have reached the enemy and netted it, so a set hitTimer counts as
		// well.
		assertTrue(GameScreen.projectileCount >= 1 || GameScreen.units[0].hitTimer > 0);
	}

	@Test
	public void e_powerTileShakesTheMazeAndStunsTheEnemies() throws Exception
	{
		playing();
		calmEnemy();
		eat(rightOfPlayer((byte) 33));
		assertTrue(GameScreen.shakeTimer > 0);
		// calmEnemy set a cooldown far above 3000, so a value in (0, 3000] shows that the power
		// tile replaced it with a fresh stun.
		waitFor("the enemies stunned anew", () -> GameScreen.units[0].cooldown > 0 && GameScreen.units[0].cooldown <= 3000);
	}

	@Test
	public void f_aTrapOpensTheMinigameAndItsEndReturnsToTheMaze() throws Exception
	{
		playing();
		calmEnemy();
		GameScreen.player.cooldown = 0;
		// A trap, kind 104, is dropped on the player's own position so that the next collision
		// check catches the player.
		GameScreen.projectiles[0] = 104;
		GameScreen.projectiles[1] = GameScreen.player.posX;
		GameScreen.projectiles[2] = GameScreen.player.posY;
		// A count of 1 makes slot 0 the only live projectile.
		GameScreen.projectileCount = 1;
		waitFor("the minigame", () -> MiniGame.running);
		final MiniGame game = GameScreen.engine;
		// Each pass waits for the needle to reach 40 or more, presses FIRE straight on the canvas,
		// waits until tickPending shows the press was handled, then waits for the needle to leave.
		// This way each press lands once in the zone, and the loop ends when the minigame stops.
		while(MiniGame.running)
		{
			waitFor("the needle in the zone", () -> !MiniGame.running || game.progress / 100 >= 40);
			BaseScreen.display.keyPressed(FIRE);
			waitFor("the press taken", () -> !MiniGame.tickPending);
			waitFor("the needle out of the zone", () -> !MiniGame.running || game.progress / 100 < 40);
		}
		playing();
		// Back in the maze, the player must not be held and the ammo must be at maxAmmo again.
		assertEquals(0, GameScreen.player.hitTimer);
		assertEquals(MiniGame.maxAmmo, game.ammo);
	}

	@Test
	public void g_pauseResumesOnLeftAndQuitsOnRightKeepingTheSavedGame() throws Exception
	{
		playing();
		calmEnemy();
		press(RIGHT_SOFT);
		// RIGHT_SOFT opens the pause, seen as timing, and LEFT_SOFT closes it.
		assertTrue(CPPanicMIDlet.gameScene.timing);
		press(LEFT_SOFT);
		assertFalse(CPPanicMIDlet.gameScene.timing);
		String[] saved = GameController.loadRecord("CPPanicState");
		// Two RIGHT_SOFT presses quit to the main menu, and the saved record must stay as it was.
		press(RIGHT_SOFT, RIGHT_SOFT);
		mainMenu();
		assertArrayEquals(saved, GameController.loadRecord("CPPanicState"));
	}

	@Test
	public void h_gameOverRecordsTheScoreAndResetsTheSavedGame() throws Exception
	{
		mainMenu();
		press(FIRE);
		menu(1);
		press(FIRE); // continue
		playing();
		// With one life left and the enemy on the player, the next touch ends the game.
		GameScreen.lives = 1;
		final Actor enemy = GameScreen.units[0];
		enemy.cooldown = 0;
		GameScreen.player.cooldown = 0;
		enemy.posX = GameScreen.player.posX;
		enemy.posY = GameScreen.player.posY;
		mainMenu();
		// Game over deletes the state record and writes score and round to CPPanicRecord; the
		// round is 5, from test b.
		assertNull(GameController.loadRecord("CPPanicState"));
		String[] scores = GameController.loadRecord("CPPanicRecord");
		assertEquals("" + GameScreen.score, scores[0]);
		assertEquals("5", scores[1]);
	}

	@Test
	public void i_cheatClearsTheLevel() throws Exception
	{
		mainMenu();
		// Typing this key sequence at the main menu turns cheat mode on.
		press('1', '3', '7', '9', '1', '1', '1');
		assertTrue(GameScreen.cheatMode);
		press(FIRE);
		menu(3);
		press(FIRE);
		playing();
		// In cheat mode the key '1' ends the level, and round 1 marks the next one.
		press('1');
		waitFor("the next level", () -> GameScreen.round == 1);
	}
}
