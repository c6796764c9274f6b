package app.text;

/**
 * Receives log messages.
 * <br />
 */
public interface LogListener {

	/**
	 * Called when something is logged.
	 * @param level The log level.
	 * @param message The message.
	 */
	public void log(int level, String message);
}
