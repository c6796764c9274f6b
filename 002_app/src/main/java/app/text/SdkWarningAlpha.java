/*
 * High-severity SDK warning whose ID is IntegrityChecker.stringFive and whose message is a pooled
 * string from StringDecoder.
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.Warning;

public final class SdkWarningAlpha implements Warning {

    @Override
    public String getID() {
        return IntegrityChecker.stringFive;
    }

    @Override
    public String getMessage() {
        return StringDecoder.formatTripletC(159, 42, 54);
    }

    @Override
    public Severity getSeverity() {
        return Severity.HIGH;
    }
    
}
