package app.text;

public class Pbkdf2Params {
    public static final byte[] EMPTY = new byte[0];

    public String algorithm;
    public int keyBits;
    public byte[] password;
    public int iterations;
    public byte[] salt;
    public byte[] output;
}
