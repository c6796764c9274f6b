/*
 * Fills a caller's key buffer and IV buffer from one derived byte stream, built from secret, seed
 * and an iteration count under the named algorithm. When the algorithm text contains a marker
 * substring, the whole stream comes from RandomBytes.pbkdf2. Otherwise it comes from a
 * chained-digest loop on a CipherHandle. Either way the stream is split in order: the first
 * rawKey.length bytes go to rawKey and the next iv.length bytes go to iv.
 */
package app.text;

public class KeyDerivation2 
{
	
	public static byte[] EMPTY_BYTES = new byte[0];

    public String algorithm = StringTable.formatTriple2("", 0, 3, 101);
    public String secret = "";
    public byte[] seed = new byte[0];
    
    
    public void deriveBytes(
           int count,
           byte[] rawKey,
           byte[] iv,
           boolean inversePad
           ) throws CryptoException
    {
    	
    	int offset = 0;
    	// sz is the total bytes needed; for example, a 32-byte rawKey and a 16-byte iv give sz =
    	// 48, and a null buffer adds 0.
    	int sz = (rawKey != null ? rawKey.length : 0) + (iv != null ? iv.length : 0);
    	// The check is case-insensitive because the algorithm is lowercased before the substring
    	// search.
    	if (algorithm.toLowerCase().indexOf(ErrorMessages.formatPartEighteen(3, 4, 64)) >= 0)
    	{
    		
    		byte[] derivedKey = RandomBytes.pbkdf2(count,  algorithm, HeaderEncoder.getBytesDefault(secret), seed, sz);
    		if (rawKey != null)
    		{
    			System.arraycopy(derivedKey, offset, rawKey, 0, rawKey.length);
    			offset += rawKey.length;
    		}
    		if (iv != null)
    		{
    			System.arraycopy(derivedKey, offset, iv, 0, iv.length);
    			offset += iv.length;
    		}
    	}
    	else
    	{
	    	CipherHandle handle = RandomBytes.newCipherEngine(algorithm);
	    	
	    	byte[] sec = EMPTY_BYTES;
	    	if (secret != null && secret.length() > 0)
	    		sec = HeaderEncoder.getBytesDefault(secret);
	    	
	    	byte[] sd = seed;
	    	if (sd == null)
	    		sd = EMPTY_BYTES;
	    	
	    	byte[] res = new byte[sz];
	    	byte[] output = EMPTY_BYTES;
	
	    	for (int i = 0; i < sz; )
	    	{
	    		handle.init();
	    		// inversePad only sets where the previous block goes: before the secret when
	    		// false, after it when true. On the first pass output is empty, so the first block
	    		// is derived from secret and seed alone.
	    		if (!inversePad)
	    		{
	    			handle.update(output, 0, output.length);
	    			System.arraycopy(output, 0, output, 0, output.length);
				}
	    		
				handle.update(sec, 0, sec.length);
				System.arraycopy(sec, 0, sec, 0, sec.length);
				
				if (inversePad)
				{
	    			handle.update(output, 0, output.length);
	    			System.arraycopy(output, 0, output, 0, output.length);
				}
				
				// The seed is fed last, through doFinal, and the result becomes the chaining input
				// for the next block.
				handle.doFinal(sd, 0, sd.length);
	    		output = handle.output;
			    
	    		//multiple rounds
			    for (int a=1;a<count;a++)
			    {
			    	handle.init();
			    	output = handle.processAll(output);
			    }
	
	            // Blocks are appended until sz bytes exist and the last block is truncated; if
	            // each block were 20 bytes, sz = 48 would take 20 + 20 + 8.
	            for (int j = 0; j < output.length && i < sz; j ++)
	            {
	                res[i++] = output[j];
	            }
	    	}
	
	
			// distribute output
			if (rawKey != null)
			{	
				System.arraycopy(res, offset, rawKey, 0, rawKey.length);
				offset += rawKey.length;
			}
			if (iv != null)
			{
				System.arraycopy(res, offset, iv, 0, iv.length);
				offset += iv.length;
			}
    	}
    }
}
