/*
 * Checks single rules of Actor, MiniGame, Sprite and GameScreen by calling their methods directly
 * on a hand-built maze; the emulator is started only so images can be made. Every class here reads
 * the same static GameScreen fields, so smallLevel rebuilds a 21-by-20 level before each test and
 * resets the shared counters. Private methods and fields are reached by reflection through call
 * and set.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.veldator.cppanic.CPPanicMIDlet;

/**
 * The rules the maze and the minigame rest on, on a small level.
 */
public class MazeRulesTest
{
	@BeforeClass
	public static void startHost() throws Exception
	{
		Player.start(); // images need the emulator's display
		CPPanicMIDlet.gameScene = new GameScreen();
		// 168 by 160 pixels is a level of 21 by 20 tiles at 8 pixels each.
		GameScreen.levelImage = Image.createImage(168, 160);
		GameScreen.ballSprite = new Sprite("tiles_bolas.png");
		GameScreen.ballSprite.useBalls();
	}

	/**
	 * Walls everywhere but row 1 from column 1 to 5 and column 5 from row 1 to 5: an L.
	 */
	@Before
	public void smallLevel()
	{
		// 420 = 21 * 20 tiles, all 0 and so wall at first; tile (x, y) sits at x + y * 21, so (5,
		// 4) is 89.
		GameScreen.levelData = new byte[420];
		for(int x = 1; x <= 5; x++)
			GameScreen.levelData[x + 21] = 37;
		for(int y = 2; y <= 5; y++)
			GameScreen.levelData[5 + y * 21] = 37;
		GameScreen.multiplayer = false;
		GameScreen.mode = 1;
		GameScreen.unitCount = 0;
		GameScreen.projectileCount = 0;
		GameScreen.score = 0;
		GameScreen.shakeTimer = 0;
		// Units and projectiles keep their contents between tests, and only their counts are
		// cleared.
		CPPanicMIDlet.gameScene.speedBoost = 0;
	}

	static Actor actor(int state, int tileX, int tileY)
	{
		Actor actor = new Actor();
		// Tests pass state 0 for a player, 1 for the opponent and 2 for an enemy.
		actor.setState((short) state);
		actor.setTile((short) (tileX + tileY * 21));
		return actor;
	}

	static Object call(Object owner, String name, Object... args) throws Exception
	{
		// Only methods declared on the object's own class are searched, and the first with a
		// matching name is called whatever its parameters.
		for(Method method : owner.getClass().getDeclaredMethods())
			if(method.getName().equals(name))
			{
				method.setAccessible(true);
				return method.invoke(owner, args);
			}
		throw new NoSuchMethodException(name);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		// getDeclaredField looks only at the runtime class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	@Test
	public void canMoveOnlyOnTheCentreLineTowardAWalkableTile()
	{
		// The messages fix the codes: 1 right, 2 left, 3 up and 5 no direction; from (1, 1) only
		// right is open.
		Actor actor = actor(2, 1, 1);
		assertTrue(actor.canMove((char) 1));
		assertFalse("wall to the left", actor.canMove((char) 2));
		assertFalse("wall above", actor.canMove((char) 3));
		assertFalse("no direction", actor.canMove((char) 5));
		// One pixel below the row's centre line, even the open direction is refused.
		actor.posY++;
		assertFalse("off the centre line", actor.canMove((char) 1));
		actor = actor(2, 5, 1);
		// One pixel short of the centre of (5, 1), the last tile before the wall, moving right is
		// still allowed up to that centre.
		actor.posX--;
		assertTrue("up to the centre of a tile before a wall", actor.canMove((char) 1));
	}

	@Test
	public void directionToSeesAlongStraightWalkableLines()
	{
		Actor enemy = actor(2, 1, 1);
		assertEquals(1, enemy.directionTo(actor(2, 4, 1)));
		// (5, 4) lies round the corner from (1, 1), not on a straight line, so no direction is
		// seen.
		assertEquals("round the corner", 5, enemy.directionTo(actor(2, 5, 4)));
		assertEquals(3, actor(2, 5, 5).directionTo(actor(2, 5, 2)));
		Actor netted = actor(2, 3, 1);
		// A netted target is ignored even in plain sight along row 1.
		netted.hitTimer = 10;
		assertEquals(5, enemy.directionTo(netted));
		Actor sameTile = actor(2, 1, 1);
		sameTile.posY += 2;
		// Two pixels below on the same tile still reads as down, 4.
		assertEquals(4, enemy.directionTo(sameTile));
	}

	@Test
	public void pathSearchLeadsRoundTheCorner() throws Exception
	{
		Actor enemy = actor(2, 1, 1);
		Actor target = actor(2, 5, 4);
		call(enemy, "buildPath", target);
		// The L from (1, 1) to (5, 4) covers (1..5, 1) and (5, 2..4), which is 8 tiles, stored
		// target first (5 + 4 * 21 = 89) and start last (1 + 21 = 22).
		assertEquals(8, enemy.path.length);
		assertEquals(5 + 4 * 21, enemy.path[0]);
		assertEquals(1 + 21, enemy.path[enemy.path.length - 1]);
		// From the start the next step is right, from the corner (5, 1) it is down, and on the
		// target it is 6.
		assertEquals((char) 1, call(enemy, "nextStep"));
		enemy.setTile((short) (5 + 21));
		call(enemy, "buildPath", target);
		assertEquals((char) 4, call(enemy, "nextStep"));
		enemy.setTile((short) (5 + 4 * 21));
		call(enemy, "buildPath", target);
		assertEquals("already there", (char) 6, call(enemy, "nextStep"));
	}

	@Test
	public void playerEatsBallsBombChargesAndPowerTiles() throws Exception
	{
		Actor player = actor(0, 2, 1);
		GameScreen.player = player;
		GameScreen.units[0] = actor(2, 5, 5);
		GameScreen.unitCount = 1;
		GameScreen.remainingTiles = 9;
		// Standing on a ball, one update eats it for 1 point, turns the tile to 32 and lowers
		// remainingTiles from 9 to 8.
		player.update();
		assertEquals(1, GameScreen.score);
		assertEquals(32, GameScreen.levelData[2 + 21]);
		assertEquals(8, GameScreen.remainingTiles);
		player.update();
		assertEquals("an eaten tile gives nothing more", 1, GameScreen.score);
		GameScreen.levelData[2 + 21] = 35;
		player.update();
		assertEquals(2, player.charges);
		// A power tile sets shakeTimer to 4000 and speedBoost to 1 and stuns the enemy with
		// cooldown 3000; the bomb and power tiles bring the score from 1 to 3.
		GameScreen.levelData[2 + 21] = 33;
		player.update();
		assertEquals(4000, GameScreen.shakeTimer);
		assertEquals(1, CPPanicMIDlet.gameScene.speedBoost);
		assertEquals(3000, GameScreen.units[0].cooldown);
		assertEquals(3, GameScreen.score);
	}

	@Test
	public void bombsNetEnemiesAndTrapsCatchThePlayer()
	{
		Actor enemy = actor(2, 3, 1);
		Actor player = actor(0, 3, 1);
		GameScreen.projectiles[0] = 1; // a player's bomb heading right
		GameScreen.projectiles[1] = player.posX;
		GameScreen.projectiles[2] = player.posY;
		GameScreen.projectileCount = 1;
		// Both actors stand on tile (3, 1), so the bomb overlaps both, yet only the enemy is hit.
		player.checkCollisions();
		assertEquals("own bombs pass the player", 0, player.hitTimer);
		enemy.checkCollisions();
		// The hit nets the enemy for 300 and turns the bomb's kind to 5.
		assertEquals(300, enemy.hitTimer);
		assertEquals(5, GameScreen.projectiles[0]);
		GameScreen.projectiles[0] = 101; // an enemy's trap
		GameScreen.projectiles[1] = player.posX;
		GameScreen.projectiles[2] = player.posY;
		enemy.hitTimer = 0;
		enemy.checkCollisions();
		assertEquals("traps pass enemies", 0, enemy.hitTimer);
		player.checkCollisions();
		assertEquals(300, player.hitTimer);
	}

	@Test
	public void aLostLifeSavesTheScoreTheLevelBeganWithButNoneBelowZero() throws Exception
	{
		Actor player = actor(0, 2, 1);
		GameScreen.units[0] = actor(2, 2, 1);
		GameScreen.unitCount = 1;
		GameScreen.lives = 3;
		GameScreen.round = 2;
		GameScreen.side = 0;
		player.collected = 9; // and the minigame took them back
		// With the enemy on the player's tile, one call costs a life and saves
		// score#round#lives#side. The score stays 0 and does not go below it for the 9 collected,
		// so the record reads 0, round 2, lives 3 - 1 = 2 and side 0.
		call(player, "checkEnemyCollision");
		assertEquals(2, GameScreen.lives);
		assertEquals("0#2#2#0", CPPanicMIDlet.loadRecord("CPPanicState"));
	}

	@Test
	public void minigameHitWindowRefillsBelowTheZoneAndCostsAmmoInIt() throws Exception
	{
		MiniGame game = new MiniGame();
		game.ammo = 3;
		game.progress = 2800; // 28 is below the zone's 29
		MiniGame.tickPending = true;
		// A press below the zone refills the ammo, lowers spinSpeed to 975 and clears tickPending.
		call(game, "handlePendingHit");
		assertEquals(MiniGame.maxAmmo, game.ammo);
		assertEquals(975, game.spinSpeed);
		assertFalse(MiniGame.tickPending);
		game.progress = 2900;
		MiniGame.tickPending = true;
		// At 29 the press is inside the zone, so one ammo is spent and spinSpeed drops by 25, to
		// 950.
		call(game, "handlePendingHit");
		assertEquals(MiniGame.maxAmmo - 1, game.ammo);
		assertEquals(950, game.spinSpeed);
		// tickPending is still false from the last call, so nothing happens.
		call(game, "handlePendingHit");
		assertEquals("no press, no change", MiniGame.maxAmmo - 1, game.ammo);
		game.spinSpeed = 30;
		MiniGame.tickPending = true;
		// From 30 a press leaves spinSpeed at 20, not 30 - 25 = 5.
		call(game, "handlePendingHit");
		assertEquals(20, game.spinSpeed);
	}

	@Test
	public void minigameEndMovesTheMissedAttemptsToTheMazeOrTheOpponent() throws Exception
	{
		GameScreen.player = actor(0, 1, 1);
		GameScreen.opponent = actor(1, 1, 1);
		MiniGame game = new MiniGame();
		game.updateBall();
		assertEquals("no attempt before the ball crosses", (short) 0, Player.field(game, "attempts"));
		GameScreen.score = 5;
		GameScreen.remainingTiles = 10;
		GameScreen.bonus = 0;
		set(game, "attempts", (short) 2);
		MiniGame.timeLeft = 0;
		// Single player, two attempts and no time left give a score of 5 - 2 = 3; the two balls go
		// back to the maze (10 + 2 = 12) and into bonus, and the player is sent back to the start.
		game.endRound();
		assertEquals(3, GameScreen.score);
		assertEquals(12, GameScreen.remainingTiles);
		assertEquals(2, GameScreen.bonus);
		assertTrue("time ran out: back to the start", GameScreen.player.moving);
		GameScreen.multiplayer = true;
		GameScreen.opponent.collected = 1;
		set(game, "attempts", (short) 4);
		// In multiplayer, four attempts take the score from 3 to 0, not below, and add 4 to the
		// opponent's 1 collected, making 5; the player gets cooldown 3000.
		game.endRound();
		assertEquals(0, GameScreen.score);
		assertEquals(5, GameScreen.opponent.collected);
		assertEquals("time left: a cooldown", 3000, GameScreen.player.cooldown);
		set(game, "bonusMode", true);
		set(game, "attempts", (short) 7);
		// In bonus mode the seven attempts are added to the score instead (0 + 7), and the
		// opponent's collected drops to 0.
		game.endRound();
		assertEquals(7, GameScreen.score);
		assertEquals(0, GameScreen.opponent.collected);
	}

	@Test
	public void aSpriteTakingAShorterPoseStartsItsFramesAgain()
	{
		Sprite sprite = new Sprite("menu_spider.png");
		sprite.useMenuSpider();
		// A time of 1000 moves the spider pose along; after switching to the shorter pose, time 0
		// must give frame 0 and not the old index.
		sprite.frameAt(1000);
		sprite.usePlayer2();
		assertEquals(0, sprite.frameAt(0));
	}

	@Test
	public void levelLoadsItsTilesAndCountsEveryWalkableTile() throws Exception
	{
		GameScreen scene = new GameScreen();
		GameScreen.round = 10;
		// startLevel with round 10 loads 01.dat and places two enemies.
		scene.startLevel();
		assertEquals("01.dat", scene.levelFile);
		int walkable = 0, power = 0, bombs = 0;
		for(int i = 0; i < 420; i++)
		{
			// Every tile of 32 and up is walkable, and all of them must be counted into
			// remainingTiles.
			if(GameScreen.levelData[i] >= 32) walkable++;
			if(GameScreen.levelData[i] == 33) power++;
			if(GameScreen.levelData[i] == 35) bombs++;
		}
		assertEquals(walkable, GameScreen.remainingTiles);
		assertEquals(2, power);
		assertEquals(3, bombs);
		assertEquals("two enemies from round 10", 2, GameScreen.unitCount);
		assertTrue(GameScreen.levelData[1 + 21] >= 32);
	}
}
