/*
 * Writes framed output to a BaseRecord sink and tracks one current KeySchedule channel at a time.
 * startBlock opens a channel and sends its headers, and writeChunk wraps data into frames under a
 * flow-control window. It also moves the channel's state when a frame ends it. finishBlock sends a
 * closing frame and clears the channel, and encodeRange carries every byte write to the sink.
 * reset restores per-session counters but keeps blockSize, bufferLimit, outputBudget, label and
 * timeout.
 */
package app.text;

import java.util.Vector;

public class CompressionEncoder {

	public final static String HEADER_MARKER = StringPool.format(10382, 24, 49);

	public BaseRecord encodingStream;
	public HpackTable literalCoder;
	public HpackTable distanceCoder;
	public KeySchedule currentBlock;
	public boolean finished;
	public int stateIndex;
	public int dictSize;
	public int position;
	public int niceLength;
	public int blockSize;
	public int matchLimit;
	public int bufferLimit;
	public int inputBudget;
	public int outputBudget;
	public String label;
	public int timeoutSeconds;
	public long deadlineMillis;


	public CompressionEncoder(BaseRecord outputStream) {
		encodingStream = null;
		literalCoder = new HpackTable();
		distanceCoder = new HpackTable();
		currentBlock = null;
		finished = false;
		stateIndex = 1;
		dictSize = 4096;
		position = 0;
		niceLength = 100;
		blockSize = 2097152;
		matchLimit = 65535;
		bufferLimit = 16384;
		inputBudget = 65535;
		outputBudget = 65535;
		label = "";
		timeoutSeconds = 0;
		deadlineMillis = 0;
		encodingStream = outputStream;
		// reset repeats several defaults above; blockSize, bufferLimit, outputBudget, label and
		// timeout are set only in this constructor.
		reset();
	}


	public int getBlockSize() {
		return blockSize;
	}


	public String getLabel() {
		return label;
	}


	public int getTimeout() {
		return timeoutSeconds;
	}


	public void setBlockSize(int size) {
		blockSize = size;
	}


	public void setBufferLimit(int limit) {
		bufferLimit = limit;
	}


	public void setPlaceholder(int n) {
	}


	public void setLabel(String value) {
		label = value;
	}


	public void setTimeout(int seconds) {
		timeoutSeconds = seconds;
	}


	public boolean isFinished() {
		return finished;
	}


	/**
	 * Clears currentBlock, so startBlock must run again before writeChunk or finishBlock, which
	 * dereference it; stateIndex back at 1 restarts channel numbering.
	 */
	public void reset() {
		currentBlock = null;
		literalCoder.reset();
		distanceCoder.reset();
		dictSize = 4096;
		position = 0;
		niceLength = 100;
		matchLimit = 65535;
		finished = false;
		stateIndex = 1;
		inputBudget = 65535;
	}


	/**
	 * Writes the encoded marker through writeHeader, then a TaggedRecord carrying niceLength and
	 * blockSize and a SaltedDigest carrying blockSize, logging each type. It then adds blockSize
	 * to inputBudget, e.g. 65535 + 2097152 = 2162687 with defaults.
	 */
	public void writeEndMarkers() {
		byte[] markerBytes = encodingStream.textCodec.encode(HEADER_MARKER);
		encodingStream.writeHeader(markerBytes, 0, markerBytes.length, 1, null);

		TaggedRecord streamSpec = new TaggedRecord();
		streamSpec.flags = niceLength;
		streamSpec.payloadLength = blockSize;
		encodeBytes(streamSpec.encode());

		String metaKey = MessageBuilder.appendIntAndText(
				new StringBuilder().append(StringPool.format(10406, 40, 120)),
				streamSpec.type,
				").");

		putMetadata(metaKey, KeySchedule.LOG_TAG);

		SaltedDigest checksumSpec = new SaltedDigest();
		checksumSpec.payloadLength = blockSize;
		encodeBytes(checksumSpec.encode());

		metaKey = MessageBuilder.appendIntAndText(
				new StringBuilder().append(StringPool.format(10446, 44, 34)),
				checksumSpec.type,
				").");

		putMetadata(metaKey, KeySchedule.LOG_TAG);

		inputBudget += blockSize;
		finished = true;
	}


	/**
	 * Channel numbers come from stateIndex and step by 2, so a fresh encoder numbers them 1, 3, 5.
	 */
	public void startBlock(Vector newValue, boolean connectionAlive) {
		currentBlock = new KeySchedule(this);
		currentBlock.channel = stateIndex;
		currentBlock.sendHeaders(newValue, connectionAlive);
		stateIndex += 2;
	}


	/**
	 * Does nothing when the current channel has no sink. States 2, 3, 5 and 6 reject data with
	 * CodecException; otherwise length bytes from offset go into a type-0 frame, with flag bit 1
	 * set when endStream is true.
	 */
	public void writeChunk(byte[] data, int offset, int length, boolean endStream) {
		KeySchedule stream = currentBlock;

		if (stream.sink != null) {
			if (stream.state == 2 || stream.state == 3 || stream.state == 5
					|| stream.state == 6) {
				throw new CodecException(1,
						MessageBuilder.appendDescribed(stream, stream.state,
								new StringBuilder().append(StringPool.formatTriple4(2542, 49, 84)), "."));
			}

			PaddedRecord frame = new PaddedRecord();

			if (endStream) {
				frame.flags |= 1;
			}

			frame.type = 0;
			frame.streamId = stream.channel;
			frame.payload3 = new byte[length];

			if (length > 0) {
				System.arraycopy(data, offset, frame.payload3, 0, length);
			}

			byte[] frameBytes = frame.encode();

			stream.sink.putMetadata(
					MessageBuilder.appendIntAndText(
							new StringBuilder().append(StringPool.formatTriple4(2591, 26, 126))
									.append(stream.typeName(frame.type)).append("("),
							frame.type,
							")."),
					KeySchedule.LOG_TAG);

			// Block until flow control window allows sending
			while (stream.pendingWindow < frame.payloadLength) {
				// The loop exits only once pendingWindow reaches the frame's payloadLength, which
				// nothing in this method changes.
				stream.sink.encodingStream.flush();
			}

			// The frame's isCompressed() result picks flag 1 or 2 for the write and decides
			// whether the state advances.
			boolean isFinal = frame.isCompressed();

			if (isFinal) {
				stream.sink.encodeRange(frameBytes, 0, frameBytes.length, 1);
			}
			else {
				stream.sink.encodeRange(frameBytes, 0, frameBytes.length, 2);
			}

			// After the write, both the channel window and the sink's outputBudget shrink by the
			// payload length.
			stream.pendingWindow -= frame.payloadLength;
			stream.sink.outputBudget -= frame.payloadLength;

			if (isFinal) {
				// When that result is true, state 1 moves to 5 and state 4 to 6; other states
				// stay.
				if (stream.state == 1) {
					stream.state = 5;
				}
				else if (stream.state == 4) {
					stream.state = 6;
				}
			}
		}
	}


	/**
	 * Unless the channel is already in state 6, it moves states 1-5 to 6 and sends a PackedMessage
	 * with packedValue 8 on its channel. Whenever a sink exists, state then drops to 0 and the
	 * buffer and headers are cleared.
	 */
	public void finishBlock() {
		KeySchedule stream = currentBlock;

		if (stream.sink != null) {
			if (stream.state != 6) {
				new MessageEnvelope();

				if (stream.state == 6) {
					throw new CodecException(1,
							MessageBuilder.appendDescribed(stream, stream.state,
									new StringBuilder().append(StringPool.formatTriple4(2813, 54, 108)), " ."));
				}

				if (stream.state == 1 || stream.state == 2 || stream.state == 3
						|| stream.state == 5 || stream.state == 4) {
					stream.state = 6;
				}

				PackedMessage frame = new PackedMessage();
				frame.channel = stream.channel;
				frame.packedValue = 8;
				stream.sendFrame(frame);
			}

			stream.state = 0;
			stream.buffer.reset();
			stream.headers.clear();
		}
	}


	public void restart() {
		reset();
	}


	/**
	 * The deadline is set only when timeoutSeconds is positive; all of data is then written with
	 * flag 1, and encodeRange sets the same deadline again.
	 */
	public void encodeBytes(byte[] data) {
		// Set timeout deadline if configured
		if (timeoutSeconds > 0) {
			deadlineMillis = System.currentTimeMillis() + (timeoutSeconds * 1000);
		}
		encodeRange(data, 0, data.length, 1);
	}


	public void encodeRange(byte[] data, int offset, int length, int flag) {
		// Set timeout deadline if configured
		if (timeoutSeconds > 0) {
			deadlineMillis = System.currentTimeMillis() + (timeoutSeconds * 1000);
		}
		// Every write reaches writeRange with a fixed last argument of 65536.
		encodingStream.writeRange(data, offset, length, flag, 65536);
	}


	/**
	 * This and the next two methods pass straight through to the sink.
	 */
	public void setProperty(int key, Object value) {
		encodingStream.setProperty(key, value);
	}


	public void putOption(String name, String value) {
		encodingStream.setOption(name, value);
	}


	public void putMetadata(String key, String value) {
		encodingStream.setMetadata(key, value);
	}

}
