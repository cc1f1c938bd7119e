package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.veldator.cppanic.CPPanicMIDlet;

/**
 * Runs the game in MicroEmulator's Headless launcher and presses keys on its canvas as a player.
 */
public final class Player
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static MIDlet midlet;

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet once in this JVM and waits for its main menu. */
	public static synchronized MIDlet start() throws Exception
	{
		if(midlet == null)
		{
			Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", CPPanicMIDlet.class.getName()});
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	public static void waitFor(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	/** Presses one key and waits until the screen has taken it and the menu has settled. */
	public static void press(int keyCode) throws Exception
	{
		BaseScreen.display.keyPressed(keyCode);
		final KeyBuffer keys = BaseScreen.display.current instanceof GameController ? (KeyBuffer) field(BaseScreen.display.current, "inputBuffer") : GameScreen.input;
		waitFor("key " + keyCode, new Condition()
		{
			public boolean holds()
			{
				return !keys.pending && (GameController.previousState == GameController.currentState || CPPanicMIDlet.state != 2);
			}
		});
		Thread.sleep(30); // one frame more, for the key to take effect
	}

	public static void press(int... keyCodes) throws Exception
	{
		for(int i = 0; i < keyCodes.length; i++) press(keyCodes[i]);
	}

	/** Waits for the menu to show the given state. */
	public static void menu(final int state) throws Exception
	{
		waitFor("menu state " + state, new Condition()
		{
			public boolean holds()
			{
				return CPPanicMIDlet.state == 2 && GameController.currentState == state && GameController.previousState == state
						&& CPPanicMIDlet.menuScene != null && BaseScreen.display.current == CPPanicMIDlet.menuScene;
			}
		});
	}

	/** Goes back to the main menu from any menu screen. */
	public static void mainMenu() throws Exception
	{
		waitFor("the menu", new Condition()
		{
			public boolean holds()
			{
				return CPPanicMIDlet.state == 2 && GameController.currentState != 11;
			}
		});
		while(GameController.currentState != 0) press(RIGHT_SOFT);
		menu(0);
	}

	public static Vector menuItems() throws Exception
	{
		return (Vector) field(CPPanicMIDlet.menuScene, "menuItems");
	}

	public static Object field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
