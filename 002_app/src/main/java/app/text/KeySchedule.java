package app.text;

import java.util.Vector;

public class KeySchedule {
  public static final String LOG_TAG = StringPool.formatTriple4(296, 5, 19);

  public static String statusText(int statusCode) {
    switch (statusCode) {
      case 100:
        return StringPool.formatTriple4(301, 8, 52);
      case 101:
        return StringPool.formatTriple4(309, 19, 108);
      case 102:
        return StringPool.formatTriple4(328, 10, 36);
      case 200:
        return "OK";
      case 201:
        return StringPool.formatTriple4(338, 7, 44);
      case 202:
        return StringPool.formatTriple4(345, 8, 3);
      case 203:
        return StringPool.formatTriple4(353, 29, 120);
      case 204:
        return StringPool.formatTriple4(382, 10, 24);
      case 205:
        return StringPool.formatTriple4(392, 13, 74);
      case 206:
        return StringPool.formatTriple4(405, 15, 74);
      case 207:
        return StringPool.formatTriple4(420, 12, 103);
      case 300:
        return StringPool.formatTriple4(432, 16, 64);
      case 301:
        return StringPool.formatTriple4(448, 17, 67);
      case 302:
        return StringPool.formatTriple4(465, 5, 82);
      case 303:
        return StringPool.formatTriple4(470, 9, 100);
      case 304:
        return StringPool.formatTriple4(479, 12, 50);
      case 305:
        return StringPool.formatTriple4(491, 9, 45);
      case 306:
        return StringPool.formatTriple4(500, 12, 41);
      case 307:
        return StringPool.formatTriple4(512, 18, 51);
      case 400:
        return StringPool.formatTriple4(530, 11, 31);
      case 401:
        return StringPool.formatTriple4(541, 12, 86);
      case 402:
        return StringPool.formatTriple4(553, 16, 122);
      case 403:
        return StringPool.formatTriple4(569, 9, 30);
      case 404:
        return StringPool.formatTriple4(578, 9, 77);
      case 405:
        return StringPool.formatTriple4(587, 18, 114);
      case 406:
        return StringPool.formatTriple4(605, 14, 19);
      case 407:
        return StringPool.formatTriple4(619, 29, 95);
      case 408:
        return StringPool.formatTriple4(648, 15, 34);
      case 409:
        return StringPool.formatTriple4(663, 8, 122);
      case 410:
        return StringPool.formatTriple4(671, 4, 48);
      case 411:
        return StringPool.formatTriple4(675, 15, 60);
      case 412:
        return StringPool.formatTriple4(690, 19, 96);
      case 413:
        return StringPool.formatTriple4(709, 24, 59);
      case 414:
        return StringPool.formatTriple4(733, 20, 47);
      case 415:
        return StringPool.formatTriple4(753, 22, 122);
      case 416:
        return StringPool.formatTriple4(775, 31, 83);
      case 417:
        return StringPool.formatTriple4(806, 18, 4);
      case 421:
        return StringPool.formatTriple4(824, 57, 15);
      case 422:
        return StringPool.formatTriple4(881, 20, 121);
      case 423:
        return StringPool.formatTriple4(901, 6, 109);
      case 424:
        return StringPool.formatTriple4(907, 17, 14);
      case 425:
        return StringPool.formatTriple4(924, 20, 27);
      case 426:
        return StringPool.formatTriple4(944, 16, 119);
      case 449:
        return StringPool.formatTriple4(960, 10, 61);
      case 451:
        return StringPool.formatTriple4(970, 29, 4);
      case 509:
        return StringPool.formatTriple4(1149, 24, 13);
      case 510:
        return StringPool.formatTriple4(1173, 12, 120);
      default:
        switch (statusCode) {
          case 500:
            return StringPool.formatTriple4(999, 21, 13);
          case 501:
            return StringPool.formatTriple4(1020, 15, 43);
          case 502:
            return StringPool.formatTriple4(1035, 11, 77);
          case 503:
            return StringPool.formatTriple4(1046, 19, 32);
          case 504:
            return StringPool.formatTriple4(1065, 15, 112);
          case 505:
            return StringPool.formatTriple4(1080, 26, 73);
          case 506:
            return StringPool.formatTriple4(1106, 23, 9);
          case 507:
            return StringPool.formatTriple4(1129, 20, 4);
          default:
            return StringPool.formatTriple4(1185, 7, 66);
        }
    }
  }

  public CompressionEncoder sink = null;

  public boolean endSeen = false;
  public int state = HEADER_FIXED_RECORD;

  private static final int HEADER_FIXED_RECORD = 0;
  private static final int HEADER_IN_BLOCK = 1;
  private static final int DATA_BLOCK_PRIMARY = 2;
  private static final int HEADER_OUT_BLOCK = 3;
  private static final int HEADER_OUT_IN_BLOCK = 4;
  private static final int DATA_BLOCK_SEQUEL = 5;
  private static final int PROCESSING_COMPLETE = 6;

  public int channel = 1;
  public int pendingWindow = 0;
  public int localWindow = 0;
  public boolean expectContinuation = false;
  public Vector headers = new Vector();
  public ByteAccumulator buffer = new ByteAccumulator();

  public KeySchedule(CompressionEncoder sink) {
    this.sink = sink;
    localWindow = this.sink.blockSize;
    pendingWindow = this.sink.matchLimit;
  }

  public void decodeFrames(byte[] source, int size) {
    if (size <= 0) {
      return;
    }

    if (buffer.size == 0) {
      buffer.add(source, 0, size);
    } else {
      buffer.addCompacted(source, 0, size);
    }

    // Each frame starts with a 9-byte header: 3-byte payload length, type at offset 3.
    while (buffer.size >= 9) {
      byte[] headerSlice = buffer.peek(0, 9);
      int frameLen = HeaderEncoder.readIntBigEndian(headerSlice, 0, 3);

      if (frameLen > buffer.size - 9) {
        break;
      }

      byte frameType = headerSlice[3];
      byte[] frameSlice = buffer.peek(0, frameLen + 9);
      buffer.discard(0, frameLen + 9);

      sink.putMetadata(
          StringPool.formatTriple4(2394, 30, 8)
              + typeName(frameType)
              + "("
              + frameType
              + ").",
          LOG_TAG);

      switch (frameType) {
        case 0:
          {
            PaddedRecord padded = new PaddedRecord();
            padded.decode(frameSlice);

            if (padded.streamId == 0) {
              throw new CodecException(
                  1, StringPool.formatTriple4(2647, 62, 0));
            }

            if (state != HEADER_IN_BLOCK && state != DATA_BLOCK_SEQUEL) {
              throw new CodecException(
                  1, StringPool.formatTriple4(2709, 14, 44));
            }

            sink.setProperty(2, padded.payload3);

            if (padded.isCompressed()) {
              sink.setProperty(3, "");
            }

            if (padded.payloadLength > 0) {
              localWindow -= padded.payloadLength;
              sink.inputBudget -= padded.payloadLength;

              // Refill the stream and connection windows once half is consumed.
              if (localWindow <= sink.blockSize / 2) {
                SaltedDigest update = new SaltedDigest();
                update.rounds = sink.blockSize - localWindow;
                update.streamId = padded.streamId;
                sendWindowFrame(update);
                localWindow = sink.blockSize;
              }

              if (sink.inputBudget <= sink.blockSize / 2) {
                SaltedDigest connUpdate = new SaltedDigest();
                connUpdate.rounds = sink.blockSize - sink.inputBudget;
                sendWindowFrame(connUpdate);
                sink.inputBudget = sink.blockSize;
              }
            }

            if (padded.isCompressed()) {
              if (state == HEADER_IN_BLOCK) {
                state = HEADER_OUT_IN_BLOCK;
              } else if (state == PROCESSING_COMPLETE) {
                endSeen = true;
              }
            }
            break;
          }
        case 1:
          {
            BlockSplitter block = new BlockSplitter(this);
            block.decode(frameSlice);

            if (block.streamId == 0) {
              throw new CodecException(
                  1, StringPool.formatTriple4(2723, 14, 38));
            }

            if (state == DATA_BLOCK_PRIMARY
                || state == HEADER_OUT_IN_BLOCK
                || (state == PROCESSING_COMPLETE && endSeen)) {
              throw new CodecException(
                  1, StringPool.formatTriple4(2737, 55, 81)
                      + frameTypeName(state)
                      + " .");
            }

            for (int i = 0; i < block.headers.size(); ++i) {
              String nameStr = ((KeyValue) block.headers.get(i)).name;
              String valueStr = ((KeyValue) block.headers.get(i)).value;

              if (nameStr.equals(StringPool.formatTriple4(2792, 7, 15))) {
                expectContinuation = true;
              }

              Vector kvPair = new Vector();
              kvPair.add(nameStr);
              kvPair.add(valueStr);
              sink.setProperty(0, kvPair);
            }

            if ((block.flags & 4) == 4
                && expectContinuation) {
              expectContinuation = false;
              sink.setProperty(1, "");
            }

            if (block.isEndStream()) {
              sink.setProperty(3, "");
            }

            if (state == HEADER_FIXED_RECORD) {
              state = HEADER_IN_BLOCK;
            } else if (state == HEADER_OUT_BLOCK) {
              state = DATA_BLOCK_SEQUEL;
            }

            if (block.isEndStream()) {
              if (state == HEADER_IN_BLOCK) {
                state = HEADER_OUT_IN_BLOCK;
              } else if (state == PROCESSING_COMPLETE) {
                endSeen = true;
              }
            }
            break;
          }
        case 2:
          {
            SerialMessage priority = new SerialMessage();
            priority.decode(frameSlice);

            if (priority.streamId == 0) {
              throw new CodecException(
                  1, StringPool.formatTriple4(2799, 14, 29));
            }
            break;
          }
        case 3:
          {
            PackedMessage reset = new PackedMessage();
            reset.decode(frameSlice);

            if (reset.streamId == 0) {
              throw new CodecException(
                  1, StringPool.formatTriple4(2867, 67, 23));
            }

            if (state == HEADER_FIXED_RECORD
                || (state == PROCESSING_COMPLETE && endSeen)) {
              throw new CodecException(
                  1, StringPool.formatTriple4(2934, 57, 120)
                      + frameTypeName(state)
                      + " .");
            }

            if (state == DATA_BLOCK_PRIMARY
                || state == DATA_BLOCK_SEQUEL
                || state == HEADER_OUT_IN_BLOCK
                || state == HEADER_OUT_BLOCK
                || state == HEADER_IN_BLOCK) {
              state = PROCESSING_COMPLETE;
            } else if (state == PROCESSING_COMPLETE) {
              endSeen = true;
            }

            if (reset.packedValue != 0) {
              throw new CodecException(162,
                  StringPool.formatTriple4(2991, 37, 27)
                      + settingName(reset.packedValue)
                      + StringPool.formatTriple4(3028, 12, 34)
                      + errorName(reset.packedValue)
                      + ".");
            }
            break;
          }
        case 4:
          {
            TaggedRecord flush = new TaggedRecord();
            flush.decode(frameSlice);

            if (state == HEADER_FIXED_RECORD
                || state == DATA_BLOCK_PRIMARY
                || state == HEADER_OUT_BLOCK
                || state == HEADER_OUT_IN_BLOCK
                || (state == PROCESSING_COMPLETE && endSeen)) {
              throw new CodecException(
                  1, StringPool.formatTriple4(3093, 56, 13)
                      + frameTypeName(state)
                      + " .");
            }

            if ((flush.flags & 1) == 1) {
              if (flush.payloadLength != 0) {
                throw new CodecException(6,
                    StringPool.formatTriple4(3149, 74, 31)
                        + flush.payloadLength
                        + StringPool.formatTriple4(3223, 7, 83));
              }
            } else {
              if (flush.timestamp2 != -1) {
                sink.dictSize = flush.timestamp2;
                sink.putMetadata(
                    StringPool.formatTriple4(3230, 67, 79)
                        + flush.timestamp2
                        + ".",
                    BaseRecord.TAG_INFO);
              }

              if (flush.sequence != -1) {
                sink.position = flush.sequence;
                sink.putMetadata(
                    StringPool.formatTriple4(3297, 61, 1)
                        + flush.sequence
                        + ".",
                    BaseRecord.TAG_INFO);
              }

              if (flush.flags4 != -1) {
                sink.niceLength = flush.flags4;
                sink.putMetadata(
                    StringPool.formatTriple4(3358, 72, 75)
                        + flush.flags4
                        + ".",
                    BaseRecord.TAG_INFO);
              }

              if (flush.length != -1) {
                sink.matchLimit = flush.length;
                sink.putMetadata(
                    StringPool.formatTriple4(3430, 69, 76)
                        + flush.length
                        + ".",
                    BaseRecord.TAG_INFO);
              }

              if (flush.checksum != -1) {
                sink.bufferLimit = flush.checksum;
                sink.putMetadata(
                    StringPool.formatTriple4(3499, 64, 94)
                        + flush.checksum
                        + ".",
                    BaseRecord.TAG_INFO);
              }

              if (flush.offset != -1) {
                sink.setPlaceholder(flush.offset);
                sink.putMetadata(
                    StringPool.formatTriple4(3563, 70, 29)
                        + flush.offset
                        + ".",
                    BaseRecord.TAG_INFO);
              }

              MessageEnvelope response = new TaggedRecord();
              response.flags |= 1;
              sendFrame(response);
            }
            break;
          }
        case 5:
          {
            PaddedMessage pushPromise = new PaddedMessage(this);
            pushPromise.decode(frameSlice);

            if (sink.position == 0) {
              throw new CodecException(
                  1, StringPool.formatTriple4(3689, 82, 98));
            }

            if (pushPromise.streamId == 0) {
              throw new CodecException(
                  1, StringPool.formatTriple4(3771, 69, 18));
            }

            if (state != HEADER_IN_BLOCK
                && state != DATA_BLOCK_SEQUEL
                && state != HEADER_FIXED_RECORD) {
              throw new CodecException(
                  1, StringPool.formatTriple4(3840, 59, 4)
                      + frameTypeName(state)
                      + " .");
            }

            if (state == HEADER_FIXED_RECORD) {
              state = HEADER_OUT_BLOCK;
            }

            for (int i = 0; i < pushPromise.elements.size(); ++i) {
              String kpName = ((KeyValue) pushPromise.elements.get(i)).name;
              String kpValue = ((KeyValue) pushPromise.elements.get(i)).value;

              Vector kvPair = new Vector();
              kvPair.add(kpName);
              kvPair.add(kpValue);
              sink.setProperty(0, kvPair);
            }

            if ((pushPromise.flags & 4) == 4) {
              sink.setProperty(1, "");
            }
            break;
          }
        case 6:
          {
            EncodedKeyHolder pingFrame = new EncodedKeyHolder();
            pingFrame.decode(frameSlice);

            if (pingFrame.streamId != 0) {
              throw new CodecException(
                  1, StringPool.formatTriple4(3899, 66, 28));
            }

            if (state == DATA_BLOCK_PRIMARY
                || state == HEADER_OUT_BLOCK
                || state == HEADER_OUT_IN_BLOCK
                || (state == PROCESSING_COMPLETE && endSeen)) {
              throw new CodecException(
                  1, StringPool.formatTriple4(3965, 52, 99)
                      + frameTypeName(state)
                      + " .");
            }
            if (pingFrame.payloadLength != 8) {
              throw new CodecException(
                  6,
                  StringPool.formatTriple4(4017, 49, 38)
                      + pingFrame.payloadLength
                      + StringPool.formatTriple4(4066, 45, 50)
                      + 8
                      + ")");
            }
            // Answer a ping that is not itself an acknowledgement.
            if ((pingFrame.flags & 1) != 1) {
              EncodedKeyHolder pingRequest = new EncodedKeyHolder();
              pingRequest.flags |= 1;
              pingRequest.encodedKey = pingFrame.encodedKey;
              sendFrame(pingRequest);
            }
            break;
          }
        case 7:
          {
            ExtendedParams goaway = new ExtendedParams();
            goaway.decode(frameSlice);

            if (goaway.streamId != 0) {
              throw new CodecException(
                  1, StringPool.formatTriple4(4162, 68, 32));
            }
            if (goaway.majorVersion != channel) {
              break;
            }

            if (state == HEADER_FIXED_RECORD
                || state == DATA_BLOCK_PRIMARY
                || state == HEADER_OUT_BLOCK
                || state == HEADER_OUT_IN_BLOCK
                || (state == PROCESSING_COMPLETE && endSeen)) {
              throw new CodecException(
                  1, StringPool.formatTriple4(4230, 54, 15)
                      + frameTypeName(state)
                      + " .");
            }

            if (goaway.minorVersion != 0) {
              String debugMsg;

              if (goaway.extraData == null) {
                debugMsg = settingName(goaway.minorVersion);
              } else {
                debugMsg = HeaderEncoder.toStringDefault(goaway.extraData);
              }

              sink.putOption(
                  StringPool.formatTriple4(4284, 38, 115)
                      + errorName(goaway.minorVersion)
                      + "-"
                      + debugMsg
                      + ")",
                  BaseRecord.TAG_INFO);
            }
            break;
          }
        case 8:
          {
            SaltedDigest windowUpdate = new SaltedDigest();
            windowUpdate.decode(frameSlice);

            if (state == HEADER_FIXED_RECORD
                || (state == PROCESSING_COMPLETE && endSeen)) {
              throw new CodecException(
                  1, StringPool.formatTriple4(4379, 61, 108)
                      + frameTypeName(state)
                      + " .");
            }

            if (windowUpdate.payloadLength != 4) {
              throw new CodecException(
                  6,
                  StringPool.formatTriple4(4440, 58, 95)
                      + windowUpdate.payloadLength
                      + StringPool.formatTriple4(4498, 34, 68)
                      + 4
                      + StringPool.formatTriple4(4532, 3, 76));
            }
            if (windowUpdate.rounds == 0) {
              throw new CodecException(
                  1, StringPool.formatTriple4(4535, 70, 77));
            }

            if (windowUpdate.streamId == channel) {
              pendingWindow += windowUpdate.rounds;
            } else if (windowUpdate.streamId == 0) {
              sink.outputBudget += windowUpdate.rounds;
            }
            break;
          }
        case 9:
          {
            SerializedBlock continuation = new SerializedBlock(this);
            continuation.decode(frameSlice);

            if (continuation.streamId == 0) {
              throw new CodecException(
                  1, StringPool.formatTriple4(4662, 70, 0));
            }

            if (state == HEADER_FIXED_RECORD
                || state == DATA_BLOCK_PRIMARY
                || state == HEADER_OUT_BLOCK
                || state == HEADER_OUT_IN_BLOCK
                || (state == PROCESSING_COMPLETE && endSeen)) {
              throw new CodecException(
                  1, StringPool.formatTriple4(4732, 60, 46)
                      + frameTypeName(state)
                      + " .");
            }

            for (int i = 0; i < continuation.blocks.size(); ++i) {
              String blockName =
                  ((KeyValue) continuation.blocks.get(i)).name;
              String blockValue =
                  ((KeyValue) continuation.blocks.get(i)).value;

              Vector kvPair = new Vector();
              kvPair.add(blockName);
              kvPair.add(blockValue);
              sink.setProperty(0, kvPair);
            }

            if ((continuation.flags & 4) == 4) {
              sink.setProperty(1, "");
            }
            break;
          }
      }
    }
  }

  public void sendHeaders(Vector nameValuePairs, boolean isLastFrame) {
    if (!(nameValuePairs.size() % 2 == 0)) {
      throw new CodecException(
          1,
          StringPool.formatTriple4(2424, 50, 97)
              + nameValuePairs.size()
              + " .");
    }

    if (state == HEADER_OUT_BLOCK
        || state == DATA_BLOCK_SEQUEL
        || state == PROCESSING_COMPLETE) {
      throw new CodecException(
          1, StringPool.formatTriple4(2474, 52, 110)
              + frameTypeName(state)
              + " .");
    }

    for (int i = 0; i < nameValuePairs.size(); i += 2) {
      String name = (String) nameValuePairs.get(i);
      String value = (String) nameValuePairs.get(i + 1);
      boolean deferred = false;

      for (int k = 0; k < BlockSplitter.reservedNames.length; k++) {
        if (name.equalsIgnoreCase(BlockSplitter.reservedNames[k])) {
          deferred = true;
          break;
        }
        if (name.equalsIgnoreCase("te")
            && !value.equalsIgnoreCase(StringPool.formatTriple4(153, 8, 15))) {
          deferred = true;
          break;
        }
      }

      if (!deferred) {
        headers.add(new KeyValue((String) nameValuePairs.get(i), (String) nameValuePairs.get(i
                + 1)));
      }
    }
    BlockSplitter block = new BlockSplitter(this);
    block.useHuffman = true;
    block.flags |= 4;

    if (isLastFrame) {
      block.flags |= 1;
    }

    block.streamId = channel;
    sendFrame(block);
    sink.putMetadata(
        StringPool.formatTriple4(2526, 16, 34), BaseRecord.TAG_INFO);

    if (sink.encodingStream.verbosity >= 1) {
      for (int i = 0; i < headers.size(); i++) {
        sink.putOption(
            ((KeyValue) headers.get(i)).name.toLowerCase()
                + ": "
                + ((KeyValue) headers.get(i)).value,
            BaseRecord.TAG_HEADER);
      }
    }

    if (state == HEADER_FIXED_RECORD) {
      state = HEADER_IN_BLOCK;
    } else if (state == DATA_BLOCK_PRIMARY) {
      state = HEADER_OUT_IN_BLOCK;
    }

    if (block.isEndStream()) {
      if (state == HEADER_IN_BLOCK) {
        state = DATA_BLOCK_SEQUEL;
      } else if (state == HEADER_OUT_IN_BLOCK) {
        state = PROCESSING_COMPLETE;
      }
    }
  }

  public void sendPing() {
    ByteBuffer pingBuffer = new ByteBuffer();
    EncodedKeyHolder pingFrame = new EncodedKeyHolder();
    long timestamp = System.currentTimeMillis();
    pingBuffer.appendFormat(StringPool.formatTriple4(2617, 4, 64), new Object[] { timestamp });

    if (pingBuffer.size() > 8) {
      pingBuffer.setSize(pingBuffer.size() - 8);
    }

    pingFrame.flags = 0;
    pingFrame.encodedKey = pingBuffer.toBytes();
    sendFrame(pingFrame);
  }

  public void sendFrame(MessageEnvelope frame) {
    sink.encodeBytes(frame.encode());
    sink.putMetadata(
        StringPool.formatTriple4(2621, 26, 97)
            + typeName(frame.type)
            + "("
            + frame.type
            + ").",
        LOG_TAG);
  }

  public void sendWindowFrame(SaltedDigest windowIncrement) {
    if (state == DATA_BLOCK_PRIMARY || state == PROCESSING_COMPLETE) {
      throw new CodecException(1, StringPool.formatTriple4(4322, 57, 3)
          + frameTypeName(state) + " .");
    }

    sendFrame(windowIncrement);
  }

  public final String frameTypeName(int type) {
    switch (type) {
      case 0:
        return StringPool.formatTriple4(1192, 4, 107);
      case 1:
        return StringPool.formatTriple4(1196, 6, 117);
      case 2:
        return StringPool.formatTriple4(1202, 14, 98);
      case 3:
        return StringPool.formatTriple4(1216, 15, 39);
      case 4:
        return StringPool.formatTriple4(1231, 17, 107);
      case 5:
        return StringPool.formatTriple4(1248, 16, 105);
      case 6:
        return StringPool.formatTriple4(1264, 6, 55);
      default:
        return StringPool.formatTriple4(1270, 7, 58);
    }
  }

  public final String errorName(int code) {
    switch (code) {
      case 1:
        return StringPool.formatTriple4(1277, 20, 18);
      case 2:
        return StringPool.formatTriple4(1297, 20, 35);
      case 3:
        return StringPool.formatTriple4(1317, 24, 23);
      case 4:
        return StringPool.formatTriple4(1341, 22, 19);
      case 5:
        return StringPool.formatTriple4(1363, 19, 99);
      case 6:
        return StringPool.formatTriple4(1382, 22, 82);
      case 7:
        return StringPool.formatTriple4(1404, 20, 31);
      case 8:
        return StringPool.formatTriple4(1424, 12, 54);
      case 9:
        return StringPool.formatTriple4(1436, 23, 115);
      case 10:
        return StringPool.formatTriple4(1459, 19, 94);
      case 11:
        return StringPool.formatTriple4(1478, 23, 69);
      case 12:
        return StringPool.formatTriple4(1501, 25, 39);
      case 13:
        return StringPool.formatTriple4(1526, 23, 51);
      default:
        return HeaderEncoder.toHexIntString(code)
            + StringPool.formatTriple4(1549, 17, 121);
    }
  }

  public final String settingName(int param) {
    switch (param) {
      case 1:
        return StringPool.formatTriple4(1566, 27, 57);
      case 2:
        return StringPool.formatTriple4(1593, 54, 126);
      case 3:
        return StringPool.formatTriple4(1647, 56, 63);
      case 4:
        return StringPool.formatTriple4(1703, 67, 86);
      case 5:
        return StringPool.formatTriple4(1770, 50, 105);
      case 6:
        return StringPool.formatTriple4(1820, 51, 56);
      case 7:
        return StringPool.formatTriple4(1871, 32, 120);
      case 8:
        return StringPool.formatTriple4(1903, 32, 32);
      case 9:
        return StringPool.formatTriple4(1935, 55, 82);
      case 10:
        return StringPool.formatTriple4(1990, 58, 86);
      case 11:
        return StringPool.formatTriple4(2048, 37, 48);
      case 12:
        return StringPool.formatTriple4(2085, 69, 15);
      case 13:
        return StringPool.formatTriple4(2154, 44, 42);
      default:
        return StringPool.formatTriple4(2198, 54, 0);
    }
  }

  public final String typeName(int type) {
    switch (type) {
      case 0:
        return StringPool.formatTriple4(2252, 9, 19);
      case 1:
        return StringPool.formatTriple4(2261, 12, 72);
      case 2:
        return StringPool.formatTriple4(2273, 13, 9);
      case 3:
        return StringPool.formatTriple4(2286, 13, 4);
      case 4:
        return StringPool.formatTriple4(2299, 13, 6);
      case 5:
        return StringPool.formatTriple4(2312, 16, 11);
      case 6:
        return StringPool.formatTriple4(2328, 9, 82);
      case 7:
        return StringPool.formatTriple4(2337, 11, 21);
      case 8:
        return StringPool.formatTriple4(2348, 17, 29);
      case 9:
        return StringPool.formatTriple4(2365, 17, 103);
      default:
        return StringPool.formatTriple4(2382, 12, 68);
    }
  }
}
