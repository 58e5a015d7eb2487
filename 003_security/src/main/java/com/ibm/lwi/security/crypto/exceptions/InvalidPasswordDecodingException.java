package com.ibm.lwi.security.crypto.exceptions;

/**
 * An encoded password could not be decoded.
 */
public class InvalidPasswordDecodingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidPasswordDecodingException(String message)
	{
		super(message);
	}
}
