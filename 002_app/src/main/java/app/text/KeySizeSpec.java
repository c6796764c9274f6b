/*
 * Parameter spec that carries a variant number. Construction fails with code 280 unless the
 * variant is 3, 4, 5 or 6.
 */
package app.text;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

public class KeySizeSpec implements AlgorithmParameterSpec, Serializable {
    public int variant;
    public KeySizeSpec(int variant) {
        if (variant != 3 && variant != 4 && variant != 5
                && variant != 6) {
            throw new CodecException(280,
                    ConfigStringDecryptor.formatTriple(19751, 24, 83));
        }
        this.variant = variant;
    }
}
