/*
 * Implements a JAAS login module that checks a user name and password against a PAM service
 * through native code. initialize chooses the service name and must run first. login gathers
 * credentials from the callback handler, runs the native check under a class-wide lock, and maps
 * the returned comma-separated status text to a LoginException subtype. commit then adds a
 * principal to the subject, and abort or logout undo that state. The outcome of each login attempt
 * is also recorded through Jaas2PamUtils.setException.
 */
package com.ibm.security.jaas2pam;

import com.ibm.lwi.security.nativeproviders.LwiNativeProvider;
import com.ibm.security.SecurityUtils;
import com.ibm.security.jaas2lwi.UserInvalidLoginException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class Jaas2PamLoginModule implements LoginModule {
	private Subject            _subject;
	private CallbackHandler    _callbackHandler;
	private Map                _sharedState;
	private Map                _options;

	private boolean _changeAuthToken=false;
	private boolean _debug=false;
	private String  _serviceName;

	// private instance data.
	private boolean _succeeded=false;
	private boolean _commitSucceeded=false;
	private String  _username;
	private Jaas2PamPrincipal _userPrincipal;

	/**
	 * Static, so login attempts are serialized across every instance of the module, not just
	 * within one instance.
	 */
	private static Object _lockObject = new Object();

	/**
	 * Standard JAAS shared-state keys under which a successful login stores the name and password
	 * for later modules in the stack.
	 */
	private static final String NAME     = "javax.security.auth.login.name";
	private static final String PWD      = "javax.security.auth.login.password";

	private static String 
		CREDENTIAL_EXPIRED_EXCEPTION = CredentialExpiredException.class.getName(),
		ACCOUNT_EXPIRED_EXCEPTION = AccountExpiredException.class.getName(),
		FAILED_LOGIN_EXCEPTION = FailedLoginException.class.getName(),
		LOGIN_EXCEPTION = LoginException.class.getName(),
		USER_INVALID_EXCEPTION = UserInvalidLoginException.class.getName();

	/**
	 * System property name; a non-empty value here takes precedence over the serviceName module
	 * option.
	 */
	public static String OVERRIDE_PAM_SERVICE="com.ibm.lwi.pam.service";

	private static Logger logger = Logger.getLogger("com.ibm.lwi.security");
	private static boolean needToLoadLibrary = true;

    public boolean abort() throws LoginException
    {
        // There are three cases. If login never succeeded, there is nothing to undo and false is
        // returned. If login succeeded but commit did not, the pending state is dropped. If both
        // succeeded, logout removes the principal from the subject.
        if (!_succeeded)
            return false;
        else if (_succeeded && !_commitSucceeded)
        {
            _succeeded = false;
            _username = null;
            _userPrincipal = null;
        }
        else
        {
            logout();
        }
        return true;
    }

    public boolean commit() throws LoginException
    {
        if (!_succeeded)
            return false;
        // The principal is added only if the subject does not already contain it, so a repeated
        // commit leaves no duplicate. _username is then cleared, since the principal now carries
        // the name.
        _userPrincipal = new Jaas2PamPrincipal(_username);
        if (!_subject.getPrincipals().contains(_userPrincipal))
            _subject.getPrincipals().add(_userPrincipal);
        _username = null;
        _commitSucceeded = true;
        return true;
    }

    public void initialize(
    		Subject         subject,
    		CallbackHandler callbackHandler,
    		Map             sharedState,
    		Map             options)
    {
        _subject = subject;
        _callbackHandler = callbackHandler;
        _sharedState = sharedState;
        _options = options;
        _changeAuthToken = "true".equalsIgnoreCase((String)_options.get("changeAuthToken"));
        _debug = "true".equalsIgnoreCase((String)_options.get("debug"));
        
        // An empty property value counts as unset and falls through to the module option.
        _serviceName = System.getProperty(OVERRIDE_PAM_SERVICE);
        if (_serviceName==null || _serviceName.length()==0)
        	_serviceName = (String)_options.get("serviceName");
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE,
            		"Initializing jaas module for subject: " +
            		_subject + " module="+_serviceName);
        /* error if no module name specified
         */
        if (_serviceName == null) {
        	// Failing here, before any login, stops the module from running without a service
        	// name; an empty option string does not trigger this check.
        	String msg = SecurityUtils.getMessage("COULD_NOT_FIND_PAM_SERVICE");
        	logger.log(Level.SEVERE,msg);
        	throw new RuntimeException(msg);
        }
    }

    /** This method will attempt to authenticate the username/password
     * obtained through the callback handler against the configured PAM service.
     * <p>
     * @throws LoginException	On any error invalid credentials or internal error.
     */
    public boolean login() throws LoginException
    {
		LoginException toThrow=null;

		/* synchronize on lock object to prevent multiple threads from coming in
		 * at the same time; */
		synchronized(_lockObject) {
			// Clear the recorded outcome so that a result from an earlier attempt is not seen
			// while this one runs.
			Jaas2PamUtils.setException(null);

			String password="";
			try {
				// The single-slot array is reused: the name is requested first, then the password,
				// each in its own handle call.
				Callback[] callbacks = new Callback[1];
				callbacks[0] = new NameCallback("User name: ");
				_callbackHandler.handle(callbacks);
				_username = ((NameCallback)callbacks[0]).getName();
				callbacks[0]= new PasswordCallback("Password: ",false);
				_callbackHandler.handle(callbacks);
				char[] rawPassword = ((PasswordCallback)callbacks[0]).getPassword();
				password = new String(rawPassword);

				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE,"Begining login() of user: " + _username);

				String pamStatus=null;
				// A missing or empty name never reaches native code. It gets a made-up status in
				// the native format, which processPamStatus maps to UserInvalidLoginException.
				if(_username==null || _username.length()==0) {
					pamStatus = "999,"+USER_INVALID_EXCEPTION+",USERNAME=NULL";
				} else {
					pamStatus = LwiNativeProvider.checkUserPAM(_serviceName,_username,password);
				}
				// A null result means success; anything else is the exception to throw.
				toThrow = processPamStatus(pamStatus);
				
			} catch(Exception e) {
				// Callback and native failures are wrapped so that callers see only a
				// LoginException, with the original kept as its cause.
				toThrow = new LoginException(e.toString());
				toThrow.initCause(e);
			}

			Jaas2PamUtils.setException(toThrow);
			if (toThrow != null) {
				logger.log(Level.SEVERE,
						SecurityUtils.getMessage("COULD_NOT_AUTHENTICATE",_username),
						toThrow);
				// On failure the pending name is dropped and _succeeded is false, so a later
				// commit returns false.
				_username = null;
				_succeeded=false;
				throw toThrow;
			} 
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,"Login was successful for " + _username);
			}
			_succeeded = true;

			// The name and password are placed in shared state only after a successful check.
			saveShared(NAME,_username);
			saveShared(PWD,password);

			// A non-null marker records success in place of the null set at the start.
			Jaas2PamUtils.setException(new Exception("PASSED"));
		}
        return true;
    }

    public boolean logout() throws LoginException
    {
        _subject.getPrincipals().remove(_userPrincipal);
        _succeeded = false;
        _commitSucceeded = false;
        _username = null;
        _userPrincipal = null;
        return true;
    }

    public void saveShared(String name, String value) {
    	_sharedState.put(name,value);
    }

    /**
     * Parses status text of the form code,exceptionClassName,message and returns null when the
     * text starts with "0,". A null status is treated as empty text.
     */
    private static LoginException processPamStatus(String pamStatus) {
		if(pamStatus==null) pamStatus="";
		if(pamStatus.startsWith("0,")) return null;
		// Look for exception type.
		int firstComma=-1,secondComma=-1;
		// Only the first two commas are located; any later commas stay inside the message.
		for(int index=0; index<pamStatus.length(); index++) {
			if(pamStatus.charAt(index)==',') {
				if(firstComma>=0) {
					secondComma=index;
					break;
				} else {
					firstComma=index;
				}
			}
		}
		// Needs a non-empty code before the first comma and a second comma after it. For example,
		// "999,<UserInvalidLoginException class name>,USERNAME=NULL" gives firstComma 3, the class
		// name between the two commas, and the message USERNAME=NULL.
		if(firstComma>0 && secondComma>0) {
			String 
			rcString = pamStatus.substring(0,firstComma),
			exceptionString = pamStatus.substring(firstComma+1,secondComma),
			pamMessageString="";
			if(secondComma+1 < pamStatus.length())
				pamMessageString = pamStatus.substring(secondComma+1);
			if(CREDENTIAL_EXPIRED_EXCEPTION.equals(exceptionString)) {
				return new CredentialExpiredException(pamMessageString);
			}
			if(ACCOUNT_EXPIRED_EXCEPTION.equals(exceptionString)) {
				return new AccountExpiredException(pamMessageString);
			}
			// Both the failed-login and the generic login class names become a
			// FailedLoginException with a localized message, and the native message is dropped.
			if(FAILED_LOGIN_EXCEPTION.equals(exceptionString)) {
				String msg = SecurityUtils.getMessage("INVALID_USER_PASSWORD");
				return new FailedLoginException(msg);
			}
			if(USER_INVALID_EXCEPTION.equals(exceptionString)) {
				return new UserInvalidLoginException(pamMessageString);
			}
			if(LOGIN_EXCEPTION.equals(exceptionString)) {
				String msg = SecurityUtils.getMessage("INVALID_USER_PASSWORD");
				return new FailedLoginException(msg);
			}
			// For an unrecognised class name, the message and code are joined. For example,
			// "1,Other,bad" becomes the message "bad,1".
			return new LoginException(pamMessageString+","+rcString);
		}
		// Reached when there are fewer than two commas or the code is empty; a null or empty
		// status produces the message "[]".
		return new LoginException("["+pamStatus+"]");
	}
	
}
