package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageTile
{
	public GlyphFont font;
	public int offsetX, offsetY, width;

	public ImageTile(GlyphFont glyphFont, int x, int y, int w)
	{
		font = glyphFont;
		offsetX = x;
		offsetY = y;
		width = w;
	}

	/**
	 * Draws one tile by clipping to the tile and shifting the sheet so the tile lands at x,y, then
	 * restores the font's stored clip. When draw is false, nothing is drawn and
	 * only the next x is returned.
	 */
	public final int drawClipped(Graphics g, int x, int y, boolean draw)
	{
		if(!draw) return x + width;
		if(font.intersectClip) g.clipRect(x, y, width, font.height);
		else g.setClip(x, y, width, font.height);
		g.drawImage(font.sheet.image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
		g.setClip(font.clipX, font.clipY, font.clipWidth, font.clipHeight);
		return x + width;
	}
}
