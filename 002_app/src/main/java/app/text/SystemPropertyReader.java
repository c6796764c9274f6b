package app.text;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds per-connection settings, timeouts and trace output, and picks the socket
 * operations implementation that fits the running Java level.
 * <br />
 */
public class SystemPropertyReader extends SdkStreamBase {

	public static boolean providerPresent = true;
	public static SocketOperations engine = null;
	public static int level2 = 1;
	public static String versionString = "";
	public static double versionNumber = 0.0;
	public static String osName = null;
	// data members.
	public boolean active = true;
	public int timeout = 0;
	public long startTime = 0;
	public boolean paused = false;
	public int interval = 1000;
	public int sampleEnabled = 0;
	public long sampleTime = 0;
	public Thread owner = null;
	public Vector history = new Vector();
	public boolean logEnabled = false;
	public boolean trackThreads = true;
	public boolean closing = false;
	public boolean autoFlush = true;
	public String prefix = "";
	public FileOutputStream outStream = null;
	public ByteAccumulator digest = null;
	public String header = "";
	public String footer = "";
	public int verbosity = 1;

	static {
		String[] keys = {StringPool.buildKey(0, 6, 79), StringPool.buildKey(6, 6, 40), StringPool.buildKey(12, 4, 107)};
		try {
			// Error is caught as well, because loading a class can fail with a LinkageError
			// instead of an exception.
			providerPresent = Class.forName(StringPool.buildKey(16, 19, 27)) != null;
		} catch (Exception | Error e) {
			providerPresent = false;
		}
		try {
			osName = System.getProperty(StringPool.buildKey(35, 7, 19));
			if (osName != null) {
				// Stored in lower case so that osMatches can compare without regard to case.
				osName = osName.toLowerCase();
			}
		} catch (Exception e) {
			osName = null;
		}
		String levelProperty = System.getProperty(StringPool.buildKey(42, 12, 97), StringPool.buildKey(54, 3, 34));
		if (StringPool.buildKey(69, 6, 52).equals(System.getProperty(StringPool.buildKey(57, 12, 24)))) {
			try {
				versionString = (String) Class.forName(StringPool.buildKey(75, 24, 65)).getField(StringPool.buildKey(99, 7, 56)).get(null);
				String s = versionString.trim();
				int dot = s.indexOf(".");
				// keep the leading part made of digits and the first dot
				for (int i = 0; i < s.length(); i++) {
					if (i != dot && !Character.isDigit(s.charAt(i))) {
						s = s.substring(0, i);
						break;
					}
				}
				versionNumber = Double.parseDouble(s);
			} catch (Exception | Error e) {
				// ignore.
			}
		}
		if (levelProperty.equals("0") && System.getProperty(StringPool.buildKey(106, 12, 7)).equals(StringPool.buildKey(118, 6, 62))) {
			level2 = 5;
		} else if (levelProperty.compareTo(StringPool.buildKey(124, 3, 19)) < 0) {
			level2 = 1;
		} else if (levelProperty.compareTo(StringPool.buildKey(127, 3, 58)) < 0) {
			level2 = 2;
		} else if (levelProperty.compareTo(StringPool.buildKey(130, 3, 25)) < 0) {
			level2 = 3;
		} else if (levelProperty.compareTo(StringPool.buildKey(133, 3, 75)) < 0) {
			level2 = 4;
		} else if (levelProperty.compareTo(StringPool.buildKey(136, 3, 89)) < 0) {
			level2 = 5;
		} else if (levelProperty.compareTo(StringPool.buildKey(139, 3, 117)) < 0) {
			level2 = 6;
		} else if (levelProperty.compareTo(StringPool.buildKey(142, 3, 46)) < 0) {
			level2 = 7;
		} else {
			level2 = 7;
		}
		// choose the socket operations for the detected level
		int level = level2;
		// level equals level2 here, so checkLevel always passes and an engine is always chosen:
		// below 2, then 2 to 3, then 4 and up.
		if (checkLevel(level)) {
			if (level < 2) {
				engine = new DefaultIoFactory();
			} else if (level < 4) {
				engine = new DefaultSocketFactory();
			} else {
				engine = new NetworkFactory();
			}
		}
	}

	/**
	 * Verifies whether the specified capability level is available, and prints a
	 * message to standard error when it is not.
	 * @param level The level.
	 * @return True if it is, false otherwise.
	 */
	public static boolean checkLevel(int level) {
		boolean supported = false;
		// Only a level above the detected one fails, and each failure prints a line to standard
		// error.
		if (level > level2) {
			System.err.println(StringPool.buildKey(145, 20, 22) + level + StringPool.buildKey(165, 17, 102)
					+ System.getProperty(StringPool.buildKey(182, 12, 117), StringPool.buildKey(194, 7, 114)) + ".");
		} else {
			supported = true;
		}
		return supported;
	}

	/**
	 * Determines whether the current platform matches the specified name.
	 * @param name The platform name.
	 * @return True if it matches, false otherwise.
	 */
	public static boolean osMatches(String name) {
		boolean matches = false;
		String check;
		// A null name never matches. Matching is by substring, so a short name matches any OS name
		// that contains it.
		if (name == null) {
			check = null;
		} else {
			check = name.toLowerCase();
		}
		if (osName != null && check != null && osName.contains(check)) {
			matches = true;
		}
		return matches;
	}

	/**
	 * Aborts the current operation if it has not finished yet.
	 * @param startMode True to abort.
	 */
	@Override
	public void notifyChanged(boolean startMode) {
		if (startMode) {
			// A false argument does nothing, and an operation that has already finished is not
			// aborted.
			if (!finished) {
				abort();
			}
		}
	}

	/**
	 * Initializes this object with default values.
	 * @param parent The owning object.
	 */
	public SystemPropertyReader(Object parent) {
		super(parent);
		try {
			setClosing(providerPresent);
			// At level 7 and above, autoFlush starts switched off.
			if (level2 >= 7) {
				autoFlush = false;
			}
		} catch (CodecException e) {
			// ignore.
		}
	}

	/**
	 * Obtains the result data verbosity level.
	 * @return The verbosity level.
	 */
	public int getVerbosity() {
		return verbosity;
	}

	/**
	 * Sets the result data verbosity level.
	 * @param level The verbosity level.
	 */
	public void setVerbosity(int level) {
		verbosity = level;
	}

	/**
	 * Called when a property is set or queried.
	 * @param prop A description of the property.
	 * @return The current value when queried, otherwise an empty string.
	 * @throws CodecException on error.
	 */
	@Override
	public String applyOption(PropertyKey prop) throws CodecException {
		String ret = "";
		if (prop.isKey(StringPool.buildKey(201, 15, 126))) {
			// Every option follows this rule: a bare property returns the current value as text,
			// and a set returns an empty string.
			if (prop.bare) {
				ret = MessageBuilder.newBuilder("").append(paused).toString();
			} else {
				paused = prop.getBoolean();
			}
			return ret;
		}
		if (prop.isKey(StringPool.buildKey(216, 15, 12))) {
			if (prop.bare) {
				ret = MessageBuilder.newBuilder("").append(trackThreads).toString();
			} else {
				trackThreads = prop.getBoolean();
			}
			return ret;
		}
		if (prop.isKey(StringPool.buildKey(231, 17, 115))) {
			if (prop.bare) {
				ret = MessageBuilder.newBuilder("").append(logEnabled).toString();
			} else {
				logEnabled = prop.getBoolean();
			}
			return ret;
		}
		if (prop.isKey(StringPool.buildKey(248, 21, 119))) {
			if (prop.bare) {
				ret = MessageBuilder.newBuilder("").append(interval == 1 ? true : false).toString();
			} else {
				// interval is the number of milliseconds per timeout unit, so true makes timeout
				// count milliseconds and false makes it count seconds.
				interval = prop.getBoolean() ? 1 : 1000;
			}
			return ret;
		}
		if (prop.isKey(StringPool.buildKey(269, 12, 42))) {
			if (prop.bare) {
				ret = MessageBuilder.newBuilder("").append(closing).toString();
			} else {
				setClosing(prop.getBoolean());
			}
			return ret;
		}
		if (prop.isKey(StringPool.buildKey(281, 12, 45))) {
			if (prop.bare) {
				ret = prefix;
			} else {
				prefix = prop.value;
			}
			return ret;
		}
		if (prop.isKey(StringPool.buildKey(293, 14, 7))) {
			if (prop.bare) {
				ret = digest == null ? "" : HeaderEncoder.toStringDefault(digest.toArray());
			} else {
				// Only "on", in any case, enables the digest; any other value discards the data
				// gathered so far.
				if (prop.value.equalsIgnoreCase("on")) {
					digest = new ByteAccumulator();
				} else {
					digest = null;
				}
			}
			return ret;
		}
		if (prop.isKey(StringPool.buildKey(307, 22, 112))) {
			if (prop.bare) {
				ret = MessageBuilder.newBuilder("").append(autoFlush).toString();
			} else {
				autoFlush = prop.getBoolean();
			}
			return ret;
		}
		if (prop.isKey(StringPool.buildKey(329, 13, 101))) {
			if (prop.bare) {
				ret = header;
			} else {
				header = prop.value;
			}
			return ret;
		}
		if (prop.isKey(StringPool.buildKey(342, 15, 13))) {
			if (prop.bare) {
				ret = footer;
			} else {
				footer = prop.value;
			}
			return ret;
		}
		if (prop.isKey(StringPool.buildKey(357, 16, 69))) {
			if (prop.bare) {
				ret = active + "";
			} else {
				active = prop.getBoolean();
			}
			return ret;
		}
		if (prop.isKey(StringPool.buildKey(373, 8, 31))) {
			if (prop.bare) {
				ret = getVerbosity() + "";
			} else {
				setVerbosity(prop.getIntValue());
			}
			return ret;
		}
		// Keys not handled here go to the superclass.
		return super.applyOption(prop);
	}

	/**
	 * Sets the timeout interval.
	 * @param timeout The timeout in intervals; 0 means no timeout.
	 */
	public void setTimeout(int timeout) {
		synchronized (lock) {
			// Capped so that timeout * 1000 stays within int: 2147483 * 1000 = 2147483000.
			if (timeout > 2147483) {
				timeout = 2147483;
			}
			this.timeout = timeout;
			// Wakes waiters so that they read the new timeout.
			lock.notifyAll();
		}
	}

	// records the calling thread as owner, restarts the timers and clears the pending error.
	public void acquire() {
		synchronized (lock) {
			if (logEnabled && trackThreads) {
				Thread cur = Thread.currentThread();
				if (owner != cur) {
					// The previous owner, which is null on the first change, is kept in history.
					history.addElement(owner);
					owner = cur;
				}
			}
			markStart();
			// Cleared so that an earlier abort does not fail the new operation.
			pendingError = null;
		}
	}

	// marks the beginning of an operation.
	public void markStart() {
		markSample();
		// A startTime of 0 means no deadline is running.
		startTime = timeout == 0 ? 0 : System.currentTimeMillis();
	}

	// marks the beginning of a sample.
	public void markSample() {
		sampleTime = sampleEnabled == 0 ? 0 : System.currentTimeMillis();
	}

	/**
	 * Aborts the current operation immediately.
	 */
	public void abort() {
		synchronized (lock) {
			// Waiters are woken and rethrow this error through throwPending.
			setError(new CodecException(301, StringPool.buildKey(381, 12, 64)));
			lock.notifyAll();
		}
	}

	/**
	 * Sets the closing flag.
	 * @param closing The new value.
	 */
	public void setClosing(boolean closing) throws CodecException {
		synchronized (lock) {
			this.closing = closing;
		}
	}

	// restarts the sample timer and, unless paused, the operation timer.
	public void touch() {
		markSample();
		// While paused, or when no deadline is set, the operation timer is left alone.
		if (!paused && startTime != 0) {
			markStart();
		}
	}

	/**
	 * Waits for the time left before the deadline, or 100 milliseconds when no deadline
	 * is set. Fails once the deadline has passed.
	 */
	public void waitForDeadline() throws CodecException {
		int dt = 0;
		if (startTime == 0) {
			dt = 100;
		} else {
			// Time left in milliseconds. With timeout 5, interval 1000 and a start 2000 ms ago, dt
			// is 3000. Once the deadline has passed, dt is negative and waitFor throws.
			dt = (int) (startTime + timeout * interval - System.currentTimeMillis());
		}
		waitFor(dt);
	}

	/**
	 * Waits on the lock for at most 20 milliseconds, rethrowing any pending error
	 * before and after the wait.
	 * @param milliseconds The time to wait.
	 * @throws CodecException if the time is negative or an error is pending.
	 */
	public void waitFor(int milliseconds) throws CodecException {
		synchronized (lock) {
			if (milliseconds < 0) {
				throw new CodecException(201, StringPool.buildKey(393, 8, 53));
			}
			throwPending();
			boolean closingFlag = this.closing;
			if (milliseconds > 0) {
				// Each wait lasts at most 20 ms, so callers must loop. A value of 0 only checks
				// for a pending error.
				int ms = milliseconds > 20 ? 20 : milliseconds;
				HttpUtils.waitFor(lock, ms);
			}
			throwPending();
		}
	}

	// closes the file stream if it's open.
	public void closeFile() {
		if (outStream != null) {
			try {
				outStream.close();
			} catch (IOException e) {
				// ignore...
			}
			finally {
				// Cleared even when close fails, so the stream is never closed twice.
				outStream = null;
			}
		}
	}

	// writes a sequence of bytes to the outstream if it's open, and to the digest if set.
	public void writeBytes(byte[] data) {
		if (outStream != null) {
			try {
				outStream.write(data);
			} catch (IOException e) {
				// The IOException becomes an unchecked CodecException with code 304, and the
				// digest is not updated for this data.
				throw new CodecException(304, StringPool.buildKey(446, 36, 40));
			}
		}
		if (digest != null) {
			digest.write(data);
		}
	}

	// writes an escaped trace of the data, framed by a lead-in and a closing marker per direction.
	public void dump(int req, byte[] data, int offset, int bytes) {
		String suffix = "";
		// Nothing is written unless a file or digest is attached, or when bytes is 0. Request
		// types other than 0 and 1 are ignored.
		boolean logging = outStream != null || digest != null;
		if (logging && bytes > 0) {
			switch (req) {
				case 0 : {
					writeBytes(HeaderEncoder.getBytesDefault(StringPool.buildKey(482, 17, 53)));
					dumpEscaped(HeaderEncoder.copyRange(data, offset, bytes));
					dumpEscaped(HeaderEncoder.getUtf8Bytes(suffix));
					writeBytes(StringPool.buildKey(499, 3, 67).getBytes());
					break;
				}
				case 1 : {
					writeBytes(HeaderEncoder.getBytesDefault(StringPool.buildKey(502, 19, 93)));
					dumpEscaped(HeaderEncoder.copyRange(data, offset, bytes));
					dumpEscaped(HeaderEncoder.getUtf8Bytes(suffix));
					writeBytes(StringPool.buildKey(521, 3, 55).getBytes());
					break;
				}
			}
		}
	}

	// writes bytes outside the printable range as octal escapes and backslash-escapes special characters.
	public void dumpEscaped(byte[] bytes) {
		// A one-byte buffer reused for every unescaped byte.
		byte[] bOut = new byte[1];
		for (int i = 0; i < bytes.length; i++) {
			char ch = (char) bytes[i];
			// Negative bytes become chars above 'z' and are escaped too. 0x1B gives \033 and 0xFF
			// gives \377, because the sign bits are masked off by & 7. Newline and carriage return
			// pass through unchanged.
			if (ch != '\n' && ch != '\r' && (ch < ' ' || ch > 'z')) {
				byte b = bytes[i];
				char[] digits = new char[3];
				digits[0] = (char) (((int) b >> 6 & 7) + 48);
				digits[1] = (char) (((int) b >> 3 & 7) + 48);
				digits[2] = (char) (((int) b & 7) + 48);
				writeBytes(HeaderEncoder.getBytesDefault(MessageBuilder.newBuilder("\\").append(digits).toString()));
			} else {
				// '{' and '}' are above 'z' and have already been escaped as octal, so only
				// backslash, dollar, quote and the square brackets get a backslash here.
				if (ch == '\\' || ch == '$' || ch == '"' || ch == '{' || ch == '}' || ch == '[' || ch == ']') {
					writeBytes(HeaderEncoder.getBytesDefault("\\"));
				}
				bOut[0] = bytes[i];
				writeBytes(bOut);
			}
		}
	}
}
