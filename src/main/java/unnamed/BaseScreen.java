package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {

	static public DisplayManager display = new DisplayManager();
	static public SolidBackground defaultScreen = new SolidBackground();

	static {
		// Makes sure display.current is not null before any setCurrent call.
		display.current = defaultScreen;
	}

	public static final void setCurrent(BaseScreen s) {
		BaseScreen.display.current = s;
	}
	
	public abstract void paint(Graphics g);

	public void onShow() { }

	public void onHide() { }
	/**
	 * Called with the key code of a pressed key while this screen is displayed.
	 */
	public void onKey(int code) { }
	/**
	 * This field controls whether this Screen is allowed to
	 * repaint on its own, or if repaint events should be ignored.
	 */
	public boolean repaintEnabled = true;
	/**
	 * Asks the display to repaint, unless repainting is disabled.
	 */
	public final void requestRepaint() {
		if (repaintEnabled) display.repaint();
	}
	/**
	 * Resets the clipping region to the whole screen area, taking the
	 * current translation into account.
	 */
	public static final void clipToViewport(Graphics g) {
		// Negating the translation maps back to the screen origin, so after translate(10, 20) the
		// clip starts at (-10, -20).
		g.setClip(-g.getTranslateX(), -g.getTranslateY(),
				CharTable.screenWidth, CharTable.screenHeight);
	}
}
