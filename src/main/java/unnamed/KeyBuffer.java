package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Queue of pressed keys as characters. KEY_NUM0..KEY_NUM9 give the characters of the '^'-separated
 * list; other key codes go through CharTable.mapKeyCode.
 */
public final class KeyBuffer
{
	public boolean pending = false;
	private final String[] digits = new String[10];
	private final StringBuffer queue = new StringBuffer();

	public KeyBuffer(String keys)
	{
		LineReader reader = new LineReader(keys, '^');
		for(int i = 0; i < digits.length && i < reader.lineCount; i++)
			digits[i] = reader.nextLine();
	}

	public final synchronized void push(int keyCode)
	{
		char c;
		if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) c = digits[keyCode - Canvas.KEY_NUM0].charAt(0);
		else c = CharTable.mapKeyCode(keyCode);
		if(c == '\b') return;
		queue.append(c);
		pending = true;
	}

	/**
	 * Returns '\b' when no key is waiting.
	 */
	public final synchronized char poll()
	{
		if(queue.length() == 0) return '\b';
		char c = queue.charAt(0);
		queue.deleteCharAt(0);
		pending = queue.length() > 0;
		return c;
	}

	public final synchronized void clear()
	{
		queue.setLength(0);
		pending = false;
	}
}
