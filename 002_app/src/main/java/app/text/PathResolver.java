/*
 * Finds one stored entry by type and, if needed, by value, then writes its name, its value and a
 * slash-joined path into the public output buffers. Each item in entries is a ProcessingState;
 * count holds its type, bufferState its value, cipherState its name and the first flags items of
 * hashState its path. The shared buffers must be read after selectEntry returns true.
 */
package app.text;

import java.util.Vector;

public class PathResolver
{
	public Vector entries = new Vector();
	public ByteBuffer keys = new ByteBuffer();
	public ByteBuffer nameOut = new ByteBuffer();
	public ByteBuffer valueOut = new ByteBuffer();
	public ByteBuffer pathOut = new ByteBuffer();
	public int size;

	public boolean selectEntry(int type, String value)
	{

		// Nothing is searched unless keys holds some data.
		if (keys.length() <= 0)
		{
			return false;
		}
		Vector candidates = new Vector();
		int i = 0;
		while (i < entries.size())
		{
			if (type == ((ProcessingState) entries.get(i)).count)
			{
				candidates.add(Integer.valueOf(i));
			}
			i++;
		}

		// narrow several matches down by their value
		if (candidates.size() > 1 && !HeaderEncoder.isEmptyString(value))
		{
			// Walks backwards and stops once one candidate is left, so if none match, the
			// lowest-index candidate stays: [2,5,7] with no match drops 7, then 5, and keeps 2.
			i = candidates.size() - 1;
			while (i >= 0 && candidates.size() > 1)
			{
				if (!HeaderEncoder.equalsIgnoreCase(((ProcessingState) entries.get((Integer) candidates.get(i))).bufferState.contents(), value == null ? "" : value))
				{
					candidates.removeElementAt(i);
				}
				i--;
			}
		}

		if (candidates.size() > 0)
		{
			ProcessingState found = (ProcessingState) entries.get((Integer) candidates.get(0));
			nameOut.set(found.cipherState.toBytes(), found.cipherState.length());
			valueOut.append(found.bufferState);
			pathOut.clear();
			i = 0;
			// Joins the path parts, so items "a" and "b" with flags 2 give "a/b".
			while (i < found.flags)
			{
				if (i != 0)
				{
					pathOut.append("/");
				}
				pathOut.append(found.hashState.getItem(i));
				i++;
			}
			return true;
		}
		return false;
	}

	public PathResolver()
	{

	}

}
