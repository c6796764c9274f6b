/*
 * Wraps a LookupException in the SDK runtime exception and keeps its cause. For example, m "Auth",
 * message "bad" and code 5 give "Auth\tbad [5]".
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

public class WrappedSdkException extends SDKRuntimeException {

    public WrappedSdkException(String m, LookupException e) {
        super(new RuntimeException(MessageBuilder.appendIntAndText(MessageBuilder.newBuilderWith(m, "\t").append(e.getMessage()).append(" ["), e.code, "]"), e.getCause()));
    }

    public WrappedSdkException(LookupException e) {
        super(new RuntimeException(MessageBuilder.appendIntAndText(new StringBuilder().append(e.getMessage()).append(" ["), e.code, "]"), e.getCause()));

    }
}
