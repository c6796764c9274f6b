package app.text;

import java.math.BigInteger;

public class ElGamalEngine extends ProtocolHandler {
    public BigInteger prime = null;
    public BigInteger generator = null;
    public BigInteger privateValue = null;
    public BigInteger publicValue = null;
}
