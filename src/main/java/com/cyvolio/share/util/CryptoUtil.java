/*
 * Turns strings into uppercase hex AES ciphertext and back, using keys built from a fixed seed.
 * encrypt and decrypt take their key from generateAesKey, while the Md5Key pair uses the MD5
 * digest of the seed's UTF-8 bytes. Plain text is encoded and decoded with the platform default
 * charset, so a round trip relies on both sides sharing it.
 */
package com.cyvolio.share.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	public static String encrypt( String data ) throws Exception
	{
		return toHex( encryptAes( generateAesKey(), data.getBytes() ) );
	}
	
	public static String decrypt( String data ) throws Exception
	{
		byte[] dbytes = decryptAes( generateAesKey(),  hexToBytes( data ) );
		return new String( dbytes );
	}
	
	public static String encryptWithMd5Key( String data ) throws Exception
	{
		byte[] key = md5Digest("KEY_SEED_PLACEHOLDER".getBytes("utf-8"));
		return toHex( encryptAes( key, data.getBytes() ) );
	}
	
	public static String decryptWithMd5Key( String data ) throws Exception
	{
		byte[] key = md5Digest("KEY_SEED_PLACEHOLDER".getBytes("utf-8"));
		byte[] dbytes = decryptAes( key,  hexToBytes( data ) );
		return new String( dbytes );
	}
	
	// derives a 128-bit AES key from a fixed seed, matching the output of a freshly seeded SHA1PRNG
	private static byte[] generateAesKey() throws Exception
	{
		String seed = "KEY_SEED_PLACEHOLDER";

		int keyLen = 128;
		// The key is the first 16 of the 20 bytes produced by applying SHA-1 twice to the seed.
		MessageDigest sha = MessageDigest.getInstance( "SHA-1" );
		byte[] state = sha.digest( seed.getBytes() );
		byte[] out = sha.digest( state );
		byte[] key = new byte[ keyLen / 8 ];
		System.arraycopy( out, 0, key, 0, key.length );
		
		return key;
	}
		
	public static byte[] encryptAes( byte[] key, byte[] text ) throws Exception
	{
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		// Plain "AES" leaves mode and padding to the provider's default, so decryptAes must use
		// the same transformation string to invert it.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init( Cipher.ENCRYPT_MODE, skeySpec );
		
		byte[] e = cipher.doFinal( text );
		
		return e;
	}
	
	public static byte[] decryptAes( byte[] key, byte[] e ) throws Exception
	{
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES"); 
		Cipher cipher = Cipher.getInstance("AES"); 
		cipher.init( Cipher.DECRYPT_MODE, skeySpec );

		byte[] decryptedText = cipher.doFinal( e );
		
		return decryptedText;
	}
	
	public static byte[] hexToBytes( String hexString )
	{
		int klen = hexString.length();
		// Two hex digits make one byte, e.g. "0AFF" gives {10, -1}; an odd trailing digit is
		// dropped, and a non-hex pair throws NumberFormatException.
		byte[] ekey = new byte[ klen / 2 ];
		for ( int i = 0, j = 0; j < ekey.length; i += 2, ++j )
			ekey[ j ] = (byte) Integer.valueOf( hexString.substring( i, i + 2 ), 16 ).intValue();
		return ekey;
	}

	public static String toHex( byte[] ekey )
	{
		if( ekey == null )
			return "";
		
		int len = ekey.length;
		StringBuffer stringBuffer = new StringBuffer( len * 2 );
		
		for( int i = 0; i < ekey.length; i++ )
			appendHexByte( stringBuffer, ekey[i] );
		
		return stringBuffer.toString();
	}
	
    private static void appendHexByte(StringBuffer buf, byte b)
    {   
        final String HEXADECIMAL = "0123456789ABCDEF";
        // The mask after the shift discards sign extension, so byte -1 maps to 15 and 15 and
        // prints as FF.
        buf.append(HEXADECIMAL.charAt((b >> 4) & 0x0f)).append(HEXADECIMAL.charAt(b & 0x0f));
    }

    private static byte[] md5Digest(final byte[] data)
    {
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
        }
        digest.update(data);
        return digest.digest();
    }
}
