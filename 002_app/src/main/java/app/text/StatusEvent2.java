package app.text;

import java.util.EventObject;

public class StatusEvent2 extends EventObject {
	public int code = 0;
	public String message = null;
	public String detail = null;

	public StatusEvent2(Object source) {
		super(source);
	}
}
