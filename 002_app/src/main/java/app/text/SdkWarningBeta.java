/*
 * High-severity SDK warning whose ID is IntegrityChecker.stringThree and whose message is a pooled
 * string from StringDecoder.
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.Warning;

public final class SdkWarningBeta implements Warning {

    @Override
    public String getID() {
        return IntegrityChecker.stringThree;
    }

    @Override
    public String getMessage() {
        return StringDecoder.formatTripletC(84, 41, 5);
    }

    @Override
    public Severity getSeverity() {
        return Severity.HIGH;
    }
    
}
