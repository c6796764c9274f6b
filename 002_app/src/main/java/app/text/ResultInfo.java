package app.text;

import java.util.Vector;

/**
 * Holds the information collected about a selected key store entry.
 */
public class  ResultInfo  {
	
	/**
	 * Every field starts non-null, so a result that is only partly filled can be read without null
	 * checks.
	 */
	public byte[] data = SdkStreamBase.emptyBytes;

	public String  subject = "";

	public String  issuer  = "";

	public String  serial  = "";

	public String  label = "";

	public String  url = "";

	public String  cert = "";

	public String hash = "";

	public String version = "";

	public String keyId = "";

	public String signer = "";

	public String  alias = "";

	public boolean ready = false;

	public String keyType = "";

	public String signature = "";

	public Vector chain = new Vector();
	
	/**
	 * Stores a copy of the provided byte array as the data.
	 * 
	 * @param bytes The byte array to copy
	 */
	public void setData(byte[] bytes) {
		this.data = HeaderEncoder.copyBytes(bytes);
	}

}
