package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: one ImageTile per character, cut from one image. Subclasses list the glyphs in
 * defineGlyphs.
 */
public abstract class GlyphFont
{
	public GameImage sheet;
	public int height;
	public boolean intersectClip = false;
	// the clip in force before a text is drawn, restored after each glyph
	public int clipX, clipY, clipWidth, clipHeight;
	private final int lineSpacing;
	private final ImageTile[] glyphs = new ImageTile[256];

	public GlyphFont(String name, String imageFile, int glyphHeight, int spacing)
	{
		sheet = Assets.getInstance().loadImage(imageFile);
		height = glyphHeight;
		lineSpacing = spacing;
		defineGlyphs();
	}

	public abstract void defineGlyphs();

	public final void setGlyphs(int[][] table)
	{
		for(int i = 0; i < table.length; i++)
			glyphs[table[i][0]] = new ImageTile(this, table[i][1], table[i][2], table[i][3]);
	}

	private ImageTile glyph(char c)
	{
		return c < glyphs.length ? glyphs[c] : null;
	}

	public final void drawText(String text, Graphics g, int x, int y)
	{
		drawTextInAreaShifted(text, g, x, y, CharTable.screenWidth - x, 0);
	}

	/**
	 * Draws the text in lines no wider than width, broken at '\n' and wrapped at spaces. Align 0
	 * is left, 2 centred and 3 right.
	 */
	public final void drawTextInAreaShifted(String text, Graphics g, int x, int y, int width, int align)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		for(int start = 0; start <= text.length(); y += height + lineSpacing)
		{
			int end = start, space = -1, lineWidth = 0, widthAtSpace = 0;
			for(; end < text.length() && text.charAt(end) != '\n'; end++)
			{
				ImageTile tile = glyph(text.charAt(end));
				if(text.charAt(end) == ' ')
				{
					space = end;
					widthAtSpace = lineWidth;
				}
				if(tile != null) lineWidth += tile.width;
				if(lineWidth > width && space > start)
				{
					end = space;
					lineWidth = widthAtSpace;
					break;
				}
			}
			int left = x;
			if(align == 2) left += (width - lineWidth) / 2;
			else if(align == 3) left += width - lineWidth;
			for(int i = start; i < end; i++)
			{
				ImageTile tile = glyph(text.charAt(i));
				if(tile != null) left = tile.drawClipped(g, left, y, true);
			}
			start = end + 1;
		}
	}
}
