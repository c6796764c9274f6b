package app.text;

import java.util.EventObject;

public class DataPacketIn extends EventObject {
	public byte[] data = null;

	public DataPacketIn(Object source) {
		super(source);
	}
}
