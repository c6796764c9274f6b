/*
 * Holds an EdxKey plus two ByteBuffers and stores a position in the key's algorithm field.
 */
package app.text;

public class ParserState extends BaseCredential {

	public EdxKey mainState;
	public ByteBuffer firstBuffer;
	public ByteBuffer secondBuffer;


	public ParserState() {
		mainState = new EdxKey();
		firstBuffer = new ByteBuffer();
		secondBuffer = new ByteBuffer();
	}


	public int getPosition() {
		return mainState.algorithm;
	}


	public void setPosition(int pos) {
		mainState.algorithm = pos;
	}


	public void mergeState(EdxKey other, boolean allowOverwrite) {
		mainState.copyFrom(other, allowOverwrite);
	}


	/**
	 * Empties the key and both buffers, then sets the position to 0.
	 */
	public void clear() {
		mainState.clear();
		firstBuffer.clear();
		secondBuffer.clear();
		setPosition(0);
	}


	/**
	 * True only when the key has neither a public part nor a secret.
	 */
	public boolean isEmpty() {
		return !mainState.hasPublicPart() && !mainState.hasSecret();
	}


	public boolean lacksSecret() {
		return !mainState.hasSecret();
	}


	/**
	 * Copies only the key, without overwrite permission; the buffers are left as they are.
	 */
	public void copyFrom(ParserState source) {
		mainState.copyFrom(source.mainState, false);
	}


	public void rewindBuffers() {
		firstBuffer.rewind();
		secondBuffer.rewind();
	}


	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
