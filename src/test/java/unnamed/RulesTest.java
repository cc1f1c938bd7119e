package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.veldator.cppanic.CPPanicMIDlet;

/**
 * The rules the menu jobs rest on: records, texts and keys.
 */
public class RulesTest
{
	@BeforeClass
	public static void startHost() throws Exception
	{
		Player.start(); // RMS needs the emulator
	}

	@Test
	public void highScoreTableKeepsTheBestFiveByLevelThenScore() throws Exception
	{
		CPPanicMIDlet.saveRecord("CPPanicRecord", "reset");
		short[][] games = {{50, 1}, {10, 4}, {90, 2}, {30, 4}, {70, 3}};
		for(int i = 0; i < games.length; i++)
			assertTrue(GameController.recordScore(games[i][0], games[i][1]));
		assertArrayEquals(new String[] {"30", "4", "10", "4", "70", "3", "90", "2", "50", "1"}, GameController.loadRecord("CPPanicRecord"));
		assertFalse("below all five", GameController.recordScore((short) 20, (short) 1));
		assertTrue(GameController.recordScore((short) 60, (short) 3));
		assertArrayEquals(new String[] {"30", "4", "10", "4", "70", "3", "60", "3", "90", "2"}, GameController.loadRecord("CPPanicRecord"));
	}

	@Test
	public void savedGameIsKeptUntilReset() throws Exception
	{
		GameController.saveState((short) 12, (short) 3, (short) 2, (short) 1);
		assertArrayEquals(new String[] {"12", "3", "2", "1"}, GameController.loadRecord("CPPanicState"));
		GameController.level = 5;
		GameController.resetState();
		assertNull(GameController.loadRecord("CPPanicState"));
		assertEquals(0, GameController.level);
		assertEquals(3, GameController.remainingLives);
	}

	@Test
	public void musicIsOnUntilSwitchedOff() throws Exception
	{
		CPPanicMIDlet.saveRecord("CPPANIC_MUSIC", "");
		assertTrue(GameController.isMusicEnabled());
		GameController.setMusicEnabled(false);
		assertFalse(GameController.isMusicEnabled());
		assertEquals("false", CPPanicMIDlet.loadRecord("CPPANIC_MUSIC"));
		GameController.setMusicEnabled(true);
		assertTrue(GameController.isMusicEnabled());
	}

	@Test
	public void splitReplaceAllAndLoadLines() throws Exception
	{
		assertArrayEquals(new String[] {"a", null, "b"}, CPPanicMIDlet.split("a,,b", ','));
		assertArrayEquals(new String[] {"a", null}, CPPanicMIDlet.split("a,", ','));
		assertEquals("a+b+c", CPPanicMIDlet.replaceAll("a-b-c", "-", "+"));
		assertEquals("A\nB", CPPanicMIDlet.replaceAll("A\\nB", "\\n", "\n"));
		assertEquals("abc", CPPanicMIDlet.replaceAll("abc", "", "+"));
		assertTrue(CPPanicMIDlet.loadLines("lang.dat"));
		assertTrue(CPPanicMIDlet.lines.length >= 46);
		assertEquals("EXIT", CPPanicMIDlet.lines[4]);
		assertFalse(CPPanicMIDlet.lines[45].endsWith("\r"));
	}

	@Test
	public void keyBufferMapsDigitsThroughItsListAndOtherKeysThroughCharTable()
	{
		KeyBuffer keys = new KeyBuffer("a^b^c^d^e^f^g^h^i^j");
		assertEquals('\b', keys.poll());
		keys.push(Canvas.KEY_NUM0);
		keys.push(Canvas.KEY_NUM9);
		keys.push(-5);
		keys.push(-7);
		keys.push(-1);
		keys.push(99); // no char: not queued
		assertTrue(keys.pending);
		assertEquals('a', keys.poll());
		assertEquals('j', keys.poll());
		assertEquals('\u0002', keys.poll());
		assertEquals('\u0001', keys.poll());
		assertEquals('\u0005', keys.poll());
		assertFalse(keys.pending);
		assertEquals('\b', keys.poll());
		keys.push(Canvas.KEY_NUM5);
		keys.clear();
		assertFalse(keys.pending);
	}
}
