package app.text;

import java.util.EventObject;

/**
 * Plain holder. Fields start as null or false until the producer sets them.
 */
public class DataEvent  extends EventObject{
	public byte[] bytes = null;
	public String primaryText = null;
	public String secondaryText = null;
	public String tagText = null;
	public boolean flag = false;

	public DataEvent(Object source) {
		super(source);
	}


}
