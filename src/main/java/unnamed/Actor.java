/*
 * Moves the maze's actors on a 21-column tile map of 8-pixel tiles, where a tile code below 32
 * blocks movement. state selects the role: 0 is the local player, 1 is the networked opponent and
 * 2 is an enemy. update routes each tick to the matching mover. Every mover steers with desiredDir
 * and dir, adds speed in tenths of a pixel to subX/subY, then copies posX/posY to the sprite.
 * Shots sit in GameScreen.projectiles as triples of direction, x and y. Enemies pick a target by
 * line of sight and fall back to a capped best-first search kept in the shared static pathNodes
 * buffer.
 */
package unnamed;

import com.veldator.cppanic.CPPanicMIDlet;

import javax.microedition.lcdui.Graphics;

public final class Actor {
	/**
	 * Speeds are in tenths of a pixel per update, so 10 means one pixel and moveStep 5 means half
	 * a pixel. They are static and shared by every actor: a mover may lower them for one call and
	 * puts them back at its end.
	 */
	public static short baseSpeed = 10, speed = baseSpeed, moveStep = 5;
	public boolean followingPath = false;
	public short stuckCounter = 0;
	public static boolean preferHorizontal = true;
	
	/**
	 * Holds up to 40 search nodes of four shorts each: tile, parent tile, steps from the start,
	 * and an open flag (1 open, 0 expanded). 160 / 4 = 40 matches the pathCount cap in buildPath.
	 * Every buildPath call overwrites it.
	 */
	public static short[] pathNodes = new short[160];
    public static short pathCount;
    
    /**
     * Tiles from the reached tile (index 0) back to the start tile (last index). nextStep uses
     * pathLength as a stack top and counts it down as tiles are reached.
     */
    public short[] path;
    public short pathLength;

	public short state;
	/**
	 * Directions: 1 right, 2 left, 3 up, 4 down, 5 none. nextStep and pickRandomDir can also
	 * return 6, and setPosition takes 7.
	 */
	public char dir = 5, desiredDir = 5;
	public short posX, posY;
	/**
	 * Sub-pixel remainders in tenths. Java's % keeps the sign, so a value of -13 moves one pixel
	 * back and leaves -3.
	 */
	public int subX, subY;
	public Sprite sprite;
	public static Sprite angelSprite;
	/**
	 * Counts tiles this actor has picked up since the last reset.
	 */
	public short collected = 0;
	public static boolean attackPressed = false;
	public short hitTimer = 0;
	/**
	 * Counts down by 20 per update, so 3000 lasts 150 updates. While it is above zero, render
	 * blinks the actor, and actions and enemy contact are skipped.
	 */
	public int cooldown = 0;
	public boolean blink = false;

	/**
	 * Delays in spawnTimer units. spawnTimer grows by 20 per update.
	 */
	public static short[] spawnDelays = { 10000, 15000, 20000, 30000 };
	public static short nextSpawn = spawnDelays[0];
	public short charges = 0;
	/**
	 * Static, so it counts enemy charges across all enemies. updateSpawnTimer gives out a charge
	 * only while it is below 1.
	 */
	public static short charged = 0;
	public static long spawnTimer = 0;

	public static short retargetDelay = 8000;
	public short lastTarget = 0, target = lastTarget;
	public short retargetTimer = retargetDelay;
	public short moveProgress = 0;
	public boolean moving = false, armed = false;
	/**
	 * Used by the opponent only: setState case 1 replaces it with GameScreen.lives, and
	 * setPosition lowers it.
	 */
	public short lives = -5;
	
	/**
	 * Clears per-round flags and timers. It also resets the statics attackPressed, charged and
	 * spawnTimer for every actor. Position, sub-pixel remainders, lives, target and sprite are
	 * kept.
	 */
	public final void reset() {
		followingPath = false;
		stuckCounter = 0;
		desiredDir = 5;
		dir = 5;
		collected = 0;
		attackPressed = false;
		hitTimer = 0;
		cooldown = 0;
		blink = false;
		charges = 0;
		charged = 0;
		spawnTimer = 0;
		moveProgress = 0;
		moving = false;
		armed = false;
	}
	
	/**
	 * Resets the actor, then loads its look for the role. The player and the opponent take
	 * opposite sprites based on GameScreen.side. The angel sprite is loaded once and shared. An
	 * enemy keeps any sprite it already has.
	 */
	public final void setState(short s) {
		reset();
		
		state = s;
		cooldown = 0;

		switch (state) {
		case 0:
			if (GameScreen.side == 1) {
				sprite = new Sprite("player.png");
				sprite.usePlayer();
			} else {
				sprite = new Sprite("player2.png");
				sprite.usePlayer2();
			}
			
			if ( angelSprite == null ) {
				angelSprite = new Sprite("angel.png");
				angelSprite.useAngel();				
			}

			// 12 = 1 * 8 + 4: the centre of tile column 1 and row 1. canMove needs the actor at a
			// tile centre (coordinate % 8 == 4) to change axis.
			posX = (short)(20 - 8);
			posY = (short)(20 - 8);
			sprite.offsetX = posX;
			sprite.offsetY = posY;
			// The draw offset puts the map inside the play panel.
			sprite.translateX = GameScreen.panelOffsetX;
			sprite.translateY = 12;
			
			break;

		case 1:
			if (GameScreen.side == 1) {
				sprite = new Sprite("player2.png");
				sprite.usePlayer2();
			} else {
				sprite = new Sprite("player.png");
				sprite.usePlayer();
			}
			
			if ( angelSprite == null ) {
				angelSprite = new Sprite("angel.png");
				angelSprite.useAngel();				
			}

			posX = (short)(20 - 8);
			posY = (short)(20 - 8);
			sprite.translateX = GameScreen.panelOffsetX;
			sprite.translateY = 12;
			
			// The opponent starts with as many lives as this player.
			lives = GameScreen.lives;

			break;

		case 2:
			if (sprite == null) {
				sprite = new Sprite("spider.png");
				sprite.useSpider();
			}
			
			sprite.translateX = GameScreen.panelOffsetX;
			sprite.translateY = 12;

			break;
		}
	}

	/**
	 * During cooldown each call flips blink and draws only every second call. The moving state
	 * draws the angel 12 pixels lower instead of the actor. A ball marks a held charge, or an
	 * armed opponent. The net image marks a hit.
	 */
	public final void render(Graphics g, long time) {
		if (cooldown > 0) {
			if (!blink) {
				blink = true;
				
				return;
			} else {
				blink = false;
			}
		}
		
		BaseScreen.clipToViewport(g);
		
		if ( moving ) {
			angelSprite.offsetX = sprite.offsetX;
			angelSprite.offsetY = sprite.offsetY + 12;
			angelSprite.drawAtTime(g, time % 140);
		} else {
			sprite.drawAtTime(g, time % 140);
		}

		if (charges > 0 && state == 0 || armed && state == 1 || charges > 0 && state == 2) {
			BaseScreen.clipToViewport(g);
			
			GameScreen.ballSprite.offsetX = sprite.offsetX;
			GameScreen.ballSprite.offsetY = sprite.offsetY;
			GameScreen.ballSprite.offsetY += 5;
			GameScreen.ballSprite.drawFixedFrame(g, 3);
		}

		if (hitTimer > 0) {
			BaseScreen.clipToViewport(g);
			
			g.drawImage(GameScreen.netImage, posX, posY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Cooldown drops by 20 each update. speedBoost is cleared only once neither cooldown nor the
	 * shake timer is running, so a boost from a '!' tile lasts as long as the shake. Enemies run
	 * the full AI only in mode 1; otherwise they just roll straight on.
	 */
	public final void update() {
		if ( cooldown > 0 || GameScreen.shakeTimer > 0 ) {
			if ( cooldown > 0 ) {
				cooldown -= 20;
			}
		} else {
			CPPanicMIDlet.gameScene.speedBoost = 0;
		}
		

		switch (state) {
		case 0:			
			updatePlayer();

			break;

		case 1:
			advance();
			
			break;
			
		case 2:
			if ( GameScreen.mode == 1 ) {
				updateEnemy();
				
				break;
			}
			
			moveStep();
			
			break;
		}
	}

	/**
	 * Horizontal moves need posY on a row centre. The move is allowed while posX has not yet
	 * reached the tile centre in that direction; otherwise the next tile must have code >= 32.
	 * Vertical moves mirror this. Example: at (12,12) moving right, 12 % 8 == 4 is not below 4, so
	 * tile 1 + 1 + 1 * 21 = 23 decides. Direction 5 and unknown codes return false.
	 */
	public final boolean canMove(char dir) {
		switch (dir) {
		case 1:
			if (posY % 8 == 4 && ((posX % 8 < 4) || (GameScreen.levelData[posX / 8 + 1 + posY / 8 * 21] >= 32))) {

				return true;
			}

			break;

		case 2:
			if (posY % 8 == 4 && ((posX % 8 > 4) || (GameScreen.levelData[posX / 8 - 1 + posY / 8 * 21] >= 32))) {

				return true;
			}

			break;

		case 3:
			if (posX % 8 == 4 && ((posY % 8 > 4) || (GameScreen.levelData[posX / 8 + (posY / 8 - 1) * 21] >= 32))) {

				return true;
			}

			break;

		case 4:
			if (posX % 8 == 4 && ((posY % 8 < 4) || (GameScreen.levelData[posX / 8 + (posY / 8 + 1) * 21] >= 32))) {

				return true;
			}

			break;
		}
		
		return false;
	}

	/**
	 * Remote coordinates are scaled by 8 / phase with integer division. For example, phase 16 and
	 * x = 24 give 24 * 8000 / 16 / 1000 = 12.
	 */
	public final void setPosition(short x, short y, short dir) {
		if(CPPanicMIDlet.gameScene.phase != 8) {
			x = (short)(x*1000*8/CPPanicMIDlet.gameScene.phase/1000);
			y = (short)(y*1000*8/CPPanicMIDlet.gameScene.phase/1000);
		}
		
		// Direction 7 only moves the sprite and leaves posX/posY alone. A life is lost once each
		// time the moving state starts.
		if ( dir == 7 ) {
			if ( !moving ) {
				lives--;
				moving = true;
				armed = false;
			}

			sprite.offsetX = x;
			sprite.offsetY = y;
			
			return;
		}

		// Any other direction ends the moving state and snaps the opponent to the given place and
		// heading.
		moving = false;
		posX = x;
		posY = y;
		desiredDir = (char) dir;
		this.dir = (char) dir;
	}
	
	/**
	 * Moves the opponent between network updates with the same turn-or-stop rule as the player. It
	 * does nothing while setPosition drives the moving state. With speedBoost 1, speed becomes 10
	 * * 50 / 100 = 5 for this call only.
	 */
	public final void advance() {
		if (moving) {
			return;
		}
		
		if(CPPanicMIDlet.gameScene.speedBoost == 1) {
			speed = (short)(baseSpeed*50);
			speed/=100;
		}

		if (canMove(desiredDir)) {
			dir = desiredDir;
		} else if (!canMove(dir)) {
			dir = 5;
		}
		
		switch (dir) {
		case 4:
			subY += speed;
		break;
		
		case 3:
			subY -= speed;
		break;
		
		case 2:
			subX -= speed;
		break;
		
		case 1:
			subX += speed;
		break;
		}
		
		// Whole pixels are applied only once ten tenths have built up. The remainder carries into
		// the next call.
		if (Math.abs(subY) >= 10) {
			posY += subY / 10;
			subY %= 10;
		}
		
		if (Math.abs(subX) >= 10) {
			posX += subX / 10;
			subX %= 10;
		}
		
		sprite.offsetX = posX;
		sprite.offsetY = posY;

		speed = baseSpeed;
	}
	
	/**
	 * Rolls an enemy straight ahead and stops it when blocked, without turning. With any boost,
	 * moveStep becomes 250 / 100 = 2 tenths for this call, then goes back to 5.
	 */
	public final void moveStep() {
		if (!canMove(dir)) {
			dir = 5;
		}
		
		if(CPPanicMIDlet.gameScene.speedBoost != 0) {
			moveStep = 250;
			moveStep/=100;
		}
	
		switch (dir) {
		case 4:
			subY += moveStep;
		break;
		
		case 3:
			subY -= moveStep;
		break;
		
		case 2:
			subX -= moveStep;
		break;
		
		case 1:
			subX += moveStep;
		break;
		}
		
		posY += (short) (subY / 10);
		subY = (short) (subY % 10);		
		posX += (short) (subX / 10);
		subX = (short) (subX % 10);

		sprite.offsetX = posX;
		sprite.offsetY = posY;

		moveStep = 5;
	}
	
	/**
	 * Runs the life-lost animation. moveProgress grows by 20 up to 2000, so it takes 100 calls.
	 * The sprite slides linearly from posX/posY toward pixel 12. At 1000 with posX 100: (12000 +
	 * 1000 * 100) / 2000 = 56.
	 */
	public final void interpolate() {
		moveProgress += 20;
		
		// At 2000 the sprite was at exactly 12. Copying it into posX/posY respawns there with 3000
		// of cooldown. The next lines then see progress 0 and keep the sprite on the new position.
		if ( moveProgress > 2000 ) {
			moveProgress = 0;
			
			if ( state == 0 ) {
				moving = false;
			}
			
			posX = (short) sprite.offsetX;
			posY = (short) sprite.offsetY;
			cooldown = 3000;
			dir = 5;
			desiredDir = 5;
			charges = 0;
		}

		sprite.offsetX = ( moveProgress * 12 + (( 2000 - moveProgress ) * (posX)) ) / 2000;
		sprite.offsetY = ( moveProgress * 12 + (( 2000 - moveProgress ) * (posY)) ) / 2000;		
	}
	
	/**
	 * Order per tick: enemy contact, the respawn animation (which returns early), tile pickups,
	 * projectile hits, a bomb, then steering and movement. With speedBoost 2, speed is halved to 5
	 * for this call.
	 */
	private void updatePlayer() {
		if ( !moving ) {
			checkEnemyCollision();
		}

		if ( moving ) {
			interpolate();
			
			return;
		}
		
		if(CPPanicMIDlet.gameScene.speedBoost == 2) {
			speed = (short)(baseSpeed*50);
			speed/=100;
		}
		

		checkTiles();
		checkCollisions();

		// A net hit during cooldown is ignored. Otherwise the engine restarts the game.
		if (hitTimer > 0) {
			if (cooldown > 0) {
				hitTimer = 0;
			} else {
				GameScreen.engine.startGame();
			}
		}

		if (charges > 0 && attackPressed) {
			dropBomb();
			charges--;
			
			// The toggle is sent when the last charge is used, pairing with the one sent in
			// checkTiles when charges go from none to some.
			if (charges <= 0) {
				GameScreen.sendToggle();
			}
			
			attackPressed = false;
		}

		if (canMove(desiredDir)) {
			dir = desiredDir;
			
			
		} else if (!canMove(dir)) {
			dir = 5;
			
			// Stopping snaps the position down to a multiple of 4, so canMove's centre test can
			// pass again. For example, 14 / 4 * 4 = 12, and 12 % 8 == 4.
			posY /= 4;
			posX /= 4;
			posY = (short) (posY << 2);
			posX = (short) (posX << 2);			
		}
		
		switch (dir) {
		case 4:
			subY += speed;
		break;
		
		case 3:
			subY -= speed;
		break;
		
		case 2:
			subX -= speed;
		break;
		
		case 1:
			subX += speed;
		break;
		}
		
		if (Math.abs(subY) >= 10) {
			posY += subY / 10;
			subY %= 10;
		}
		
		if (Math.abs(subX) >= 10) {
			posX += subX / 10;
			subX %= 10;
		}

		sprite.offsetX = posX;
		sprite.offsetY = posY;

		speed = baseSpeed;
	}

	/**
	 * A touch counts when within 6 pixels on both axes. The player then enters the moving state
	 * and loses a life. Single-player saves the state, or writes the reset record at zero lives.
	 * An enemy still on cooldown ends the scan, so enemies after it in the array are not checked
	 * this tick.
	 */
	private void checkEnemyCollision() {
		if ( cooldown > 0 ) {
			return;
		}

		for ( int o = 0; o < GameScreen.unitCount; o++ ) {
			if ( GameScreen.units[o].cooldown > 0 ) {
				return;
			}
			
			if ( Math.abs(GameScreen.units[o].posX - posX) < 6 && Math.abs(GameScreen.units[o].posY - posY) < 6 ) {
				GameScreen.sendCooldown((short) 0, (short) 0);

				moving = true;
				desiredDir = 5;
				dir = desiredDir;
				GameScreen.lives--;
				
				if (!GameScreen.multiplayer) {
					if (GameScreen.lives > 0) {
						// Saves the score minus what this actor collected since its last setState, at
						// least 0 as the minigame may already have taken those points.
						GameController.saveState((short) Math.max(0, GameScreen.score - collected), GameScreen.round, GameScreen.lives, GameScreen.side);
					} else {
						CPPanicMIDlet.saveRecord("CPPanicState", "reset");
					}
				}
			}
		}
	}

	/**
	 * Puts every enemy on a 3000 cooldown and announces each one to the peer by index.
	 */
	private void resetEnemies() {
		for (int n = 0; n < GameScreen.unitCount; n++) {
			GameScreen.units[n].cooldown = 3000;
			
			GameScreen.sendCooldown((short) 2, (short)n);
		}
	}
	
	/**
	 * Single-player only. Only units[0] advances the shared timer, so it grows by 20 per update
	 * however many enemies there are. The first enemy to see it expire takes the new charge if
	 * none is held, and the timer restarts with a new random delay.
	 */
	private void updateSpawnTimer() {
		if (!GameScreen.multiplayer) {		
			if (GameScreen.units[0] == this) {
				spawnTimer+=20;
			}
			
			if (spawnTimer >= nextSpawn) {
				nextSpawn = spawnDelays[(short)CPPanicMIDlet.nextRandom(spawnDelays.length - 1)];
	
				spawnTimer = 0;
	
				if (charged < 1) {
					charges++;
					charged++;
				}
			}
		}
	}

	/**
	 * Checks the tile under the actor's pixel. Each pickup raises score and collected, clears the
	 * tile locally and tells the peer. '!' also shakes the screen, freezes all enemies and sets
	 * speedBoost 1. '#' sets charges to 2.
	 */
	private void checkTiles() {
		short position = (short)(posX / 8 + posY / 8 * 21);

		if ( GameScreen.levelData[position] == '%' ) {
			collected++;
			GameScreen.score++;

			GameScreen.clearTile(position);

			GameScreen.sendClearTile(position);
		} else if ( GameScreen.levelData[position] == '!' ) {
			GameScreen.shakeTimer = 4000;
			
			collected++;
			GameScreen.score++;

			GameScreen.clearTile(position);

			GameScreen.sendClearTile(position);
			
			GameScreen.sendShake();
			resetEnemies();
			
			CPPanicMIDlet.gameScene.speedBoost = 1;
		} else if (GameScreen.levelData[position] == '#') {
			collected++;
			GameScreen.score++;

			GameScreen.clearTile(position);

			GameScreen.sendClearTile(position);

			if (charges <= 0) {
				GameScreen.sendToggle();
			}

			charges = 2;
		}
	}

	/**
	 * An enemy places a trap only in single-player, with a charge, off cooldown, with the player
	 * in line of sight and the first step free, and with fewer than 10 shots stored. Adding 100 to
	 * the direction marks the shot as one that hits non-enemies. Using it frees a slot in the
	 * shared charged count.
	 */
	private void placeTrap() {		
		if (charges <= 0 || GameScreen.multiplayer || cooldown > 0) {
			return;
		}
		
		short dir = directionTo(GameScreen.player);
		
		if (dir == 5 || !canMove((char) dir)) {
			return;
		}
		
		if (GameScreen.projectileCount >= 10) {
			return;
		}
		
		GameScreen.projectiles[GameScreen.projectileCount * 3 + 0] = (short) (dir + 100);
		GameScreen.projectiles[GameScreen.projectileCount * 3 + 1] = posX;
		GameScreen.projectiles[GameScreen.projectileCount * 3 + 2] = posY;
		
		GameScreen.projectileCount++;
		
		charges--;
		charged--;
	}
	
	/**
	 * Aims the bomb at the first enemy in straight-line sight (in multiplayer, the opponent) and
	 * otherwise fires along dir. It is stored with the raw direction, below 100, so it only hits
	 * enemies. It is also sent to the peer.
	 */
	public final void dropBomb() {		
		if ((GameScreen.projectileCount + 1) * 3 > GameScreen.projectiles.length) {
			return;
		}
		
		if ( cooldown > 0 ) {
			return;
		}

		short direction = (short) dir;
		
		if (!GameScreen.multiplayer) {
			for (int d = 0; d < GameScreen.unitCount; d++) {
				short dir = directionTo(GameScreen.units[d]);
				
				if (dir != 5) {
					direction = dir;
					
					break;
				}
			}
		} else {
			short dir = directionTo(GameScreen.opponent);
			
			if (dir != 5) {
				direction = dir;
			}
		}
		
		GameScreen.projectiles[GameScreen.projectileCount * 3 + 0] = direction;
		GameScreen.projectiles[GameScreen.projectileCount * 3 + 1] = posX;
		GameScreen.projectiles[GameScreen.projectileCount * 3 + 2] = posY;
		GameScreen.projectileCount++;
		
		GameScreen.sendBomb(direction, posX, posY);
	}

	/**
	 * Stores a shot from the peer with direction + 100, so it hits actors other than enemies. Its
	 * coordinates are scaled as in setPosition.
	 */
	public final void addEntity(short dir, short x, short y) {
		if ((GameScreen.projectileCount + 1) * 3 > GameScreen.projectiles.length) {
			return;
		}
		
		GameScreen.projectiles[GameScreen.projectileCount * 3 + 0] = (short) (dir + 100);
		GameScreen.projectiles[GameScreen.projectileCount * 3 + 1] = (short)((x*1000*8)/CPPanicMIDlet.gameScene.phase/1000);
		GameScreen.projectiles[GameScreen.projectileCount * 3 + 2] = (short)((y*1000*8)/CPPanicMIDlet.gameScene.phase/1000);
		GameScreen.projectileCount++;
	}

	/**
	 * Returns 5 if the target is netted. Within one tile it compares pixels. Otherwise it walks
	 * right, left, up and down from the start tile across tiles >= 32, and returns the first
	 * direction that reaches the target tile. Example: start 23, target 26, tiles 23 to 25 open:
	 * returns 1.
	 */
	public final short directionTo(Actor target) {
		if ( target.hitTimer > 0 ) {
			return 5;
		}

		short targetPosition = (short)(target.posX / 8 + 21 * (target.posY / 8));
		short startPosition = (short)(posX / 8 + 21 * (posY / 8));

		if (startPosition == targetPosition) { // they're in same tile
			if (target.posX > posX) {
				return 1;
			}

			if (target.posX < posX) {
				return 2;
			}

			if (target.posY > posY) {
				return 4;
			}

			if (target.posY < posY) {
				return 3;
			}
		}

		short position = startPosition;

		while (GameScreen.levelData[position] >= ' ') {
			position++;

			if (position == targetPosition) {
				return 1;
			}
		}

		position = startPosition;

		while (GameScreen.levelData[position] >= ' ') {
			position--;

			if (position == targetPosition) {
				return 2;
			}
		}

		position = startPosition;

		while (GameScreen.levelData[position] >= ' ') {
			position -= 21;

			if (position == targetPosition) {
				return 3;
			}
		}

		position = startPosition;

		while (GameScreen.levelData[position] >= ' ') {
			position += 21;

			if (position == targetPosition) {
				return 4;
			}
		}

		return 5;
	}

	/**
	 * A roll above 3 starts from two below the current dir. The loop then tries up to four
	 * directions in turn as (dir + 1) % 4 + 1, skipping a reversal of the current heading, and
	 * returns the first one canMove allows. If none is allowed it returns 5 + 1 = 6.
	 */
	private char pickRandomDir() {
		boolean found = false;
		char dir = (char) CPPanicMIDlet.nextRandom(9);

		if (dir > 3) {
			dir = (char) (this.dir - 2);
		}

		for (int n = 0; n < 4; n++) {
			dir = (char) ((dir + 1) % 4);

			if ((this.dir == 2 && dir + 1 == 1) || (this.dir == 1 && dir + 1 == 2) || (this.dir == 4 && dir + 1 == 3) || (this.dir == 3 && dir + 1 == 4)) {
				continue;
			}

			if ( canMove((char) (dir + 1)) ) {
				found = true;

				break;
			}
		}

		if (!found) {
			dir = 5;
		}

		return (char) (dir + 1);
	}

	/**
	 * Heads toward the target on the preferred axis first and on the other axis if that is
	 * blocked, else returns 5. preferHorizontal is static and flips whenever the chosen dir
	 * differs from the current one, so the axis order alternates across all enemies.
	 */
	private char chooseDir(Actor target) {
		int horizontal = target.posX > posX ? 1 : target.posX < posX ? 2 : 5;
		int vertical = target.posY > posY ? 4 : target.posY < posY ? 3 : 5;
		int dir;

		if (preferHorizontal) {
			if (canMove((char) horizontal)) {
				dir = horizontal;
			} else if (canMove((char) vertical)) {
				dir = vertical;
			} else {
				dir = 5;
			}			
		} else {
			if (canMove((char) vertical)) {
				dir = vertical;
			} else if (canMove((char) horizontal)) {
				dir = horizontal;
			} else {
				dir = 5;
			}
		}
		
		if (this.dir != dir) {
			preferHorizontal = !preferHorizontal;
		}

		return (char) dir;
	}

	/**
	 * Picks 0 (the player) or 1 (the opponent) by line of sight. When both are visible, the
	 * smaller Manhattan pixel distance wins, and a tie goes to the player. When neither is
	 * visible, a target other than lastTarget lasts retargetDelay more in steps of 20, then
	 * reverts.
	 */
	private void updateTarget() {
		short targetDir = directionTo(GameScreen.player);
		short targetDir2;

		if (GameScreen.multiplayer) {
			targetDir2 = directionTo(GameScreen.opponent);
		} else {
			targetDir2 = 5;
		}

		if ( targetDir != 5 && targetDir2 == 5 ) {
			target = 0;
			retargetTimer = retargetDelay;

			return;
		} else if ( targetDir2 != 5 && targetDir == 5 ) {
			target = 1;
			retargetTimer = retargetDelay;

			return;
		} else if ( targetDir != 5 && targetDir2 != 5 ) {
			if ((Math.abs(posX - GameScreen.player.posX) + Math.abs(posY - GameScreen.player.posY)) > (Math.abs(posX - GameScreen.opponent.posX) + Math.abs(posY - GameScreen.opponent.posY))) {
				target = 1;
			} else {
				target = 0;
			}

			retargetTimer = retargetDelay;

			return;
		}

		if (target != lastTarget) {
			retargetTimer-=20;
		}

		if (retargetTimer <= 0) {
			retargetTimer = retargetDelay;
			target = lastTarget;
		}
	}
	
	/**
	 * While GameScreen.bonus is positive, an enemy on a ' ' tile marks that tile and uses one
	 * bonus.
	 */
	public final void dropBall() {
		if (GameScreen.bonus > 0) {
			short tile = (short)(posX / 8 + posY / 8 * 21);
			
			if (GameScreen.levelData[tile] == ' ') {
				GameScreen.markBlock(tile);
	
				GameScreen.bonus--;
			}
		}
	}

	/**
	 * A netted enemy counts hitTimer down per update. Setting cooldown to 50 offsets the 20 that
	 * update takes off, so it stays above zero, which keeps the enemy blinking and out of player
	 * contact.
	 */
	private void updateEnemy() {
		if ( hitTimer > 0 ) {
			hitTimer--;
			cooldown = 50;
			
			return;
		}
		
		if(CPPanicMIDlet.gameScene.speedBoost != 0) {
			moveStep = 250;
			moveStep/=100;
		}
		
		updateSpawnTimer();
		placeTrap();
		updateTarget();
		dropBall();

		// Walking
		
		if (target == 1) {
			desiredDir = chooseDir(GameScreen.opponent);
		} else if (target == 0) {
			desiredDir = chooseDir(GameScreen.player);
		} else if ( target == 3 ) {
			desiredDir = pickRandomDir();
		}
		
		// A planned path can override the chase direction. Hits checked afterwards can still clear
		// it to 5.
		planPath();
		
		checkCollisions();
		
		dir = desiredDir;

		// Stops this tick if another unit within 16 pixels on both axes already heads the same
		// way, so enemies do not stack.
		for ( int d = 0; d < GameScreen.unitCount; d++ ) {
			if ( (Math.abs(GameScreen.units[d].posX - posX) < 16) && (Math.abs(GameScreen.units[d].posY - posY) < 16) && GameScreen.units[d].dir == dir && GameScreen.units[d] != this ) {
				dir = 5;
			}
		}

		switch (dir) {
		case 4:
			subY += moveStep;
		break;
		
		case 3:
			subY -= moveStep;
		break;
		
		case 2:
			subX -= moveStep;		
		break;
		
		case 1:
			subX += moveStep;
		break;
		}
		
		if (Math.abs(subY) >= 10) {
			posY += subY / 10;
			subY %= 10;
		}
		
		if (Math.abs(subX) >= 10) {
			posX += subX / 10;
			subX %= 10;
		}

		sprite.offsetX = posX;
		sprite.offsetY = posY;
		
		moveStep = 5;
	}

	/**
	 * While following a path it takes the next step; 6 means the path is done. A step that canMove
	 * blocks keeps the current heading if it is open. Otherwise, after 10 updates in a row without
	 * a direction, it builds a path and follows it if the first step is usable.
	 */
	private void planPath() {
		Actor target;

		if (this.target == 0) {
			target = GameScreen.player;
		} else if (this.target == 1) {
			target = GameScreen.opponent;
		} else {
			return;
		}

		if (followingPath) {
			char dir = nextStep();

			if (dir == 6) {
				followingPath = false;
			} else {
				desiredDir = dir;
			}

			if (desiredDir == 5 && canMove(this.dir)) {
				desiredDir = this.dir;
			}

			return;
		}

		if (desiredDir == 5) {
			stuckCounter++;

			if (stuckCounter >= 10) {
				buildPath(target);
				
				desiredDir = nextStep();

				if (desiredDir == 5 || desiredDir == 6) {
					return;
				}

				followingPath = true;
				stuckCounter = 0;
			}
		} else {
			stuckCounter = 0;
		}
	}

	/**
	 * A shot hits when its Manhattan distance to the actor is under 4 pixels. Codes above 100 hit
	 * non-enemies and codes below 100 hit enemies. The slot is blanked to direction 5 at (0,0),
	 * but projectileCount is not lowered. The actor stops and gets a hitTimer of 300.
	 */
	public final void checkCollisions() {

		for (int p = 0; p < GameScreen.projectileCount; p++) {
			if ( (Math.abs(GameScreen.projectiles[p * 3 + 1] - posX) + Math.abs(GameScreen.projectiles[p * 3 + 2] - posY)) < 4 ) {
				if ( (GameScreen.projectiles[p * 3 + 0] > 100 && state == 2) || (GameScreen.projectiles[p * 3 + 0] < 100 && state != 2) ) {
					continue;
				}

				desiredDir = 5;

				GameScreen.projectiles[p * 3 + 0] = 5;
				GameScreen.projectiles[p * 3 + 1] = 0;
				GameScreen.projectiles[p * 3 + 2] = 0;

				hitTimer = 300;
			}
		}
	}

	/**
	 * Converts a tile index to its centre pixel. Tile 23 gives x = (2 << 3) + 4 = 20 and y = (1 <<
	 * 3) + 4 = 12.
	 */
	public final void setTile(short tile) {
		posX = (short) ((tile % 21 << 3) + 4);
		posY = (short) ((tile / 21 << 3) + 4);
	}

	/**
	 * Best-first search from the actor's tile. Node 0 is the start, with itself as parent and cost
	 * 0. Each round expands the open node with the lowest steps plus Manhattan tile distance to
	 * the target, and stops on reaching the target's tile.
	 */
	private void buildPath(Actor target) {
		short nearest;
		short currentPosition;
		short[] neighbors = new short[4];

		pathCount = 1;

		pathNodes[0] = (short) (posX / 8 + posY / 8 * 21);
		pathNodes[1] = pathNodes[0];
		pathNodes[2] = 0;
		pathNodes[3] = 1;

		if (pathNodes[0] == (target.posX / 8 + 21 * (target.posY / 8))) {
			path = new short[1];

			path[0] = pathNodes[0];
			pathLength = (short) path.length;

			return;
		}

		do {
			nearest = nearestNode(target);

			currentPosition = pathNodes[(nearest << 2) + 0];

			if ((currentPosition % 21 == target.posX / 8) && (currentPosition / 21 == target.posY / 8)) {
				break;
			}

			neighbors(currentPosition, neighbors);

			pathNodes[(nearest << 2) + 3] = 0;

			int c;

			for (c = 0; c < 4; c++) {
				// Once 40 nodes exist, the buffer is full. c = 6 marks this so the outer loop ends
				// and the path leads to the last expanded node instead of the target.
				if (pathCount >= 40) {
					c = 6;

					break;
				}

				if (neighbors[c] != -1) {
					addNode(neighbors[c], nearest);
				}
			}

			if (c == 6) {
				break;
			}
		} while (true);

		// A node's step count plus one equals the number of tiles from the start to it. The walk
		// follows parents until it reaches the start, whose parent is itself.
		path = new short[pathNodes[(nearest << 2) + 2] + 1];

		pathLength = 1;
		path[0] = currentPosition;

		while (currentPosition != pathNodes[(nearest << 2) + 1]) {
			currentPosition = pathNodes[(nearest << 2) + 1];
			nearest = indexOfNode(currentPosition);

			path[pathLength] = currentPosition;
			pathLength++;
		}

		pathLength = (short) path.length;
	}

	/**
	 * Fills slots in the order right, left, up, down, using -1 for a tile below 32.
	 */
	private void neighbors(short sourcePosition, short[] neighbors) {
		if ( GameScreen.levelData[sourcePosition + 1] >= 32 ) {
			neighbors[0] = (short) (sourcePosition + 1);
		} else {
			neighbors[0] = -1;
		}

		if ( GameScreen.levelData[sourcePosition - 1] >= 32 ) {
			neighbors[1] = (short) (sourcePosition - 1);
		} else {
			neighbors[1] = -1;
		}

		if ( GameScreen.levelData[sourcePosition - 21] >= 32 ) {
			neighbors[2] = (short) (sourcePosition - 21);
		} else {
			neighbors[2] = -1;
		}
		
		if ( GameScreen.levelData[sourcePosition + 21] >= 32 ) {
			neighbors[3] = (short) (sourcePosition + 21);
		} else {
			neighbors[3] = -1;
		}
	}

	/**
	 * Adds only tiles not already recorded, so each tile appears once. The new node costs its
	 * parent's steps + 1 and starts open. The caller's cap of 40 keeps the index within 160.
	 */
	private void addNode(short position, short source) {
		if (indexOfNode(position) == -1) {
			pathNodes[(pathCount << 2) + 0] = position;
			pathNodes[(pathCount << 2) + 1] = pathNodes[(source << 2) + 0];
			pathNodes[(pathCount << 2) + 2] = (short) (pathNodes[(source << 2) + 2] + 1);
			pathNodes[(pathCount << 2) + 3] = 1;

			pathCount++;
		}
	}

	/**
	 * Returns the open node with the lowest cost. With <=, a tie goes to the later node. If no
	 * node is open it returns 0, the start.
	 */
	private short nearestNode(Actor target) {
		short nearest = -1;
		short distance = 255 - 1;

		for (short n = 0; n < pathCount; n++) {
			if (pathNodes[(n << 2) + 3] != 0) {
				short cost = (short) (pathNodes[(n << 2) + 2] + Math.abs(pathNodes[(n << 2) + 0] % 21 - target.posX / 8) + Math.abs(pathNodes[(n << 2) + 0] / 21 - target.posY/ 8));
				if (cost <= distance) {
					distance = cost;
					nearest = n;
				}
			}
		}

		if (nearest == -1) {
			return 0;
		}

		return nearest;
	}

	private short indexOfNode(short position) {
		for (short n = 0; n < pathCount; n++) {
			if (pathNodes[(n << 2) + 0] == position) {
				return n;
			}
		}

		return -1;
	}

	/**
	 * The path's last entry is the start tile. Reaching the tile at the top drops it, so the new
	 * top is the next tile to enter. Fewer than 2 entries left returns 6. A vertical difference
	 * overrides a horizontal one. Until canMove allows the step, for example before the actor
	 * reaches a tile centre, it returns 5.
	 */
	private char nextStep() {
    	int dir = 5;
    	
    	short position = (short)(posX / 8 + posY / 8 * 21);
    	
        if (path[pathLength - 1] == position) {
            pathLength--;
        }

        if (pathLength < 2) {
            return 6;
        }

        position = path[pathLength - 1];
        
        if (position % 21 > posX / 8) {
            dir = 1;
        } else if (position % 21 < posX / 8) {
            dir = 2;
        }

        if (position / 21 > posY / 8) {
            dir = 4;
        } else if (position / 21 < posY / 8) {
            dir = 3;
        }
        
        if ( !canMove((char) dir) ) {
        	dir = 5;
        }

        return (char) dir;
    }
}
