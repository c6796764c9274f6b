/*
 * Takes message and code from a CodecException. The cause skips every CodecException in the chain,
 * giving the first other cause or null.
 */
package app.text;

public class LookupException extends Exception {
    public int code;

    public LookupException(CodecException bcve) {
        super(bcve.getMessage(), rootCause(bcve));
        this.code = bcve.errorCode;
    }

    private static Throwable rootCause(CodecException bcve) {
        Throwable root = bcve;
        while (root != null && (root instanceof CodecException)) {
            root = root.getCause();
        }
        return root;
    }
}
