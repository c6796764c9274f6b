package app.text;

/**
 * A LogListener that also receives each piece of JSON text as it is written.
 */
public interface OutputLogListener extends LogListener {
	public void onProgress(String text);
}
