/*
 * Event carrying a result code, 0 by default, and a message, null by default.
 */
package app.text;

import java.util.EventObject;

public class ResultEvent extends EventObject {

	public int code;
	public String message;

	public ResultEvent(Object source) {
		super(source);

		this.code = 0;
		this.message = null;

	}
}
