/*
 * Immutable holder for one transaction's error, exposing its transaction ID, code, description and
 * details through the ErrorMessage event interface; the fields are public and final, so the
 * getters and toString always see the values passed to the constructor.
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.event.ErrorMessage;

public class ErrorInfo implements ErrorMessage 
{

	public final String transactionID;
	public final String errorCode;
	public final String errorDescription;
	public final String errorDetails;


	public ErrorInfo(String transactionID, String errorCode,
			String errorDescription,  String errorDetails) 
	{
		this.transactionID = transactionID;
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
		this.errorDetails = errorDetails;
	}

	@Override
	public String getTransactionID() 
	{
		return this.transactionID;
	}

	@Override
	public String getErrorCode() 
	{
		return this.errorCode;
	}
	
	@Override
	public String getErrorDescription() 
	{
		return this.errorDescription;
	}
	
	@Override
	public String getErrorDetails() 
	{
		return this.errorDetails;
	}

	@Override
	public String toString() 
	{
		// The four fields fill the format in declaration order: transaction ID, error code,
		// description, then details.
		return String.format(StringTable.formatTriple2("", 0, 62, 25).replace("%", "%%"), new Object[]{ // the hidden format text's placeholder holds "%$"
				transactionID,
				errorCode,
				errorDescription,
				errorDetails
		});
	}
	
	
}
