/*
 * Loads resources from the application's classpath through a single lazily created instance.
 * Images are looked up with a leading slash added, while raw bytes are tried first by the name as
 * given and then with a slash added. readResource copies a stream into a byte array in 100-byte
 * chunks and turns any failure into null, and loadBytes relies on that null to make its second
 * attempt.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Assets
{
    private static Assets instance;

    public static final Assets getInstance() {
        if (Assets.instance == null) {
            Assets.instance = new Assets();
        }
        return Assets.instance;
    }

    /**
     * Returns null when the image cannot be read, after printing the exception.
     */
    public final GameImage loadImage(final String name) {
        try {
            return GameImage.create("/" + name);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // tries the name as given, then with a leading slash
    public final byte[] loadBytes(final String name) {
        byte[] data = this.readResource(name);
        if (data == null) {
            data = this.readResource('/' + name);
        }
        return data;
    }

    private byte[] readResource(final String name) {
        try {
            // A missing resource makes getResourceAsStream return null, and the first read then
            // throws. The catch turns that into a null result.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(name));
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[100];
            for (int i = dataInputStream.read(buffer); i != -1; i = dataInputStream.read(buffer)) {
                byteArrayOutputStream.write(buffer, 0, i);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataInputStream.close();
            return byteArray;
        } catch (Exception ex) {}
        return null;
    }
}
