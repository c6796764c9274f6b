/*
 * Encodes and incrementally decodes a tag-48 structure: an optional 0xA0-tagged integer, six
 * required parts in fixed order, then optional parts tagged 0xA1, 0xA2 and 0xA3. readBody can stop
 * whenever a part is incomplete or the input runs out and resume on a later call, since each part
 * keeps its own done state and the seen flags record which optional tags were already tested.
 * writeTo emits the optional parts only when their verify flag is set.
 */
package app.text;

public class TaggedSequence2 extends CodecStage {
	public Asn1TaggedObject sequence0 = new Asn1TaggedObject(160);
	public RawDataItem version = new RawDataItem();
	public SuffixStage serial = new SuffixStage();
	public BufferedSegment issuer = new BufferedSegment();
	public ChainCodec validity = new ChainCodec();
	public BufferedSegment subject = new BufferedSegment();
	public MessageDecoder publicKey = new MessageDecoder();
	public ResetFlagTask extension161 = new ResetFlagTask();
	public ResetFlagTask extension162 = new ResetFlagTask();
	public ResetFlagTask extension163 = new ResetFlagTask();
	public boolean seen161 = false;
	public boolean seen162 = false;
	public boolean seen163 = false;

	public TaggedSequence2() {
		this.type = 48;
		this.extension161.type = 0xA1;
		this.extension162.type = 0xA2;
		this.extension163.type = 0xA3;
		this.extension161.verify = false;
		this.extension162.verify = false;
		this.extension163.verify = false;
		this.sequence0.taggedValue = new AsnInteger();
	}

	@Override
	public void writeTo(ByteSink sink) throws CodecException {
		// Parts are gathered in a scratch sink so the finished body reaches sink in one write,
		// with encodeTag set to this stage's type 48 before the tagged parts are added.
		ByteSink buffer = new ByteSink();

		if (sequence0.verify) {
			sequence0.writeTo(buffer);
		}

		version.writeTo(buffer);
		serial.writeTo(buffer);
		issuer.writeTo(buffer);
		validity.writeTo(buffer);
		subject.writeTo(buffer);
		publicKey.writeTo(buffer);
		buffer.encodeTag = type;

		if (extension161.verify) {
			extension161.type = 161;
			buffer.writeTagged(extension161.buffer, extension161.type);
		}

		if (extension162.verify) {
			extension162.type = 162;
			buffer.writeTagged(extension162.buffer, extension162.type);
		}

		if (extension163.verify) {
			extension163.type = 163;
			buffer.writeTagged(extension163.buffer, extension163.type);
		}

		sink.write(buffer.toEncodedValue());
	}

	@Override
	public int readBody(byte[] values, int index) {
		if (index >= values.length) {
			return index;
		}

		// Once the tagged integer has started (lengthKnown), parsing continues even though the
		// byte at index is now mid-element; otherwise a first byte other than 160 means it is
		// absent, and clearing verify keeps writeTo from emitting it.
		if (!sequence0.done && (sequence0.lengthKnown || (values[index] & 0xFF) == 160)) {
			index = sequence0.parseAt(values, index);
			if (!sequence0.done) {
				return index;
			}
		} else if (!sequence0.done) {
			sequence0.verify = false;
		}

		index = version.parseAt(values, index);
		if (!version.done) {
			return index;
		}

		index = serial.parseAt(values, index);
		if (!serial.done) {
			return index;
		}

		index = issuer.parseAt(values, index);
		if (!issuer.done) {
			return index;
		}

		index = validity.parseAt(values, index);
		if (!validity.done) {
			return index;
		}

		index = subject.parseAt(values, index);
		if (!subject.done) {
			return index;
		}

		index = publicKey.parseAt(values, index);
		if (!publicKey.done) {
			return index;
		}

		// With index at the end of input the tag can't be tested yet, so this returns without
		// setting seen161 and the check repeats on the next call.
		if (!seen161) {
			if (index >= values.length) {
				return index;
			}

			if ((values[index] & 0xFF) == 0xA1) {
				extension161.verify = true;
			}

			seen161 = true;
		}

		if (extension161.verify) {
			index = extension161.parseAt(values, index);
		}

		if (!seen162) {
			if (index >= values.length) {
				return index;
			}

			if ((values[index] & 0xFF) == 0xA2) {
				extension162.verify = true;
			}

			seen162 = true;
		}

		if (extension162.verify) {
			index = extension162.parseAt(values, index);
		}

		if (!seen163) {
			if (index >= values.length) {
				return index;
			}

			if ((values[index] & 0xFF) == 0xA3) {
				extension163.verify = true;
			}

			seen163 = true;
		}

		if (extension163.verify) {
			index = extension163.parseAt(values, index);
		}

		return skipEndMarker(values, index);
	}
}
