package com.ibm.security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Example JAAS host: logs in through one entry of the login configuration with the user name and
 * password of its arguments, answering the modules' callbacks with them, and prints the outcome.
 * <pre>java -Djava.security.auth.login.config=../conf/jaas.config com.ibm.security.LoginSample Pam lwiuser1 Passw0rd1</pre>
 */
public class LoginSample implements CallbackHandler
{
	private final String username;
	private final String password;

	public LoginSample(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	public void handle(Callback[] callbacks) throws UnsupportedCallbackException
	{
		for (Callback callback : callbacks)
		{
			if (callback instanceof NameCallback)
			{
				((NameCallback) callback).setName(username);
			}
			else if (callback instanceof PasswordCallback)
			{
				((PasswordCallback) callback).setPassword(password.toCharArray());
			}
			else
			{
				throw new UnsupportedCallbackException(callback);
			}
		}
	}

	public static void main(String[] args)
	{
		if (args.length != 3)
		{
			System.err.println("Usage: LoginSample <login configuration entry> <user name> <password>");
			System.exit(2);
		}
		try
		{
			LoginContext context = new LoginContext(args[0], new LoginSample(args[1], args[2]));
			context.login();
			System.out.println("Login succeeded. " + context.getSubject());
			context.logout();
		}
		catch (LoginException e)
		{
			System.out.println("Login failed: " + e);
			System.exit(1);
		}
	}
}
