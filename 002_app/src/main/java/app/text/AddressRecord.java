package app.text;

/**
 * Plain holder: name and value start empty, left and right start unset.
 */
public class AddressRecord {

    public String name = "";
    public String value = "";
    public LeftStage left = null;
    public SslSessionAdapter right = null;


}
