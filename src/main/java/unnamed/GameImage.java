package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An image loaded from the resources.
 */
public final class GameImage
{
	public Image image;

	public static final GameImage create(String path) throws IOException
	{
		// Read through this class, so that images load before the MIDlet is current.
		InputStream stream = GameImage.class.getResourceAsStream(path);
		if(stream == null) throw new IOException(path + " not found");
		GameImage gameImage = new GameImage();
		gameImage.image = Image.createImage(stream);
		stream.close();
		return gameImage;
	}
}
