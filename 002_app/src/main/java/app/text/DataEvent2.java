package app.text;

import java.util.EventObject;

public class DataEvent2 extends EventObject {
	public byte[] data = null;

	public DataEvent2(Object source) {
		super(source);
	}
}
