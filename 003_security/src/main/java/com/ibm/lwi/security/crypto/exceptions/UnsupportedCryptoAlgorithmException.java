package com.ibm.lwi.security.crypto.exceptions;

/**
 * A password is encoded with an algorithm that PasswordUtil does not know.
 */
public class UnsupportedCryptoAlgorithmException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnsupportedCryptoAlgorithmException(String message)
	{
		super(message);
	}
}
