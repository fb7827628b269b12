package cps.util;

/**
 * A text buffer with a point, the position where insertion happens. Positions count characters
 * from 0, so pointMax() is the length of the text.
 */
public class Text
{
	private StringBuilder
		buffer;

	private int
		point = 0,
		matchBeginning = -1;

	public Text()
	{
		this("");
	}

	public Text(String text)
	{
		buffer = new StringBuilder(text);
	}

	/**
	 * Inserts the strings at point, which moves past them.
	 */
	public void insert(String... strings)
	{
		for (String s : strings)
		{
			buffer.insert(point,s);
			point += s.length();
		}
	}

	public void printf(String format, Object... args)
	{
		insert(String.format(format,args));
	}

	public boolean isEmpty()
	{
		return buffer.length() == 0;
	}

	public int point()
	{
		return point;
	}

	public int pointMax()
	{
		return buffer.length();
	}

	public void forwardChar(int n)
	{
		point += n;
	}

	public boolean lookingAtString(String s)
	{
		return buffer.toString().startsWith(s,point);
	}

	/**
	 * Searches from point. On a match, point moves to its end and the match is recorded.
	 */
	public boolean searchForward(String s)
	{
		int found = buffer.indexOf(s,point);
		if (found < 0)
			return false;
		matchBeginning = found;
		point = found + s.length();
		return true;
	}

	/**
	 * Only the whole match, group 0, is recorded.
	 */
	public int matchBeginning(int group)
	{
		return matchBeginning;
	}

	/**
	 * A point inside the region moves to its start, and a point after it moves back.
	 */
	public void deleteRegion(int start, int end)
	{
		buffer.delete(start,end);
		if (point >= end)
			point -= end - start;
		else if (point > start)
			point = start;
	}

	public String toString()
	{
		return buffer.toString();
	}
}
