/*
 * Reads and writes a SEQUENCE holding three context-tagged parts: [0] 160 for certificates, [1]
 * 161 for keyExchange and [2] 162 for finished. Reading fills each part only when its tag appears,
 * in that order. Writing leaves out the first two parts when their identifier is still the unset
 * constant, and always writes finished.
 */
package app.text;

public class HandshakeMessage extends ObjectIdentifier {

  public SuffixStage certificates = new SuffixStage();
  public DefaultChain keyExchange = new DefaultChain();
  public SuffixStage finished = new SuffixStage();

  public HandshakeMessage() {
    type = 48;
    // Marking certificates as unset keeps it out of writeTo until a parsed or assigned value
    // replaces it.
    certificates.tagCodec.oid = StringConstants.UNSET_OID;
 }

  @Override
  public void finish() {
  }

  @Override
  public int readBody(byte[] blob, int offset) {
    CodecStage part1;
    int at = offset;
    // The tags are checked in fixed order, so a part that appears out of order is not read and
    // keeps its previous value.
    if ((0xff & blob[at]) == 160) {
      part1 = new CodecStage();
      part1.type = 160;
      at = part1.parseAt(blob, at);
      certificates = new SuffixStage();
      certificates.parse(part1.buffer);
    }
    if (readUnsignedByte(blob, at) == 161) {
      part1 = new CodecStage();
      part1.type = 161;
      at = part1.parseAt(blob, at);
      keyExchange = new DefaultChain();
      keyExchange.parse(part1.buffer);
    }
    if (readUnsignedByte(blob, at) == 162) {
      part1 = new CodecStage();
      part1.type = 162;
      at = part1.parseAt(blob, at);
      finished = new SuffixStage();
      finished.parse(part1.buffer);
    }
    // The message counts as done even when none of the three parts was present.
    done = true;
    return at;
  }

  @Override
  public void writeTo(ByteSink sink) throws CodecException {
    ByteSink scratch = new ByteSink();
    if (!certificates.tagCodec.oid.equals(StringConstants.UNSET_OID)) {
      ByteSink scratch1 = new ByteSink();
      certificates.writeTo(scratch1);
      scratch1.encodeTag = 160;
      scratch.write(scratch1.toEncodedValue());
    }
    if (!keyExchange.stage.tagCodec.oid.equals(StringConstants.UNSET_OID)) {
      ByteSink scratch1 = new ByteSink();
      keyExchange.writeTo(scratch1);
      scratch1.encodeTag = 161;
      scratch.write(scratch1.toEncodedValue());
    }
    // finished has no unset check, so a [2] part is always emitted.
    ByteSink scratch2 = new ByteSink();
    finished.writeTo(scratch2);
    scratch2.encodeTag = 162;
    scratch.write(scratch2.toEncodedValue());
    scratch.encodeTag = type;
    sink.write(scratch.toEncodedValue());
  }
}
