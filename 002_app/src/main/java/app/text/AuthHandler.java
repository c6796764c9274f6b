package app.text;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM proxy authentication (MS-NLMP, NTLMv2): the negotiate token first, then the
 * authenticate token answering the proxy's challenge. Negotiate takes the same tokens.
 */
public class AuthHandler {

	public static final byte[] SIGNATURE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};
	// UNICODE | OEM | REQUEST_TARGET | NTLM | ALWAYS_SIGN | EXTENDED_SESSIONSECURITY
	public static final int FLAGS = 0x00088207;

	public String userName = "";
	public String passwordValue = "";
	public String proxyPass = "";
	public boolean tlsFlag = false;
	public boolean sendTls = false;
	public boolean sendSecure = true;
	public KeyStoreEntry certSource = null;
	public StringBuilder applicationProtocols = new StringBuilder();
	public String header = "";

	public AuthHandler( boolean server, boolean implicitTls, boolean clientAuth) {
	}

	// The last token sent, as the header value.
	public String getHeader() {
		return this.header;
	}

	/**
	 * Builds the next token: the negotiate message when there is no challenge yet, else the
	 * authenticate message for the challenge. The login may be DOMAIN\\user.
	 */
	public byte[] buildResponse( String scheme, String login, String workstation, String password, String target, byte[] challenge) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( SIGNATURE);
		if ( challenge == null || challenge.length < 32) {
			writeInt( out, 1);
			writeInt( out, FLAGS);
			out.write( new byte[ 16]);
			this.applicationProtocols.append( scheme).append( " negotiate to ").append( target).append( "\r\n");
		} else {
			byte[] serverChallenge = HeaderEncoder.copyRange( challenge, 24, 8);
			byte[] targetInfo = new byte[ 0];
			if ( challenge.length >= 48) {
				int length = challenge[ 40] & 255 | ( challenge[ 41] & 255) << 8;
				int offset = challenge[ 44] & 255 | ( challenge[ 45] & 255) << 8;
				targetInfo = HeaderEncoder.copyRange( challenge, offset, length);
			}

			String domain = "";
			String user = login == null ? "" : login;
			int slash = user.indexOf( '\\');
			if ( slash >= 0) {
				domain = user.substring( 0, slash);
				user = user.substring( slash + 1);
			}

			Md4Digest md4 = new Md4Digest();
			byte[] secret = unicode( password == null ? "" : password);
			md4.update( secret, 0, secret.length);
			byte[] ntowf = hmac( md4.finish(), unicode( user.toUpperCase() + domain));
			byte[] clientChallenge = RandomBytes.randomBytes( 8);
			// FILETIME: 100 ns intervals since 1601
			long time = ( System.currentTimeMillis() + 11644473600000L) * 10000L;
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			writeInt( blob, 0x0101);
			writeInt( blob, 0);
			writeInt( blob, ( int) time);
			writeInt( blob, ( int) ( time >>> 32));
			blob.write( clientChallenge);
			writeInt( blob, 0);
			blob.write( targetInfo);
			writeInt( blob, 0);
			byte[] blobBytes = blob.toByteArray();
			byte[] proof = hmac( ntowf, HeaderEncoder.concatBytes( serverChallenge, blobBytes));
			byte[] nt = HeaderEncoder.concatBytes( proof, blobBytes);
			byte[] lm = HeaderEncoder.concatBytes( hmac( ntowf, HeaderEncoder.concatBytes( serverChallenge, clientChallenge)), clientChallenge);
			byte[][] fields = { lm, nt, unicode( domain), unicode( user), unicode( workstation == null ? "" : workstation), new byte[ 0]};
			writeInt( out, 3);
			int offset = 64;
			for ( int i = 0; i < fields.length; i++) {
				writeShort( out, fields[ i].length);
				writeShort( out, fields[ i].length);
				writeInt( out, offset);
				offset += fields[ i].length;
			}

			writeInt( out, FLAGS);
			for ( int i = 0; i < fields.length; i++) {
				out.write( fields[ i]);
			}

			this.applicationProtocols.append( scheme).append( " authenticate ").append( domain).append( '\\').append( user).append( "\r\n");
		}

		byte[] token = out.toByteArray();
		this.header = scheme + " " + HeaderEncoder.toUtf8String( HeaderEncoder.encodeBase64Range( token, 0, token.length, false));
		return token;
	}

	public static byte[] unicode( String text) {
		return text.getBytes( StandardCharsets.UTF_16LE);
	}

	public static byte[] hmac( byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance( "HmacMD5");
		mac.init( new SecretKeySpec( key, "HmacMD5"));
		return mac.doFinal( data);
	}

	public static void writeShort( ByteArrayOutputStream out, int value) {
		out.write( value);
		out.write( value >>> 8);
	}

	public static void writeInt( ByteArrayOutputStream out, int value) {
		writeShort( out, value);
		writeShort( out, value >>> 16);
	}
}
