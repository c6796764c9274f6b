package app.text;

import android.os.SystemClock;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * The EMV 3-D Secure protocol engine behind SslClient2: the authentication request parameters
 * (device data JWE for the directory server, SDK ephemeral key) and the CReq/CRes exchange with the ACS.
 */
public class ClientSession extends SdkStreamBase {
  public static final String ENC = "A128CBC-HS256";

  public Marker listener;
  public boolean __isGlobalThread__ = false;
  public boolean globalThread = false;

  public TextBuffer protocol = new TextBuffer();
  public TextBuffer trustManager = new TextBuffer();
  public TextBuffer extHost = new TextBuffer();
  public TextBuffer manager = new TextBuffer();
  public TextBuffer issuerFingerprint = new TextBuffer();
  public TextBuffer excludeCipherSuites = new TextBuffer();
  public boolean component = false;
  public boolean needClientAuth = false;
  public KeyStoreEntry keyManager = null;
  public List<KeyStoreEntry> sharedDictList = new Vector<KeyStoreEntry>();
  public List<KeyValueRecord> detailRows = new Vector<KeyValueRecord>();
  public List<StringOption> history = new Vector<StringOption>();

  // CRes fields
  public TextBuffer dataEntry = new TextBuffer();
  public TextBuffer infoHeader = new TextBuffer();
  public TextBuffer infoText = new TextBuffer();
  public TextBuffer warningFlag = new TextBuffer();
  public TextBuffer infoLabel = new TextBuffer();
  public TextBuffer continueLabel = new TextBuffer();
  public TextBuffer submitLabel = new TextBuffer();
  public TextBuffer resendLabel = new TextBuffer();
  public TextBuffer whyInfoText = new TextBuffer();
  public TextBuffer expandableInfoText = new TextBuffer();
  public TextBuffer completionStatus = new TextBuffer();
  public TextBuffer sdkVersionField = new TextBuffer();
  public TextBuffer authField = new TextBuffer();
  public TextBuffer accountField = new TextBuffer();
  public TextBuffer merchantField = new TextBuffer();
  public TextBuffer primaryId = new TextBuffer();
  public TextBuffer secondaryId = new TextBuffer();
  public TextBuffer tertiaryId = new TextBuffer();
  public TextBuffer altPrimary = new TextBuffer();
  public TextBuffer altSecondary = new TextBuffer();
  public TextBuffer altTertiary = new TextBuffer();
  public TextBuffer htmlSource = new TextBuffer();
  public TextBuffer pendingHtml = new TextBuffer();
  public boolean completeDirectly = false;

  public int timeout = 30;
  public int logLevel = 1;
  public String sdkTransId = "";
  public String messageVersion = "2.1.0";
  public String referenceNumber = "";
  public String deviceData = "";
  public String appUrl = "";
  public String acsTransId = "";
  public String serverTransId = "";
  public String acsUrl = "";
  public String errorCode = "";
  public String errorDescription = "";
  public String errorDetail = "";
  public EdxKey ephemeral = null;
  public byte[] sessionKey = null;
  public int counter = 0;
  public int challengeTimeout = 0;
  public long startTime = 0;
  public boolean resend = false;
  public boolean cancel = false;

  public ClientSession(Object listener, Object lock) {
    super(lock);
    if (listener instanceof Marker) {
      this.listener = (Marker) listener;
    }
  }

  public void updateThreadMode(boolean hasLooper) {
    globalThread = hasLooper;
  }

  public void setTimeout(int seconds) {
    timeout = seconds;
  }

  public String environmentName() {
    return sdkTransId;
  }

  public String getSessionCertificate() {
    return manager.value();
  }

  // the rest of a "name=value" command after the name, or null for another command
  public static String valueOf(String command, String name) {
    return command.startsWith(name) ? command.substring(name.length()) : null;
  }

  @Override
  public String config(String command) throws CodecException {
    if (command == null) {
      return "";
    }
    String v;
    if ((v = valueOf(command, StringDecoder.formatTriplet(312, 19, 107))) != null) {
      referenceNumber = v;
    } else if ((v = valueOf(command, StringDecoder.formatTriplet(364, 20, 33))) != null) {
      return sign(v);
    } else if ((v = valueOf(command, SdkSupport.shortText(0, 16, 104))) != null) {
      messageVersion = v.length() > 0 ? v : "2.1.0";
    } else if ((v = valueOf(command, SdkSupport.shortText(138, 15, 101))) != null) {
      appUrl = v;
    } else if ((v = valueOf(command, SdkSupport.shortText(153, 17, 21))) != null) {
      acsTransId = v;
    } else if ((v = valueOf(command, SdkSupport.shortText(170, 20, 101))) != null) {
      serverTransId = v;
    } else if ((v = valueOf(command, SdkSupport.shortText(190, 17, 125))) != null) {
      if (v.length() > 0) {
        checkSignedContent(v);
      }
    } else if ((v = valueOf(command, SdkSupport.shortText(207, 14, 75))) != null) {
      challengeTimeout = Integer.parseInt(v.trim());
      startTime = SystemClock.elapsedRealtime();
    } else if (command.equals(StringDecoder.formatTriplet(331, 8, 83))) {
      return String.valueOf(logLevel);
    } else if (command.equals(StringDecoder.formatTriplet(196, 22, 59)) || command.equals(StringDecoder.formatTripletB(317, 22, 2))) {
      return String.valueOf(remainingSeconds());
    } else if (command.equals(StringDecoder.formatTriplet(134, 18, 36)) || command.equals(StringDecoder.decodeCommand(152, 19, 35))) {
      clearChallenge();
    } else if (command.equals(StringDecoder.formatTriplet(171, 15, 61))) {
      // back from the authentication app: continue by itself when the app gave its URL to the ACS
      return appUrl.length() > 0 ? StringDecoder.formatTriplet(191, 5, 0) : StringDecoder.formatTriplet(186, 5, 111);
    } else if (command.equals(StringDecoder.formatTripletB(339, 9, 41))) {
      return errorCode;
    } else if (command.equals(StringDecoder.formatTripletB(348, 16, 0))) {
      return errorDescription;
    } else if (command.equals(StringDecoder.formatTripletB(364, 11, 20))) {
      return errorDetail;
    } else if (command.equals(StringDecoder.formatTripletB(114, 21, 38))) {
      resend = true;
    } else if (command.equals(StringDecoder.formatTripletB(135, 20, 112))) {
      resend = false;
    } else if (command.equals(StringDecoder.formatTripletB(180, 33, 94))) {
      cancel = true;
    } else if (command.equals(SdkSupport.shortText(16, 10, 21))) {
      return deviceData;
    } else if (command.equals(SdkSupport.shortText(26, 21, 43))) {
      return ephemeral == null ? "" : jwk(ephemeral);
    } else if (command.equals(SdkSupport.shortText(47, 18, 0))) {
      return referenceNumber;
    } else {
      return super.config(command);
    }
    return "";
  }

  // begins a transaction: new SDK transaction id and ephemeral key pair
  public void reset() throws CodecException {
    sdkTransId = UUID.randomUUID().toString();
    ephemeral = newEcKeyPair();
    deviceData = "";
    clearChallenge();
  }

  public void clearChallenge() {
    acsTransId = serverTransId = acsUrl = "";
    errorCode = errorDescription = errorDetail = "";
    sessionKey = null;
    counter = 0;
    challengeTimeout = 0;
    resend = cancel = completeDirectly = false;
    detailRows.clear();
  }

  public void dispose() throws CodecException {
    ephemeral = null;
    sessionKey = null;
  }

  // the ARes of the 3DS server, or null when its fields came by config
  public void write(String authResponse) throws CodecException {
    if (authResponse == null) {
      return;
    }
    JsonWriter ares = parse(authResponse, 601);
    acsTransId = value(ares, "$.acsTransID");
    serverTransId = value(ares, "$.threeDSServerTransID");
    checkSignedContent(required(ares, "$.acsSignedContent", 601));
  }

  // a JSON text in the tree's own JSON reader; malformed JSON fails with errorCode
  public static JsonWriter parse(String json, int errorCode) throws CodecException {
    JsonWriter r = new JsonWriter(null, new Object());
    r.pendingName = json;
    try {
      r.loadInput();
    } catch (CodecException e) {
      throw new CodecException(e, errorCode, "Invalid JSON: " + e.getMessage());
    }
    return r;
  }

  // the value at a JSONPath ("$.a.b"), or "" where there is none
  public static String value(JsonWriter r, String path) {
    return r.matchesKey(path) ? r.getErrorDetail() : "";
  }

  public static String required(JsonWriter r, String path, int errorCode) throws CodecException {
    if (!r.matchesKey(path)) {
      throw new CodecException(errorCode, "Missing " + path);
    }
    return r.getErrorDetail();
  }

  // the SDK part of the AReq; the device data is encrypted for the directory server key
  public String readResponse() throws CodecException {
    if (keyManager == null) {
      throw new CodecException(602, "No directory server key for " + extHost.value());
    }
    deviceData = encryptForDs(deviceInfo());
    JsonWriter w = new JsonWriter(null, new Object());
    w.beginObject();
    w.writeNameToken("messageVersion", messageVersion, 2);
    w.writeNameToken("sdkAppID", manager.value(), 2);
    w.writeNameToken("sdkEncData", deviceData, 2);
    w.writeName("sdkEphemPubKey");
    writeJwk(w, ephemeral);
    w.writeNameToken("sdkReferenceNumber", referenceNumber, 2);
    w.writeNameToken("sdkTransID", sdkTransId, 2);
    w.endObject();
    return w.getOutput();
  }

  // one CReq/CRes round with the ACS
  public void process() throws CodecException {
    if (sessionKey == null) {
      throw new CodecException(603, "No challenge: acsSignedContent was not given");
    }
    if (challengeTimeout > 0 && remainingSeconds() <= 0) {
      try {
        exchange(request("05"));
      } catch (CodecException e) {
        log(2, "Timeout CReq failed: " + e.getMessage());
      }
      throw new CodecException(1402, "Challenge timed out");
    }
    JsonWriter cres = exchange(request(cancel ? "01" : null));
    cancel = false;
    dataEntry.setValue(value(cres, "$.acsUiType"));
    infoHeader.setValue(value(cres, "$.challengeInfoHeader"));
    infoText.setValue(value(cres, "$.challengeInfoText"));
    warningFlag.setValue(value(cres, "$.challengeInfoTextIndicator"));
    infoLabel.setValue(value(cres, "$.challengeInfoLabel"));
    continueLabel.setValue(value(cres, "$.oobContinueLabel"));
    submitLabel.setValue(value(cres, "$.submitAuthenticationLabel"));
    resendLabel.setValue(value(cres, "$.resendInformationLabel"));
    accountField.setValue(value(cres, "$.whyInfoLabel"));
    whyInfoText.setValue(value(cres, "$.whyInfoText"));
    merchantField.setValue(value(cres, "$.expandInfoLabel"));
    expandableInfoText.setValue(value(cres, "$.expandInfoText"));
    authField.setValue(value(cres, "$.whitelistingInfoText"));
    sdkVersionField.setValue(value(cres, "$.challengeAddInfo"));
    completionStatus.setValue(value(cres, "$.transStatus"));
    completeDirectly = "Y".equals(value(cres, "$.challengeCompletionInd"));
    htmlSource.setValue(fromBase64Url(value(cres, "$.acsHTML")));
    pendingHtml.setValue(fromBase64Url(value(cres, "$.acsHTMLRefresh")));
    setImages(cres, "$.psImage", primaryId, secondaryId, tertiaryId);
    setImages(cres, "$.issuerImage", altPrimary, altSecondary, altTertiary);
    detailRows.clear();
    for (int i = 0; cres.matchesKey("$.challengeSelectInfo[" + i + "]"); i++) {
      for (int j = 0; cres.matchesKey("$.challengeSelectInfo[" + i + "][" + j + "]"); j++) {
        detailRows.add(new KeyValueRecord(cres.getErrorMessage(), cres.getErrorDetail()));
      }
    }
  }

  public static void setImages(JsonWriter cres, String image, TextBuffer medium, TextBuffer high, TextBuffer extraHigh) {
    medium.setValue(value(cres, image + ".medium"));
    high.setValue(value(cres, image + ".high"));
    extraHigh.setValue(value(cres, image + ".extraHigh"));
  }

  public static String fromBase64Url(String text) {
    return new String(fromB64u(text.trim()), StandardCharsets.UTF_8);
  }

  public int remainingSeconds() {
    return (int) Math.max(0, challengeTimeout * 60L - (SystemClock.elapsedRealtime() - startTime) / 1000);
  }

  // the CReq for the current screen; cancelCode "01" cardholder cancel, "05" timeout
  public String request(String cancelCode) throws CodecException {
    JsonWriter w = new JsonWriter(null, new Object());
    w.beginObject();
    w.writeNameToken("messageType", "CReq", 2);
    w.writeNameToken("messageVersion", messageVersion, 2);
    w.writeNameToken("threeDSServerTransID", serverTransId, 2);
    w.writeNameToken("acsTransID", acsTransId, 2);
    w.writeNameToken("sdkTransID", sdkTransId, 2);
    w.writeNameToken("sdkCounterStoA", String.format("%03d", counter), 2);
    if (appUrl.length() > 0) {
      w.writeNameToken("threeDSRequestorAppURL", appUrl, 2);
    }
    if (cancelCode != null) {
      w.writeNameToken("challengeCancel", cancelCode, 2);
    } else if (resend) {
      w.writeNameToken("resendChallenge", "Y", 2);
    } else if (counter > 0) {
      if (component) {
        w.writeNameToken("oobContinue", "01", 2);
      } else if ("05".equals(dataEntry.getCode())) {
        w.writeNameToken("challengeHTMLDataEntry", trustManager.value(), 2);
      } else {
        w.writeNameToken("challengeDataEntry", trustManager.value(), 2);
      }
      if (authField.length() > 0) {
        w.writeNameToken("whitelistingDataEntry", needClientAuth ? "Y" : "N", 2);
      }
    }
    w.endObject();
    return w.getOutput();
  }

  public JsonWriter exchange(String creq) throws CodecException {
    byte[] plain = creq.getBytes(StandardCharsets.UTF_8);
    fireDataPacketOut(plain);
    log(1, "Sending CReq " + counter + " to " + acsUrl);
    JsonWriter header = new JsonWriter(null, new Object());
    header.beginObject();
    header.writeNameToken("alg", "dir", 2);
    header.writeNameToken("enc", ENC, 2);
    header.writeNameToken("kid", acsTransId, 2);
    header.endObject();
    errorCode = errorDescription = errorDetail = "";
    try {
      return receive(post(encrypt(header.getOutput(), new byte[0], sessionKey, plain)).trim());
    } catch (CodecException e) {
      if (e.errorCode > 1000 && errorCode.length() == 0) {
        errorCode = String.valueOf(e.errorCode - 1000);
        errorDescription = e.getMessage();
      }
      throw e;
    }
  }

  // a CRes (JWE) or an EMV Error message (plain JSON) from the ACS
  public JsonWriter receive(String reply) throws CodecException {
    try {
      String json = reply.startsWith("{") ? reply : new String(decrypt(reply, sessionKey), StandardCharsets.UTF_8);
      fireDataPacketIn(json.getBytes(StandardCharsets.UTF_8));
      JsonWriter res = parse(json, 1203);
      if ("Erro".equals(value(res, "$.messageType"))) {
        errorCode = value(res, "$.errorCode");
        errorDescription = value(res, "$.errorDescription");
        errorDetail = value(res, "$.errorDetail");
        throw new CodecException(1000 + Integer.parseInt(errorCode), errorDescription);
      }
      if (!"CRes".equals(value(res, "$.messageType"))) {
        throw new CodecException(1101, "Message received is not a CRes: " + value(res, "$.messageType"));
      }
      if (reply.startsWith("{")) {
        throw new CodecException(1302, "CRes is not encrypted");
      }
      if (Integer.parseInt(res.matchesKey("$.acsCounterAtoS") ? res.getErrorDetail() : "-1") != counter) {
        throw new CodecException(1302, "acsCounterAtoS does not match sdkCounterStoA");
      }
      counter++;
      return res;
    } catch (NumberFormatException e) {
      throw new CodecException(e, 1203, "Invalid CRes: " + e.getMessage());
    }
  }

  // an HTTP/1.1 POST over the tree's own TCP + TLS client, which raises the SSL events on the listener
  public String post(String body) throws CodecException {
    final ByteBuffer reply = new ByteBuffer();
    FtpConnection http = new FtpConnection(listener, null, null) {
      @Override
      public void handleSslData(byte[] data, boolean last) {
        synchronized (reply) {
          reply.append(data);
        }
      }
    };
    try {
      URL url = new URL(acsUrl);
      byte[] data = body.getBytes(StandardCharsets.UTF_8);
      http.setProxyHost(url.getHost());
      http.setPort(url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
      http.setTimeout(timeout);
      if ("https".equals(url.getProtocol())) {
        http.setRequireLevel(1);
      }
      http.updateSession(true);
      ByteBuffer request = new ByteBuffer().append("POST " + (url.getFile().length() > 0 ? url.getFile() : "/") + " HTTP/1.1\r\nHost: " + url.getAuthority()
          + "\r\nContent-Type: application/jose; charset=UTF-8\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n");
      http.writeBytes(request.append(data).toBytes(), 0, request.length());
      String head = null;
      byte[] answer = new byte[0];
      int length = -1;
      for (long end = System.currentTimeMillis() + timeout * 1000L; System.currentTimeMillis() < end; ) {
        synchronized (reply) {
          answer = reply.toBytes();
          String text = new String(answer, StandardCharsets.ISO_8859_1);
          if (head == null && text.indexOf("\r\n\r\n") > 0) {
            head = text.substring(0, text.indexOf("\r\n\r\n"));
            Vector<SpacedText> headers = new Vector<SpacedText>();
            HttpUtils.parseHeaders(headers, head.substring(head.indexOf("\r\n") + 2));
            for (SpacedText header : headers) {
              length = header.prefix.equalsIgnoreCase("Content-Length") ? Integer.parseInt(header.text) : length;
            }
          }
          if (!http.isLoggedIn() || head != null && length >= 0 && answer.length >= head.length() + 4 + length) {
            break;
          }
          HttpUtils.waitFor(reply, 20);
        }
      }
      if (head == null) {
        throw new IOException("No HTTP response from " + url.getHost());
      }
      log(1, "ACS answered " + head.substring(0, Math.max(0, head.indexOf("\r\n"))));
      int from = head.length() + 4;
      return new String(answer, from, length >= 0 ? Math.min(length, answer.length - from) : answer.length - from, StandardCharsets.UTF_8);
    } catch (IOException | CodecException | NumberFormatException e) {
      throw new CodecException(e, 700, CodecException.messageOf(e));
    } finally {
      if (http.isLoggedIn()) {
        http.updateSession(false);
      }
    }
  }

  // acsSignedContent: JWS (PS256 or ES256) with an x5c chain to a directory server CA
  public void checkSignedContent(String jws) throws CodecException {
    try {
      String[] part = jws.trim().split("\\.");
      JsonWriter header = parse(new String(fromB64u(part[0]), StandardCharsets.UTF_8), 604);
      int chain = 0;
      while (header.matchesKey("$.x5c[" + chain + "]")) {
        chain++;
      }
      // each x5c certificate issued by the next one, the last by a directory server CA
      Vector<X509Certificate> issuers = new Vector<X509Certificate>();
      for (KeyStoreEntry ca : sharedDictList) {
        issuers.add(KeyCodec2.parseCertificate(ca.getCertBytes()));
      }
      KeyStoreEntry cert = null;
      for (int i = chain - 1; i >= 0; i--) {
        TrustStore store = new TrustStore();
        store.certificates = issuers;
        cert = new KeyStoreEntry(value(header, "$.x5c[" + i + "]").getBytes(StandardCharsets.US_ASCII));
        if (store.validate(cert, "", 0) != 0) {
          throw new CryptoException("certificate not trusted: " + cert.getSubjectName());
        }
        issuers = new Vector<X509Certificate>();
        issuers.add(KeyCodec2.parseCertificate(cert.getCertBytes()));
      }
      if (!verifyJws(cert, value(header, "$.alg"), (part[0] + "." + part[1]).getBytes(StandardCharsets.US_ASCII), fromB64u(part[2]))) {
        throw new CryptoException("signature does not match");
      }
      JsonWriter content = parse(new String(fromB64u(part[1]), StandardCharsets.UTF_8), 604);
      acsUrl = required(content, "$.acsURL", 604);
      sessionKey = agree(ephemeral, ecKey(content, "$.acsEphemPubKey"), "", referenceNumber.getBytes(StandardCharsets.UTF_8));
      counter = 0;
      log(1, "acsSignedContent verified; ACS URL " + acsUrl);
    } catch (CryptoException | CodecException | IllegalArgumentException | ArrayIndexOutOfBoundsException | NullPointerException e) {
      throw new CodecException(e, 604, "acsSignedContent not valid: " + e.getMessage());
    }
  }

  // JWS signature of ES256 or PS256 (RFC 7518 3.4, 3.5) by the certificate's key
  public static boolean verifyJws(KeyStoreEntry cert, String alg, byte[] input, byte[] signature) throws CryptoException {
    byte[] hash = new Sha256Digest().processAll(input);
    KeyMaterial key = KeyCodec2.entryKey(cert);
    if ("ES256".equals(alg)) {
      CipherAdapter ecdsa = new CipherAdapter(new EdDsaSigner());
      ecdsa.setKey(key.ecdhKey);
      return ecdsa.verify(hash, signature);
    }
    RsaEngine rsa = new RsaEngine();
    rsa.setKey(key.rsaKey);
    return rsa.verifySignature(hash, "SHA-256", signature, true, "SHA-256", 32, true);
  }

  // device parameters (DD), parameters not available (DPNA) and warnings (SW) from history
  public String deviceInfo() {
    JsonWriter w = new JsonWriter(null, new Object());
    w.beginObject();
    w.writeNameToken("DV", "1.0", 2);
    String[] sections = {"DD", "DPNA"};
    for (int s = 0; s < sections.length; s++) {
      w.writeName(sections[s]);
      w.beginObject();
      for (StringOption option : history) {
        if (option.minLength == s) {
          w.writeNameToken(option.getKey(), option.getValue(), 2);
        }
      }
      w.endObject();
    }
    w.writeName("SW");
    w.beginArray();
    for (StringOption option : history) {
      if (option.minLength == 2) {
        w.writeValue(option.getKey(), 2);
      }
    }
    w.endArray();
    w.endObject();
    return w.getOutput();
  }

  // JWE for the directory server: RSA-OAEP-256 for an RSA key, ECDH-ES for an EC key
  public String encryptForDs(String plain) throws CodecException {
    try {
      KeyMaterial key = KeyCodec2.entryKey(keyManager);
      if (key.keyType == 1) {
        byte[] cek = RandomBytes.randomBytes(32);
        RsaEngine rsa = new RsaEngine();
        rsa.setKey(key.rsaKey);
        return encrypt("{\"alg\":\"RSA-OAEP-256\",\"enc\":\"" + ENC + "\"}", rsa.encodeBlock(cek, true, null, "SHA-256", "SHA-256"), cek, plain.getBytes(StandardCharsets.UTF_8));
      }
      EdxKey pair = newEcKeyPair();
      byte[] cek = agree(pair, key.ecdhKey, ENC, new byte[0]);
      String header = "{\"alg\":\"ECDH-ES\",\"enc\":\"" + ENC + "\",\"epk\":" + jwk(pair) + "}";
      return encrypt(header, new byte[0], cek, plain.getBytes(StandardCharsets.UTF_8));
    } catch (CryptoException e) {
      throw new CodecException(e, 605, "Device data encryption failed: " + e.getMessage());
    }
  }

  // a new P-256 key pair: privateSeed d, publicKey x, sharedSecret y
  public static EdxKey newEcKeyPair() throws CodecException {
    try {
      CipherAdapter generator = new CipherAdapter(new EdDsaSigner());
      generator.setCount(0);
      return generator.getKey(true);
    } catch (CryptoException e) {
      throw new CodecException(e, 606, "EC key generation failed: " + e.getMessage());
    }
  }

  // ECDH with the Concat KDF (NIST SP 800-56A, RFC 7518 4.6.2) for a 256-bit key; PartyUInfo empty
  public static byte[] agree(EdxKey own, EdxKey peer, String algorithmId, byte[] partyVInfo) throws CryptoException {
    CipherAdapter adapter = new CipherAdapter(new EdDsaSigner());
    adapter.setKey(own);
    byte[] alg = algorithmId.getBytes(StandardCharsets.US_ASCII);
    return adapter.deriveKey(peer, "SHA-256", new ByteBuffer().append(HeaderEncoder.intToBytes(alg.length, 4)).append(alg).toBytes(), new byte[4],
        new ByteBuffer().append(HeaderEncoder.intToBytes(partyVInfo.length, 4)).append(partyVInfo).toBytes(), HeaderEncoder.intToBytes(256, 4), null);
  }

  // JWE compact serialization with A128CBC-HS256 (RFC 7518 5.2.3)
  public static String encrypt(String header, byte[] encryptedKey, byte[] cek, byte[] plain) throws CodecException {
    try {
      String aad = b64u(header.getBytes(StandardCharsets.UTF_8));
      byte[] iv = RandomBytes.randomBytes(16);
      byte[] cipherText = aesCbc(true, cek, iv, plain);
      return aad + "." + b64u(encryptedKey) + "." + b64u(iv) + "." + b64u(cipherText) + "." + b64u(tag(cek, aad, iv, cipherText));
    } catch (Exception e) {
      throw new CodecException(e, 605, "JWE encryption failed: " + e.getMessage());
    }
  }

  public static byte[] decrypt(String jwe, byte[] cek) throws CodecException {
    try {
      String[] part = jwe.split("\\.");
      byte[] iv = fromB64u(part[2]);
      byte[] cipherText = fromB64u(part[3]);
      if (!MessageDigest.isEqual(tag(cek, part[0], iv, cipherText), fromB64u(part[4]))) {
        throw new CryptoException("authentication tag does not match");
      }
      return aesCbc(false, cek, iv, cipherText);
    } catch (Exception e) {
      throw new CodecException(e, 1302, "CRes decryption failed: " + e.getMessage());
    }
  }

  // AES-128-CBC with PKCS#7 padding under the second half of the key
  public static byte[] aesCbc(boolean encrypt, byte[] cek, byte[] iv, byte[] data) throws Exception {
    CipherFactory aes = new CipherFactory();
    aes.padding = 2;
    aes.setKey(Arrays.copyOfRange(cek, 16, 32));
    aes.setIv(iv);
    return (encrypt ? aes.createEncryptor() : aes.createDecryptor()).doFinal(data, 0, data.length);
  }

  public static byte[] tag(byte[] cek, String aad, byte[] iv, byte[] cipherText) throws CryptoException {
    byte[] a = aad.getBytes(StandardCharsets.US_ASCII);
    ByteBuffer in = new ByteBuffer();
    in.append(a).append(iv).append(cipherText).append(new byte[4]).append(HeaderEncoder.intToBytes(a.length * 8, 4));
    return Arrays.copyOf(hmac(Arrays.copyOf(cek, 16), in.toBytes()), 16);
  }

  public static byte[] hmac(byte[] key, byte[] data) throws CryptoException {
    CipherHandleB mac = RandomBytes.newMacEngine("HmacSHA256");
    mac.setData(key);
    return mac.processAll(data);
  }

  public static String b64u(byte[] data) {
    return HeaderEncoder.toStringDefault(HeaderEncoder.encodeBytesWithMode(14, data));
  }

  public static byte[] fromB64u(String text) {
    return HeaderEncoder.encodeWithMode(14, HeaderEncoder.getBytesDefault(text));
  }

  public static String jwk(EdxKey key) {
    JsonWriter w = new JsonWriter(null, new Object());
    writeJwk(w, key);
    return w.getOutput();
  }

  public static void writeJwk(JsonWriter w, EdxKey key) {
    w.beginObject();
    w.writeNameToken("kty", "EC", 2);
    w.writeNameToken("crv", "P-256", 2);
    w.writeNameToken("x", b64u(EdxKey.fitLength(key.publicKey, 32)), 2);
    w.writeNameToken("y", b64u(EdxKey.fitLength(key.sharedSecret, 32)), 2);
    w.endObject();
  }

  public static EdxKey ecKey(JsonWriter r, String jwk) throws CodecException {
    EdxKey key = new EdxKey();
    key.publicKey = fromB64u(required(r, jwk + ".x", 604));
    key.sharedSecret = fromB64u(required(r, jwk + ".y", 604));
    return key;
  }

  // keyed digest of the stored session values
  public String sign(String data) throws CodecException {
    try {
      return HeaderEncoder.encodeBase64String(hmac(("3DS SDK " + referenceNumber).getBytes(StandardCharsets.UTF_8), data.getBytes(StandardCharsets.UTF_8)));
    } catch (CryptoException e) {
      throw new CodecException(e, 606, e.getMessage());
    }
  }

  public void log(int level, String message) {
    if (listener != null && level <= logLevel) {
      listener.fireLog(level, message, level > 1 ? "Error" : "Info");
    }
  }

  public void fireDataPacketIn(byte[] data) {
    if (listener != null) {
      listener.fireDataPacketIn(data);
    }
  }

  public void fireDataPacketOut(byte[] data) {
    if (listener != null) {
      listener.fireDataPacketOut(data);
    }
  }

  @Override
  public void onResult(int code, String message) {
    if (listener != null) {
      listener.fireError(code, message);
    }
  }
}
