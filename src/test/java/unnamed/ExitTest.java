/*
 * Drives the emulated MIDlet to the main menu and chooses the entry above the first; the game
 * thread must then stop, state must reach 100 and the emulator must drop this MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.veldator.cppanic.CPPanicMIDlet;

public class ExitTest
{
	@Test
	public void exitFromTheMainMenuEndsTheMIDlet() throws Exception
	{
		final CPPanicMIDlet midlet = (CPPanicMIDlet) start();
		menu(21);
		press(FIRE);
		menu(0);
		press(UP, FIRE);
		waitFor("the game thread to end", () -> !midlet.gameThread.isAlive());
		assertEquals(100, CPPanicMIDlet.state);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
