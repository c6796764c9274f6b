package app.text;

import com.alrovan.ipworks3ds.sdk.Warning;

public final class DebugWarning implements Warning {

    @Override
    public String getID() {
        return IntegrityChecker.stringFour;
    }

    @Override
    public String getMessage() {
        return "A debugger is attached to the App.";
    }

    @Override
    public Severity getSeverity() {
        return Severity.MEDIUM;
    }
}
