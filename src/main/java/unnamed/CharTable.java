/*
 * Holds the global key-code mapper, a KeyCharMap, and a fixed 176 by 208 screen size.
 */
package unnamed;

public final class CharTable
{
    public static KeyCodeMapper charSet;
    public static int screenWidth;
    public static int screenHeight;

    public static final char mapKeyCode(final int keyCode) {
        return CharTable.charSet.mapKeyCode(keyCode);
    }

    static {
        CharTable.charSet = new KeyCharMap();
        CharTable.screenWidth = 176;
        CharTable.screenHeight = 208;
    }
}
