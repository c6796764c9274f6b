package app.text;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Objects;

/**
 * EC公開鍵のJCA {@link ECPublicKey} 実装。
 *
 * <p>アフィン座標 (x, y) と {@link ECParameterSpec} から構築される。</p>
 *
 * @see EdxKey
 */
public class EcPublicKey
implements ECPublicKey {

    /** EC公開点（アフィン座標 x, y）。 */
    public ECPoint point;

    /** EC曲線パラメータ。 */
    public ECParameterSpec curveParams;

    /** 鍵に紐づく曲線アルゴリズム名。 */
    public String curveName;

    /**
     * EC公開鍵を構築する。
     *
     * @param x        公開点のx座標（アフィン）
     * @param y        公開点のy座標（アフィン）
     * @param params   EC曲線パラメータ
     * @param algoName 曲線アルゴリズム名
     */
    public EcPublicKey(BigInteger x, BigInteger y, ECParameterSpec params,
                       String algoName) {
        point = new ECPoint(x, y);
        curveParams = params;
        curveName = algoName;
    }

    /** {@inheritDoc} */
    @Override
    public ECPoint getW() {
        return point;
    }

    /** {@inheritDoc} */
    @Override
    public String getAlgorithm() {
        return KeyStoreEntry.KEY_TYPE_THREE;
    }

    /** {@inheritDoc} */
    @Override
    public String getFormat() {
        return "";
    }

    /**
     * 公開点をエンコードし、曲線アルゴリズム名とともに
     * {@link KeyEncoder} で包んで返す。
     */
    @Override
    public byte[] getEncoded() {
        EdxKey ecKey = new EdxKey();

        ecKey.setAlgorithm(curveName);

        ecKey.publicKey = EdxKey.fitLength(point.getAffineX().toByteArray(),
                                                ecKey.getBitLength());

        ecKey.sharedSecret = EdxKey.fitLength(point.getAffineY().toByteArray(),
                                                 ecKey.getBitLength());

        byte[] encoded = ecKey.encode(false);
        KeyEncoder encoder = new KeyEncoder();

        encoder.algorithm = curveName;
        encoder.keyData = encoded;

        return encoder.encode();
    }

    /** @return EC曲線パラメータ */
    @Override
    public ECParameterSpec getParams() {
        return curveParams;
    }

    /**
     * 公開点座標と曲線アルゴリズムによる等値比較。
     *
     * @param o 比較対象オブジェクト
     * @return 公開点と曲線アルゴリズムが一致すれば {@code true}
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EcPublicKey)) return false;
        EcPublicKey p = (EcPublicKey) o;
        return point.getAffineX().equals(p.point.getAffineX()) &&
                point.getAffineY().equals(p.point.getAffineY()) &&
                curveName.equals(p.curveName);
    }

    /** equals と整合するhashCode。 */
    @Override
    public int hashCode() {
        return Objects.hash(point.getAffineX(), point.getAffineY(), curveName);
    }
}
