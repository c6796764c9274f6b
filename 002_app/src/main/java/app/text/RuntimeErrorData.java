/*
 * Carries an error code and message as strings for the SDK's runtime error event, built either
 * from a LookupException or from given text.
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.event.RuntimeErrorEvent;

public class RuntimeErrorData
	implements RuntimeErrorEvent
{
	public final String errorCode;
	public final String errorMessage;

	public RuntimeErrorData(LookupException e)
	{
		// Turns the exception's code into its text form by appending it to an empty builder.
		errorCode = MessageBuilder.newBuilder("").append(e.code).toString();
		errorMessage = e.getMessage();
	}

	public RuntimeErrorData(String code, String message)
	{
		errorCode = code;
		errorMessage = message;
	}

	@Override
	public String getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String getErrorMessage()
	{
		return errorMessage;
	}
}
