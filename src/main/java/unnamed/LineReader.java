package unnamed;

/**
 * Splits a text into the pieces between separators, one piece per call of nextLine.
 */
public final class LineReader
{
	public int lineCount = 1;
	private final String text;
	private final char separator;
	private int position = 0;

	public LineReader(String text, char separator)
	{
		this.text = text;
		this.separator = separator;
		for(int i = text.indexOf(separator); i != -1; i = text.indexOf(separator, i + 1))
			lineCount++;
	}

	public final String nextLine()
	{
		int end = text.indexOf(separator, position);
		if(end == -1) end = text.length();
		String line = text.substring(position, end);
		position = end + 1;
		return line;
	}
}
