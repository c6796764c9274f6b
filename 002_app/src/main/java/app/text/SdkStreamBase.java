package app.text;

/**
 * Common base of the engines: the lock they synchronize on, the pending error,
 * and the config(String) / applyOption(PropertyKey) chain.
 * <br />
 */
public class SdkStreamBase {

	public static boolean secure = false;
	public static boolean strict = false;
	public static boolean enabled = true;
	public static boolean verbose = true;
	public static boolean restricted = false;
	public static boolean restrictedMode = false;
	public static int level = 0;
	public static final byte[] emptyBytes = new byte[0];
	public static final char[] emptyChars = new char[0];
	public static final byte[] crlfBytes = {13, 10};
	public static final byte[] lfBytes = {10};

	public Object lock;
	public CodecException pendingError = null;
	public boolean finished = false;
	public int flags = 0;
	public Settings settings = new Settings();

	// the character encoding the engine reads and writes text with.
	public static class Settings {
		public String encoding = null;

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}
	}

	public SdkStreamBase(Object lock) {
		setLock(lock);
	}

	public void setLock(Object lock) {
		this.lock = lock == null ? this : lock;
	}

	// 1 when the engine uses its own code instead of the platform's security API.
	public void setMarked(boolean marked) {
		flags = marked ? 1 : 0;
	}

	// sets name=value, or returns the value of a bare name.
	public String config(String setting) throws CodecException {
		return handleProperty(new PropertyKey(setting));
	}

	// CodecStream takes its properties here; the others override applyOption.
	public String handleProperty(PropertyKey prop) {
		return applyOption(prop);
	}

	public String applyOption(PropertyKey prop) throws CodecException {
		return "";
	}

	public void notifyChanged(boolean release) {
	}

	public void setError(Exception e) {
		synchronized (lock) {
			if (e == null) {
				pendingError = null;
			} else if (e instanceof CodecException) {
				pendingError = (CodecException) e;
			} else {
				pendingError = new CodecException(e);
			}
		}
	}

	public void throwPending() throws CodecException {
		if (pendingError != null) {
			throw pendingError;
		}
	}

	// fires the error event without failing the operation.
	public void reportError(CodecException e) {
		onResult(e.errorCode, e.getMessage());
	}

	public void onResult(int code, String message) {
		reportMessage(code, message);
	}

	public void reportMessage(int code, String message) {
	}
}
