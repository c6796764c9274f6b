/*
 * Tracks a gzip-style header as a chain of states: each case reads the bytes the previous step
 * requested through pending, inspects them, and picks the next state from the flag bits in the
 * order 4, 8, 0x10, 2, skipping absent fields. pending 0 marks the header's end.
 */
package app.text;

/**
 * Walks a gzip-style member header. Each step sets pending to the number of
 * bytes to collect next; 0 ends the header.
 */
public class StreamStateMachine extends BufferedTransform {

  @Override
  public void emit(byte[] data, int offset, int len) {
    switch (state) {
      case 100:
        // Leading 3 bytes collected, next comes the flags byte
        state = 110;
        pending = 1;
        break;

      // The flags byte decides which optional fields follow; the next 6 bytes are collected
      // without being examined.
      case 110:
        flags = data[offset];
        state = 120;
        pending = 6;
        break;

      case 120:
        if ((flags & 4) != 0) {
          state = 130;
          pending = 2; // 2-byte length of the extra field
        } else if ((flags & 8) != 0) {
          state = 140;
          pending = 1;
        } else if ((flags & 0x10) != 0) {
          state = 150;
          pending = 1;
        } else if ((flags & 2) != 0) {
          state = 160;
          pending = 2;
        } else {
          pending = 0;
        }
        break;

      // Example: bytes 0x10 then 0x01 give 16 | 256 = 272 bytes of extra data; a length of 0 moves
      // straight to the next flagged field.
      case 130:
        // Little-endian 16-bit length
        int streamSize = ((int) data[offset] & 0xFF)
            | (((int) data[offset + 1] & 0xFF) << 8);
        if (streamSize > 0) {
          state = 131;
          pending = streamSize;
        } else if ((flags & 8) != 0) {
          state = 140;
          pending = 1;
        } else if ((flags & 0x10) != 0) {
          state = 150;
          pending = 1;
        } else if ((flags & 2) != 0) {
          state = 160;
          pending = 2;
        } else {
          pending = 0;
        }
        break;

      case 131:
        pending = 0;
        if ((flags & 8) != 0) {
          state = 140;
          pending = 1;
        } else if ((flags & 0x10) != 0) {
          state = 150;
          pending = 1;
        } else if ((flags & 2) != 0) {
          state = 160;
          pending = 2;
        } else {
          pending = 0;
        }
        break;

      // pending stays 1 on non-zero bytes, so this state repeats one byte at a time until the
      // terminator.
      case 140:
        // Zero-terminated field, read byte by byte
        if (data[offset] == 0) {
          if ((flags & 0x10) != 0) {
            state = 150;
            pending = 1;
          } else if ((flags & 2) != 0) {
            state = 160;
            pending = 2;
          } else {
            pending = 0;
          }
        }
        break;

      case 150:
        // Zero-terminated field, read byte by byte
        if (data[offset] == 0) {
          if ((flags & 2) != 0) {
            state = 160;
            pending = 2;
          } else {
            pending = 0;
          }
        }
        break;

      // The 2 bytes requested for flag 2 are collected but not checked.
      case 160:
        pending = 0;
        break;

      default:
        break;
    }
  }

  /**
   * Starts by asking for the 3 leading bytes that state 100 expects.
   */
  public StreamStateMachine() {
    new ByteBuffer();
    pending = 3;
    state = 100;
  }

  public int flags = 0;
  public int state = 100;
}
