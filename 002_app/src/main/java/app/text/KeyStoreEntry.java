/*
 * Models one credential entry backed by a key store, built from a store type code, store bytes, a
 * password, an entry name and optional certificate bytes. initialize picks a KeyStoreAccess
 * implementation from the type code and flags, loads it, finds the entry's ResultInfo (certInfo)
 * and, for most types, also opens an EnvelopeSelector (childParser) on the same data. Most getters
 * then read certInfo fields or ask keyStore using certInfo.label, and they return empty values or
 * null while keyStore or certInfo is null. Attributes live in a Vector that is lazily taken from
 * certInfo.chain and is read and written by label.
 */
package app.text;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class KeyStoreEntry extends BaseCredential {
   /**
    * Starts empty; getCertBytes fills it lazily, and initialize overwrites it with a copy of the
    * certificate bytes.
    */
   public byte[] rawBytes = LineEndings.EMPTY_BYTES;
   public byte[] storeTypeBytes = "MY".getBytes();
   public String name;
   public String alias = "";
   public String password = "";
   public ResultInfo certInfo;
   public Vector attributeList = null;
   /**
    * The value -1 means the key usage type has not been computed yet; getKeyUsageType caches its
    * result here.
    */
   public int cachedKeyType = -1;
   public EnvelopeSelector childParser = null;
   public KeyStoreAccess keyStore = null;
   public int entryType = 0;
   public boolean strictMode;
   public boolean hasPrivateKey;
   public boolean flagRequired = false;
   public int keyMode = 0;
   public String keyName = "";
   public boolean checkValidity = true;

   // Lookup tables that are built but never read.
   static {
      int[] flagMasks = {128, 64, 32, 16, 8, 4, 2, 1};
      String[] flagLabels = {StringPool.formatTriple5(0, 18, 11), StringPool.formatTriple5(18, 18, 77), StringPool.formatTriple5(36, 14, 10), StringPool.formatTriple5(50, 15, 78),
            StringPool.formatTriple5(65, 13, 50), StringPool.formatTriple5(78, 19, 72), StringPool.formatTriple5(97, 11, 85), StringPool.formatTriple5(108, 15, 34)};
   }

   public static final String KEY_TYPE_ONE = StringPool.formatTriple5(123, 3, 100);
   public static final String KEY_TYPE_TWO = StringPool.formatTriple5(126, 3, 36);
   public static final String KEY_TYPE_THREE = StringPool.formatTriple5(129, 3, 110);
   public static final String KEY_TYPE_FOUR = StringPool.formatTriple5(132, 5, 26);

   /**
    * The list is the same Vector object as certInfo.chain, not a copy, so setAttribute and
    * setCertBits change certInfo.chain directly. It stays null when certInfo is null.
    */
   public Vector getAttributeList() {
      if (this.attributeList == null && this.certInfo != null) {
         this.attributeList = this.certInfo.chain;
      }

      return this.attributeList;
   }

   public KeyStoreEntry() {
      this.name = "";
      this.hasPrivateKey = true;
      // Strict mode defaults to on whenever SdkStreamBase is disabled; initialize later chooses
      // the store class from this flag.
      this.strictMode = !SdkStreamBase.enabled;
      this.certInfo = new ResultInfo();
   }

   public KeyStoreEntry(byte[] bytes) {
      // Uses entry type 9, an empty password and the name "*", with no certificate bytes.
      this(9, bytes, "", "*", LineEndings.EMPTY_BYTES);
   }

   public KeyStoreEntry(int type, String storeType, String password, String name) {
      this(type, HeaderEncoder.getBytesAscii(storeType), password, name, LineEndings.EMPTY_BYTES);
   }

   public KeyStoreEntry(int type, byte[] storeType, String password, String name, byte[] certBytes) {
      this();
      String extraConfig = "";
      this.hasPrivateKey = false;
      // Type 99 asks EnvelopeSelector to detect the real type from the store bytes. If that
      // throws, the exception is dropped and type stays 99 with strictMode unchanged. An ECDH or
      // ECDH-peer certificate forces strict mode.
      if (type == 99) {
         try {
            EnvelopeSelector p = new EnvelopeSelector();
            p.load(storeType, password);
            type = p.resultCode;
            if (p.hasCertificate() && (p.getStore().isEcdh() || p.getStore().isEcdhPeer())) {
               this.strictMode = true;
            }
         } catch (Exception e) {
         }
      }

      if (!HeaderEncoder.isEmptyString(extraConfig)) {
         String[] lines = HeaderEncoder.splitStringWithFlags(extraConfig, "\n", true, false);

         for(int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (line.endsWith("\r")) {
               line = line.substring(0, line.length() - 1);
            }

            PropertyKey p = new PropertyKey(line);
            if (p.isKey(StringPool.formatTriple5(137, 13, 30))) {
               p.getBoolean();
            } else if (p.isKey(StringPool.formatTriple5(150, 22, 44))) {
               this.strictMode = p.getBoolean();
            } else if (p.isKey(StringPool.formatTriple5(172, 8, 45))) {
               this.keyMode = p.getIntValue();
            } else if (p.isKey(StringPool.formatTriple5(180, 15, 107))) {
               this.checkValidity = p.getBoolean();
            } else if (p.isKey(StringPool.formatTriple5(195, 10, 61))) {
               this.keyName = p.value;
            } else {
               if (!p.isKey(StringPool.formatTriple5(205, 13, 102))) {
                  throw new CodecException(202, MessageBuilder.appendTwo(new StringBuilder().append(StringPool.formatTriple5(218, 30, 120)), p.key, "\"."));
               }

               this.flagRequired = p.getBoolean();
            }
         }
      }

      // The fields this constructor may have set, strictMode, keyMode, checkValidity, keyName and
      // flagRequired, must already be in place here, because initialize reads them.
      this.initialize(type, storeType, password, name, certBytes);
   }

   public Hashtable getAttributes() {
      Hashtable list;
      // A non-null store must be a CertificateKeyStore2 here, or the cast throws
      // ClassCastException. Without a store a fresh empty table is returned, so changes to it are
      // not kept.
      if (this.keyStore == null) {
         list = new Hashtable();
      } else {
         list = ((CertificateKeyStore2)this.keyStore).attributes;
      }

      return list;
   }

   public Certificate[] getCertificateChain() {
      return this.keyStore == null ? null : this.keyStore.getCertificateChain(this.certInfo.label);
   }

   /**
    * The argument is extra certificate text, not bytes. Every certificate from childParser, then
    * every certificate parsed from the argument, is armored and appended to one string, and
    * KeyCodec2.findNodesByPath turns that string into entries. Any failure is rethrown as
    * CodecException 274 with the cause's message appended.
    */
   public KeyStoreEntry[] getChildren(String certBytes) {
      if (this.childParser == null) {
         return this.getChildrenFromStore();
      } else {
         String chainEnc = "";

         try {
            Vector certs = new Vector();
            Vector selectorCerts = this.childParser.getCertificates();

            for(int i = 0; i < selectorCerts.size(); ++i) {
               chainEnc = chainEnc + HeaderEncoder.toUtf8String(HeaderEncoder.armorWithLabel(((CipherContext3)selectorCerts.get(i)).codec.toBytes(), StringPool.formatTriple5(719, 11, 93)));
            }

            if (!HeaderEncoder.isEmptyString(certBytes)) {
               EnvelopeSelector selector2 = new EnvelopeSelector();
               selector2.load(HeaderEncoder.getBytesAscii(certBytes), "");
               Vector extraCerts = selector2.getCertificates();

               for(int i = 0; i < extraCerts.size(); ++i) {
                  chainEnc = chainEnc + HeaderEncoder.toUtf8String(HeaderEncoder.armorWithLabel(((CipherContext3)extraCerts.get(i)).codec.toBytes(), StringPool.formatTriple5(730, 11, 13)));
               }
            }

            KeyCodec2.findNodesByPath(this, chainEnc, certs);
            return (KeyStoreEntry[])certs.toArray(new KeyStoreEntry[0]);
         } catch (Exception e) {
            throw new CodecException(274, StringPool.formatTriple5(741, 38, 127) + CodecException.messageOf(e));
         }
      }
   }

   /**
    * Returns null when no store is loaded; otherwise the store builds the chain from
    * certInfo.label.
    */
   public KeyStoreEntry[] getChildrenFromStore() {
      if (this.keyStore == null) {
         return null;
      } else {
         try {
            return this.keyStore.getChain(this.certInfo.label);
         } catch (Exception e) {
            throw new CodecException(274, StringPool.formatTriple5(779, 38, 60) + CodecException.messageOf(e));
         }
      }
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   /**
    * The result is cached in rawBytes. Types 13 and 10 keep the raw bytes as they are, and all
    * other types wrap them with a label. When the raw bytes are empty, rawBytes stays empty, so
    * the next call tries again.
    */
   public byte[] getCertBytes() {
      if (this.rawBytes == null || this.rawBytes.length == 0) {
         byte[] bytes = this.getRawBytes();
         if (this.entryType != 13 && this.entryType != 10) {
            if (bytes.length > 0) {
               this.rawBytes = HeaderEncoder.armorWithLabel(bytes, StringPool.formatTriple5(817, 11, 106));
            }
         } else {
            this.rawBytes = bytes;
         }
      }

      return this.rawBytes;
   }

   public byte[] getRawBytes() {
      return this.certInfo == null ? LineEndings.EMPTY_BYTES : this.certInfo.data;
   }

   public byte[] getDecodedBytes() {
      byte[] bytes = this.getAttribute(StringConstants.VALUE_ATTRIBUTE);
      if (bytes != null && bytes.length > 0) {
         // A value of exactly one byte is rejected. Longer values are parsed by a ResetFlagTask,
         // and its buffer is returned.
         if (bytes.length <= 1) {
            throw new CodecException(StringPool.formatTriple5(884, 35, 74));
         } else {
            CodecStage byteBlock = new ResetFlagTask();
            byteBlock.parse(bytes);
            return byteBlock.buffer;
         }
      } else {
         return bytes;
      }
   }

   public String getStringValue() {
      byte[] bytes = this.getAttribute(StringConstants.TEXT_ATTRIBUTE);
      return bytes != null && bytes.length > 0 ? KeyCodec2.formatAttributes(bytes) : "";
   }

   public void setStringValue(String stringValue) {
      CodecStage root = KeyCodec2.parseAttributes(stringValue);
      this.setAttribute(StringConstants.TEXT_ATTRIBUTE, root.toBytes());
   }

   public byte[] getAttribute(String key) {
      // A missing key gives an empty array rather than null, and the first entry whose label
      // matches wins.
      byte[] result = LineEndings.EMPTY_BYTES;
      if (this.attributeList == null) {
         this.getAttributeList();
      }

      if (this.attributeList != null) {
         for(int i = 0; i < this.attributeList.size(); ++i) {
            KeyMaterial3 ka = (KeyMaterial3)this.attributeList.elementAt(i);
            if (key.equals(ka.label)) {
               result = ka.keyBytes;
               break;
            }
         }
      }

      return result;
   }

   public void setAttribute(String key, byte[] bytes) {
      // Writes need hasPrivateKey; otherwise CodecException 202 is thrown. A matching label has
      // its bytes replaced, and an unmatched label is appended. Both take a copy of the caller's
      // array. If no attribute list can be obtained because certInfo is null, nothing is stored.
      if (this.hasPrivateKey) {
         if (this.attributeList == null) {
            this.getAttributeList();
         }

         if (this.attributeList != null) {
            boolean found = false;

            for(int i = 0; i < this.attributeList.size(); ++i) {
               KeyMaterial3 ka = (KeyMaterial3)this.attributeList.elementAt(i);
               if (key.equals(ka.label)) {
                  found = true;
                  ka.keyBytes = HeaderEncoder.copyBytes(bytes);
                  break;
               }
            }

            if (!found) {
               this.attributeList.add(new KeyMaterial3(key, HeaderEncoder.copyBytes(bytes), false));
            }
         }

      } else {
         throw new CodecException(202, StringPool.formatTriple5(919, 58, 96));
      }
   }

   public Vector getExtensions() {
      Vector ids = new Vector();
      byte[] bytes = this.getAttribute(StringConstants.EXTENSIONS_ATTRIBUTE);
      if (bytes.length == 0) {
         return ids;
      } else {
         // Walks the parsed tree: each top-level child, then each grandchild tagged 160
         // (context-specific constructed [0] in ASN.1 DER). Inside that, only a first child also
         // tagged 160 counts, and from each of its children the first element's bytes are read as
         // a string.
         ByteSink enc = new ByteSink(bytes);
         enc.parseAll();

         for(int i = 0; i < enc.getChildCount(); ++i) {
            ByteSink child = enc.getChild(i);

            for(int j = 0; j < child.getChildCount(); ++j) {
               ByteSink child2 = child.getChild(j);
               if (child2.tag == 160) {
                  ByteSink child3 = child2.getChild(0);
                  if (child3.tag == 160) {
                     for(int k = 0; k < child3.getChildCount(); ++k) {
                        ByteSink child4 = child3.getChild(k);
                        ids.add(HeaderEncoder.toStringDefault(child4.readBytesAt(0)));
                     }
                  }
               }
            }
         }

         return ids;
      }
   }

   /**
    * Today's date is formatted and parsed again, and it is compared with certInfo.subject as the
    * start date and certInfo.issuer as the end date. The result is -1 before the start, 1 after
    * the end, and 0 within the range, including the boundary days.
    */
   public int getValidity() {
      String today = (new DateTimes()).format2(DateTimes.isoPattern);
      Date now = DateTimes.parse(today);
      Date startDate = DateTimes.parse(this.certInfo == null ? "" : this.certInfo.subject);
      Date endDate = DateTimes.parse(this.certInfo == null ? "" : this.certInfo.issuer);
      if (now.compareTo(startDate) < 0) {
         return -1;
      } else {
         return now.compareTo(endDate) > 0 ? 1 : 0;
      }
   }

   public String getSubjectName() {
      if (this.certInfo == null) {
         return this.name;
      } else {
         // A keyMode of 1 reads a different pair of certInfo fields for subject and issuer; any
         // other mode uses version and serial.
         return this.keyMode == 1 ? this.certInfo.keyType : this.certInfo.version;
      }
   }

   public String getIssuerName() {
      if (this.certInfo == null) {
         return "";
      } else {
         return this.keyMode == 1 ? this.certInfo.signer : this.certInfo.serial;
      }
   }

   public String getAlias() {
      return this.keyStore == null ? "" : this.keyStore.getProperty(this.certInfo.label);
   }

   public boolean hasCertificateChain() {
      return this.keyStore == null ? false : this.keyStore.containsEntry(this.certInfo.label);
   }

   public String getSignatureAlgorithm() {
      return this.keyStore == null ? "" : this.keyStore.getKeyFingerprint(this.name, this.rawBytes);
   }

   public int getKeyUsageType() {
      if (this.keyStore == null) {
         return 0;
      } else {
         // The store's own answer is tried first. Only when the store also gives -1 is the
         // algorithm string mapped: the four KEY_TYPE constants give 1 to 4, any other non-empty
         // name gives 255, and an empty or null name gives 0. The result is cached, so later
         // algorithm changes are not seen.
         if (this.cachedKeyType == -1) {
            this.cachedKeyType = this.keyStore.size2();
            if (this.cachedKeyType == -1) {
               String clgAlgorithm = this.getAlgorithm();
               if (clgAlgorithm != null && clgAlgorithm.length() != 0) {
                  if (clgAlgorithm.equals(KEY_TYPE_ONE)) {
                     this.cachedKeyType = 1;
                  } else if (clgAlgorithm.equals(KEY_TYPE_TWO)) {
                     this.cachedKeyType = 2;
                  } else if (clgAlgorithm.equals(KEY_TYPE_THREE)) {
                     this.cachedKeyType = 3;
                  } else if (clgAlgorithm.equals(KEY_TYPE_FOUR)) {
                     this.cachedKeyType = 4;
                  } else {
                     this.cachedKeyType = 255;
                  }
               } else {
                  this.cachedKeyType = 0;
               }
            }
         }

         return this.cachedKeyType;
      }
   }

   public String getAlgorithm() {
      return this.certInfo == null ? "" : this.certInfo.url;
   }

   public String getKeyName() {
      return this.certInfo == null ? "" : this.certInfo.hash;
   }

   public PrivateKey getPrivateKey() {
      if (this.keyStore == null) {
         return null;
      } else {
         // Before the key is fetched, a CertificateKeyStore is handed the entry's alias, which
         // initialize sets to the password.
         if (this.keyStore instanceof CertificateKeyStore) {
            ((CertificateKeyStore)this.keyStore).password2 = this.alias;
         }

         return this.keyStore.getPrivateKey(this.certInfo.label);
      }
   }

   public PublicKey getPublicKey() {
      return this.keyStore == null ? null : this.keyStore.getPublicKey(this.name, this.rawBytes);
   }

   public int getCertBits() {
      byte[] certBitBytes = this.getAttribute(StringConstants.CERT_BITS_ATTRIBUTE);
      if (certBitBytes != null && certBitBytes.length != 0) {
         CodecStage blbbObj = new RawBlock();
         blbbObj.parse(certBitBytes);
         byte[] blbbBytes = blbbObj.buffer;
         int bitsSet = HeaderEncoder.readIntBigEndian(blbbBytes, 0, blbbBytes.length);
         // Only the low 8 bits are returned; for example a stored 2-byte value 0x00 0x80 reads as
         // 128.
         return 255 & bitsSet;
      } else {
         return 0;
      }
   }

   public void setCertBits(int certBits) {
      if (this.hasPrivateKey) {
         // A positive value is stored as a 2-byte big-endian integer inside a RawBlock. Zero or a
         // negative value removes the first attribute with that label instead. Either way
         // hasPrivateKey must be set, or CodecException 202 is thrown.
         if (certBits > 0) {
            CodecStage blbbObj;
            (blbbObj = new RawBlock()).buffer = HeaderEncoder.intToBytes(certBits, 2);
            byte[] certBitBytes = blbbObj.toBytes();
            this.setAttribute(StringConstants.CERT_BITS_ATTRIBUTE, certBitBytes);
         } else {
            if (this.attributeList == null) {
               this.getAttributeList();
            }

            if (this.attributeList != null) {
               for(int i = 0; i < this.attributeList.size(); ++i) {
                  KeyMaterial3 ka = (KeyMaterial3)this.attributeList.elementAt(i);
                  if (StringConstants.CERT_BITS_ATTRIBUTE.equals(ka.label)) {
                     this.attributeList.removeElementAt(i);
                     break;
                  }
               }
            }
         }

      } else {
         throw new CodecException(202, StringPool.formatTriple5(1167, 58, 61));
      }
   }

   public void setCertificate(X509Certificate cert) {
      // Without a store, a CertificateKeyStore is created. certInfo is then replaced by the entry
      // the store finds under the certificate's subject DN name.
      if (this.keyStore == null) {
         this.keyStore = new CertificateKeyStore();
      }

      this.keyStore.setCertificate(cert);
      this.certInfo = this.keyStore.findEntry(cert.getSubjectDN().getName(), LineEndings.EMPTY_BYTES);
   }

   public String getSerialNumber() {
      // The store is loaded again from the saved bytes and password on each call. The serial
      // number is returned in hexadecimal, or an empty string when no certificate is selected
      // under this name.
      EnvelopeSelector p = new EnvelopeSelector();
      p.load(this.storeTypeBytes, this.password);
      p.select(this.name);
      return p.getCertificate() != null ? KeyCodec2.parseCertificate(p.getCertificate().codec.toBytes()).getSerialNumber().toString(16) : "";
   }

   public String getKeyId() {
      EnvelopeSelector p = new EnvelopeSelector();
      p.load(this.storeTypeBytes, this.password);
      p.select(this.name);
      // The identifier comes from KeyCodec2.encryptAndEncode with "SHA-1" over the certificate
      // public key's encoded form.
      return p.getCertificate() != null ? KeyCodec2.encryptAndEncode("SHA-1", KeyCodec2.parseCertificate(p.getCertificate().codec.toBytes()).getPublicKey().getEncoded()) : "";
   }

   /**
    * Final so that the constructor's call cannot be overridden. It copies the store and
    * certificate arrays, so later changes by the caller do not affect this entry.
    */
   public final void initialize(int type, byte[] storeType, String password, String name, byte[] certBytes) {
      this.entryType = type;
      this.storeTypeBytes = HeaderEncoder.copyBytes(storeType);
      this.password = password;
      this.name = name;
      this.rawBytes = HeaderEncoder.copyBytes(certBytes);
      this.alias = password;
      // Store choice: types 11 and 12 use ResponseParser. When strict mode is on or the SDK is
      // disabled and the type is not 4 or 5, types 2 and 3 use Pkcs12Store, other types below 6
      // throw CodecException 271, and types 6 and above use CertificateKeyStore2. Every remaining
      // case uses CertificateKeyStore. For example, type 9 gives CertificateKeyStore2 in strict
      // mode and CertificateKeyStore otherwise.
      if (this.entryType != 11 && this.entryType != 12) {
         boolean useMs = this.strictMode || !SdkStreamBase.enabled;
         if (useMs && this.entryType != 5 && this.entryType != 4) {
            if (this.entryType < 6) {
               if (this.entryType != 3 && this.entryType != 2) {
                  throw new CodecException(271, StringPool.formatTriple5(248, 25, 123));
               }

               this.keyStore = new Pkcs12Store(this.flagRequired);
            } else {
               this.keyStore = new CertificateKeyStore2();
            }
         } else {
            this.keyStore = new CertificateKeyStore();
         }
      } else {
         this.keyStore = new ResponseParser();
      }

      this.keyStore.load(this.entryType, this.storeTypeBytes, this.password);
      // Looking up by keyName needs the store to be a CertificateKeyStore2, or the cast fails;
      // otherwise the entry is found by name and certificate bytes.
      if (this.keyName != null && this.keyName.length() > 0) {
         this.certInfo = ((CertificateKeyStore2)this.keyStore).lookupEntry("", "", "", null, this.keyName);
      } else {
         this.certInfo = this.keyStore.findEntry(name, certBytes);
      }

      // Types 0, 1, 4 and 5 never get a childParser, so for them getChildren falls back to the
      // store.
      if (this.checkValidity && type != 0 && type != 1 && type != 4 && type != 5) {
         this.childParser = new EnvelopeSelector();
         this.childParser.load(storeType, password);
         this.childParser.select(name);
         // When flagRequired is set and the selected certificate has no key material, the first
         // stream is parsed as PEM into a new KeyMaterial.
         if (this.flagRequired && this.childParser.hasCertificate() && this.childParser.currentEntry().keyMaterial == null && this.childParser.streams.size() > 0) {
            this.childParser.currentEntry().keyMaterial = new KeyMaterial();
            KeyCodec2.parsePem(this.childParser.currentEntry().keyMaterial, (String)this.childParser.streams.get(0));
         }
      }

   }
}
