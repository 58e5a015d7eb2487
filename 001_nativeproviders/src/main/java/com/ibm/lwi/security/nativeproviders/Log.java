package com.ibm.lwi.security.nativeproviders;

import java.util.logging.Logger;

/**
 * The logger shared by the native loader and the native provider.
 */
public class Log
{
	public static Logger logger = Logger.getLogger(Log.class.getPackage().getName());
}
