package com.ibm.security;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the login modules, from the bundle com.ibm.security.SecurityMessages.
 */
public class SecurityUtils
{
	private static final String MESSAGE_BUNDLE = "com.ibm.security.SecurityMessages";

	/**
	 * Returns the message for key with {0}, {1} ... replaced by args.
	 */
	public static String getMessage(String key, Object... args)
	{
		return MessageFormat.format(ResourceBundle.getBundle(MESSAGE_BUNDLE).getString(key), args);
	}
}
