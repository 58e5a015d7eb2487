package com.ibm.lwi.security.nativeproviders;

import java.util.Locale;

/**
 * This class defines a <tt>MessageFormat</tt> for internationalization.
 */
public class Msg
{
	/**
	 * The default locale is read once, when Msg is first initialized.
	 */
	public static MessageFormat formatter =
		new MessageFormat("com.ibm.lwi.security.nativeproviders.nls.ExternalMessages",
				Locale.getDefault(),
				new MsgObject().getClass());
}
