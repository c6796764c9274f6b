package app.text;

public abstract class BlockCipherParams {

	public int keySize;
	public KeySizeRange[] keyGroups;

}
