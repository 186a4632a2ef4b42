/*
 * Thin pass-through to B: both methods return exactly what B gives, so a checksum made here is
 * computed the same way as wherever else B is used.
 */
package com.lanrarix.web.service.util;

import com.lanrarix.util.B;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 checksums of template files for the web services: the engine's own hashing (util.B), so a
 * checksum taken here compares with the one a stored template's analysis keeps.
 */
public class MD5Utilities2
{
	private MD5Utilities2()
	{
	}

	public static MessageDigest getMD5Digest()
	{
		return B.B();
	}

	/**
	 * Reads the stream to its end (without closing it); lower-case hex.
	 */
	public static String digest(MessageDigest digest, InputStream in) throws IOException
	{
		return B.digest(digest, in);
	}
}
