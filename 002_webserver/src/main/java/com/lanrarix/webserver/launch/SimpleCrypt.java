/*
 * Encrypts text with AES under a key fixed in the code and stores the result as Base64; decrypt
 * reverses it. ECB mode uses no IV, which is why equal texts give equal stored forms.
 */
package com.lanrarix.webserver.launch;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps stored secrets (license, passwords, access key) out of plain sight in the preferences.
 * The same text always gives the same stored form, and decrypt gives back what encrypt was given.
 */
public class SimpleCrypt {

  private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

  /**
   * SHA-256 of a fixed string, cut to its first 16 bytes, gives the same 128-bit AES key on every
   * call and every machine.
   */
  private static SecretKeySpec key() throws GeneralSecurityException {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest("com.lanrarix.webserver.launch".getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(digest, 0, 16, "AES");
  }

  /** The stored form of the text; "" stays "". */
  public static String encrypt(String clear) {
    if (clear == null || clear.isEmpty()) {
      return "";
    }
    try {
      // A new Cipher per call, since a Cipher object holds state and is not meant to be shared
      // across threads.
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key());
      return Base64.getEncoder().encodeToString(cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Unable to encrypt", e);
    }
  }

  /** The text back from its stored form; a value that is not in the stored form is returned as is. */
  public static String decrypt(String stored) {
    if (stored == null || stored.isEmpty()) {
      return "";
    }
    try {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key());
      return new String(cipher.doFinal(Base64.getDecoder().decode(stored)), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      return stored;
    }
  }
}
