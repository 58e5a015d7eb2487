package com.ibm.lwi.security.nativeproviders;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.logging.Level;

/**
 * Every lookup dispatches on LwiNativeLoader.isUnix(): PasswdTable on Unix, native code otherwise.
 * The password checks always go native. Every failure is caught and logged, and the default value
 * is returned instead: null, false or -1. Callers must therefore handle null.
 */
public class LwiNativeProvider
{
	private static final String CLASS_NAME = LwiNativeProvider.class.getName();
	
	/**
	 * Loads the library before any native method can be reached. If loading throws, class
	 * initialization fails and every method here becomes unusable.
	 */
	static
	{
		LwiNativeLoader.loadNativeLibrary();
	}

	private static final String INCLUDE_NESTED_KEY = "com.ibm.lwi.security.rolemanagers.os.getGroupsByUser.includeNested";
	
	private static Hashtable _passwdTable = null;
	
	/**
	 * Returns an array of user names.
	 * 
	 * @return an array of user names.
	 */
	public static String[] getUsers()
	{
		// Unlike the loader, logging here is not guarded, so a logger failure propagates to the
		// caller.
		Log.logger.entering(CLASS_NAME, "getUsers");
		String[] users = null;
		
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method getUsers in the PasswdTable class.
				 */
				users = PasswdTable.getUsers();
			}
			else
			{
				/*
				 * Call the native implementation of method getUsers.
				 */
				users = LwiNativeProviderImpl.getUsers();
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.SEVERE,CLASS_NAME,"getUsers",null,t); 
		}
		
		Log.logger.exiting(CLASS_NAME, "getUsers",users);
		return users;
	}
	
	/**
	 * Returns an array of matching user names, based on a filter.
	 * 
	 * @param filter
	 * @return an array of matching user names, based on a filter.
	 */
	public static String[] getUsers(String filter)
	{
		Log.logger.entering(CLASS_NAME, "getUsers", "filter: " + filter);
		
		Log.logger.exiting(CLASS_NAME, "getUsers","Not implemented method. Throwing UnsupportedOperationException.");
		// The filter variants always throw and never query anything.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns an array of group names;
	 * 
	 * @return an array of group names;
	 */
	public static String[] getGroups()
	{
		Log.logger.entering(CLASS_NAME, "getGroups");
		String[] groups = null;
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method getGroups in the PasswdTable class.
				 */
				groups = PasswdTable.getGroups();
			}
			else
			{
				/*
				 * Call the native implementation of method getGroups.
				 */
				groups = LwiNativeProviderImpl.getGroups();
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.SEVERE,CLASS_NAME,"getGroups",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "getGroups",groups);
		return groups;
	}

	/**
	 * Returns an array of matching group names, based on a filter.
	 * 
	 * @param filter
	 * @return an array of matching group names, based on a filter.
	 */
	public static String[] getGroups(String filter)
	{
		Log.logger.entering(CLASS_NAME, "getGroups", "filter: " + filter);
		
		Log.logger.exiting(CLASS_NAME, "getGroups","Not implemented method. Throwing UnsupportedOperationException.");
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns an array of user names that are member of the provided group name. Nested groups information for the resolution of the users in
	 * the group are taken into account.
	 * 
	 * @param groupName
	 * @return an array of user names that are member of the provided group name
	 */
	public static String[] getUsersByGroup(String groupName)
	{
		// Nested groups are included by default.
		return getUsersByGroup(groupName, true);
	}

	/**
	 * Returns an array of user names that are member of the provided group name.
	 * 
	 * @param groupName
	 * @param includeNested if true, nested groups information for the resolution of the users in the
	 * group are taken into account
	 * @return an array of user names that are member of the provided group name
	 */
	public static String[] getUsersByGroup(String groupName, boolean includeNested)
	{
		Log.logger.entering(CLASS_NAME, "getUsersByGroup", "groupName: " + groupName + ", includeNested: " + includeNested);
		String[] users = null;
		
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method getUsersByGroup in the PasswdTable class.
				 */
				users = PasswdTable.getUsersByGroup(groupName);
			}
			else
			{
				/*
				 * Call the native implementation of method getUsersByGroup.
				 */
				users = LwiNativeProviderImpl.getUsersByGroup(groupName, includeNested);
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.SEVERE,CLASS_NAME,"getUsersByGroup",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "getUsersByGroup",users);
		return users;
	}

	/**
	 * Returns an array of group names that are member of the provided group name.
	 * 
	 * @param groupName
	 * @return an array of group names that are member of the provided group name
	 */
	public static String[] getGroupsByGroup(String groupName)
	{
		Log.logger.entering(CLASS_NAME, "getGroupsByGroup", "groupName: " + groupName);
		String[] groups = null;
		
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method getGroupsByGroup in the PasswdTable class.
				 */
				groups = PasswdTable.getGroupsByGroup(groupName);
			}
			else
			{
				/*
				 * Call the native implementation of method getGroupsByGroup.
				 */
				groups = LwiNativeProviderImpl.getGroupsByGroup(groupName);
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.SEVERE,CLASS_NAME,"getGroupsByGroup",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "getGroupsByGroup",groups);
		return groups;
	}
	
	/**
	 * Returns an array of group names that contain a user. Nested groups information for the 
	 * resolution of the group which directly includes the user is taken into account.
	 * 
	 * @param userName
	 * @return an array of group names that contain a user.
	 */
	public static String[] getGroupsByUser(String userName)
	{
		Log.logger.entering(CLASS_NAME, "getGroupsByUser", "userName: " + userName);
		String[] groups = null;
		
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method getGroupsByUser in the PasswdTable class.
				 */
				groups = PasswdTable.getGroupsByUser(userName);
			}
			else
			{
				/*
				 * Call the native implementation of method getGroupsByUser.
				 */
				
				// Check whether nested groups should be included (defaults to true)
				String theValue = System.getProperty(INCLUDE_NESTED_KEY,"true");
				
				boolean includeNested = Boolean.parseBoolean(theValue);
				
				groups = LwiNativeProviderImpl.getGroupsByUser(userName, includeNested);
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.SEVERE,CLASS_NAME,"getGroupsByUser",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "getGroupsByUser",groups);
		return groups;
	}

	/**
	 * Returns a string containing the "registered name" (or login account name).
	 * 
	 * @param userName
	 * @return a string containing the "registered name" (or login account name).
	 */
	public static String getUserRegisteredName(String userName)
	{
		Log.logger.entering(CLASS_NAME, "getUserRegisteredName", "userName: " + userName);
		String registeredName = null;
		
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method getUserRegisteredName in the PasswdTable class.
				 */
				registeredName = PasswdTable.getUserRegisteredName(userName);
			}
			else
			{
				/*
				 * Call the native implementation of method getUserRegisteredName.
				 */
				registeredName = LwiNativeProviderImpl.getUserRegisteredName(userName);
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.INFO,CLASS_NAME,"getUserRegisteredName",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "getUserRegisteredName",registeredName);
		return registeredName;		
	}
	
	/**
	 * Returns a string containing the user description.
	 * 
	 * @param userName
	 * @return a string containing the user description.
	 */
	public static String getUserDescription(String userName)
	{
		Log.logger.entering(CLASS_NAME, "getUserDescription", "userName: " + userName);
		String description = null;
		
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method getUserDescription in the PasswdTable class.
				 */
				description = PasswdTable.getUserDescription(userName);
			}
			else
			{
				/*
				 * Call the native implementation of method getUserDescription.
				 */
				description = LwiNativeProviderImpl.getUserDescription(userName);
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.INFO,CLASS_NAME,"getUserDescription",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "getUserDescription",description);
		return description;
	}

	/**
	 * Returns a string containing the group description.
	 * 
	 * @param groupName
	 * @return a string containing the group description.
	 */
	public static String getGroupDescription(String groupName)
	{
		Log.logger.entering(CLASS_NAME, "getGroupDescription", "groupName: " + groupName);
		String description = null;
		
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method getGroupDescription in the PasswdTable class.
				 */
				description = PasswdTable.getGroupDescription(groupName);
			}
			else
			{
				/*
				 * Call the native implementation of method getGroupDescription.
				 */
				description = LwiNativeProviderImpl.getGroupDescription(groupName);
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.INFO,CLASS_NAME,"getGroupDescription",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "getGroupDescription",description);
		return description;
	}
	
	/**
	 * Returns a string containing the user full name.
	 * 
	 * @param userName
	 * @return a string containing the user full name.
	 */
	public static String getUserFullName(String userName)
	{
		Log.logger.entering(CLASS_NAME, "getUserFullName", "userName: " + userName);
		String fullName = null;
		
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method getUserFullName in the PasswdTable class.
				 */
				fullName = PasswdTable.getUserFullName(userName);
			}
			else
			{
				/*
				 * Call the native implementation of method getUserFullName.
				 */
				fullName = LwiNativeProviderImpl.getUserFullName(userName);
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.INFO,CLASS_NAME,"getUserFullName",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "getUserFullName",fullName);
		return fullName;
	}

	/**
	 * Returns a byte array containing the user icon.
	 * 
	 * @param userName
	 * @return a byte array containing the user icon.
	 */
	public static byte[] getUserIcon(String userName)
	{
		Log.logger.entering(CLASS_NAME, "getUserIcon", "userName: " + userName);
		byte[] icon = null;
		
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method getUserIcon in the PasswdTable class.
				 */
				icon = PasswdTable.getUserIcon(userName);
			}
			else
			{
				/*
				 * Call the native implementation of method getUserIcon.
				 */
				icon = LwiNativeProviderImpl.getUserIcon(userName);
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.INFO,CLASS_NAME,"getUserIcon",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "getUserIcon",icon);
		return icon;
	}

	/**
	 * Returns a string containing the user email address.
	 * 
	 * @param userName
	 * @return a string containing the user email address.
	 */
	public static String getUserEmail(String userName)
	{
		Log.logger.entering(CLASS_NAME, "getUserEmail", "userName: " + userName);
		String email = null;
		
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method getUserEmail in the PasswdTable class.
				 */
				email = PasswdTable.getUserEmail(userName);
			}
			else
			{
				/*
				 * Call the native implementation of method getUserEmail.
				 */
				email = LwiNativeProviderImpl.getUserEmail(userName);
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.INFO,CLASS_NAME,"getUserEmail",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "getUserEmail",email);
		return email;
	}
	
	/**
	 * Check the user password.
	 * 
	 * @param userName
	 * @param userPass
	 * @return true if the user password is valid, false otherwise.
	 */
	public static boolean checkUser(String userName, String userPass)
	{
		// Only whether the password is empty reaches the trace, never its characters or length.
		String passwrd = (userPass == null || userPass.length() == 0 ? "" : "*******");
		Log.logger.entering(CLASS_NAME, "checkUser", 
				new Object[]{"userName: " + userName, "userPass: " + passwrd});
		boolean res = false;
		
		try
		{
			/*
			 * Call the native implementation of method checkUser.
			 */
			res = LwiNativeProviderImpl.checkUser(userName, userPass);
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.SEVERE,CLASS_NAME,"checkUser",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "checkUser",new Boolean(res));
		return res;		
	}
	
	/**
	 * Check the user password.
	 * 
	 * @param userName
	 * @param userPass
	 * @return 
	 * <ol><li>0 if success</li>
	 * <li>1 if the user name or user password is not valid</li>
	 * <li>2 user account has expired</li>
	 * <li>3 user password has expired</li>
	 * <li>4 Operation not permitted due to policy</li>
	 * <li>5 The system administrator has required that the user
	 * change passwords. </li>
	 * </ol>
	 * or -1 if the native call failed.
	 */
	public static int isValid(String userName, String userPass)
	{
		String passwrd = (userPass == null || userPass.length() == 0 ? "" : "*******");
		Log.logger.entering(CLASS_NAME, "isValid", 
				new Object[]{"userName: " + userName, "userPass: " + passwrd});
		// Stays -1 if the native call throws, which the documented result codes reserve for
		// failure.
		int res = -1;
		
		try
		{
			/*
			 * Call the native implementation of method isValid.
			 */
			res = LwiNativeProviderImpl.isValid(userName, userPass);
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.SEVERE,CLASS_NAME,"isValid",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "isValid",new Integer(res));
		return res;		
	}
	
	/**
     * Check the user password by calling  PAM
     * 
     * @param serviceName the users service name in the pam.conf file
     * @param userName
     * @param userPass
     * @return the result of the native PAM check, or null if the native call failed.
     */
	public static String checkUserPAM(String serviceName, String userName, String userPass) 
	{
		String passwrd = (userPass == null || userPass.length() == 0 ? "" : "*******");
		Log.logger.entering(CLASS_NAME, "checkUserPAM", 
				new Object[]{"userName: " + userName, "userPass: " + passwrd});
		// null is returned both when the native call throws and when it returns null.
		String res = null;
		
		try
		{
			/*
			 * Call the native implementation of method checkUserPAM.
			 */
			res = LwiNativeProviderImpl.checkUserPAM(serviceName, userName, userPass);
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.SEVERE,CLASS_NAME,"checkUser",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "checkUser",res);
		return res;		
	}
    
	
	public static void putenv(String envValue) {
		Log.logger.entering(CLASS_NAME, "putenv", envValue);
		String osname = System.getProperty("os.name");
		// Skipped when os.name is missing or starts with "Windows". Native errors are logged and
		// not thrown.
		if(osname != null  &&  !osname.startsWith("Windows")) {		
			try {			
				LwiNativeProviderImpl.putenv(envValue);			
			} catch (Throwable t) {
				//not internationalized
				Log.logger.logp(Level.SEVERE,CLASS_NAME,"putenv","putenv "+envValue,t); 
			}		
			Log.logger.exiting(CLASS_NAME, "putenv");
			return;
		}		
		Log.logger.exiting(CLASS_NAME, "putenv");
	}

	
	
	/**
	 * Check if the given user is root on unix or member of Administrators on windows.
	 * 
	 * @param userName
	 * @return true if the given user is root on unix or member of Administrators on windows.
	 */
	public static boolean isUserAdministrator(String username)
	{
		Log.logger.entering(CLASS_NAME, "isUserAdministrator", "userName: " + username);
		boolean res = false;
		
		try
		{
			if(LwiNativeLoader.isUnix() == true)
			{
				/*
				 *  Call the implementation of method isUserAdministrator in the PasswdTable class.
				 */
				res = PasswdTable.isUserAdministrator(username);
			}
			else
			{
				/*
				 * Call the native implementation of method isUserAdministrator.
				 */
				res = LwiNativeProviderImpl.isUserAdministrator(username);
			}
		}
		catch(Throwable t)
		{
			//not internationalized
			Log.logger.logp(Level.SEVERE,CLASS_NAME,"isUserAdministrator",null,t); 
		}

		Log.logger.exiting(CLASS_NAME, "isUserAdministrator",new Boolean(res));
		return res;		
	}

	
	/**
	 * Provides an entry point for command-line test invocations.
	 * 
	 * @param args <tt>.class</tt> file arguments
	 * @throws Exception
	 */
	public static void main(String[] args)throws Exception
	{
		// Test entry point. Every argument is passed as a String unless it is prefixed with
		// "boolean:".
		if(args.length == 0)
		{
			System.err.println("Usage: LwiNativeProvider methodName [param param ...]");
			System.exit(1);
		}
		
		String methodName = args[0];
		
		Object[] params = null;
		Class[] paramTypes = null;
		
		System.out.print("Calling " + methodName + "(");
		if(args.length > 1)
		{
			params = new Object[args.length - 1];
			paramTypes = new Class[args.length - 1];
			
			for(int index = 1; index < args.length; index++)
			{
				// Default to String class and argument value
				params[index - 1] = args[index];
				paramTypes[index - 1] = String.class;

				// Check for boolean values. All other types are assumed to be
				// String class.
				if(args[index].startsWith("boolean:"))
				{
					params[index - 1] =
						Boolean.valueOf(args[index].substring("boolean:".length()));
					paramTypes[index - 1] = boolean.class;
				}
				
				if(index > 1)
				{
					System.out.print(",");
				}
				System.out.print(params[index - 1]);
			}
		}
		
		System.out.println(")");

		System.out.println("Finding method " + methodName);
		// With no parameters, both arrays stay null, which getMethod and invoke accept as an empty
		// list.
		Method method = LwiNativeProvider.class.getMethod(methodName,paramTypes);
		
		if(method == null)
		{
			System.err.println("Method not found: " + methodName);
			System.exit(1);
		}
		
		// The target is null because every method looked up here is static.
		Object returnValue = method.invoke(null,params);
		
		if(returnValue instanceof String[])
		{
			String[] returnArray = (String[])returnValue;
			
			System.out.println("Returned list:");
			for(int index = 0; index < returnArray.length; index++)
				System.out.println("\t"+index+"="+returnArray[index]);
		}
		else
		{
			System.out.println("Return value: " + returnValue);
		}
		
		
		try{ 
			// After putenv, an external command is run so the changed environment can be
			// inspected. Any failure is ignored.
			if("putenv".equals(methodName)) Runtime.getRuntime().exec("aixterm").waitFor();
		} catch(Exception e){}

	}
}
