/*
 * Exercises the two-player plumbing without a second instance: Encounter's packet reading and
 * queue, its server and discovery paths, GameScreen.receiveMessages, and the multiplayer record.
 * startHost runs once before every test so RMS and images exist. The tests reassign static fields
 * of Encounter and GameScreen, so each one sets the statics it reads. Encounters are fed prepared
 * bytes or fake Bluetooth objects in place of a radio.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.veldator.cppanic.CPPanicMIDlet;

/**
 * The rules the two-player jobs rest on: the packets, their handling and the multiplayer record.
 */
public class PacketRulesTest
{
	/**
	 * Besides starting the emulator, this gives a fresh scene a blank 168 by 160 level image and a
	 * ball sprite before any test drives it.
	 */
	@BeforeClass
	public static void startHost() throws Exception
	{
		Player.start(); // RMS and images need the emulator
		CPPanicMIDlet.gameScene = new GameScreen();
		GameScreen.levelImage = Image.createImage(168, 160);
		GameScreen.ballSprite = new Sprite("tiles_bolas.png");
		GameScreen.ballSprite.useBalls();
	}

	/** An object made without its constructor, which would ask for a device. */
	static Object allocate(Class<?> type) throws Exception
	{
		// Reaches the JVM's internal allocator by reflection. allocateInstance returns an object
		// whose fields hold their default values, with no constructor run.
		java.lang.reflect.Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object allocator = unsafe.get(null);
		return allocator.getClass().getMethod("allocateInstance", Class.class).invoke(allocator, type);
	}

	/** An Encounter reading the given bytes as the peer's stream. */
	static Encounter reading(byte[] bytes) throws Exception
	{
		// made without a device: only its stream is read here
		Encounter.activePeer = (BluetoothConnection) allocate(BluetoothConnection.class);
		// activePeer is static and shared by every Encounter, so the stream is set before the
		// Encounter that reads it is made.
		Encounter.activePeer.input = new DataInputStream(new ByteArrayInputStream(bytes));
		return new Encounter();
	}

	@Test
	public void readPacketTakesTheLengthOfEachTypeAndPollPacketKeepsTheirOrder() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each type is paired with the packet length readPacket is expected to give it: the type
		// byte followed by length minus one shorts. For example, type 2 is written as one byte and
		// four shorts.
		int[] types = {0, 1, 2, 3, 8, 11, 16};
		int[] lengths = {2, 4, 5, 1, 3, 4, 2};
		for(int t = 0; t < types.length; t++)
		{
			out.writeByte(types[t]);
			// Body shorts carry t*10+s so the last one identifies its packet. Type 2 (t=2, length
			// 5) gets 21 to 24, and type 16 (t=6, length 2) gets the single short 61.
			for(int s = 1; s < lengths[t]; s++)
				out.writeShort(t * 10 + s);
		}
		Encounter encounter = reading(bytes.toByteArray());
		// There is one readPacket per written packet. Each call must consume exactly its type's
		// length, or the next call would take a body byte as its type.
		for(int t = 0; t < types.length; t++)
			encounter.readPacket();
		assertEquals(types.length, encounter.packetCount);
		// pollPacket must hand packets back in the order they were read, and checking the last
		// element confirms that the whole body came through.
		for(int t = 0; t < types.length; t++)
		{
			short[] packet = encounter.pollPacket();
			assertEquals(lengths[t], packet.length);
			assertEquals(types[t], packet[0]);
			if(lengths[t] > 1) assertEquals(t * 10 + lengths[t] - 1, packet[lengths[t] - 1]);
		}
		// Once the queue is empty, polling yields null and the count is back at zero.
		assertNull(encounter.pollPacket());
		assertEquals(0, encounter.packetCount);
		// A fresh opponent and a cleared flag let the assertions show what readPacket does at end
		// of stream: it marks the link lost and sets the opponent's lives to zero.
		GameScreen.opponent = new Actor();
		GameScreen.connectionLost = false;
		encounter.readPacket(); // the stream has ended: a lost link
		assertTrue(GameScreen.connectionLost);
		assertEquals(0, GameScreen.opponent.lives);
	}

	@Test
	public void aServerThatCannotOpenNeitherRunsNorReportsALostLink() throws Exception
	{
		Encounter encounter = new Encounter(); // no service set: opening the notifier fails
		// Cleared so that no notifier or peer left by another test is seen by the worker.
		Encounter.serverNotifier = null;
		Encounter.activePeer = null;
		GameScreen.opponent = new Actor();
		GameScreen.connectionLost = false;
		encounter.startServer();
		((Thread) Player.field(encounter, "worker")).join(10000);
		assertEquals(666, encounter.state);
		assertFalse(encounter.running);
		assertFalse(GameScreen.connectionLost);
	}

	@Test(timeout = 10000)
	public void discoveryTakesAServiceFoundBeforeTheSearchCallReturns() throws Exception
	{
		final Encounter encounter = new Encounter();
		encounter.setService("cppanic", "11022245110222451102224511022245");
		// The found peer and its device are bare allocations; the test only looks at the url field
		// discovery fills in.
		final BluetoothConnection found = (BluetoothConnection) allocate(BluetoothConnection.class);
		found.device = (RemoteDevice) allocate(RemoteDevice.class);
		ClassLoader loader = getClass().getClassLoader();
		// Every method of this fake record returns the same connection URL, which discovery is
		// expected to copy onto the peer.
		final ServiceRecord record = (ServiceRecord) Proxy.newProxyInstance(loader, new Class[] {ServiceRecord.class}, (proxy, method, args) -> "btspp://host:1");
		// Stands in for BlueCove's stack beneath a real DiscoveryAgent. startInquiry adds the peer
		// and reports the inquiry complete at once; every other call is treated as searchServices.
		InvocationHandler radio = (proxy, method, args) ->
		{
			if(method.getName().equals("startInquiry"))
			{
				((Vector) Player.field(encounter, "discoveredPeers")).addElement(found);
				encounter.inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED);
				return true;
			}
			// searchServices: the answer comes on the radio's thread before the call returns
			Thread answer = new Thread(() ->
			{
				encounter.servicesDiscovered(7, new ServiceRecord[] {record});
				encounter.serviceSearchCompleted(7, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
			});
			// Joining for up to 300 ms lets the results and completion arrive while the search
			// call is still in progress. The returned 7 is the transaction id those callbacks
			// already used.
			answer.start();
			answer.join(300);
			return 7;
		};
		DiscoveryAgent agent = (DiscoveryAgent) allocate(DiscoveryAgent.class);
		// MazeRulesTest.set is given the fake stack for the agent's bluetoothStack field and the
		// agent for the encounter's discoveryAgent field, so startDiscovery runs against them.
		MazeRulesTest.set(agent, "bluetoothStack", Proxy.newProxyInstance(loader, new Class[] {Class.forName("com.intel.bluetooth.BluetoothStack")}, radio));
		MazeRulesTest.set(encounter, "discoveryAgent", agent);
		// This must return with one service recorded; the ten-second timeout fails the test if it
		// keeps waiting.
		encounter.startDiscovery();
		assertEquals(1, encounter.services.size());
		assertEquals("btspp://host:1", found.url);
	}

	/**
	 * Queues one packet on the connection as readPacket would, casting each int to short, then has
	 * the scene process the queue. packetCount is raised by hand because addElement alone leaves
	 * it unchanged.
	 */
	static void receive(GameScreen scene, int... packet)
	{
		short[] shorts = new short[packet.length];
		for(int i = 0; i < packet.length; i++)
			shorts[i] = (short) packet[i];
		GameScreen.connection.packets.addElement(shorts);
		GameScreen.connection.packetCount++;
		scene.receiveMessages();
	}

	@Test
	public void receiveMessagesAppliesEachPacketAndIgnoresIndexesOutOfRange() throws Exception
	{
		GameScreen scene = CPPanicMIDlet.gameScene;
		GameScreen.multiplayer = true;
		GameScreen.connection = new Encounter();
		GameScreen.connection.running = true;
		// levelData and claimed cover 420 tiles, so 420 and -1 in later packets fall just outside
		// the range.
		GameScreen.levelData = new byte[420];
		// Tile 30 starts as 37 so a type-0 packet can be seen turning it to 32.
		GameScreen.levelData[30] = 37;
		GameScreen.claimed = new boolean[420];
		GameScreen.remainingTiles = 5;
		GameScreen.opponent = new Actor();
		GameScreen.opponent.setState((short) 1);
		GameScreen.units[0] = new Actor();
		GameScreen.units[0].setState((short) 2);
		GameScreen.unitCount = 1;
		// Phase 8 is the phase the other tests treat as a round in play.
		scene.phase = 8;
		receive(scene, 0, 30);
		assertEquals(32, GameScreen.levelData[30]);
		assertEquals(1, GameScreen.opponent.collected);
		assertEquals(4, GameScreen.remainingTiles);
		// Both indexes lie outside the 420-tile arrays and must leave the opponent's count at 1.
		receive(scene, 0, 420);
		receive(scene, 0, -1);
		assertEquals("out of range: ignored", 1, GameScreen.opponent.collected);
		receive(scene, 1, 20, 28, 1);
		assertEquals(20, GameScreen.opponent.posX);
		assertEquals(28, GameScreen.opponent.posY);
		// Type 2 addresses a unit by index. Index 0 moves units[0] to 36, while index 1 equals
		// unitCount and is ignored, leaving the unit at 36.
		receive(scene, 2, 0, 36, 44, 4);
		assertEquals(36, GameScreen.units[0].posX);
		receive(scene, 2, 1, 50, 50, 4);
		assertEquals(36, GameScreen.units[0].posX);
		receive(scene, 3);
		assertTrue(GameScreen.opponent.armed);
		receive(scene, 4);
		assertEquals(4000, GameScreen.shakeTimer);
		assertEquals(2, scene.speedBoost);
		// Types 5 and 6 set a tile to 33 and 35. A type-6 packet for tile 999 is out of range and
		// passes without an exception.
		receive(scene, 5, 31);
		assertEquals(33, GameScreen.levelData[31]);
		receive(scene, 6, 32);
		assertEquals(35, GameScreen.levelData[32]);
		receive(scene, 6, 999);
		// Type 8 sets a cooldown on the opponent (0) or a unit (1): 3000 normally, and 6000 for
		// the unit because the type-4 packet left the maze shaking. Index 7 lies past unitCount.
		receive(scene, 8, 0, 0);
		assertEquals(3000, GameScreen.opponent.cooldown);
		receive(scene, 8, 1, 0);
		assertEquals("doubled while the maze shakes", 6000, GameScreen.units[0].cooldown);
		receive(scene, 8, 1, 7);
		// Starting from nine, only one of the next two type-11 packets can add a projectile.
		GameScreen.projectileCount = 9;
		receive(scene, 11, 1, 8, 8);
		receive(scene, 11, 1, 8, 8);
		assertEquals("the tenth bomb fits, the next is dropped", 10, GameScreen.projectileCount);
		// Reset so later packets start with no projectiles.
		GameScreen.projectileCount = 0;
		receive(scene, 12, 1);
		assertEquals(1, GameScreen.side);
		// Type 15 sets the round and marks the level ready; type 14 sets the quit flag.
		receive(scene, 15, 6);
		assertEquals(6, GameScreen.round);
		assertTrue((Boolean) Player.field(scene, "levelReady"));
		receive(scene, 14);
		assertTrue((Boolean) Player.field(scene, "quit"));
		// Type 16 sets the phase to its value and ends the opponent's part, with no tiles left and
		// no lives. Type 7 then ends the game.
		receive(scene, 16, 7);
		assertEquals(7, scene.phase);
		assertEquals(0, GameScreen.remainingTiles);
		assertEquals(0, GameScreen.opponent.lives);
		receive(scene, 7);
		assertTrue(scene.gameOver);
		// multiplayer is a static flag other tests read, so it is switched off again.
		GameScreen.multiplayer = false;
	}

	@Test(timeout = 20000)
	public void aClientStopsWaitingForTheHostsLevelWhenTheLinkIsDown() throws Exception
	{
		GameScreen scene = new GameScreen();
		GameScreen.multiplayer = true;
		GameScreen.mode = 0;
		GameScreen.round = 3;
		GameScreen.connection = new Encounter(); // no link
		// As a multiplayer client, startLevel waits for the host's level. With the connection not
		// running it must give up and leave the scene drawing, within the 20-second timeout.
		scene.startLevel();
		assertTrue(scene.drawing);
		GameScreen.multiplayer = false;
	}

	@Test
	public void multiplayerRecordClimbsStagesAndLosesHitsByTheStagesPenalty() throws Exception
	{
		// The record reads wins#losses#hits#stage. A win adds a hit, enough hits move up a stage
		// with hits back at zero, and a loss takes off the current stage's penalty.
		CPPanicMIDlet.saveRecord("CPPanicRecordMP", "reset");
		GameController.updateMultiplayerRecord(false);
		assertEquals("no penalty on the first stage", "0#1#0#0", CPPanicMIDlet.loadRecord("CPPanicRecordMP"));
		GameController.updateMultiplayerRecord(true);
		GameController.updateMultiplayerRecord(true);
		assertEquals("two hits pass the first stage; the next starts at none", "2#1#0#1", CPPanicMIDlet.loadRecord("CPPanicRecordMP"));
		// Starting from 2#1#0#1, eight wins give 10 wins: five finish stage 1 and three stay as
		// hits on stage 2.
		for(int i = 0; i < 8; i++)
			GameController.updateMultiplayerRecord(true);
		assertEquals("five more pass the second", "10#1#3#2", CPPanicMIDlet.loadRecord("CPPanicRecordMP"));
		GameController.updateMultiplayerRecord(false);
		assertEquals("stage 2 costs one hit", "10#2#2#2", CPPanicMIDlet.loadRecord("CPPanicRecordMP"));
		// Thirty-five more wins take the record to stage 5, where it stops climbing with 7 hits.
		for(int i = 0; i < 35; i++)
			GameController.updateMultiplayerRecord(true);
		assertEquals("the last stage holds", "45#2#7#5", CPPanicMIDlet.loadRecord("CPPanicRecordMP"));
		// A stage-5 record with 3 hits loses all of them to one loss, so the penalty there is at
		// least 3 and hits end at zero.
		CPPanicMIDlet.saveRecord("CPPanicRecordMP", "0#9#3#5");
		GameController.updateMultiplayerRecord(false);
		assertEquals("hits stop at zero", "0#10#0#5", CPPanicMIDlet.loadRecord("CPPanicRecordMP"));
	}
}
