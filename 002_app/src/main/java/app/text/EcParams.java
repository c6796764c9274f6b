package app.text;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * Elliptic-curve key parameters, with helpers that map curve ids to and from
 * {@link ECParameterSpec} values.
 * <br />
 */
public class EcParams extends KeyParamsBase {

	public BigInteger prime = null;
	public BigInteger coefficientA = null;
	public BigInteger order = null;
	public int curveId = -1;

	public EcParams() {
		// Every instance of this class reports keyType 3.
		keyType = 3;
	}

	/** 
	 * Obtains a named curve.
	 * 
	 * @param index The curve id.
	 * @return The curve. Do not modify it.
	 * @throws CodecException if the curve is unknown.
	 */
	public static ECParameterSpec getNamedCurve(int index) {
		ECParameterSpec ret = null;
		try {
			ret = lookupCurve(index);
		} catch (CryptoException e) {
			// The checked CryptoException is turned into an unchecked CodecException with code
			// 280, so callers need no throws clause.
			throw new CodecException(280, e.getMessage());
		}
		return ret;
	}

	// builds the parameter spec for a curve id from the stored curve data.
	public static ECParameterSpec lookupCurve(int index) throws CryptoException {
		// This id-to-index mapping must stay the exact inverse of the one in curveIdOf; ids not
		// listed here keep -1.
		int idx = -1;
		if (index == 0) {
			idx = 0;
		} else if (index == 1) {
			idx = 1;
		} else if (index == 2) {
			idx = 2;
		} else if (index == 10) {
			idx = 14;
		} else if (index == 9) {
			idx = 12;
		} else if (index == 8) {
			idx = 10;
		} else if (index == 7) {
			idx = 7;
		}
		CurveParameters d = (CurveParameters) CurveParameters.curves.get(idx);
		if (d != null) {
			// BigInteger(1, bytes) reads each value as unsigned big-endian, so a set high bit
			// never makes it negative. No seed is passed.
			java.security.spec.EllipticCurve ec = new java.security.spec.EllipticCurve(new java.security.spec.ECFieldFp(new BigInteger(1, d.prime)), new BigInteger(1, d.coefficientA), new BigInteger(1, d.coefficientB), null);
			// The fourth argument of ECParameterSpec is the cofactor, taken here from rounds.
			ECParameterSpec spec = new ECParameterSpec(ec, new ECPoint(new BigInteger(1, d.generatorX), new BigInteger(1, d.generatorY)), new BigInteger(1, d.modulus), d.rounds);
			return spec;
		}
		throw new CryptoException(StringPool.formatTriple(19986, 41, 107));
	}

	/** 
	 * Determines the curve id associated with a given name.
	 * @param name The curve name.
	 * @return The curve id, or -1 if the name is unknown.
	 */
	public static int curveIdByName(String name) {
		int ret = -1;
		if (name == null) {
			return -1;
		}
		if (name.equalsIgnoreCase(StringPool.formatTriple(20027, 8, 57))) {
			ret = 0;
		} else if (name.equalsIgnoreCase(StringPool.formatTriple(20035, 8, 23))) {
			ret = 1;
		} else if (name.equalsIgnoreCase(StringPool.formatTriple(20043, 8, 44))) {
			ret = 2;
		}
		return ret;
	}

	// low level method identifies the curve being used for EC crypto.
	public static int curveIdOf(ECParameterSpec spec) {
		int ret = -1;
		if (spec == null) {
			return -1;
		}
		// The cast fails with ClassCastException for curves over a binary field.
		java.security.spec.ECFieldFp p = (java.security.spec.ECFieldFp) spec.getCurve().getField();
		// toByteArray adds a leading zero byte when the top bit is set, so these arrays can be one
		// byte longer than the plain unsigned form.
		CurveParameters cd = new CurveParameters(toBytes(p.getP()), toBytes(spec.getCurve().getA()), toBytes(spec.getCurve().getB()), toBytes(spec.getGenerator().getAffineX()), toBytes(spec.getGenerator().getAffineY()), toBytes(spec.getOrder()), spec.getCurve().getSeed());
		int idx = cd.identify();
		if (idx == 0) {
			ret = 0;
		} else if (idx == 1) {
			ret = 1;
		} else if (idx == 2) {
			ret = 2;
		} else if (idx == 14) {
			ret = 10;
		} else if (idx == 12) {
			ret = 9;
		} else if (idx == 10) {
			ret = 8;
		} else if (idx == 7) {
			ret = 7;
		}
		return ret;
	}

	public static byte[] toBytes(BigInteger i) {
		// Null passes through as null.
		return i == null ? null : i.toByteArray();
	}

	/**
	 * Obtains the key size.
	 * @return The size in bits.
	 */
	@Override
	public int getKeySize() {
		int ret = 0;
		// The order takes precedence over the prime; 0 is returned when neither is set.
		if (order != null) {
			ret = order.bitLength();
		} else if (prime != null) {
			ret = prime.bitLength();
		}
		return ret;
	}
}
