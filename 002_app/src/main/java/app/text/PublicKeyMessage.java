/*
 * Encodes a key as an outer sequence of three parts: version 0, an algorithm sequence of two
 * object identifiers, and, under tag 4, an inner sequence. The inner sequence holds version 1, the
 * private seed and, when available, the encoded public key.
 */
package app.text;

public class PublicKeyMessage
    extends CodecStage {
    public EdxKey publicKey;

    public PublicKeyMessage() {
        super();
        this.type = 48;
    }

    public void writeTo(ByteSink pOutput) throws CodecException {
        var key_msgpack = new ByteSink();
        key_msgpack.useSequenceTag();
        key_msgpack.writeOid2(StringConstants.constant15);
        key_msgpack.writeOid2(this.publicKey.getAlgorithmName());
        var key_asn = new ByteSink();
        key_asn.useSequenceTag();
        key_asn.writeInteger(1);
        key_asn.writeTagged(this.publicKey.privateSeed, 4);
        // The public part, wrapped under tag 161, is added only when publicKey and sharedSecret
        // are both non-null and non-empty. Otherwise the inner sequence ends after the seed.
        if (this.publicKey.publicKey != null
            && this.publicKey.sharedSecret != null) {
            if (this.publicKey.publicKey.length > 0
                && this.publicKey.sharedSecret.length > 0) {
                var encodedKey = this.publicKey.encode(false);
                var wrapped = new ByteSink();
                wrapped.startIndefinite(161);
                wrapped.writePositiveInteger(encodedKey, 3);
                wrapped.endSequence();
                key_asn.writeCodec(wrapped);
            }
        }

        var outer = new ByteSink();
        outer.useSequenceTag();
        outer.writeInteger(0);
        outer.write(key_msgpack.toEncodedValue());
        outer.writeTagged(key_asn.getEncoded(), 4);
        pOutput.write(outer.toEncodedValue());
    }
}
