/*
 * Encodes and incrementally decodes a DER SEQUENCE (type 48, 0x30). It holds an integer that is
 * always written as 1, then a version field, a certificate field, an optional [0] field (tag 160),
 * an optional [1] field (tag 161) and a payload. readBody can be resumed: each sub-field's done
 * flag, plus optionalParsed and extraParsed, records progress, so a call that runs out of bytes
 * returns its offset and a later call continues from there.
 */
package app.text;

public class SequenceEncoder extends CodecStage {
   public AsnInteger tagHeader = new AsnInteger();
   public SetType versionField = new SetType();
   public TrailerSpec certificateField;
   public AsnSequence3 optionalField;
   public ResetFlagTask extraField;
   public ResetFlagTask payloadField;
   public boolean optionalParsed;
   public boolean extraParsed;

   public SequenceEncoder() {
      this.certificateField = new TrailerSpec();
      this.optionalField = new AsnSequence3();
      this.extraField = new ResetFlagTask();
      this.payloadField = new ResetFlagTask();
      this.optionalParsed = false;
      this.extraParsed = false;
      // Outer tag 48 is DER SEQUENCE; the optional field is tagged 160, context-specific
      // constructed [0].
      this.type = 48;
      this.optionalField.type = 160;
      // The [1] field starts as absent; parsing or the caller must set verify for writeTo to emit
      // it.
      this.extraField.verify = false;
   }

   public SequenceEncoder(ChallengeMarker algorithm) {
      // The same as the default constructor except that the certificate field is built from the
      // given algorithm.
      this.certificateField = new TrailerSpec(algorithm);
      this.optionalField = new AsnSequence3();
      this.extraField = new ResetFlagTask();
      this.payloadField = new ResetFlagTask();
      this.optionalParsed = false;
      this.extraParsed = false;
      this.type = 48;
      this.optionalField.type = 160;
      this.extraField.verify = false;
   }

   @Override
   public void writeTo(ByteSink enc) throws CodecException {
      ByteSink data = new ByteSink();
      // The version integer is forced to 1 on every write, whatever value was parsed.
      this.tagHeader.value = 1;
      data.writeIntegerWithTag(this.tagHeader.value, this.tagHeader.type);
      this.versionField.writeTo(data);
      this.certificateField.writeTo(data);
      if (this.optionalField.verify) {
         this.optionalField.type = 160;
         this.optionalField.writeTo(data);
      }

      if (this.extraField.verify) {
         this.extraField.type = 161;
         // The [1] field is written as its raw buffer under tag 161, not through its own writeTo.
         data.writeTagged(this.extraField.buffer, this.extraField.type);
      }

      this.payloadField.writeTo(data);
      // All sub-fields are first collected in a temporary sink and then emitted as one value under
      // the sequence tag.
      data.encodeTag = this.type;
      enc.write(data.toEncodedValue());
   }

   @Override
   public int readBody(byte[] bytes, int offset) {
      offset = this.tagHeader.parseAt(bytes, offset);
      if (!this.tagHeader.done) {
         return offset;
      } else {
         offset = this.versionField.parseAt(bytes, offset);
         if (!this.versionField.done) {
            return offset;
         } else {
            offset = this.certificateField.parseAt(bytes, offset);
            if (!this.certificateField.done) {
               return offset;
            } else {
               if (!this.optionalParsed) {
                  // If the input ends before the presence byte, the method returns without
                  // deciding, so the next call checks again.
                  if (offset >= bytes.length) {
                     return offset;
                  }

                  // Presence is decided by peeking at the next byte. For example, 0xA1 here means
                  // [0] is absent, and then the [1] check below sees that same byte as present.
                  if ((bytes[offset] & 255) == 160) {
                     this.optionalField.verify = true;
                  } else {
                     this.optionalField.verify = false;
                  }

                  this.optionalParsed = true;
               }

               if (this.optionalField.verify) {
                  offset = this.optionalField.parseAt(bytes, offset);
                  if (!this.optionalField.done) {
                     return offset;
                  }
               }

               if (!this.extraParsed) {
                  if (offset >= bytes.length) {
                     return offset;
                  }

                  if ((bytes[offset] & 255) == 161) {
                     this.extraField.verify = true;
                  } else {
                     this.extraField.verify = false;
                  }

                  this.extraParsed = true;
               }

               if (this.extraField.verify) {
                  offset = this.extraField.parseAt(bytes, offset);
                  if (!this.extraField.done) {
                     return offset;
                  }
               }

               offset = this.payloadField.parseAt(bytes, offset);
               if (!this.payloadField.done) {
                  return offset;
               } else {
                  // Runs only after the payload is complete, to consume any trailing end marker.
                  offset = this.skipEndMarker(bytes, offset);
                  return offset;
               }
            }
         }
      }
   }
}
