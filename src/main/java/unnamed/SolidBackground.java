/*
 * Screen that fills the whole display with color; setColor ignores the top byte, so the default
 * paints black.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SolidBackground extends BaseScreen
{
	public final void paint(Graphics g)
	{
		g.setColor(color);
		g.fillRect(0, 0, CharTable.screenWidth, CharTable.screenHeight);
	}

	public int color = 0xFF000000;
}
