/*
 * Runtime error that carries a numeric errorCode along with its message and cause, plus static
 * helpers that get a message and a code from any Throwable. The wrapping constructors use those
 * helpers: a wrapped CodecException keeps its own code and message, while any other cause gets
 * code 700 and a prefixed message.
 */
package app.text;

import java.net.UnknownHostException;

public class CodecException extends RuntimeException
{
	public int errorCode = 0;
	
	
	public static String messageOf(Throwable e)
	{
		if (e instanceof UnknownHostException)
		{
			return StringTable.formatTriple2("", 0, 23, 26) + e.getMessage();
		}
		return e.getMessage();
	}
	
	public static int codeOf(Throwable e)
	{
		int errorCode = 700;
		if (e instanceof CodecException)
		{
			errorCode = ((CodecException)e).errorCode;
		}
		return errorCode;
	}
	
	public CodecException(Throwable ex, int errorCode, String message)
	{
		super(message, ex);
		this.errorCode = errorCode;
	}
	
	public CodecException(int errorCode, String message)
	{
		this(null, errorCode, message);
	}
	
	public CodecException(String message)
	{
		// A message-only error gets code 0, which differs from the 700 that codeOf reports for
		// causes that are not CodecExceptions.
		this(0, message);
	}

	public CodecException(Throwable ex, String message)
	{
		this(ex, codeOf(ex), message);
	}
	
	public CodecException(Throwable e)
	{
		this(e, e instanceof CodecException ? 
					e.getMessage() : 
						StringTable.formatTriple2("", 23, 14, 106) + messageOf(e)
				);
	}
}
