package com.ibm.lwi.security.nativeproviders;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formats the messages of one resource bundle, loaded through the class loader of the given
 * class.
 */
public class MessageFormat
{
	private ResourceBundle bundle;

	public MessageFormat(String bundleName, Locale locale, Class anchor)
	{
		bundle = ResourceBundle.getBundle(bundleName, locale, anchor.getClassLoader());
	}

	/**
	 * Returns the message for key with {0} replaced by arg.
	 */
	public String getString(String key, Object arg)
	{
		return java.text.MessageFormat.format(bundle.getString(key), new Object[]{arg});
	}
}
