/*
 * Immutable completion event carrying the SDK transaction ID and status; both are set once in the
 * constructor and returned unchanged by the CompletionEvent getters.
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.event.CompletionEvent;

public class TransactionCompletedEvent implements CompletionEvent {
    public final String transactionId;
    public final String transactionStatus;

    public TransactionCompletedEvent(String transactionId, String transactionStatus) {
      this.transactionId = transactionId;
      this.transactionStatus = transactionStatus;
    }
    
    @Override
    public String getSDKTransactionID() {
      return this.transactionId;
    }
    
    @Override
    public String getTransactionStatus() {
      return this.transactionStatus;
    }
}
