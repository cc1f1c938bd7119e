package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageTile
{
	public GlyphFont layer;
	public int offsetX, offsetY, width;

	public ImageTile(GlyphFont sheet, int x, int y, int w)
	{
		layer = sheet;
		offsetX = x;
		offsetY = y;
		width = w;
	}

	/**
	 * Draws one tile by clipping to the tile and shifting the sheet so the tile lands at x,y, then
	 * restores the sheet's stored clip. When clip is false, nothing is drawn and
	 * only the next x is returned.
	 */
	public final int drawClipped(Graphics g, int x, int y, boolean clip)
	{
		if(!clip) return x + width;
		if(layer.intersectClip) g.clipRect(x, y, width, layer.height);
		else g.setClip(x, y, width, layer.height);
		g.drawImage(layer.sheet.image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
		g.setClip(layer.clipX, layer.clipY, layer.clipWidth, layer.clipHeight);
		return x + width;
	}
}
