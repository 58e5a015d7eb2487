/*
 * Declares the Java signatures of the methods the native library implements. None of these methods
 * works until LwiNativeLoader.loadNativeLibrary has loaded that library. LwiNativeProvider's
 * static initializer makes that call before forwarding to them, and it catches and logs any
 * failure.
 */
package com.ibm.lwi.security.nativeproviders;

/**
 * This is the glue that knows how to go from Java methods to native methods.
 */
public class LwiNativeProviderImpl
{
	/**
	 * Static synchronized methods lock this class's Class object, so these directory lookups run
	 * one at a time across threads.
	 */
	static synchronized native String[] getUsers();
	static synchronized native String[] getGroups();
	static synchronized native String[] getUsersByGroup(String groupName, boolean includeNested);
	static synchronized native String[] getGroupsByGroup(String groupName);	
	static synchronized native String[] getGroupsByUser(String userName, boolean includeNested);
	/**
	 * These four methods are not synchronized, so they can run at the same time as each other and
	 * as the locked lookups.
	 */
	static native boolean checkUser(String userName, String userPass);
	static native int isValid(String userName, String userPass);
	static native String checkUserPAM(String serviceName, String userName, String userPass);
	static native void putenv(String envValue);	
	static synchronized native String getUserDescription(String userName);
	static synchronized native String getUserRegisteredName(String userName);
	static synchronized native String getUserFullName(String userName);
	static synchronized native String getGroupDescription(String groupName);
	static synchronized native byte[] getUserIcon(String userName);
	static synchronized native String getUserEmail(String userName);
	static synchronized native boolean isUserAdministrator(String userName);
}
