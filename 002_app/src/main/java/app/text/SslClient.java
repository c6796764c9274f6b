/*
 * Client-side TLS support over an existing socket. startClient builds an SSLContext on demand:
 * connect provides a key manager backed by sslParams, and open wraps the platform's default trust
 * managers. It then layers an SSLSocket over the socket and, when a still-valid session is given,
 * puts that session into the context's session cache by reflection. applyCipherSuites limits the
 * socket's enabled protocols to those chosen by bits of maxPacketSize. ValidatingTrustManager
 * turns each certificate check into a status text and an allow flag that event handlers can
 * override. Key callbacks read sslParams under the shared lock.
 */
package app.text;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SslClient extends SslConnection
{
	
	
	
	/**
	 * Filled by open; startClient calls open only while this is null, so the wrappers are reused
	 * across connections.
	 */
	public X509TrustManager[] trustManagers;
	public KeyManager[] keyManagers;
	public SSLContext sslContext;

	/**
	 * protocol and enabledProtocol start as the platform's default trust manager algorithm; if
	 * that lookup fails they keep their inherited values.
	 */
	public SslClient(SystemPropertyReader parent, Object lock) throws Exception {
		super(parent, lock);
		try
		{
			protocol = TrustManagerFactory.getDefaultAlgorithm();
			enabledProtocol = protocol;
			
		}
		catch (Exception e) {}
		// Failures here are ignored, so construction still succeeds when no SSLContext exists for
		// serverName.
		try {SSLContext.getInstance(serverName).init(null, null, null);}
		catch (Exception e) {}
	}
	
	@Override
	public void connect() 
	{

		// Without sslParams no key manager is installed, so the handshake offers no client
		// certificate; startClient calls this again whenever keyManagers is still null.
		if (sslParams != null)
			keyManagers = new X509KeyManager[] {new KeyManagerAdapter()};
		else
			keyManagers = null;
	}
	
	@Override
	public void open() throws CodecException
	{
		try
		{
			// Cleared first so a failed build leaves null, and the next startClient tries again
			// instead of using a partial array.
			trustManagers = null;
			// enabledProtocol is the trust manager algorithm; peerName, when non-empty, selects
			// the provider.
			TrustManagerFactory tmf = peerName.length() == 0 ?
				TrustManagerFactory.getInstance(enabledProtocol) :
				TrustManagerFactory.getInstance(enabledProtocol, peerName) ;

			// A null KeyStore makes the factory load the platform's default trust material.
			tmf.init((KeyStore)null);
			
			TrustManager[] tMgr = tmf.getTrustManagers();
			trustManagers = new X509TrustManager[tMgr.length];
			for (int a=0;a<tMgr.length;a++)
			{
				// The cast to X509TrustManager throws for any other kind of manager; that is
				// caught below and wrapped in a CodecException.
				trustManagers[a] = new ValidatingTrustManager((X509TrustManager)tMgr[a]);
			}
		}
		catch (Exception e)
		{
			throw new CodecException(e);
		}
	}
	

	
	@Override
	public void disconnect() 
	{
		// Dropping the context makes the next startClient create and initialise a new one.
		sslContext = null;
	}
	
	/**
	 * X509KeyManager that always answers with the single key and chain held in sslParams, whatever
	 * alias is asked for.
	 */
	public class KeyManagerAdapter implements X509KeyManager
	{
		@Override
		public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
				Socket socket) 
		{
			synchronized (lock)
			{
				if (sslParams == null)
					return null;
				String algorithm = sslParams.getAlgorithm();
				for (int a=0;a<keyTypes.length;a++)
				{
					// A suffix match chooses the alias: for example, algorithm "SHA256withRSA"
					// with offered key types {"EC", "RSA"} matches on "RSA".
					if (algorithm.endsWith(keyTypes[a]))
					{
						return sslParams.getAlias() ;
					}
				}

				return null;
			}
		}

		
		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers,
				Socket socket) 
		{
			synchronized (lock)
			{
				// Server selection matches on sslParams.getKeyName rather than getAlgorithm,
				// unlike the client path.
				if (sslParams != null && sslParams.getKeyName().endsWith(keyType))
					return sslParams.getAlias() ;
				else
					return null;
			}
		}
		
		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) 
		{
			return null;
		}
		
		@Override
		public PrivateKey getPrivateKey(String alias) 
		{
			try
			{
				// Failures are recorded with setError and null is returned, because this callback
				// cannot throw checked exceptions.
				return sslParams == null ? null : sslParams.getPrivateKey();
			}
			catch (Exception e)
			{
				setError(new CodecException(e));
				return null;
			}
		}
		
		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) 
		{
			return null;
		}
		
		@Override
		public X509Certificate[] getCertificateChain(String alias) 
		{
			try
			{
				Certificate[] certs = sslParams == null ? null : sslParams.getCertificateChain();
				// A missing chain gives an empty array, not null; an entry that is not an
				// X509Certificate throws on the cast and is recorded as an error.
				X509Certificate[] retCerts = new X509Certificate[certs == null ? 0 : certs.length];
				for (int a=0;a<retCerts.length;a++)
					retCerts[a] = (X509Certificate)certs[a];
				return retCerts;
			}
			catch (Exception e)
			{
				setError(new CodecException(e));
				return null;
			}
		}

	}
	

	
	@Override
	public Object getSocketInfo()
	{
		return sslContext;
	}

	@Override
	public void setSocketInfo(Object socketInfo)
	{
		// The cast requires an SSLContext; any other object throws ClassCastException.
		this.sslContext = (SSLContext)socketInfo;
	}

	@Override
	public void applyCipherSuites(boolean server)
	{
		super.applyCipherSuites(server);
		
		// Candidates are the protocol names the socket supports. BIT_MASKS and CIPHER_SUFFIXES are
		// parallel arrays indexed by a.
		String[] existingSuites = sslSocket.getSupportedProtocols();
		Vector activeSuites = new Vector();
		StringBuilder suiteList = new StringBuilder();
		for (int a=0;a<BIT_MASKS.length;a++)
		{

			// For example, if maxPacketSize has the bits of entries 0 and 2 and the socket
			// supports only entry 2's name, entry 2 is enabled and a status reports that entry 0
			// is unsupported.
			if ((maxPacketSize & BIT_MASKS[a]) != 0)
			{	
				// len is the list length before the search; if it is unchanged afterwards, no
				// supported name matched.
				int len = suiteList.length();
				for (int b=0;b<existingSuites.length;b++)
				{
					
					if (CIPHER_SUFFIXES[a].equals(existingSuites[b]))
					{	
						activeSuites.addElement(CIPHER_SUFFIXES[a]);
						suiteList.append(suiteList.length() > 0 ? MessageBuilder.newBuilder("; ")
								      												.append(CIPHER_SUFFIXES[a])
							  													.toString() : CIPHER_SUFFIXES[a]);
						break;
					}
				}
				
				if (len == suiteList.length())
				{	
					fireSSLStatus( CIPHER_SUFFIXES[a] +
							 StringPool.formatTriple3(328, 37, 24)
							 );
				}
			}
		}
		
		// If nothing matched, an error is recorded and the method returns without calling
		// setEnabledProtocols, so the socket's protocols stay as they were.
		if (suiteList.length() == 0)
		{
			Exception e = new Exception(
							StringPool.formatTriple3(365, 73, 86)
							);
			setError(e);
			fireSSLStatus(e.getMessage());
			return;
		}
		else
		{
			fireSSLStatus(   StringPool.formatTriple3(438, 30, 7)  + 
							 suiteList.toString()                + 
							 "]"
							 );
		}
		sslSocket.setEnabledProtocols((String[])activeSuites.toArray(new String[activeSuites.size()]));
	}

	@Override
	public void startClient(Socket socket, String host, boolean checkHostname, Object session, boolean autoclose) throws CodecException
	{
		try
		{	
			if (session != null)
			{
				if (session instanceof SSLSession)
				{
					SSLSession sslSession = (SSLSession) session;
					// An invalid session is dropped, so a fresh handshake follows.
					if (!sslSession.isValid())
					{
						session = null;
						fireSSLStatus(StringPool.formatTriple3(0, 69, 106));
					}
					else if (!checkHostname)
					{
						SocketAddress remoteAddr = socket.getRemoteSocketAddress();
						if (remoteAddr instanceof InetSocketAddress)
						{	
							String sessionHostName = ((InetSocketAddress) remoteAddr).getHostName();
							if (sessionHostName == null || sessionHostName.length()==0)
								sessionHostName = ((InetSocketAddress) remoteAddr).getAddress().getHostAddress();
							if (sessionHostName == null)
								sessionHostName = "";
							if (!sessionHostName.equals(sslSession.getPeerHost()))
							{	
								session = null;
								fireSSLStatus(  StringPool.formatTriple3(69, 67, 108) + 
												sslSession.getPeerHost()                      + 
												StringPool.formatTriple3(136, 31, 124)          +
												sessionHostName                               + 
												"\""
												);
							}
						}
					}
					
				}
			}
			// Create and initialize a new SSL context
			if (session == null || sslContext == null)
			{
			    sslContext = message.length() == 0  ||message.equals("*") ?
			    		 SSLContext.getInstance(serverName) :
			            SSLContext.getInstance(serverName, message);
			    
			    // Key and trust managers are built lazily, at most once while their fields stay
			    // set.
			    if (keyManagers == null)
			    	connect();
			    if (trustManagers == null)
			    	open();
				sslContext.init(keyManagers, trustManagers, null);
			}
			
			// A blank host falls back to the socket's IP address.
			if (host == null || host.trim().length() == 0)
				host = socket.getInetAddress().getHostAddress();	

			// Socket.getPort returns the remote port of the connected socket; it is passed as the
			// SSL socket's port.
			int localport = socket.getPort();
			fireSSLStatus(StringPool.formatTriple3(167, 20, 67));
			
			// The SSL socket is layered over the connected socket; autoclose decides whether
			// closing it also closes that socket.
			sslSocket = (SSLSocket)sslContext.getSocketFactory().createSocket(socket, host, localport, autoclose);
			
			if (session != null)
			{	
				if (session instanceof SSLSession)
				{
					SSLSession sess = (SSLSession) session;
					try
					{
						SSLSessionContext sessionCtx = sess.getSessionContext();
						// The session is stored under two keys, IP with port and lowercased host
						// name with port, so a lookup by either form can find it for resumption.
						sessionCtx.setSessionCacheSize(100);
						// Reflectively store the session in the context's cache under address and host name keys
						Field f_cache = sessionCtx.getClass().getDeclaredField(StringPool.formatTriple3(187, 20, 22));
						f_cache.setAccessible(true);
						Object cache = f_cache.get(sessionCtx);
						Method m_put = cache.getClass().getDeclaredMethod(StringPool.formatTriple3(207, 3, 117), new Class[]{Object.class, Object.class});
						m_put.setAccessible(true);
						String ip = String.format(StringPool.formatTriple3(210, 5, 39), new Object[]{socket.getInetAddress().getHostAddress(), String.valueOf(socket.getPort())});
						String hostname = String.format(StringPool.formatTriple3(215, 5, 93), new Object[]{socket.getInetAddress().getHostName(), String.valueOf(socket.getPort())}).toLowerCase();
						m_put.invoke(cache, new Object[]{ip, sess});
						m_put.invoke(cache, new Object[]{hostname, sess});
					}
					catch (NoSuchFieldException e)
					{
						// Failures in this reflective step only fire a status; the SSL socket
						// already created is kept.
						fireSSLStatus(StringPool.formatTriple3(220, 79, 83));
					}
					catch (Exception e)
					{
						fireSSLStatus(  StringPool.formatTriple3(299, 29, 127) +
										e.getMessage()
										);
					}
						
					
				}
			}
		}
		catch (Exception e)
		{
			// Errors are recorded with setError instead of thrown here; throwPendingError runs
			// after both the success and failure paths.
			setError(new CodecException(e));
		}
		throwPendingError();
	}
	
	/**
	 * Wraps a platform trust manager so that each check result becomes a status text plus an allow
	 * flag that is passed to an event. The exception is thrown only if the flag is still false
	 * after the event.
	 */
	public class ValidatingTrustManager implements X509TrustManager
	{
		public X509TrustManager trustManager;
		public ValidatingTrustManager(X509TrustManager trustManager) 
		{
			this.trustManager = trustManager;
		}
		
		@Override
		public void checkServerTrusted(X509Certificate[] certs, String type) throws CertificateException 
		{
			checkCertificates(certs, type, true);
		}
		
		@Override
		public void checkClientTrusted(X509Certificate[] certs, String type) throws CertificateException 
		{
			checkCertificates(certs, type, false);
		}
		
		@Override
		public X509Certificate[] getAcceptedIssuers() 
		{
			return trustManager.getAcceptedIssuers();
		}
		
		public final void checkCertificates(X509Certificate[] certs, String type, boolean server) throws CertificateException
		{
			String checkText;
			// e holds the pending rejection; the later steps may clear it or set it before the
			// final decision.
			CertificateException e = null;
			try
			{
				if (server)
					trustManager.checkServerTrusted(certs, type);
				else
					trustManager.checkClientTrusted(certs, type);
				checkText = StringPool.formatTriple3(508, 36, 85);
			}
			catch (CertificateException evt)
			{
				e = evt;
				checkText = StringPool.formatTriple3(544, 50, 66) + e.getMessage() + "\"";
			}
			
			String hashText = "";
			String certName = "";
			String certIssuer = "";

			if (certs != null && certs.length > 0)
			{
				X509Certificate cert = (X509Certificate)certs[0];
				// A server leaf certificate equal to the configured sslCertificate is accepted
				// even when the platform rejected it.
				if (server && e != null && cert.equals(sslCertificate))
				{
					checkText = StringPool.formatTriple3(594, 34, 50);
					e = null;
				}
				
				hashText = getCertificateHash(cert);
				certName = cert.getSubjectDN().toString();
				certIssuer = cert.getIssuerDN().toString();

				// After a handshake, the whole chain, leaf included, is checked by
				// KeyCodec2.verifyChain: a result of 0 accepts, and anything else rejects even
				// when the platform accepted.
				if (handshakeDone)
				{
					Vector vChain = new Vector();
					for (int a=0;a<certs.length;a++)
					{
						vChain.add(getCertificateHash(certs[a]));
					}
					String[] certHash = new String[1];
					String[] certHashType = new String[1];	
					if (KeyCodec2.verifyChain(new KeyStoreEntry(7, hashText, "", "*"), vChain, "", "", 0, "", "", certHash, certHashType, true) == 0)
					{
						checkText = StringPool.formatTriple3(628, 13, 56);
						e = null;
					}
					else
					{
						checkText = StringPool.formatTriple3(641, 17, 72);
						e = new CertificateException(checkText) ;
					}
					
				}
				
				// A server chain still rejected gets one more check against sessionId, using only
				// the certificates after the leaf; a result of 0 clears the rejection.
				if (server && e != null && !HeaderEncoder.isEmptyString(sessionId))
				{
					Vector vChain = new Vector();
					for (int a=1;a<certs.length;a++)
					{
						vChain.add(getCertificateHash(certs[a]));
					}
					String[] certHash = new String[1];
					String[] certHashType = new String[1];	
					if (KeyCodec2.verifyChain(new KeyStoreEntry(7, hashText, "", "*"), vChain, sessionId, "", 0, "", "", certHash, certHashType, false) == 0)
					{
						checkText = StringPool.formatTriple3(658, 62, 10);
						e = null;
					}
					else
					{
						checkText = StringPool.formatTriple3(720, 75, 27);
					}
				}
				
				// For FTP parents with verification on, the hashes of the rest of the chain are
				// appended to hashText, separated by CRLF; the flag read depends on isNativeTls.
				if (parentConnection instanceof FtpConnection)
				{
					FtpConnection ftpConn = (FtpConnection)parentConnection;
					boolean verifyCert = ftpConn.isNativeTls() ? ftpConn.verifyCertValue : ftpConn.verifyCertFlag;
					if (verifyCert)
					{
						for (int a=1;a<certs.length;a++)
							hashText =   MessageBuilder.newBuilderWith(hashText, "\r\n")
														.append(getCertificateHash(certs[a])).toString();
					}
				}

			}
			
			boolean[] allow = new boolean[1];
			// The flag starts as the current verdict, and the fired event may flip it either way.
			allow[0] = e == null;
			if (server)
			{
				byte[] hashBytes = HeaderEncoder.getUtf8Bytes(hashText);
				clientCertificate = new KeyStoreEntry(hashBytes);
				fireSSLServerAuthentication(hashBytes, certName, certIssuer, checkText, allow);
			}
			else
			{
				fireCertificateCheck(HeaderEncoder.getUtf8Bytes(hashText), certName, certIssuer, checkText, allow);
			}
			if (!allow[0])
			{
				// If a handler vetoes a chain that passed, a new CertificateException is thrown,
				// because e is null in that case.
				if (e == null)
					e = new CertificateException(StringPool.formatTriple3(795, 30, 23));
				throw e;
			}
		}
		
	}
	
	
}
