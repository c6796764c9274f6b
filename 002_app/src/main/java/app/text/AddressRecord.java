package app.text;

public class AddressRecord {

    public String name = "";
    public String value = "";
    public AddressNode left = null;
    public SslSessionAdapter right = null;


}
