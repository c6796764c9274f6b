/*
 * Key parameters holding prime, generator, public, private and shared values as BigIntegers, all
 * null until set, with keyType fixed at 2.
 */
package app.text;

import java.math.BigInteger;

public class DhKeyParams extends KeyParamsBase {

	public BigInteger prime;
	public BigInteger publicValue;
	public BigInteger generator;
	public BigInteger privateValue;
	public BigInteger sharedSecret;

	public DhKeyParams() {
		super();		

		this.prime = null;
		this.publicValue = null;		
		this.generator = null;
		this.privateValue = null;
		this.sharedSecret = null;	
		
		this.keyType = 2;
	}

	/**
	 * Returns the bit length of publicValue, e.g. 2048 for a 2048-bit value, or 0 while it is
	 * unset.
	 */
	@Override
	public int getKeySize() {
		return (publicValue != null) ? publicValue.bitLength() : 0;
	}
}
