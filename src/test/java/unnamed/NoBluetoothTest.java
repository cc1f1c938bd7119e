/*
 * Checks that choosing to join a two-player game ends on menu state 24 with text 33 when BlueCove
 * points at an emulator registry on port 1.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Player.*;

import org.junit.Test;

import com.veldator.cppanic.CPPanicMIDlet;

public class NoBluetoothTest
{
	@Test
	public void joiningWithoutABluetoothStackSaysItIsNotAvailable() throws Exception
	{
		System.setProperty("bluecove.stack", "emulator"); // and no emulator server
		System.setProperty("bluecove.emu.rmiRegistryPort", "1");
		start();
		menu(21);
		press(FIRE);
		menu(0);
		press(DOWN, FIRE, DOWN, FIRE);
		menu(24);
		assertEquals(CPPanicMIDlet.lines[33], GameController.bulletText);
	}
}
