package com.ibm.security.jaas2lwi;

/**
 * 
 *	The public credential passed to failed listeners containing the handler, username, failed count and 
 * the current error ID	 
 *  
 */

public class FailedLoginData 
{
	
	private IFailedLoginHandler failedLoginHandler;
	private String username;
	private int failedCount;
	private int errorID;
	
	public FailedLoginData(IFailedLoginHandler handler, String username, Integer failedCount, Integer errorID)
	{
	   failedLoginHandler = handler;
	   this.username = username;
	   // A missing count reads as 0, and a missing error as -1, which is no defined error code.
	   this.failedCount = failedCount != null?failedCount.intValue():0;
	   this.errorID = errorID != null?errorID.intValue():-1;
	}
	
	public int getFailedCount() 
	{
		return failedCount;
	}

	public IFailedLoginHandler getFailedLoginHandler()
	{
		return failedLoginHandler;
	}
	
	public int getErrorID()
	{
		return errorID;
	}
	
    public String getUsername()
    {
        return username;
    }
}
