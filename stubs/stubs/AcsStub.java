// Stand-in ACS (access control server), for tests only: an HTTP server (new AcsStub(true): HTTPS, with
// signingCert as its TLS certificate) on 127.0.0.1 (a free port) with its own test CA.
// authResponse() makes what a 3DS server hands the app for doChallenge
// (acsTransID, threeDSServerTransID, acsSignedContent: ES256 JWS with an x5c chain to caPem());
// each CReq is decrypted (ECDH-ES with the SDK ephemeral key, Concat KDF with the SDK reference
// number, A128CBC-HS256), answered by a small challenge of UI type uiType, and the CRes encrypted
// back; errorCode set answers with an EMV Error message. Java's own crypto only.
package stubs;

import static stubs.ThreeDsServerStub.b64u;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AcsStub {
  public final KeyPair caKeys = ThreeDsServerStub.ecKeyPair();
  public final X509Certificate caCert = ThreeDsServerStub.selfSigned("Test DS CA", caKeys);
  public final KeyPair signingKeys = ThreeDsServerStub.ecKeyPair();
  public final X509Certificate signingCert =
      ThreeDsServerStub.certificate("Test ACS", signingKeys.getPublic(), "Test DS CA", caKeys.getPrivate(), false);
  public final HttpServer server;
  public final String url;

  /** The code the text challenge accepts. */
  public volatile String textCode = "1234";
  /** UI type of the challenge: "01" text, "02" single select, "03" multi select, "04" OOB, "05" HTML. */
  public volatile String uiType = "01";
  /** When set, CReqs are answered with an EMV Error message with this error code (e.g. "203"). */
  public volatile String errorCode = null;
  /** Each CReq received, decrypted. */
  public final List<JSONObject> requests = new CopyOnWriteArrayList<JSONObject>();

  public String acsTransId = "";
  public String serverTransId = "";
  public String acsSignedContent = "";
  private byte[] key;

  public AcsStub() throws Exception {
    this(false);
  }

  public AcsStub(boolean https) throws Exception {
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    if (https) {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setKeyEntry("acs", signingKeys.getPrivate(), new char[0], new Certificate[] {signingCert, caCert});
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, new char[0]);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      HttpsServer secure = HttpsServer.create(address, 0);
      secure.setHttpsConfigurator(new HttpsConfigurator(context));
      server = secure;
    } else {
      server = HttpServer.create(address, 0);
    }
    server.createContext("/challenge", this::handle);
    server.start();
    url = (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/challenge";
  }

  public String caPem() throws Exception {
    return ThreeDsServerStub.pem(caCert);
  }

  public void stop() {
    server.stop(0);
  }

  /** Begins a transaction for the AReq's SDK ephemeral key (JWK) and reference number; returns the ARes JSON. */
  public synchronized String authResponse(String sdkEphemPubKey, String sdkReferenceNumber) throws Exception {
    KeyPair acsKeys = ThreeDsServerStub.ecKeyPair();
    JSONObject sdkKey = new JSONObject(sdkEphemPubKey);
    key = ThreeDsServerStub.concatKdf(ThreeDsServerStub.ecdh(acsKeys.getPrivate(), ThreeDsServerStub.ecKey(sdkKey)), "",
        sdkReferenceNumber.getBytes(StandardCharsets.UTF_8));
    acsTransId = UUID.randomUUID().toString();
    serverTransId = UUID.randomUUID().toString();
    JSONObject header = new JSONObject().put("alg", "ES256")
        .put("x5c", new JSONArray().put(Base64.getEncoder().encodeToString(signingCert.getEncoded())));
    JSONObject payload = new JSONObject().put("acsURL", url)
        .put("acsEphemPubKey", ThreeDsServerStub.jwk((ECPublicKey) acsKeys.getPublic())).put("sdkEphemPubKey", sdkKey);
    String input = b64u(header.toString().getBytes(StandardCharsets.UTF_8)) + "." + b64u(payload.toString().getBytes(StandardCharsets.UTF_8));
    Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
    signer.initSign(signingKeys.getPrivate());
    signer.update(input.getBytes(StandardCharsets.US_ASCII));
    acsSignedContent = input + "." + b64u(signer.sign());
    return new JSONObject().put("messageType", "ARes").put("transStatus", "C").put("acsTransID", acsTransId)
        .put("threeDSServerTransID", serverTransId).put("acsSignedContent", acsSignedContent).put("acsURL", url).toString();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String reply;
    try {
      reply = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new IOException(e);
    }
    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json" : "application/jose; charset=UTF-8");
    exchange.sendResponseHeaders(200, data.length);
    OutputStream out = exchange.getResponseBody();
    out.write(data);
    out.close();
  }

  private JSONObject error(String code, String description, String detail) throws Exception {
    return new JSONObject().put("messageType", "Erro").put("messageVersion", "2.1.0").put("acsTransID", acsTransId)
        .put("threeDSServerTransID", serverTransId).put("errorComponent", "A").put("errorCode", code)
        .put("errorDescription", description).put("errorDetail", detail).put("errorMessageType", "CReq");
  }

  private synchronized String answer(String jwe) throws Exception {
    JSONObject creq;
    try {
      creq = new JSONObject(new String(ThreeDsServerStub.decrypt(jwe, key), StandardCharsets.UTF_8));
    } catch (GeneralSecurityException | RuntimeException e) {
      return error("302", "Data decryption failure", String.valueOf(e)).toString();
    }
    requests.add(creq);
    if (errorCode != null) {
      return error(errorCode, "Stand-in ACS error", "error code set by the test").toString();
    }
    JSONObject cres = new JSONObject().put("messageType", "CRes").put("messageVersion", creq.optString("messageVersion"))
        .put("threeDSServerTransID", serverTransId).put("acsTransID", acsTransId).put("sdkTransID", creq.optString("sdkTransID"))
        .put("acsCounterAtoS", creq.optString("sdkCounterStoA")).put("challengeCompletionInd", "N");
    String entry = creq.optString("challengeDataEntry");
    boolean done;
    if (creq.has("challengeCancel")) {
      done = false;
      cres.put("challengeCompletionInd", "Y").put("transStatus", "N");
    } else if ("01".equals(uiType)) {
      done = textCode.equals(entry);
    } else if ("04".equals(uiType)) {
      done = creq.has("oobContinue");
    } else if ("05".equals(uiType)) {
      done = creq.has("challengeHTMLDataEntry");
    } else {
      done = entry.length() > 0;
    }
    if (done) {
      cres.put("challengeCompletionInd", "Y").put("transStatus", "Y");
    } else if (!creq.has("challengeCancel")) {
      screen(cres, creq.has("resendChallenge") ? "A new code was sent. Enter it below."
          : entry.length() > 0 ? "Wrong code. Please try again." : "Enter the code sent to your phone.");
    }
    String header = "{\"alg\":\"dir\",\"enc\":\"A128CBC-HS256\",\"kid\":\"" + acsTransId + "\"}";
    return ThreeDsServerStub.encrypt(header, new byte[0], key, cres.toString().getBytes(StandardCharsets.UTF_8));
  }

  private void screen(JSONObject cres, String text) throws Exception {
    cres.put("acsUiType", uiType).put("challengeInfoHeader", "Purchase authentication").put("challengeInfoText", text)
        .put("challengeInfoLabel", "Code").put("submitAuthenticationLabel", "Submit")
        .put("whyInfoLabel", "Why this step?").put("whyInfoText", "Your bank checks that it is you.");
    if ("01".equals(uiType)) {
      cres.put("resendInformationLabel", "Resend code");
    } else if ("02".equals(uiType)) {
      cres.put("challengeInfoText", "Where should the code go?").put("challengeSelectInfo",
          new JSONArray().put(new JSONObject().put("phone", "Phone **** 21")).put(new JSONObject().put("email", "Email a***@example.com")));
    } else if ("03".equals(uiType)) {
      cres.put("challengeInfoText", "Which did you buy last month?").put("challengeSelectInfo", new JSONArray()
          .put(new JSONObject().put("q1", "Groceries")).put(new JSONObject().put("q2", "Travel")).put(new JSONObject().put("q3", "Fuel")));
    } else if ("04".equals(uiType)) {
      cres.put("challengeInfoText", "Confirm the payment in your bank app, then tap Continue.").put("oobContinueLabel", "Continue");
    } else {
      String html = "<html><body><form action=\"https://emv3ds/challenge\" method=\"get\"><input name=\"code\"/>"
          + "<input type=\"submit\" value=\"Submit\"/></form></body></html>";
      cres.put("acsHTML", b64u(html.getBytes(StandardCharsets.UTF_8)));
    }
  }
}
