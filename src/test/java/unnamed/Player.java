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
		nextFrame();
	}

	/**
	 * Waits until the current screen's loop starts another pass, so that what the last pass did is
	 * done; half a second at most, where the loop waits on something else.
	 */
	static void nextFrame() throws Exception
	{
		final long frame = frame(), end = System.currentTimeMillis() + 500;
		while(frame() == frame && System.currentTimeMillis() < end)
			Thread.sleep(2);
	}

	static long frame() throws Exception
	{
		Object screen = BaseScreen.display.current;
		return screen instanceof GameController ? ((Long) field(screen, "lastFrameTime")).longValue() : GameScreen.gameTime;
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
		nextFrame(); // the pass that entered the state ends after it sets previousState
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
