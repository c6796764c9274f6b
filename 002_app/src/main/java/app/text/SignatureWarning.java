/*
 * Reports a fixed HIGH-severity warning whose ID and message come from shared string tables.
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.Warning;

public final class SignatureWarning implements Warning
{
	@Override
	public String getID()
	{
		return IntegrityChecker.stringTwo;
	}

	@Override
	public String getMessage()
	{
		return StringDecoder.formatTripletC(41, 43, 48);
	}

	@Override
	public Severity getSeverity()
	{
		return Severity.HIGH;
	}
}
