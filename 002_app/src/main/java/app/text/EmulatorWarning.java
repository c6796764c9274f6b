package app.text;

import com.alrovan.ipworks3ds.sdk.Warning;

// Added by IntegrityChecker when root binaries, root apps or hooks are found (EMV SW01).
public final class EmulatorWarning implements Warning {

    @Override
    public String getID() {
        return IntegrityChecker.stringOne;
    }

    @Override
    public String getMessage() {
        return "The device is jailbroken.";
    }

    @Override
    public Severity getSeverity() {
        return Severity.HIGH;
    }
}
