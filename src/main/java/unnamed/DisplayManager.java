package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen Canvas of the game. It paints the current screen and hands it the keys and
 * the show and hide events.
 */
public final class DisplayManager extends Canvas
{
	public BaseScreen current;

	public DisplayManager()
	{
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g)
	{
		current.paint(g);
	}

	protected final void keyPressed(int keyCode)
	{
		current.onKey(keyCode);
	}

	protected final void showNotify()
	{
		current.onShow();
	}

	protected final void hideNotify()
	{
		// MicroEmulator posts a hide after setCurrent of the canvas that is already shown, as
		// startApp does; only a real hide pauses.
		if(!isShown()) current.onHide();
	}
}
