package nts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringDecoder {
   public static SpacedText findByName(Vector items, String name) {
      if (items != null) {
         for(int index = 0; index < items.size(); ++index) {
            SpacedText item;
            if (name.equalsIgnoreCase((item = (SpacedText)items.elementAt(index)).prefix)) {
               return item;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   public static void writeEncodedInt(ByteBuffer buffer, int value) {
      buffer.append(RandomBytes.intBytes(value));
   }

   public static void processBlock(CipherHandle cipher, byte[] data, int length, boolean last, ByteBuffer out) {
      if (last) {
         try {
            cipher.doFinal(data, 0, length);
            out.appendWithMode(RandomBytes.getDigestBytes(cipher), cipher.mode);
         } catch (CryptoException e) {
            throw new CodecException(e);
         }
      } else {
         try {
            cipher.update(data, 0, length);
            if (data != null) {
               System.arraycopy(data, 0, data, 0, length);
            }
         } catch (CryptoException e) {
            throw new CodecException(e);
         }
      }
   }

   public static boolean fileExists(String path) {
      return (new File(path)).exists();
   }

   public static String getLabel(int kind) {
      String label = "";
      switch(kind) {
      case 0:
         label = StringTable.decodeFirst(0, 4, 80);
         break;
      case 1:
         label = StringTable.decodeFirst(4, 6, 20);
         break;
      case 2:
         label = StringTable.decodeFirst(10, 6, 0);
         break;
      case 3:
         label = StringTable.decodeFirst(16, 6, 10);
         break;
      case 4:
         label = StringTable.decodeFirst(22, 6, 23);
         break;
      case 5:
         label = StringTable.decodeFirst(28, 9, 91);
         break;
      case 6:
         label = StringTable.decodeFirst(37, 3, 107);
         break;
      case 7:
         label = StringTable.decodeFirst(40, 3, 29);
         break;
      case 8:
         label = StringTable.decodeFirst(43, 7, 1);
      }

      return label;
   }

   public static void writeEncodedBytes(byte[] data, int length, ByteBuffer out) {
      out.appendString(HeaderEncoder.toStringDefault(HeaderEncoder.encodeBytesWithModeFlag(8, data, 0, length, true)));
   }

   public static boolean isAlphanumeric(char ch) {
      if (ch >= 'a' && ch <= 'z') {
         return true;
      } else if (ch >= 'A' && ch <= 'Z') {
         return true;
      } else {
         return ch >= '0' && ch <= '9';
      }
   }

   public static void writeHexString(String text, ByteBuffer out) {
      if (text.length() % 2 != 0) {
         return;
      }

      out.append(HeaderEncoder.encodeWithMode(8, HeaderEncoder.getBytesDefault(text)));
   }

   public static boolean isHex(String text) {
      if (text.length() % 2 != 0) {
         return false;
      } else {
         int length = text.length();

         for(int index = 0; index < length; ++index) {
            char ch;
            if (((ch = text.charAt(index)) < 'a' || ch > 'f') && (ch < 'A' || ch > 'F') && (ch < '0' || ch > '9')) {
               return false;
            }
         }

         return true;
      }
   }

   public static ProtocolHandler parseEncoded(String text) {
      try {
         return RandomBytes.newKeyFactory(text);
      } catch (CryptoException e) {
         throw new CodecException(101, e.getMessage());
      }
   }

   public static void writeDeflated(byte[] data, int offset, int length, ByteBuffer out) {
      MailCodec codec = new MailCodec(null, new Object());
      codec.useCrLf = false;
      codec.upperCaseHex = false;
      codec.setSource(data, offset, length);
      codec.operation = 14;

      try {
         codec.run(2);
      } catch (CodecException e) {
      }

      out.append(codec.resultBytes);
   }

   public static void writeDeflatedString(String text, ByteBuffer out) {
      byte[] data = HeaderEncoder.getBytesDefault(text);
      writeCompressed(data, 0, data.length, 14, out);
   }

   public static void writeSafeString(String text, ByteBuffer out) {
      if (isSafeName(text)) {
         writeDeflatedString(text, out);
      } else {
         throw new CodecException(502, StringTable.decodeFirst(60, 38, 84));
      }
   }

   public static void writeCompressed(byte[] data, int offset, int length, int operation, ByteBuffer out) {
      MailCodec codec = new MailCodec(null, new Object());
      codec.setResult(data, offset, length);
      codec.operation = operation;

      try {
         codec.run(1);
      } catch (CodecException e) {
      }

      out.append(codec.sourceBytes);
   }

   public static boolean isSafeName(String name) {
      int length;
      if (name == null) {
         length = 0;
      } else {
         length = name.length();
      }

      for(int index = 0; index < length; ++index) {
         char ch;
         if (((ch = name.charAt(index)) < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9') && ch != '-' && ch != '_') {
            return false;
         }
      }

      return true;
   }

   public static void transferWithMode(KeyHolder source, int mode, KeyHolder target) {
      if (mode == 0) {
         target.set(source.toBytes(), source.length());
      } else {
         int operation = -1;
         if (mode == 1) {
            operation = 1;
         } else if (mode == 2) {
            operation = 8;
         }

         if (operation != -1) {
            MailCodec codec = new MailCodec(null, new Object());
            codec.setResult(source.toBytes(), 0, source.length());
            codec.operation = operation;
            codec.run(1);
            target.set(codec.sourceBytes);
         } else {
            throw new CodecException(500, StringTable.decodeFirst(98, 28, 35));
         }
      }
   }

   public static long fileLength(String path) {
      return (new File(path)).length();
   }

   public static void pipeStream(InputStream stream, ByteBuffer out) throws CodecException {
      byte[] buffer = new byte[262144];

      while(true) {
         try {
            int read;
            if ((read = stream.read(buffer)) <= 0) {
               return;
            }

            out.append(buffer, read);
         } catch (IOException e) {
            throw new CodecException(104, StringTable.decodeFirst(154, 31, 89) + CodecException.messageOf(e));
         }
      }
   }

   public static void iterateTokens(String text, StringList list) {
      Tokenizer tokenizer = new Tokenizer();
      tokenizer.position = 0;
      tokenizer.nextPosition = -1;
      tokenizer.delimitersChanged = false;
      tokenizer.text = text;
      tokenizer.textLength = tokenizer.text.length();
      tokenizer.delimiters = "";
      tokenizer.returnDelimiters = false;
      if (tokenizer.delimiters == null) {
         tokenizer.maxDelimiter = '\0';
      } else {
         // highest character among the delimiters
         char max = '\0';
         for(int index = 0; index < tokenizer.delimiters.length(); ++index) {
            char ch = tokenizer.delimiters.charAt(index);
            if (max >= ch) {
               ch = max;
            }

            max = ch;
         }

         tokenizer.maxDelimiter = max;
      }

      tokenizer.hasSurrogates = false;

      while(tokenizer.hasMoreTokens()) {
         list.addItem(tokenizer.nextToken());
      }
   }

   public static void pipeStreamSmall(InputStream stream, ByteBuffer out) throws CodecException {
      byte[] buffer = new byte[131072];

      int read;
      while(true) {
         try {
            if ((read = stream.read(buffer)) <= 0) {
               return;
            }

            out.append(buffer, read);
         } catch (IOException e) {
            throw new CodecException(113, StringTable.resolveText(292, 31, 111) + CodecException.messageOf(e));
         }
      }
   }

   public static ParserState createFromStream(KeyStoreEntry entry) {
      ParserState state;
      (state = new ParserState()).mergeState(CipherJob.parseRecord(entry), true);
      return state;
   }

   public static byte[] rc2Encrypt(byte[] data, byte[] key, byte[] iv, int effectiveBits) throws Exception {
      if (!SdkStreamBase.secure) {
         SecretKeySpec spec = new SecretKeySpec(key, ErrorMessages.formatPartEleven(67, 3, 110));
         Cipher cipher;
         (cipher = Cipher.getInstance(ErrorMessages.formatPartEleven(70, 20, 72))).init(1, spec, new RC2ParameterSpec(effectiveBits, iv));
         return cipher.doFinal(data);
      } else {
         throw new CodecException(ErrorMessages.formatPartEleven(0, 67, 47));
      }
   }

   public static byte[] encryptBlock(byte[] data, byte[] key) throws Exception {
      if (!SdkStreamBase.secure) {
         SecretKeySpec spec = new SecretKeySpec(key, ErrorMessages.formatPartTwelve(67, 3, 45));
         Cipher cipher;
         (cipher = Cipher.getInstance(ErrorMessages.formatPartTwelve(70, 3, 65))).init(1, spec);
         return cipher.doFinal(data);
      } else {
         throw new CodecException(ErrorMessages.formatPartTwelve(0, 67, 26));
      }
   }

   public static byte[] decryptBlock(byte[] data, byte[] key) throws Exception {
      if (!SdkStreamBase.secure) {
         SecretKeySpec spec = new SecretKeySpec(key, ErrorMessages.formatPartTwelve(140, 3, 37));
         Cipher cipher;
         (cipher = Cipher.getInstance(ErrorMessages.formatPartTwelve(143, 3, 50))).init(2, spec);
         return cipher.doFinal(data);
      } else {
         throw new CodecException(ErrorMessages.formatPartTwelve(73, 67, 22));
      }
   }

   public static String normalizePath(String base, String path) {
      if (base != null && base.length() != 0) {
         if (path != null && path.length() != 0) {
            if (path.startsWith("") || path.startsWith("")) {
               return path;
            } else {
               base = base.replaceAll("", "");
               path = path.replaceAll("", "");
               if (!base.endsWith("")) {
                  base = MessageBuilder.concat(base, "");
               }

               return MessageBuilder.concat(base, path).replaceAll("", File.separator.replaceAll("", ConfigStringDecryptor.renderIntTriple(46, 4, 122)));
            }
         } else {
            return base;
         }
      } else {
         return path;
      }
   }

   // Glob-style match supporting '*', '?', '[...]' sets with ranges and '\' escapes.
   public static boolean matchWildcard(char[] text, int textIndex, char[] pattern, int patternIndex, boolean ignoreCase) {
      while(pattern.length != patternIndex) {
         if (text.length == textIndex && pattern[patternIndex] != '*') {
            return false;
         }

         if (pattern[patternIndex] == '*') {
            if (pattern.length == ++patternIndex) {
               return true;
            }

            while(!matchWildcard(text, textIndex, pattern, patternIndex, ignoreCase)) {
               if (text.length == textIndex) {
                  return false;
               }

               ++textIndex;
            }

            return true;
         }

         if (pattern[patternIndex] != '?') {
            if (pattern[patternIndex] == '[') {
               ++patternIndex;
               boolean matched = false;

               while(pattern[patternIndex] != ']' && pattern.length != patternIndex) {
                  if (pattern[patternIndex] != text[textIndex]) {
                     if (pattern[patternIndex + 1] != '-') {
                        ++patternIndex;
                        continue;
                     }

                     int rangeEnd = patternIndex + 2;
                     if (pattern.length <= rangeEnd) {
                        return false;
                     }

                     char upper = pattern[rangeEnd];
                     if ((pattern[patternIndex] > text[textIndex] || upper < text[textIndex]) && (pattern[patternIndex] < text[textIndex] || upper > text[textIndex])) {
                        patternIndex = rangeEnd + 1;
                        continue;
                     }
                  }

                  // skip to the closing bracket of the set
                  while(pattern[patternIndex] != ']') {
                     if (pattern.length == patternIndex) {
                        --patternIndex;
                        break;
                     }

                     ++patternIndex;
                  }

                  matched = true;
                  break;
               }

               if (!matched) {
                  return false;
               }
            } else {
               if (pattern[patternIndex] == '\\' && pattern.length == ++patternIndex) {
                  return false;
               }

               char expected = pattern[patternIndex];
               char actual = text[textIndex];
               if (ignoreCase) {
                  expected = Character.toUpperCase(expected);
                  actual = Character.toUpperCase(actual);
               }

               if (expected != actual) {
                  return false;
               }
            }
         }

         ++patternIndex;
         ++textIndex;
      }

      return text.length == textIndex;
   }

   public static String lookupGuarded(String key, String defaultValue) {
      return HeaderEncoder.isEmptyString(SystemPropertyReader.versionString) ? PreferenceStore.getSetting(-2147483647, key, defaultValue) : "";
   }

   // XORs each character of the slice with a key derived from the arguments and its position.
   public static String xorDecode(String data, int offset, int length, int seed) {
      StringBuilder builder = new StringBuilder();
      int key = (offset ^ length ^ seed) & 255;

      for(int index = 0; index < length; ++index) {
         builder.append((char)(key ^ index & 255 ^ data.charAt(index + offset)));
      }

      return builder.toString();
   }

   public static String decodeString(int offset, int length, int seed) {
      return xorDecode("", offset, length, seed);
   }
}
