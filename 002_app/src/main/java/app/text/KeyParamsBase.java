/*
 * Abstract base that holds a key type code and a private/public key pair, and gives subclasses a
 * helper that creates a java.security KeyFactory.
 */
package app.text;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

public abstract class KeyParamsBase
{
	public int keyType 								= 0;
	public PrivateKey privateKey 					= null;
	public PublicKey publicKey 						= null;
	
	
	public abstract int getKeySize() ;

	// Nothing is cached beside the key objects, which stay loaded.
	public void reset() {
	}
	
	public static KeyFactory createKeyFactory(String keyType, String algorithmProvider) throws Exception
	{
		// In secure mode the caller's provider is ignored and the provider is forced to
		// ProtocolRegistry.SCHEME_DEFAULT; a null or empty provider means the default provider
		// lookup.
		if (SdkStreamBase.secure )
			algorithmProvider = ProtocolRegistry.SCHEME_DEFAULT;
		return algorithmProvider == null || algorithmProvider.length() == 0 ?
				KeyFactory.getInstance(keyType) :
				KeyFactory.getInstance(keyType, algorithmProvider);
	}

}
