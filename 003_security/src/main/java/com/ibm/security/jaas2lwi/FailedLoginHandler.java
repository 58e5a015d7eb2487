/*
 * Counts failed logins per user in a static map shared by every instance, and uses that map to
 * block locked accounts. init reads the failed listener indexes and an optional normalizer class.
 * The login module calls preLogin, which refuses a locked user, and then postLogin. On success
 * postLogin drops the user's entry; on failure, if listeners are configured, it raises the count
 * and runs each listener index with a FailedLoginData credential in the subject. lockUser,
 * unlockUser, resetFailedCount and getLockedUsers work on the same map. Every path normalizes the
 * name first, so all of them use the same key.
 */
package com.ibm.security.jaas2lwi;

import com.ibm.security.SecurityUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

/**
 * 
 * This class counts failed login attempts per user. On every failed login it calls any configured
 * failed listeners, passing a subject with a FailedLoginData public credential.
 * 
 */

public class FailedLoginHandler implements IFailedLoginHandler {
	
    private static final String CLASS_NAME                          = FailedLoginHandler.class.getName();

    private static Logger logger                                    = Logger.getLogger(FailedLoginHandler.class
                                                                            .getPackage().getName());
    
    private static final String FAILED_LISTENER_PREFIX              = "failedListener";

    private static final String LOGIN_HANDLER_NORMALIZE_USER        = "failedLoginHandler.normalizeUsernameClass";
    
	private static final String	ERR_CREATE_CLASS_INSTANCE			= "ALR0133E_Jaas2ComplexLoginModule_failedLoginHandler_instance_create_exception";

	private static final String	INVALID_USER						= "INVALID_USER_PASSWORD";
    
    // LOCK will mark a username as locked (i.e. no preLogin access will be possible to such an account)
    private static final Integer LOCK 								= new Integer(-1);
    
    /**
     * True only when init found failed listener indexes. When false, postLogin records no failures
     * at all, so only lockUser puts entries into the map.
     */
    private boolean                           useFailedListeners;
    private String[]			              failedIndexes;
    /**
     * Counts are per normalized username. The map is static, so all handler instances share
     * counts and locks.
     */
    private static Map failedUsers                                  = new Hashtable();
    private boolean                           debug;
    /**
     * Null when no normalizer class is configured; then the raw usernames are the map keys.
     */
    private INormalizeUsername                normalizeUsername;
    
    public void init(Map options)
    {
    	logger.entering(CLASS_NAME,"init");
    	
		debug = Util.strToBool((String) options.get("debug"));
		
        failedIndexes = Util.initIndexes(options, FAILED_LISTENER_PREFIX);
        if(debug)
        {
            System.out.println("FailedLoginHandler: init: Num failedIndexes = " + 
 					(failedIndexes!=null?failedIndexes.length:0));
        }
        useFailedListeners = failedIndexes != null; 
        String normalizeUsernameClass = (String)options.get(LOGIN_HANDLER_NORMALIZE_USER);
        if(normalizeUsernameClass != null)
        { 
            try
			{
				// Any failure to create or cast the instance, a ClassCastException included, ends
				// init with an IllegalArgumentException.
				normalizeUsername = (INormalizeUsername) Util.getClassInstance(normalizeUsernameClass);
				if(debug)
				{
					System.out.println("FailedLoginHandler: " + LOGIN_HANDLER_NORMALIZE_USER + " = " + normalizeUsernameClass);
				}
			}
			catch (Exception e)
			{
				String err = SecurityUtils.getMessage(
							ERR_CREATE_CLASS_INSTANCE,
							normalizeUsernameClass);
				if(debug)
				{
					System.out.println("FailedLoginHandler: throwing exception: " + err);
				}
				logger.log(Level.SEVERE, err);
				throw new IllegalArgumentException(err);
			}            
		}
        if(normalizeUsername != null) {
        	// The normalizer gets the same options map, so its own settings sit beside this
        	// handler's keys. For CaseNormalizeUsername these are the case option and debug.
        	normalizeUsername.init(options);
        }
        if(debug)
        {
            System.out.println("FailedLoginHandler: normalizeUsername = " + normalizeUsername);
        }
		logger.exiting(CLASS_NAME,"init");
    }

    public int preLogin(String username)
    {
    	logger.entering(CLASS_NAME, "preLogin", username); 
        int res = Errors.LOGIN_SUCCESS;
        {
	        String normalizedUser = username;
	        if(normalizeUsername != null) 
	        {
	        	normalizedUser = normalizeUsername.getNormalizedName(username);
	        	// A null normalized name counts as an invalid user and is not looked up in the
	        	// map.
	        	if (normalizedUser == null) 
				{
					res = Errors.ERR_LOGIN_USER_INVALID;
				}
	        }
        	// Only the lock marker blocks the login here; any ordinary failure count, however
        	// high, lets it through.
        	if(res==Errors.LOGIN_SUCCESS && isUserLocked(normalizedUser))
        	{
        		res = Errors.ERR_LOGIN_USER_LOCKED;
        	}
            if(debug)
            {
                System.out.println("FailedLoginHandler: preLogin(" + username + ") = " + res);
            }
        }
        logger.exiting(CLASS_NAME,"preLogin",res == Errors.LOGIN_SUCCESS?Boolean.TRUE:Boolean.FALSE);
        return res;
    }
    
    public void postLogin(Subject subject , CallbackHandler cbHandler , String username , int errorID )
    {
    	logger.entering(CLASS_NAME,"postLogin",username);
        if(debug)
        {
            System.out.println("FailedLoginHandler: postLogin(" + username + ", " + errorID + ")");
        }
        {
            // Throws IllegalArgumentException if the normalizer yields null, before the map is
            // touched.
            String normalizedUser = getNormalizedUser(username);
            if(errorID == Errors.LOGIN_SUCCESS) 
            {
                // Removing the entry means the next failure starts again at 1.
                resetFailedCount(normalizedUser);
            }
            else {
                
    			if(useFailedListeners) 
    			{
    				// Example: no entry gives 1 and an entry of 2 gives 3. A locked entry stays
    				// locked, and the listeners then see -1 as the failed count.
    				Integer failedCount = increaseFailedCount(normalizedUser);
    				Set cred = subject.getPublicCredentials();
                    // Everything already in the public credentials is cleared, so the
                    // FailedLoginData added next is the only credential the listeners find.
                    cred.clear();
                    cred.add(new FailedLoginData(this,normalizedUser,failedCount,new Integer(errorID)));
    			
    				int nLim = failedIndexes.length;
    				for (int nInd=0;nInd < nLim;nInd++)
    				{
                        if(debug)
                        {
                            System.out.println("FailedLoginHandler: Calling Failed Listener#" + (nInd+1) + ": " + failedIndexes[nInd]);
                        }
						// Each listener runs whatever the earlier ones returned. postLogin returns
						// nothing, so the caller's login result stands.
						int err = Util.loginIndex(failedIndexes[nInd], subject, cbHandler);
                        if(debug)
                        {
                            System.out.println("FailedLoginHandler: Failed Listener#" + (nInd+1) + " = " + err);
                        }
    					// ignore any error here
    				}
    			}
    		}
    	}
    	logger.exiting(CLASS_NAME,"postLogin");
    }
    
    public void lockUser(String username)
    {
    	logger.entering(CLASS_NAME,"lockUser",username);
    	{
    	    String normalizedUser = getNormalizedUser(username);
    		
    		// Replaces any failure count with the lock marker. increaseFailedCount leaves the
    		// marker in place, so only unlockUser or resetFailedCount removes it.
    		failedUsers.put(normalizedUser,LOCK);
    	}
    	logger.exiting(CLASS_NAME,"lockUser");
    }
    
    public void unlockUser(String username)
    {
    	logger.entering(CLASS_NAME,"unlockUser",username);
    	{
    	    String normalizedUser = getNormalizedUser(username);
    		
    		// Unlocking removes the entry, so the failure count restarts too. The name is
    		// normalized here and again inside resetFailedCount, so a normalizer must give the
    		// same result when applied twice, as case folding does.
    		resetFailedCount(normalizedUser);
    	}
    	logger.exiting(CLASS_NAME,"unlockUser");
    }
    
    public void resetFailedCount(String username)
    {
    	logger.entering(CLASS_NAME, "resetFailedCount", username);
    	{
    	    String normalizedUser = getNormalizedUser(username);
            failedUsers.remove(normalizedUser);
    	}
    	logger.exiting(CLASS_NAME,"resetFailedCount");
    }
	
	private static boolean isUserLocked(String username) 
	{
		Integer val = (Integer) failedUsers.get(username);
		return isLocked(val);
	}
	
	private static boolean isLocked(Integer val)
	{
		// Locked means the stored value equals the -1 marker. Counts start at 1 and only grow, so
		// they stay apart from it.
		return val != null && val.compareTo(LOCK) == 0;
	} 
	
	private static Integer increaseFailedCount(String username)
	{
		logger.entering(CLASS_NAME,"increaseFailedCount",username);
		Integer res = null;
		// Read and write happen under the table's own monitor, which Hashtable's methods also use.
		// So two failures for one user cannot both read the same old count.
		synchronized (failedUsers) 
		{
			Integer val = (Integer) failedUsers.get(username);
			if (isLocked(val)) 
			{
				// A locked entry is handed back unchanged and never overwritten by a count.
				return LOCK;
			}
			int count = 1;
			if (val != null) 
			{
				count = val.intValue() + 1;
			}
			res = new Integer(count);
			failedUsers.put(username, res);
		}
		logger.exiting(CLASS_NAME,"increaseFailedCount",res);
		return res;
	} 
	

	/**
	 * Returns null, not an empty array, when no user is locked.
	 */
	public String[] getLockedUsers()
	{
    	List lockedUsers = null;
		Set keys = null;
		synchronized (failedUsers)
		{
			// A copy, so that failures recorded meanwhile do not break the iteration below.
			keys = new HashSet(failedUsers.keySet());
		}
		if (keys != null && keys.size() > 0) 
		{
			lockedUsers =  new ArrayList(keys.size());
			Iterator iter = keys.iterator();
			while (iter.hasNext()) 
			{
				String key = (String) iter.next();
				// The value is read again from the live map. A key removed since the copy reads as
				// null and is left out.
				Integer val = (Integer) failedUsers.get(key);
				if (isLocked(val)) 
				{
					lockedUsers.add(key);
				}
			}	
		}
		String[] res = null;
		if (lockedUsers != null && lockedUsers.size() > 0) 
		{
			res = new String[lockedUsers.size()];
			lockedUsers.toArray(res);
		}
		return res;
	}
	
	private String getNormalizedUser(String username)
	{
	    String normalizedUser = username;
	    if(normalizeUsername != null) 
	    {
	    	normalizedUser = normalizeUsername.getNormalizedName(username);
	    	if (normalizedUser == null) 
			{
	    		throw new  IllegalArgumentException(SecurityUtils.getMessage(INVALID_USER));
			}
	    }
	    return normalizedUser;
	}
}
