package app.text;

public class ArxParams extends ByteBlock {

	public ArxParams() {
		size = 22;
	}

}
