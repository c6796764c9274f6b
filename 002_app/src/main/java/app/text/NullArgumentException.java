package app.text;

public class NullArgumentException extends IllegalArgumentException {
	public NullArgumentException(String message) {
		super(message);
	}
}
