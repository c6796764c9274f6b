/*
 * An abstract base that holds a key size and KeySizeRange groups and declares no methods.
 */
package app.text;

public abstract class ProtocolHandler {

	public int keySize;
	public KeySizeRange[] keyGroups;

}
