/*
 * Plays full two-player games between this JVM's instance and a PeerMain child process, linked by
 * BlueCove's emulated Bluetooth through an EmuServer started here. The tests run in name order,
 * and each starts where the previous one left off: join with no host, host and play, forfeit and
 * rematch, leave, then join the peer's game and lose the link. The helpers move through menus by
 * key presses and poll both instances until their states match.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.veldator.cppanic.CPPanicMIDlet;

/**
 * Two game instances, this JVM's and a peer's, over BlueCove's emulator on this machine.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerTest
{
	static final String[] PROPERTIES = {"bluecove.stack", "bluecove.emu.rmiRegistryHost", "bluecove.emu.rmiRegistryPort", "bluecove.inquiry.duration"};
	static Peer peer;

	@BeforeClass
	public static void startBothPhones() throws Exception
	{
		// Port 0 asks the system for a free port. It is closed again so the EmuServer can bind it,
		// and both JVMs then reach the registry there.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
		System.setProperty("bluecove.inquiry.duration", "4");
		com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", "" + port});
		// The peer copies these properties, so they are set first. Both instances then pass the
		// screen in state 21 to reach the main menu.
		peer = new Peer(PROPERTIES);
		start();
		menu(21);
		press(FIRE);
		menu(0);
		peer.menu(21);
		peer.press(FIRE);
		peer.menu(0);
	}

	@AfterClass
	public static void stopPeer()
	{
		peer.kill();
	}

	/**
	 * Join and host share the route to menu 2: DOWN, FIRE from the main menu. Join then picks
	 * DOWN, FIRE; host picks FIRE, then FIRE again in menu 3.
	 */
	static void join() throws Exception
	{
		mainMenu();
		press(DOWN, FIRE);
		menu(2);
		press(DOWN, FIRE);
	}

	static void host() throws Exception
	{
		mainMenu();
		press(DOWN, FIRE);
		menu(2);
		press(FIRE);
		menu(3);
		press(FIRE);
	}

	static void playing() throws Exception
	{
		// A round counts as playing when state is 1 and the scene is drawing, not animating, in
		// phase 8. This is the same test behind PeerMain's playing flag.
		waitFor("the round", () -> CPPanicMIDlet.state == 1 && CPPanicMIDlet.gameScene.drawing && !CPPanicMIDlet.gameScene.animating
				&& CPPanicMIDlet.gameScene.phase == 8);
	}

	static boolean roundOver() throws Exception
	{
		return ((Boolean) field(CPPanicMIDlet.gameScene, "showPause")).booleanValue();
	}

	/** Keeps the enemy from touching either player. */
	static void calm() throws Exception
	{
		GameScreen.units[0].cooldown = 1000000;
		peer.send("calm");
	}

	/** This player gives the round up: the right soft key twice. */
	static void forfeit() throws Exception
	{
		press(RIGHT_SOFT, RIGHT_SOFT);
		waitFor("the round's end", () -> roundOver());
		peer.waitFor("the round's end", r -> "true".equals(r.get("over")));
	}

	@Test
	public void a_joinWithNobodyHostingFindsNoGame() throws Exception
	{
		join();
		menu(25);
		assertEquals(CPPanicMIDlet.lines[36], GameController.bulletText);
		press(RIGHT_SOFT);
		menu(2);
	}

	@Test
	public void b_hostWaitsForThePeerAndBothPlayOneMaze() throws Exception
	{
		host();
		menu(23);
		assertEquals(CPPanicMIDlet.lines[35], GameController.bulletText);
		peer.press(DOWN, FIRE, DOWN, FIRE); // multiplayer, join
		playing();
		Hashtable seen = peer.waitFor("the round", r -> "true".equals(r.get("playing")));
		assertEquals(CPPanicMIDlet.gameScene.levelFile, seen.get("level"));
		assertEquals("the host's pick decides the sides", "1", seen.get("side"));
		calm();
		// The peer's count of eaten tiles before moving; a larger count later shows that this
		// player's eating reached the peer.
		final int eaten = Integer.parseInt((String) seen.get("eaten"));
		press(RIGHT);
		waitFor("moving", () -> GameScreen.player.posX > 30);
		peer.waitFor("this player's move and meal", r -> Integer.parseInt((String) r.get("ox")) > 30
				&& Integer.parseInt((String) r.get("eaten")) > eaten);
	}

	@Test
	public void c_roundEndsWithAWinAndALossAndBothRematch() throws Exception
	{
		forfeit();
		// The forfeiting player records a loss (0#1#0#0), and the peer a win with one hit
		// (1#0#1#0).
		assertEquals("0#1#0#0", CPPanicMIDlet.loadRecord("CPPanicRecordMP"));
		assertEquals("1#0#1#0", peer.send("report").get("mp"));
		press(LEFT_SOFT);
		peer.press(LEFT_SOFT);
		waitFor("the rematch", () -> !roundOver() && CPPanicMIDlet.state == 1);
		playing();
		peer.waitFor("the rematch", r -> "true".equals(r.get("playing")));
		calm();
	}

	@Test
	public void d_leavingAfterARoundTakesBothToTheMenu() throws Exception
	{
		forfeit();
		press(RIGHT_SOFT);
		mainMenu();
		peer.menu(0);
		// After the second forfeit, the peer's second win completes its first stage: 2#0#0#1.
		assertEquals("0#2#0#0", CPPanicMIDlet.loadRecord("CPPanicRecordMP"));
		assertEquals("2#0#0#1", peer.send("report").get("mp"));
	}

	@Test
	public void e_joinThePeersGameAndALostLinkEndsTheRound() throws Exception
	{
		peer.press(DOWN, FIRE, FIRE, FIRE); // multiplayer, host, first character
		peer.menu(23);
		join();
		playing();
		assertEquals(1, GameScreen.side);
		// exit closes the peer's input, so its read loop ends and the process exits, cutting the
		// link mid-round.
		peer.exit();
		mainMenu();
		assertTrue(GameScreen.connectionLost || !GameScreen.connection.running);
	}
}
