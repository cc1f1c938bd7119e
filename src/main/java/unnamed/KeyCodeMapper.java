/*
 * Maps the key codes -1 to -8 to small values; any other code yields 8.
 */
package unnamed;

public class KeyCodeMapper
{
	public char mapKeyCode(int code)
	{
		switch(code)
		{
			case -8: return 9;
			case -7: return 1;
			case -6: return 0;
			case -5: return 2;
			case -4: return 4;
			case -3: return 3;
			case -2: return 6;
			case -1: return 5;

			default:
				return 8;
		}
	}
}
