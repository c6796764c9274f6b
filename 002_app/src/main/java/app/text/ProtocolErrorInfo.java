/*
 * Holds, in final fields, the transaction id and error given at construction and returns them
 * through the ProtocolErrorEvent getters; ErrorInfo is returned as an ErrorMessage, so it must be
 * one.
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.event.ErrorMessage;
import com.alrovan.ipworks3ds.sdk.event.ProtocolErrorEvent;

/**
 * Protocol error event carrying the SDK transaction id and its error message.
 */
public class ProtocolErrorInfo implements ProtocolErrorEvent {

  public ProtocolErrorInfo(String transactionId, ErrorInfo errorMessage) {
    this.transactionId = transactionId;
    this.errorMessage = errorMessage;
  }

  @Override
  public String getSDKTransactionID() {
    return transactionId;
  }

  @Override
  public ErrorMessage getErrorMessage() {
    return errorMessage;
  }

  public final String transactionId;
  public final ErrorInfo errorMessage;
}
