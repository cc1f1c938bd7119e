/*
 * Runs the game as a MIDlet whose worker thread drives a loop over the shared static state value,
 * switching between the menu, starting a game and playing it until the value says to quit. The
 * constructor shows the default screen and starts that thread. Static fields pass data between the
 * MIDlet, GameController and GameScreen, and pauseApp and startApp track paused time for
 * GameScreen. Static helpers give random numbers, load text assets as lines, replace and split
 * strings, keep one string per record store, and switch music tracks.
 */
package com.veldator.cppanic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.WhiteMicroFont;
import unnamed.Assets;
import unnamed.SoundManager;
import unnamed.GlyphFont;
import unnamed.GameScreen;
import unnamed.GameController;
import unnamed.BaseMIDlet;
import unnamed.BaseScreen;
import unnamed.LineReader;

public class CPPanicMIDlet extends BaseMIDlet implements Runnable
{
	public Thread gameThread;
	private Display display;
	/**
	 * Step selector read by run(). It starts at 2, so the loop opens with the menu. Since it is
	 * public and static, any code may change it, and the loop reads it again each time a step
	 * returns.
	 */
	public static int state = 2;
	public static GameScreen gameScene;
	public static GameController menuScene;
	public static GlyphFont defaultFont = new WhiteMicroFont();
	/**
	 * Time of the last pause in milliseconds, kept so that startApp can add the paused span to
	 * GameScreen.pausedTotal.
	 */
	public static long pauseTime = 0L;
	private static Random random;
	/**
	 * Filled by loadLines with one entry per line of the most recently loaded text asset.
	 */
	public static String[] lines;

	/**
	 * The default screen is made current before the thread starts, so something is on the display
	 * while run() enters the menu.
	 */
	public CPPanicMIDlet() {
		this.display = Display.getDisplay(this);
		BaseScreen.setCurrent(BaseScreen.defaultScreen);
		this.display.setCurrent(BaseScreen.display);
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	/**
	 * Drops the menu reference and prepares the game screen; it sets state to 1 so the next loop
	 * pass plays.
	 */
	private void startGame() {
		menuScene = null;
		this.initGame();
		state = 1;
	}

	/**
	 * Copies the menu's turn, level, score and lives into GameScreen as shorts, and sets
	 * multiplayer to the opposite of continueGame, before the blocking runGame call.
	 */
	private void playGame() {
		GameScreen.side = (short) GameController.turn;
		GameScreen.round = (short) GameController.level;
		GameScreen.score = (short) GameController.score;
		GameScreen.lives = (short) GameController.remainingLives;
		GameScreen.multiplayer = !GameController.continueGame;
		BaseScreen.setCurrent(gameScene);
		gameScene.runGame();
		// If the game left a state other than 1 and music is on, every track is stopped until none
		// is reported current, and then track 0 starts looping.
		if ((state != 1) && GameController.musicOn) {
			while (SoundManager.getInstance().getCurrentTrack() != -1) {
				SoundManager.getInstance().stopAll();
			}
			SoundManager.getInstance().play(0, true, false);
		}
	}

	private void runMenu() {
		// A new GameController is built for each visit to the menu, and its run() blocks until it
		// returns control to the loop.
		menuScene = new GameController();
		BaseScreen.setCurrent(menuScene);
		menuScene.run();
	}

	private void initGame() {
		BaseScreen.setCurrent(BaseScreen.defaultScreen);
		// The game screen is built once and reused for every later game.
		if (gameScene == null) {
			gameScene = new GameScreen();
		}
		state = 1;
	}

	public final void startApp() {
		// The paused flag keeps repeated calls from counting the same pause twice. For example, a
		// pause at 1000 ms and a resume at 4000 ms add 3000 to pausedTotal.
		if (GameScreen.paused) {
			GameScreen.paused = false;
			GameScreen.pausedTotal += System.currentTimeMillis() - pauseTime;
		}
		this.display.setCurrent(BaseScreen.display);
	}

	public final void pauseApp() {
		// Only the first pauseApp of a pause records the time, so a second call cannot move the
		// start of the pause.
		if (!GameScreen.paused) {
			GameScreen.paused = true;
			pauseTime = System.currentTimeMillis();
		}
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		this.notifyDestroyed();
	}

	private void quit() {
		try {
			this.destroyApp(false);
		} catch (MIDletStateChangeException ex) {
			ex.printStackTrace();
		}
		this.notifyDestroyed();
	}

	/**
	 * Each pass dispatches on whatever value state holds after the previous step returns. Values
	 * outside 0 to 3 and 100 make the loop spin without calling a step.
	 */
	public final void run() {
		// 0: start a game, 1: play, 2: menu, 3: quit; 100 ends the loop
		while (state != 100) {
			switch (state) {
				case 0: {
					this.startGame();
					break;
				}
				case 1: {
					this.playGame();
					break;
				}
				case 2: {
					this.runMenu();
					break;
				}
				case 3: {
					state = 100;
					break;
				}
			}
		}
		this.quit();
	}

	/**
	 * Takes the absolute value of a random int and reduces it modulo bound. For example, -17 with
	 * bound 5 gives 17 % 5 = 2. A bound of 0 throws ArithmeticException.
	 */
	public static final int nextRandom(final int bound) {
		int nextInt = CPPanicMIDlet.random.nextInt();
		if (nextInt < 0) {
			nextInt = -nextInt;
		}
		return nextInt % bound;
	}

	/**
	 * Decodes the asset with the platform default encoding, splits it on '\n' and strips a
	 * trailing '\r' from each line, so files with CRLF endings give the same lines. It returns
	 * true whenever it returns at all.
	 */
	public static final boolean loadLines(final String path) {
		lines = null;
		final LineReader lineReader = new LineReader(new String(Assets.getInstance().loadBytes(path)), '\n');
		lines = new String[lineReader.lineCount];
		for (int i = 0; i < CPPanicMIDlet.lines.length; ++i) {
			CPPanicMIDlet.lines[i] = lineReader.nextLine();
			if (CPPanicMIDlet.lines[i].endsWith("\r")) {
				CPPanicMIDlet.lines[i] = CPPanicMIDlet.lines[i].substring(0, CPPanicMIDlet.lines[i].length() - 1);
			}
		}
		return true;
	}

	/**
	 * Returns text unchanged when text or target is empty, which also keeps an empty target from
	 * matching without end.
	 */
	public static final String replaceAll(String text, String target, final String replacement) {
		if (text.length() == 0) {
			return text;
		}
		final int length = target.length();
		if (length == 0) {
			return text;
		}
		final StringBuffer sb = new StringBuffer();
		// Each pass finds the first remaining match and copies everything before it, then the
		// replacement. Matches are taken left to right and do not overlap.
		for (int n = text.indexOf(target); n != -1; n = text.indexOf(target)) {
			if (n != 0) {
				// For example, ("a-b-c", "-", "+") gives "a+b+c".
				sb.append(text.substring(0, n) + replacement);
			} else {
				sb.append(replacement);
			}
			// Cuts off the consumed prefix and the match. Whatever is left once no match is found
			// is appended after the loop.
			text = text.substring(n + length);
		}
		sb.append(text);
		return sb.toString();
	}

	/**
	 * Replaces the whole contents of the store with one record. The store is created if it is
	 * missing, every existing record is deleted, and the value is added in DataOutputStream UTF
	 * form, which has a two-byte length prefix. Errors are printed and otherwise ignored.
	 */
	public static final void saveRecord(final String storeName, final String value) {
		try {
			final RecordStore store = RecordStore.openRecordStore(storeName, true);
			final RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				store.deleteRecord(records.nextRecordId());
			}
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			new DataOutputStream(byteArrayOutputStream).writeUTF(value);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			store.addRecord(byteArray, 0, byteArray.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the first enumerated record of an existing store and decodes it with readUTF, matching
	 * saveRecord. A missing store, an empty store or any other failure gives "".
	 */
	public static final String loadRecord(final String storeName) {
		String value = "";
		try {
			final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore(storeName, false).enumerateRecords(null, null, false).nextRecord()));
			value = dataInputStream.readUTF();
		} catch (Exception ex) {}
		return value;
	}

	/**
	 * Splits on every separator and turns empty pieces into null. For example, "a,,b" gives {"a",
	 * null, "b"}, ",x" gives {null, "x"} and "" gives {null}.
	 */
	public static final String[] split(final String text, final char separator) {
		final Vector<String> vector = new Vector<String>();
		int start = 0;
		for (int index = text.indexOf(separator); index >= 0; index = text.indexOf(separator, start)) {
			String part = text.substring(start, index);
			if (part.equals("")) {
				part = null;
			}
			vector.addElement(part);
			start = index + 1;
		}
		// The text after the last separator, or all of it when there is none, always adds one
		// final element.
		final String last = text.substring(start, text.length());
		vector.addElement(last.equals("") ? null : last);
		final String[] array = new String[vector.size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = vector.elementAt(i);
		}
		return array;
	}

	/**
	 * Does nothing while music is off. Otherwise it keeps stopping everything and starting the
	 * track until SoundManager reports that track as the current one.
	 */
	public static final void playMusic(final int track, final boolean loop) {
		if (GameController.musicOn) {
			while (SoundManager.getInstance().getCurrentTrack() != track) {
				SoundManager.getInstance().stopAll();
				SoundManager.getInstance().play(track, loop, false);
			}
		}
	}

	static {
		CPPanicMIDlet.random = new Random();
	}
}
