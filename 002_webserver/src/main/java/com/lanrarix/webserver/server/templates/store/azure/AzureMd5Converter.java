/*
 * Converts raw blob MD5 bytes to text.
 */
package com.lanrarix.webserver.server.templates.store.azure;

import java.math.BigInteger;

/**
 * A blob's Content-MD5 in the text form of the template checksums elsewhere (MD5Utilities2, the
 * stored template's analysis): lower-case hex.
 */
class AzureMd5Converter
{
  /**
   * @return null when the blob has no Content-MD5
   */
  static String toMd5(byte[] contentMd5)
  {
    // Signum 1 reads the bytes as unsigned, and %032x pads with zeros, so a 16-byte digest
    // starting 0x0f gives 32 characters beginning "0f".
    return contentMd5 == null ? null : String.format("%032x", new BigInteger(1, contentMd5));
  }
}
