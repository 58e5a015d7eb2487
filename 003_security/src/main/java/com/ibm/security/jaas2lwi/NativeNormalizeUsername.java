/*
 * Normalizes a user name by passing it to the native provider's registered-name lookup, with debug
 * output turned on or off by init. A null name is returned unchanged without calling native code.
 * Each call is traced through the package logger.
 */
package com.ibm.security.jaas2lwi;

import com.ibm.lwi.security.nativeproviders.LwiNativeProvider;

import java.util.Map;
import java.util.logging.Logger;

public class NativeNormalizeUsername implements INormalizeUsername
{
	/* static data */
	private static final String CLASS_NAME=NativeNormalizeUsername.class.getName();
	private static Logger logger = Logger.getLogger(NativeNormalizeUsername.class.getPackage().getName());

	/* instance data */
	private boolean debug;

	/* instance methods */
	public void init(Map options) 
	{
		logger.entering(CLASS_NAME,"init");
	    // The options map must be non-null, since get is called on it directly; the "debug" value
	    // is read as a string.
	    debug = Util.strToBool((String)options.get("debug"));
		logger.exiting(CLASS_NAME,"init");
	}

	/* Use the native code to normalize the name */
	public String getNormalizedName(String username) 
	{
		logger.entering(CLASS_NAME,"getNormalizedName",username);
	    String res = username;
	    if(username!=null) {
	    	res = LwiNativeProvider.getUserRegisteredName(username);
	    }
	    // Debug output goes to standard out, separate from the logger tracing around it.
	    if(debug) System.out.println("NativeNormalizeUsername: getNormalizedName(" +username+")" +" = " +res);
		logger.exiting(CLASS_NAME,"getNormalizedName",res);
	    return res;
	}

}
