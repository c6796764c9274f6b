/*
 * Plain data holder for one cookie's name, value, domain, path, comment, owner and secure flag.
 */
package app.text;

public class Cookie2 {

  public String name = "";

  public String value = "";

  public String domain = "";

  public String path = "";

  public String comment = "";

  public ASN1AnyCodec owner = null;

  public boolean secure = false;

}
