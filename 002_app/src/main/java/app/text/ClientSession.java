package app.text;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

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
  public KeyPair ephemeral = null;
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
      return ephemeral == null ? "" : jwk((ECPublicKey) ephemeral.getPublic());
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
    try {
      JSONObject ares = new JSONObject(authResponse);
      acsTransId = ares.optString("acsTransID");
      serverTransId = ares.optString("threeDSServerTransID");
      checkSignedContent(ares.getString("acsSignedContent"));
    } catch (JSONException e) {
      throw new CodecException(e, 601, "Invalid authentication response: " + e.getMessage());
    }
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
    writeJwk(w, (ECPublicKey) ephemeral.getPublic());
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
    JSONObject cres = exchange(request(cancel ? "01" : null));
    cancel = false;
    dataEntry.setValue(cres.optString("acsUiType"));
    infoHeader.setValue(cres.optString("challengeInfoHeader"));
    infoText.setValue(cres.optString("challengeInfoText"));
    warningFlag.setValue(cres.optString("challengeInfoTextIndicator"));
    infoLabel.setValue(cres.optString("challengeInfoLabel"));
    continueLabel.setValue(cres.optString("oobContinueLabel"));
    submitLabel.setValue(cres.optString("submitAuthenticationLabel"));
    resendLabel.setValue(cres.optString("resendInformationLabel"));
    accountField.setValue(cres.optString("whyInfoLabel"));
    whyInfoText.setValue(cres.optString("whyInfoText"));
    merchantField.setValue(cres.optString("expandInfoLabel"));
    expandableInfoText.setValue(cres.optString("expandInfoText"));
    authField.setValue(cres.optString("whitelistingInfoText"));
    sdkVersionField.setValue(cres.optString("challengeAddInfo"));
    completionStatus.setValue(cres.optString("transStatus"));
    completeDirectly = "Y".equals(cres.optString("challengeCompletionInd"));
    htmlSource.setValue(fromBase64Url(cres.optString("acsHTML")));
    pendingHtml.setValue(fromBase64Url(cres.optString("acsHTMLRefresh")));
    setImages(cres.optJSONObject("psImage"), primaryId, secondaryId, tertiaryId);
    setImages(cres.optJSONObject("issuerImage"), altPrimary, altSecondary, altTertiary);
    detailRows.clear();
    JSONArray select = cres.optJSONArray("challengeSelectInfo");
    for (int i = 0; select != null && i < select.length(); i++) {
      JSONObject item = select.optJSONObject(i);
      for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
        String key = keys.next();
        detailRows.add(new KeyValueRecord(key, item.optString(key)));
      }
    }
  }

  public static void setImages(JSONObject image, TextBuffer medium, TextBuffer high, TextBuffer extraHigh) {
    medium.setValue(image == null ? "" : image.optString("medium"));
    high.setValue(image == null ? "" : image.optString("high"));
    extraHigh.setValue(image == null ? "" : image.optString("extraHigh"));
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

  public JSONObject exchange(String creq) throws CodecException {
    byte[] plain = creq.getBytes(StandardCharsets.UTF_8);
    fireDataPacketOut(plain);
    log(1, "Sending CReq " + counter + " to " + acsUrl);
    String header = "{\"alg\":\"dir\",\"enc\":\"" + ENC + "\",\"kid\":" + JSONObject.quote(acsTransId) + "}";
    errorCode = errorDescription = errorDetail = "";
    try {
      return receive(post(encrypt(header, new byte[0], sessionKey, plain)).trim());
    } catch (CodecException e) {
      if (e.errorCode > 1000 && errorCode.length() == 0) {
        errorCode = String.valueOf(e.errorCode - 1000);
        errorDescription = e.getMessage();
      }
      throw e;
    }
  }

  // a CRes (JWE) or an EMV Error message (plain JSON) from the ACS
  public JSONObject receive(String reply) throws CodecException {
    try {
      String json = reply.startsWith("{") ? reply : new String(decrypt(reply, sessionKey), StandardCharsets.UTF_8);
      fireDataPacketIn(json.getBytes(StandardCharsets.UTF_8));
      JSONObject res = new JSONObject(json);
      if ("Erro".equals(res.optString("messageType"))) {
        errorCode = res.optString("errorCode");
        errorDescription = res.optString("errorDescription");
        errorDetail = res.optString("errorDetail");
        throw new CodecException(1000 + Integer.parseInt(errorCode), errorDescription);
      }
      if (!"CRes".equals(res.optString("messageType"))) {
        throw new CodecException(1101, "Message received is not a CRes: " + res.optString("messageType"));
      }
      if (Integer.parseInt(res.optString("acsCounterAtoS", "-1")) != counter) {
        throw new CodecException(1302, "acsCounterAtoS does not match sdkCounterStoA");
      }
      counter++;
      return res;
    } catch (JSONException | NumberFormatException e) {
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
      ByteBuffer request = new ByteBuffer().append("POST " + url.getFile() + " HTTP/1.1\r\nHost: " + url.getAuthority()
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
          if (head != null && (length >= 0 && answer.length >= head.length() + 4 + length || !http.isLoggedIn()) || head == null && !http.isLoggedIn()) {
            break;
          }
          HttpUtils.waitFor(reply, 20);
        }
      }
      if (http.isLoggedIn()) {
        http.updateSession(false);
      }
      if (head == null) {
        throw new IOException("No HTTP response from " + url.getHost());
      }
      log(1, "ACS answered " + head.substring(0, Math.max(0, head.indexOf("\r\n"))));
      int from = head.length() + 4;
      return new String(answer, from, length >= 0 ? Math.min(length, answer.length - from) : answer.length - from, StandardCharsets.UTF_8);
    } catch (IOException | CodecException | NumberFormatException e) {
      throw new CodecException(e, 700, CodecException.messageOf(e));
    }
  }

  // acsSignedContent: JWS (PS256 or ES256) with an x5c chain to a directory server CA
  public void checkSignedContent(String jws) throws CodecException {
    try {
      String[] part = jws.trim().split("\\.");
      JSONObject header = new JSONObject(new String(fromB64u(part[0]), StandardCharsets.UTF_8));
      JSONArray x5c = header.getJSONArray("x5c");
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      List<X509Certificate> chain = new ArrayList<X509Certificate>();
      for (int i = 0; i < x5c.length(); i++) {
        chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(x5c.getString(i)))));
      }
      Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
      for (KeyStoreEntry ca : sharedDictList) {
        anchors.add(new TrustAnchor(certificateOf(ca.storeTypeBytes), null));
      }
      PKIXParameters params = new PKIXParameters(anchors);
      params.setRevocationEnabled(false);
      CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(chain), params);
      Signature verifier;
      if ("ES256".equals(header.optString("alg"))) {
        verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
      } else {
        verifier = Signature.getInstance("RSASSA-PSS");
        verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
      }
      verifier.initVerify(chain.get(0).getPublicKey());
      verifier.update((part[0] + "." + part[1]).getBytes(StandardCharsets.US_ASCII));
      if (!verifier.verify(fromB64u(part[2]))) {
        throw new GeneralSecurityException("signature does not match");
      }
      JSONObject content = new JSONObject(new String(fromB64u(part[1]), StandardCharsets.UTF_8));
      acsUrl = content.getString("acsURL");
      byte[] z = ecdh(ephemeral.getPrivate(), ecKey(content.getJSONObject("acsEphemPubKey")));
      sessionKey = concatKdf(z, "", referenceNumber.getBytes(StandardCharsets.UTF_8));
      counter = 0;
      log(1, "acsSignedContent verified; ACS URL " + acsUrl);
    } catch (GeneralSecurityException | CryptoException | JSONException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      throw new CodecException(e, 604, "acsSignedContent not valid: " + e.getMessage());
    }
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
      PublicKey key = publicKeyOf(keyManager.storeTypeBytes);
      if (key instanceof RSAPublicKey) {
        byte[] cek = new byte[32];
        new SecureRandom().nextBytes(cek);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return encrypt("{\"alg\":\"RSA-OAEP-256\",\"enc\":\"" + ENC + "\"}", rsa.doFinal(cek), cek, plain.getBytes(StandardCharsets.UTF_8));
      }
      KeyPair pair = newEcKeyPair();
      byte[] cek = concatKdf(ecdh(pair.getPrivate(), key), ENC, new byte[0]);
      String header = "{\"alg\":\"ECDH-ES\",\"enc\":\"" + ENC + "\",\"epk\":" + jwk((ECPublicKey) pair.getPublic()) + "}";
      return encrypt(header, new byte[0], cek, plain.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException | CryptoException e) {
      throw new CodecException(e, 605, "Device data encryption failed: " + e.getMessage());
    }
  }

  // a PEM or DER certificate, or a PEM or DER SubjectPublicKeyInfo
  public static PublicKey publicKeyOf(byte[] data) throws GeneralSecurityException {
    try {
      return certificateOf(data).getPublicKey();
    } catch (CertificateException e) {
      X509EncodedKeySpec spec = new X509EncodedKeySpec(der(data));
      try {
        return KeyFactory.getInstance("RSA").generatePublic(spec);
      } catch (InvalidKeySpecException ex) {
        return KeyFactory.getInstance("EC").generatePublic(spec);
      }
    }
  }

  public static X509Certificate certificateOf(byte[] data) throws GeneralSecurityException {
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der(data)));
  }

  // the DER inside PEM armour; PEM lines may be joined (NameResolver splits CA lists at the END line)
  public static byte[] der(byte[] data) {
    String text = new String(data, StandardCharsets.ISO_8859_1);
    return text.contains("-----") ? Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", "")) : data;
  }

  public static KeyPair newEcKeyPair() throws CodecException {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      return generator.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new CodecException(e, 606, "EC key generation failed: " + e.getMessage());
    }
  }

  public static byte[] ecdh(PrivateKey own, PublicKey peer) throws GeneralSecurityException {
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(own);
    agreement.doPhase(peer, true);
    return agreement.generateSecret();
  }

  // Concat KDF (NIST SP 800-56A, RFC 7518 4.6.2) for a 256-bit key; PartyUInfo empty
  public static byte[] concatKdf(byte[] z, String algorithmId, byte[] partyVInfo) throws CryptoException {
    byte[] alg = algorithmId.getBytes(StandardCharsets.US_ASCII);
    ByteBuffer in = new ByteBuffer();
    in.append(HeaderEncoder.intToBytes(1, 4)).append(z).append(HeaderEncoder.intToBytes(alg.length, 4)).append(alg).append(new byte[4]);
    in.append(HeaderEncoder.intToBytes(partyVInfo.length, 4)).append(partyVInfo).append(HeaderEncoder.intToBytes(256, 4));
    return new Sha256Digest().processAll(in.toBytes());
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
        throw new GeneralSecurityException("authentication tag does not match");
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
    ByteBuffer out = new ByteBuffer();
    StringDecoder.writeDeflated(data, 0, data.length, out);
    return out.toText();
  }

  public static byte[] fromB64u(String text) {
    ByteBuffer out = new ByteBuffer();
    StringDecoder.writeDeflatedString(text, out);
    return out.toBytes();
  }

  public static String jwk(ECPublicKey key) {
    JsonWriter w = new JsonWriter(null, new Object());
    writeJwk(w, key);
    return w.getOutput();
  }

  public static void writeJwk(JsonWriter w, ECPublicKey key) {
    w.beginObject();
    w.writeNameToken("kty", "EC", 2);
    w.writeNameToken("crv", "P-256", 2);
    w.writeNameToken("x", b64u(fixed(key.getW().getAffineX())), 2);
    w.writeNameToken("y", b64u(fixed(key.getW().getAffineY())), 2);
    w.endObject();
  }

  public static byte[] fixed(BigInteger value) {
    byte[] bytes = value.toByteArray();
    byte[] out = new byte[32];
    int n = Math.min(32, bytes.length);
    System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
    return out;
  }

  public ECPublicKey ecKey(JSONObject jwk) throws GeneralSecurityException, JSONException {
    ECPoint point = new ECPoint(new BigInteger(1, fromB64u(jwk.getString("x"))), new BigInteger(1, fromB64u(jwk.getString("y"))));
    return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, ((ECPublicKey) ephemeral.getPublic()).getParams()));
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
