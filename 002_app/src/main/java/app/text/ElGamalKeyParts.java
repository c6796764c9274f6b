package app.text;

public class ElGamalKeyParts {
    public byte[] prime;
    public byte[] generator;
    public byte[] publicValue;
    public byte[] privateValue;
}
