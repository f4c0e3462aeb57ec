/*
 * Turns a hex string of ciphertext and a passphrase into plaintext. The passphrase bytes seed a
 * SHA1PRNG generator that drives AES key generation, the hex is parsed to bytes, and the bytes are
 * decrypted with the derived key. Only decryptHex and hexToBytes are reachable from outside; key
 * derivation and decryption stay private.
 */
package com.pelrofen.tsapp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptUtil   
{  
	public static String decryptHex(String strKey,String hexText) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{
		// Both the seed bytes and the returned text use the platform default charset, so the
		// result depends on it for both conversions.
		return new String(decrypt(deriveKey(strKey.getBytes()),hexToBytes(hexText)));
	}
	
	private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException 
	{  
		final KeyGenerator kgen =
	        KeyGenerator.getInstance("AES");  
	 	final SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");  
	     //fixed algorithm and seed for RNG used on key derivation so that it  
	        //arrives at the same key  
	    sr.setSeed(seed);  
	    kgen.init(128, sr);  //key length
	    return kgen.generateKey().getEncoded();  
	}    
   
	private static byte[] decrypt(byte[] rawKey, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{  
		final SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES"); 
		// The bare "AES" transformation leaves mode and padding to the provider's defaults.
		final Cipher cipher = Cipher.getInstance("AES");  
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);  
		final byte[] decrypted = cipher.doFinal(data);  
		return decrypted;  
	}  
	
	public static byte[] hexToBytes(String hex) 
	{  
		// Two hex digits form one byte and a trailing odd digit is ignored; for example "ff10"
		// gives {-1, 16}, since 255 cast to byte is -1. A non-hex pair throws
		// NumberFormatException.
		byte[] bs = new byte[hex.length() / 2];  
		
		for (int i = 0; i < bs.length; i++)  
	   		bs[i] = (byte) Integer.valueOf(hex.substring(i * 2, (i + 1) * 2), 16).intValue();
			
		return bs;  
	}  
}
