package com.ibm.lwi.security.crypto;

import com.ibm.lwi.security.crypto.exceptions.InvalidPasswordDecodingException;
import com.ibm.lwi.security.crypto.exceptions.UnsupportedCryptoAlgorithmException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes passwords kept encoded in properties, written as "{algorithm}encoded text". The one
 * algorithm is base64, a reversible encoding and no encryption: for example "{base64}c2VjcmV0"
 * is "secret".
 */
public class PasswordUtil
{
	private static final String BASE64 = "base64";

	public static String decode(String encoded) throws InvalidPasswordDecodingException, UnsupportedCryptoAlgorithmException
	{
		int end = encoded == null ? -1 : encoded.indexOf('}');
		if (end < 0 || !encoded.startsWith("{"))
		{
			throw new InvalidPasswordDecodingException("Not of the form {algorithm}encoded text");
		}
		String algorithm = encoded.substring(1, end);
		if (!BASE64.equalsIgnoreCase(algorithm))
		{
			throw new UnsupportedCryptoAlgorithmException(algorithm);
		}
		try
		{
			return new String(Base64.getDecoder().decode(encoded.substring(end + 1)), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			throw new InvalidPasswordDecodingException(e.getMessage());
		}
	}
}
