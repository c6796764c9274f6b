/*
 * Holds a date-time value for an ASN.1 time item, tag 23 UTCTime or tag 24 GeneralizedTime. finish
 * reads the value and the tag from the parsed bytes, writeTo writes them out again, and getDate
 * gives the digits with a four-digit year and without 'Z'.
 */
package app.text;

public class UtcTime extends CodecStage {

	public String value = "";

	public String getDate()
	{
		String date;
		// A 13-character UTCTime gets a century: "491231235959Z" becomes "20491231235959Z" and
		// "500101000000Z" becomes "19500101000000Z".
		if (type == 23 && value.length() == 13)
		{
			// two-digit years below 50 belong to the 2000s
			if (Integer.parseInt(HeaderEncoder.substringRange(value, 0, 2)) < 50)
			{
				date = MessageBuilder.newBuilder("20").append(value).toString();
			}
			else
			{
				date = MessageBuilder.newBuilder("19").append(value).toString();
			}
		}
		else if (type == 24 && value.length() == 15)
		{
			date = value;
		}
		else
		{
			// Any other tag and length pair is rejected.
			throw new CodecException(StringPool.formatVector(304, 31, 91));
		}
		if (date.endsWith(""))
		{
			char[] trimChars = new char[]{'Z'};
			if (HeaderEncoder.isEmptyString(date))
			{
				date = "";
			}
			else if (trimChars.length != 0)
			{
				// strip leading trim characters; a string made only of them is kept whole
				int start = 0;
				// A string made only of 'Z' is kept whole; otherwise trimming gives, for example,
				// "20491231235959".
				while (start < date.length())
				{
					char ch = date.charAt(start);
					boolean found = false;
					for (int k = 0; k < trimChars.length; k++)
					{
						if (ch == trimChars[k])
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						break;
					}
					start++;
				}
				if (start >= date.length())
				{
					start = 0;
				}
				// strip trailing trim characters
				int end = date.length() - 1;
				while (end >= 0)
				{
					char ch = date.charAt(end);
					boolean found = false;
					for (int k = 0; k < trimChars.length; k++)
					{
						if (ch == trimChars[k])
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						break;
					}
					end--;
				}
				if (end < 0)
				{
					end = date.length() - 1;
				}
				date = date.substring(start, end + 1);
			}
		}
		return date;
	}

	@Override
	public void writeTo(ByteSink stream) throws CodecException
	{
		byte[] data = HeaderEncoder.getBytesDefault(value);
		stream.writeTagged(data, type);
	}

	@Override
	public void finish()
	{
		// The tag is taken from the first byte read, so a GeneralizedTime goes out again as tag
		// 24.
		value = HeaderEncoder.toStringDefault(buffer);
		type = firstByte;
	}

	public UtcTime() {
		// New values default to UTCTime, tag 23.
		type = 23;
		strict = false;
	}

	public UtcTime(String value) {
		type = 23;
		this.value = value;
		strict = false;
	}

}
