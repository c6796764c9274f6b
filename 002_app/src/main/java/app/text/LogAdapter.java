package app.text;

/**
 * Forwards log messages to a logger, if one is set.
 * <br />
 */
public class LogAdapter extends SecureChannel {

	public BaseRecord logger = null;

	/**
	 * Initializes the adapter.
	 * @param logger The logger to forward to.
	 *
	 */
	public LogAdapter(Object data, Object base, BaseRecord logger) {
		super(data, base);
		this.logger = logger;
	}

	/**
	 * Called when something is logged.
	 * @param level The log level.
	 * @param message The message.
	 * @param stack Ignored.
	 */
	@Override
	public void logMessage(int level, String message, String stack) {
		if (logger != null) {
			// Nothing is written when no logger is set; the stack argument is never forwarded.
			logger.write(level, StringPool.format(0, 11, 69) + message, StringPool.format(11, 8, 82));
		}
	}

	/**
	 * Fires a log message.
	 * @param level The log level.
	 * @param message The message.
	 */
	@Override
	public void fireLog(int level, String message) {
		if (logger != null) {
			// Always written at level 3; the level that was passed in appears only in the message
			// text.
			logger.write(3, StringPool.format(19, 22, 25) + level + StringPool.format(41, 15, 110) + message, StringPool.format(56, 8, 58));
		}
	}
}
