/*
 * Runs a timed gauge minigame on the calling thread. runLoop reads elapsed time each frame, judges
 * any pending press against the gauge, advances the gauge, the single-player timer sprite and the
 * bobbing ball, then repaints and sleeps 10 ms. Presses arrive through registerPress, which sets a
 * static flag that each frame consumes. The round ends in endRound, once ammo reaches zero or the
 * timer runs out, and endRound moves points by the attempts count. Sprites and several flags are
 * static, so every instance shares them.
 */
package unnamed;

import com.veldator.cppanic.CPPanicMIDlet;

import javax.microedition.lcdui.Graphics;

public final class MiniGame
{
	private boolean dirty = true;
	/**
	 * Loaded once by loadSprites and shared by every instance.
	 */
	public static Sprite spider, player, arrows, button, pinHits, pukHits;
	// sine of 0..90 degrees, scaled by 1024
	public static final long[] sineTable =
	{
		0, 17, 35, 53, 71, 89, 107, 124, 142, 160,
		177, 195, 212, 230, 247, 265, 282, 299, 316, 333,
		350, 366, 383, 400, 416, 432, 448, 464, 480, 496,
		511, 527, 542, 557, 572, 587, 601, 616, 630, 644,
		658, 671, 685, 698, 711, 724, 736, 748, 760, 772,
		784, 795, 806, 817, 828, 838, 848, 858, 868, 877,
		886, 895, 904, 912, 920, 928, 935, 942, 949, 955,
		962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005,
		1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023,
		1024
	};
	/**
	 * Gauge fill in hundredths of a pixel, kept within 0..6000; draw shows progress / 100 pixels
	 * of a 60-pixel bar.
	 */
	public short progress;
	/**
	 * Static, so the last zone state outlives an instance; draw uses it to redraw the arrows and
	 * button only on a change.
	 */
	private static boolean wasHigh = true;
	/**
	 * fallX and fallY place the ball sprite; attempts counts the ball's wraps and misses, and
	 * endRound settles it.
	 */
	private short fallX, fallY, attempts;
	/**
	 * Milliseconds not yet converted into ball movement.
	 */
	private int frameTime;
	/**
	 * Ball speed in pixels per second.
	 */
	private short frameInterval = 70;
	private short animTime;

	/**
	 * In multiplayer, the first call loads the hit sprites; otherwise the spider is loaded once.
	 * The null checks stop a later MiniGame from loading a shared sprite twice.
	 */
	public final void loadSprites()
	{
		if(GameScreen.multiplayer && pinHits == null)
		{
			pinHits = new Sprite("pin_hits.png");
			pukHits = new Sprite("puk_hits.png");
			pukHits.usePukHits();
			pinHits.usePinHits();
			pinHits.offsetX = pukHits.offsetX = 10;
			pinHits.offsetY = pukHits.offsetY = 60;
			pinHits.translateX = pukHits.translateX = 0;
			pinHits.translateY = pukHits.translateY = 0;
		}
		else if(spider == null)
		{
			spider = new Sprite("mgspider.png");
			spider.useMinigameSpider();
			spider.offsetX = spiderPath[0];
			spider.offsetY = spiderPath[1];
			spider.translateX = 0;
			spider.translateY = 0;
		}
		if(player == null)
		{
			player = new Sprite("mgplayer.png");
			arrows = new Sprite("mgarrows.png");
			button = new Sprite("mgbutton.png");
			player.useMinigamePlayer();
			arrows.useMinigameArrows();
			button.useMinigameButton();
			button.translateX = arrows.translateX = player.translateX = 0;
			button.translateY = arrows.translateY = player.translateY = 0;
		}
	}

	public static final void registerPress()
	{
		// A press counts only while running; otherwise the flag stays false.
		tickPending = running;
	}

	private void updateClock()
	{
		// The fill grows by uiElapsed*12000/spinSpeed per frame: at spinSpeed 975 and 10 ms that
		// is 123, so 0 to 6000 takes about 488 ms.
		if(reversing) progress -= (uiElapsed * 2 * 60 * 100) / spinSpeed;
		else progress += (uiElapsed * 2 * 60 * 100) / spinSpeed;
		// At the top the fill clamps and turns back; the return skips the bottom check on that
		// frame.
		if(progress / 100 >= 60)
		{
			progress = 6000;
			reversing = true;
			return;
		}
		if(progress / 100 <= 0)
		{
			progress = 0;
			reversing = false;
		}
	}

	private void handlePendingHit()
	{
		if(tickPending)
		{
			// With penalty 15 the threshold is 29: a press at 2850 (28) takes this branch, while
			// one at 2900 (29) takes the else.
			if(progress / 100 < 60 - (penalty + 16) && (!reversing || progress / 100 <= 60 - (penalty + 16)))
			{
				// Restores the starting speed and full ammo.
				spinSpeed = 975;
				ammo = maxAmmo;
				redraw = true;
			}
			else
			{
				if(bonusMode)
				{
					GameScreen.sendMiss();
					ammo = 1;
					onMiss();
				}
				else
					ammo--;
				// spinSpeed is a divisor, so lowering it speeds the fill: 975 becomes 950, and the
				// floor of 20 keeps the divisor positive.
				spinSpeed -= 25;
				if(spinSpeed < 20) spinSpeed = 20;
				redraw = true;
			}
		}
		// Cleared on every frame, so presses never queue up.
		tickPending = false;
	}

	/**
	 * Runs only after ammo has dropped; resetting uilastupdate keeps the time spent on the round's
	 * text screen out of the next step.
	 */
	public final void restartRound()
	{
		if(ammo < maxAmmo)
		{
			roundOver = false;
			updateSpider();
			updateBall();
			uilastupdate = System.currentTimeMillis();
			dirty = true;
		}
	}

	public final void runLoop(GameScreen scr)
	{
		dirty = true;
		roundOver = false;
		// bonusGranted and warned are static, so each text screen shows once per process, until a
		// press restarts the round.
		if(!bonusGranted && bonusMode)
		{
			bonusGranted = true;
			roundOver = true;
		}
		if(GameScreen.round <= 5 && !warned || GameScreen.multiplayer && !warned)
		{
			warned = true;
			roundOver = true;
		}
		CPPanicMIDlet.playMusic(GameController.soundIds[2], true);
		while(running)
		{
			// While paused, the timestamp tracks the clock, so the first step after resuming sees
			// only about 1 ms.
			if(GameScreen.paused)
			{
				uilastupdate = System.currentTimeMillis() - 1;
				dirty = true;
			}
			else
			{
				if(GameScreen.pausedTotal > 0)
				{
					uilastupdate = System.currentTimeMillis();
					dirty = true;
					GameScreen.pausedTotal = 0L;
				}
				if(GameScreen.multiplayer) CPPanicMIDlet.gameScene.receiveMessages();
				// Elapsed time drives the gauge, timer, ball and animation alike.
				uiElapsed = System.currentTimeMillis() - uilastupdate;
				uilastupdate = System.currentTimeMillis();
				// Apart from running turning false, this is the only way out of the loop.
				if(ammo <= 0)
				{
					endRound();
					return;
				}
				// Judging the press before updateClock tests it against the fill value the player
				// saw in the last frame.
				handlePendingHit();
				updateClock();
				if(roundOver) restartRound();
				if(!roundOver)
				{
					updateSpider();
					updateBall();
				}
				// In multiplayer the hit animation stops at 921, which draw shows as time 1.
				if(animTime > 920 && GameScreen.multiplayer) animTime = 921;
				else animTime = (short)(animTime + uiElapsed);
				scr.requestRepaint();
				// serviceRepaints blocks until paint finishes, so clearing dirty afterwards leaves
				// the full background to the first frame only.
				BaseScreen.display.serviceRepaints();
				dirty = false;
				try
				{
					Thread.sleep(10); // brief pause between frames
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public final void startGame()
	{
		running = true;
		uilastupdate = System.currentTimeMillis();
		GameScreen.sendChoice((short)0);
		GameScreen.input.clear();
		attempts = 0;
	}

	public final void tryStart()
	{
		// startGame runs only when already running outside bonus mode with mode 0; every other
		// case enters bonus mode.
		if(running & !bonusMode & GameScreen.mode == 0)
		{
			startGame();
			return;
		}
		running = true;
		uilastupdate = System.currentTimeMillis();
		bonusMode = true;
		attempts = 0;
	}

	public final void endRound()
	{
		CPPanicMIDlet.playMusic(GameController.soundIds[1], true);
		if(!bonusMode) GameScreen.sendChoice((short)1);
		running = false;
		// In multiplayer the attempts move between score and opponent.collected, the direction set
		// by bonus mode; in single player they go to tiles and bonus and come off the score.
		if(GameScreen.multiplayer)
		{
			if(bonusMode)
			{
				GameScreen.score += attempts;
				GameScreen.opponent.collected -= attempts;
				if(GameScreen.opponent.collected < 0) GameScreen.opponent.collected = 0;
			}
			else
			{
				GameScreen.score -= attempts;
				GameScreen.opponent.collected += attempts;
			}
		}
		else
		{
			GameScreen.remainingTiles += attempts;
			GameScreen.bonus += attempts;
			GameScreen.score -= attempts;
		}
		// For example, score 3 with 5 attempts gives -2, clamped to 0.
		if(GameScreen.score < 0) GameScreen.score = 0;
		GameScreen.player.hitTimer = 0;
		ammo = maxAmmo;
		// timeLeft is 0 only when updateSpider ran out of time.
		if(timeLeft == 0)
		{
			GameScreen.player.moving = true;
		}
		else
		{
			GameScreen.player.cooldown = 3000;
		}
		GameScreen.gameTime = System.currentTimeMillis();
		dirty = true;
		spinSpeed = 975;
		// Resetting the timer here also moves the spider back to its start on the next
		// updateSpider.
		timeLeft = roundDuration;
		redraw = true;
		bonusMode = false;
		Actor.attackPressed = false;
		CPPanicMIDlet.gameScene.bannerVisible = true;
		attempts = 0;
		// Drains presses buffered during the minigame so they do not reach the main game.
		while(GameScreen.input.pending)
			GameScreen.input.poll();
	}

	public MiniGame()
	{
		loadSprites();
		int w = CharTable.screenWidth;
		// Puts the arrows at the left edge of the green zone: on a 176-pixel screen, 58 + 60 - 15
		// = 103.
		arrows.offsetX = (w - 60) / 2 + 60 - penalty;
		arrows.offsetY = CharTable.screenHeight - 12 + 3;
		player.offsetX = startPos[0];
		player.offsetY = startPos[1];
		// In single player the ball starts at the right, so no attempt is counted before it crosses.
		if(!GameScreen.multiplayer) fallX = startPos[0];
		button.offsetX = w / 2 + 30 + 5;
		button.offsetY = CharTable.screenHeight - 12 - 5;
	}

	public final void updateSpider()
	{
		if(GameScreen.multiplayer) return;
		timeLeft -= uiElapsed;
		// Running out of time costs a life and ends the round within this same frame.
		if(timeLeft <= 0)
		{
			timeLeft = 0;
			GameScreen.lives--;
			endRound();
		}
		// Interpolates from (spiderPath[0],[1]) toward (spiderPath[2],[3]) as time drains, then
		// halves: at timeLeft 13000, x is -80*13000/2/13000 = -40.
		spider.offsetX = (spiderPath[0] * timeLeft + spiderPath[2] * (roundDuration - timeLeft)) / 2;
		spider.offsetY = (spiderPath[1] * timeLeft + spiderPath[3] * (roundDuration - timeLeft)) / 2;
		spider.offsetX /= roundDuration;
		spider.offsetY /= roundDuration;
	}

	public final void updateBall()
	{
		// sine spans -1024..1024, so dividing by 200 bobs the ball up to 5 pixels; the argument is
		// milliseconds taken as degrees, a 360 ms cycle.
		fallY = (short)(sine((int)(uilastupdate)) / 200 + startPos[1] + 15);
		frameTime += uiElapsed;
		// 1000/70 is 14 ms: with frameTime 20 the ball moves 20*70/1000 = 1 pixel, and 6 ms carry
		// over.
		if(frameTime > 1000 / frameInterval)
		{
			fallX -= (frameTime * frameInterval) / 1000;
			frameTime %= 1000 / frameInterval;
		}
		// In single player the ball wraps to the start and counts an attempt; in multiplayer it
		// stays at -15.
		if(fallX <= gaugeRect[0])
		{
			if(!GameScreen.multiplayer)
			{
				fallX = startPos[0];
				attempts++;
			}
			else
			{
				fallX = -15;
			}
		}
	}

	public final void onMiss()
	{
		attempts++;
		fallX = startPos[0];
		// Zeroing animTime restarts the hit animation.
		animTime = 0;
		// Outside bonus mode, once attempts would use up the score, ammo drops to zero and runLoop
		// ends the round on its next frame.
		if(!bonusMode) if(GameScreen.score - attempts <= 0) ammo = 0;
	}

	public static final long sine(int i)
	{
		int multiplier = 1;
		// Java's % keeps the sign, so -30 becomes 330.
		i = i % 360;
		if(i < 0) i = 360 + i;
		// Folds the angle into 0..90 by symmetry: 200 becomes 20 with sign -1, giving -350; 100
		// becomes 80, giving 1005.
		if(i > 90 && i <= 180)
		{
			i = 180 - i;
			multiplier = 1;
		}
		else if(i > 180 && i <= 270)
		{
			i -= 180;
			multiplier = -1;
		}
		else if(i > 270 && i <= 360)
		{
			i = 360 - i;
			multiplier = -1;
		}
		return multiplier * sineTable[i];
	}

	public final void drawBackground(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, CharTable.screenWidth, CharTable.screenHeight);
		g.setColor(0xCC9900);
		int x = 0;
		// A 5-by-5 square every 11 pixels across the width; the do-while always draws the first.
		do
		{
			g.fillRect(leftTrack[0] + x, leftTrack[1], leftTrack[2], leftTrack[3]);
			x += 11;
		}
		while(leftTrack[0] + leftTrack[2] + x < CharTable.screenWidth);
		x = 0;
		do
		{
			g.fillRect(rightTrack[0] + x, rightTrack[1], rightTrack[2], rightTrack[3]);
			x += 11;
		}
		while(rightTrack[0] + rightTrack[2] + x < CharTable.screenWidth);
		drawWeb(g, shapeLeft[0], shapeLeft[1], 2);
		drawWeb(g, shapeLeft[2], shapeLeft[3], 1);
		drawWeb(g, shapeLeft[4], shapeLeft[5], 2);
		drawWeb(g, shapeLeft[6], shapeLeft[7], 1);
		drawWeb(g, shapeRight[0], shapeRight[1], 3);
		drawWeb(g, shapeRight[2], shapeRight[3], 1);
		drawWeb(g, shapeRight[4], shapeRight[5], 2);
		drawWeb(g, shapeRight[6], shapeRight[7], 1);
		g.setColor(255, 255, 255);
		// A white frame one pixel larger on each side than the 60-by-3 gauge.
		g.fillRect((CharTable.screenWidth - 60) / 2 - 1, CharTable.screenHeight - 12 - 1, 62, 5);
	}

	public final void draw(Graphics g)
	{
		boolean redrawButtons = false;
		int frame = 1;
		if(dirty)
		{
			drawBackground(g);
			redraw = true;
			redrawButtons = true;
			if(roundOver)
			{
				g.setColor(0xCC9900);
				g.fillRect(gaugeRect[0], gaugeRect[1], gaugeRect[2], gaugeRect[3]);
				if(bonusMode) CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[27], g, 0, textY, textWidth, 2);
				else CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[26], g, 0, textY, textWidth, 2);
			}
		}
		// The gauge area is cleared and every moving sprite drawn again on each frame;
		// clipToViewport follows each sprite draw.
		if(!roundOver)
		{
			g.setColor(0xCC9900);
			g.fillRect(gaugeRect[0], gaugeRect[1], gaugeRect[2], gaugeRect[3]);
			drawWeb(g, menuShape[0], menuShape[1], 1);
			drawWeb(g, menuShape[2], menuShape[3], 2);
			drawWeb(g, menuShape[4], menuShape[5], 0);
			drawWeb(g, menuShape[6], menuShape[7], 0);
			GameScreen.ballSprite.offsetX = fallX;
			GameScreen.ballSprite.offsetY = fallY;
			GameScreen.ballSprite.drawFixedFrame(g, 2);
			BaseScreen.clipToViewport(g);
			if(GameScreen.multiplayer)
			{
				// Which hit sprite shows depends on the side and on bonus mode.
				if(GameScreen.side == 0 && bonusMode || GameScreen.side == 1 && !bonusMode)
					pinHits.drawAtTime(g, animTime % 920);
				else
					pukHits.drawAtTime(g, animTime % 920);
				BaseScreen.clipToViewport(g);
			}
			else
			{
				spider.drawAtTime(g, animTime % 920);
				BaseScreen.clipToViewport(g);
			}
			player.drawAtTime(g, uilastupdate % 700);
			BaseScreen.clipToViewport(g);
		}
		g.setColor(0x999999);
		g.fillRect((CharTable.screenWidth - 60) / 2, CharTable.screenHeight - 12, 60, 3);
		// setColor ignores the top byte, so this is the green 0x00DD00.
		g.setColor(0xFF00DD00);
		g.fillRect((CharTable.screenWidth - 60) / 2 + 60 - penalty, CharTable.screenHeight - 12, penalty, 3);
		// swap the arrow/button frames when the needle enters or leaves the target zone
		if(progress / 100 >= 60 - (penalty + 16))
		{
			if(!wasHigh)
			{
				wasHigh = true;
				redrawButtons = true;
				frame = 1;
			}
		}
		else if(wasHigh)
		{
			wasHigh = false;
			redrawButtons = true;
			frame = 6;
		}
		if(redrawButtons)
		{
			g.setColor(0, 0, 0);
			// Black boxes erase the previous arrows and button before the new frame is drawn.
			g.fillRect(arrows.offsetX - 3, arrows.offsetY - 11, 6, 7);
			g.fillRect(arrows.offsetX - 3, arrows.offsetY + 1, 6, 7);
			g.fillRect(button.offsetX, button.offsetY, 15, 11);
			BaseScreen.clipToViewport(g);
			arrows.drawAtTime(g, frame);
			BaseScreen.clipToViewport(g);
			// frame+10 draws the second arrow.
			arrows.drawAtTime(g, frame + 10);
			BaseScreen.clipToViewport(g);
			button.drawAtTime(g, frame);
			BaseScreen.clipToViewport(g);
		}
		g.setColor(0xFF0000);
		// For example, progress 4500 draws 45 of the 60 pixels in red.
		g.fillRect((CharTable.screenWidth - 60) / 2, CharTable.screenHeight - 12, progress / 100, 3);
		// Only when redraw is set and outside bonus mode; the fill shows the ammo used, so with
		// maxAmmo 6 and ammo 4 it is 20*2/6 = 6 pixels.
		if(redraw && !bonusMode)
		{
			redraw = false;
			g.setColor(0x777777);
			g.fillRect((CharTable.screenWidth - 60) / 2 - barSize[0] - 1 - 2, CharTable.screenHeight - 12 - barSize[1] / 2 + 1 - 2, barSize[0] + 4, barSize[1] + 4);
			g.setColor(0xFF00DD00);
			if(ammo > 0)
				g.fillRect((CharTable.screenWidth - 60) / 2 - barSize[0] - 1, CharTable.screenHeight - 12 - barSize[1] / 2 + 1, barSize[0] * (maxAmmo - ammo) / maxAmmo, barSize[1]);
		}
	}

	// draws nested outlines of the two shapes, scaled down by level, plus spokes to the centre
	public static final void drawWeb(Graphics g, int x, int y, int level)
	{
		level++;
		g.setColor(40, 40, 40);
		// After level++, divisors run from level to 3, then 4 becomes 7: level 0 draws shape A at
		// /1, /2, /3 and /7, and level 3 only at /7.
		for(int div = level; div < 5; div++)
		{
			if(div == 4) div += 3;
			for(int p = 0; p < 8; p += 2)
				g.drawLine(spiderShapeA[p] / div + x, spiderShapeA[p + 1] / div + y, spiderShapeA[p + 2] / div + x, spiderShapeA[p + 3] / div + y);
			g.drawLine(spiderShapeA[8] / div + x, spiderShapeA[9] / div + y, spiderShapeA[0] / div + x, spiderShapeA[1] / div + y);
		}
		// Shape B uses divisors level..3, so level 3 draws none of it.
		for(int div = level; div < 4; div++)
		{
			for(int p = 0; p < 8; p += 2)
				g.drawLine(spiderShapeB[p] / div + x, spiderShapeB[p + 1] / div + y, spiderShapeB[p + 2] / div + x, spiderShapeB[p + 3] / div + y);
			g.drawLine(spiderShapeB[8] / div + x, spiderShapeB[9] / div + y, spiderShapeB[0] / div + x, spiderShapeB[1] / div + y);
		}
		// One spoke from each of shape A's five points, scaled by level, to (x, y).
		for(int p = 0; p < 10; p += 2)
			g.drawLine(spiderShapeA[p] / level + x, spiderShapeA[p + 1] / level + y, x, y);
	}
	public static final short spiderShapeA[] =
	{
		-13, -18, 28, -3,
		26, 40, -13, 51, -40,
		21
	};
	public static final short spiderShapeB[] =
	{
		-9, -12, 19, -2,
		16, 27, -9, 34, -27,
		14
	};
	/**
	 * x, y, width and height of the middle half of the screen; these arrays are set once when the
	 * class is initialised, from CharTable's screen size.
	 */
	public static final short gaugeRect[] =
	{
		0, (short)(CharTable.screenHeight / 4), (short)CharTable.screenWidth, (short)(CharTable.screenHeight / 2)
	};
	public static final short leftTrack[] =
	{
		5, (short)(CharTable.screenHeight / 4 - 20), 5, 5
	};
	public static final short rightTrack[] =
	{
		5, (short)(CharTable.screenHeight / 4 * 3 + 20), 5, 5
	};
	public static final short shapeLeft[] =
	{
		20, 0, 60, -4, 100, -2, 120, -2
	};
	public static final short shapeRight[] =
	{
		120, (short)(CharTable.screenHeight - 10), 60, (short)(CharTable.screenHeight - 14), 100, (short)(CharTable.screenHeight - 16), 20, (short)(CharTable.screenHeight - 14)
	};
	public static final short menuShape[] =
	{
		60, 120, 80, 70, 20, 65, 145, 65
	};
	/**
	 * Start point of the ball and the player sprite.
	 */
	public static final short startPos[] =
	{
		(short)(CharTable.screenWidth - 80), (short)(CharTable.screenHeight / 2 + 7)
	};
	/**
	 * Start x, y and end x, y for updateSpider.
	 */
	public static final short spiderPath[] =
	{
		-80, (short)(leftTrack[1] + 80), startPos[0], (short)(startPos[1] + 10)
	};
	public static short maxAmmo = 6;
	public static final short barSize[] =
	{
		20, 10
	};
	public static final short textY = (short)(gaugeRect[1] + 20);
	public static final short textWidth = (short)CharTable.screenWidth;
	public short ammo = maxAmmo;
	/**
	 * Static so registerPress, a static method, can read running and set tickPending.
	 */
	public static boolean redraw = true, running = false, tickPending = false;
	private boolean roundOver = false;
	private static boolean bonusGranted = false, warned = false;
	/**
	 * Divisor in updateClock; handlePendingHit lowers it, down to 20, and endRound resets it.
	 */
	public int spinSpeed = 975;
	/**
	 * Milliseconds per single-player round; timeLeft counts down from it.
	 */
	public static int roundDuration = 13000, timeLeft = roundDuration;
	public boolean reversing = false;
	/**
	 * Width of the green zone, which also sets the press threshold 60 - (penalty + 16).
	 */
	public short penalty = 15;
	/**
	 * uiElapsed is the time since the previous frame; uilastupdate is its timestamp.
	 */
	private long uiElapsed, uilastupdate;
	private boolean bonusMode = false;
}
