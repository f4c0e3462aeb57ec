/*
 * Static helpers that encrypt and decrypt strings with AES under a key derived from a seed string.
 * Ciphertext travels as upper-case hex. encrypt runs seed bytes, deriveKey, aesEncrypt and
 * bytesToHex in that order, and decrypt runs the reverse. Decryption succeeds only if the same
 * seed yields the same key as at encryption.
 */
package com.pelrofen.camcardhd.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class consists exclusively of static methods that
 * perform AES cryptography.
 */
public class AesCrypt {

  public static String encrypt(String seed, String cleartext) throws InvalidKeyException, NoSuchAlgorithmException,
          NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    // getBytes uses the platform default charset for both the seed and the text. decrypt's new
    // String uses that charset too.
    byte[] rawKey = deriveKey(seed.getBytes());
    byte[] result = aesEncrypt(rawKey, cleartext.getBytes());
    return bytesToHex(result);
  }

  public static String decrypt(String seed, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException,
          NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    byte[] rawKey = deriveKey(seed.getBytes());
    byte[] enc = hexToBytes(encrypted);
    byte[] result = aesDecrypt(rawKey, enc);
    return new String(result);
  }

  /**
   * The seed is set before the generator produces any output. The 128-bit key is then drawn from
   * it. If the "Crypto" provider is missing, a NoSuchProviderException is thrown.
   */
  private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException {
    KeyGenerator kgen = KeyGenerator.getInstance("AES");
    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");

    sr.setSeed(seed);
    kgen.init(128, sr);
    SecretKey skey = kgen.generateKey();
    byte[] raw = skey.getEncoded();
    return raw;
  }

  private static byte[] aesEncrypt(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException,
          BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    // Both directions use the same "AES" transformation, so the provider's default mode and
    // padding match. A wrong key or damaged data usually shows up as BadPaddingException at
    // decrypt.
    Cipher c = Cipher.getInstance("AES");
    c.init(Cipher.ENCRYPT_MODE, skeySpec);
    byte[] encrypted = c.doFinal(clear);
    return encrypted;
  }

  private static byte[] aesDecrypt(byte[] raw, byte[] encycrypted) throws InvalidKeyException,
          NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    Cipher c = Cipher.getInstance("AES");
    c.init(Cipher.DECRYPT_MODE, skeySpec);
    byte[] decrypted = c.doFinal(encycrypted);
    return decrypted;
  }

  /**
   * Takes two hex digits per byte and ignores an odd trailing digit. For example, "0AFF" gives
   * {10, -1}, because 255 wraps to -1 in byteValue. Non-hex input throws NumberFormatException.
   */
  public static byte[] hexToBytes(String str) {
    byte[] bytes = new byte[str.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16).byteValue();
    }
    return bytes;
  }

  /**
   * A null array gives an empty string. Otherwise every byte becomes two upper-case hex digits.
   */
  public static String bytesToHex(byte[] data) {
    if (data == null) {
      return "";
    } else {
      int len = data.length;
      String str = "";
      StringBuffer sb = new StringBuffer(len * 2);
      for (int i = 0; i < data.length; i++) {
        appendHex(sb, data[i]);
      }

      str = sb.toString();
      return str;
    }
  }

  private static void appendHex(StringBuffer sb, byte b) {
    // Masking with 0x0f undoes sign extension. For example, b = -1 gives (-1 >> 4) & 0x0f = 15, so
    // the pair is "FF".
    sb.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f)).append("0123456789ABCDEF".charAt(b & 0x0f));
  }
}
