package app.text;

/**
 * Common base of the cloneable records: their clone() is a field-by-field copy.
 * <br />
 */
public abstract class BaseCredential implements Cloneable {
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
