/*
 * Wraps and unwraps a byte array under a key with a six-pass scheme over 8-byte blocks, using a
 * block cipher from CipherFactory. When SdkStreamBase.secure is set, both directions go instead to
 * the JCE Cipher wrap and unwrap. The Cipher held in c is created on first use and shared by later
 * calls.
 */
package app.text;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class KeyWrap
{
    public final static byte[] DEFAULT_IV = new byte[] {
        (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6,
        (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6 };
    
    public Cipher c;

    
    /**
     * Writes n as 8 bytes, most significant first; n = 1 gives seven zero bytes and then 1.
     */
    public static void writeLongBigEndian(long n, byte[] b, int offset)
    {
        for (int i=7; i>=0; --i)
        {
            b[offset+i] = (byte)(n&0xFF);
            n >>>= 8;
        }
    }

    
    public byte[] wrap(byte[] mask, byte[] data, int from, int len) throws Exception
    {
        if (SdkStreamBase.secure)
        {
            return jceWrapOrUnwrap(mask, null, data, from, len, true);
        }
                
        byte[] aiv = DEFAULT_IV;
       
        // The input must be at least two 8-byte blocks long and a multiple of 8.
        if (len < 16 || len%8 != 0 || aiv.length != 8)
            throw new CryptoException(StringPool.formatCoords(0, 15, 19));
        
        CipherFactory factory = new CipherFactory();
        factory.mode = 1;
        factory.padding = 2;
        factory.setKey(mask);
        BlockEncryptor e = factory.createEncryptor();

        // enc holds the running check block in its first 8 bytes and the data blocks after it, so
        // the output is 8 bytes longer than the input.
        byte[] enc = new byte[len+8];
        byte[] buf = new byte[16];
        byte[] a = buf;
        byte[] b = new byte[16];

        int n = len >> 3;

        System.arraycopy(aiv, 0, enc, 0, 8);
        System.arraycopy(data, from, enc, 8, len);

        // Six passes over the n blocks. Each step encrypts the check block joined to block i, XORs
        // the step number n*j+i into the first half to form the new check block, and keeps the
        // second half as block i. For 16 input bytes, n is 2 and the steps run from 1 to 12.
        for (int j=0; j<=5; ++j)
        {
            for (int i=1; i<=n; ++i)
            {
                System.arraycopy(enc, 0, b, 0, 8);
                System.arraycopy(enc, 8*i, b, 8, 8);
                
                e.processBytes(b, 0, b.length, b, 0);
                
                writeLongBigEndian((long)((n*j)+i), a, 0);
                
                for (int k=0; k<8; ++k)
                    a[k] ^= b[k];
                
                System.arraycopy(a, 0, enc, 0, 8);
                System.arraycopy(b, 8, enc, 8*i, 8);
            }
        }

        return enc;
    }

    
    public byte[] unwrap(byte[] mask, byte[] data, int from, int len) throws Exception
    {
        if (SdkStreamBase.secure)
        {
            return jceWrapOrUnwrap(mask, null, data, from, len, false);
        }
        
        byte[] aiv = DEFAULT_IV;
        
        if (len < 16 || len%8 != 0 || aiv.length != 8)
            throw new CryptoException(StringPool.formatCoords(15, 15, 86));

        CipherFactory factory = new CipherFactory();
        factory.mode = 1;
        factory.padding = 2;
        factory.setKey(mask);
        BlockEncryptor d = factory.createDecryptor();
        byte[] pln = new byte[len-8];
        byte[] a = new byte[8];
        byte[] buf = new byte[16];

        // Runs the steps backwards from 6n down to 1, undoing each encryption; for 24 input bytes,
        // n is 2 and 16 bytes come back.
        int n = (len>>3)-1;

        System.arraycopy(data, from, a, 0, 8);
        System.arraycopy(data, from+8, pln, 0, pln.length);

        for (int j=5; j>=0; --j)
        {
            for (int i=n; i>0; --i)
            {
                writeLongBigEndian((long)((n*j)+i), buf, 0);
                
                for (int k=0; k<8; ++k)
                    buf[k] ^= a[k];
                
                System.arraycopy(pln, 8*(i-1), buf, 8, 8);
                
                d.processBytes(buf, 0, buf.length, buf, 0);
             
                System.arraycopy(buf, 0, a, 0, 8);
                System.arraycopy(buf, 8, pln, 8*(i-1), 8);
            }
        }

        // The recovered check block must equal DEFAULT_IV, otherwise a CryptoException is thrown.
        for (int i=0; i<8; ++i)
        {
            if (aiv[i] != a[i])
                throw new CryptoException(StringPool.formatCoords(30, 23, 25));
        }

        return pln;
    }

    
    public final byte[] jceWrapOrUnwrap(byte[] keyBytes,
                                   byte[] ivBytes,
                                   byte[] data,
                                   int offset,
                                   int length,
                                   boolean forWrapping) throws CryptoException
    {
        // Only a null, empty or default IV is accepted.
        if (ivBytes != null && ivBytes.length != 0 && !Arrays.equals(DEFAULT_IV, ivBytes))
        {
            throw new CodecException(StringPool.formatCoords(53, 35, 25));
        }

        try
        {
            if (c == null)
                c = Cipher.getInstance(StringPool.formatCoords(88, 5, 52), StringPool.formatCoords(93, 6, 21));

            SecretKeySpec ksRequest = new SecretKeySpec(keyBytes, StringPool.formatCoords(99, 3, 41));

            if (forWrapping)
            {
                SecretKeySpec ksData = new SecretKeySpec(data, offset, length, StringPool.formatCoords(102, 3, 25));
                c.init(Cipher.WRAP_MODE, ksRequest);
                return c.wrap(ksData);
            }
            else
            {
                byte[] dataToUnwrap = data;
                // The slice is copied only when it does not already span the whole array.
                if (offset != 0 || dataToUnwrap.length != length)
                {
                    dataToUnwrap = new byte[length];
                    System.arraycopy(data, offset, dataToUnwrap, 0, length);
                }
                c.init(Cipher.UNWRAP_MODE, ksRequest);
                return c.unwrap(dataToUnwrap, StringPool.formatCoords(105, 3, 32), Cipher.SECRET_KEY).getEncoded();
            }
        }
        catch (Exception e)
        {
            // Any failure, including one from the provider, comes out as a CryptoException that
            // carries the original message.
            throw new CryptoException(e.getMessage());
        }
    }
}
